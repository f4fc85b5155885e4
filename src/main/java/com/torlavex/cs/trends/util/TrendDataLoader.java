package com.torlavex.cs.trends.util;

import com.torlavex.cs.util.PTUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Loads at start-up the trend data that trend reports saved earlier: the serialized map in
 * trend_data.ser of the system folder, when there is one.
 */
public class TrendDataLoader
{
	private static final Logger log = Logger.getLogger(TrendDataLoader.class);
	private static final String FILE_NAME = "trend_data.ser";

	private static Map<Object, Object> trendData = Collections.emptyMap();

	private TrendDataLoader()
	{
	}

	public static synchronized void loadSerializedInformation()
	{
		File file = new File(PTUtility.getSystemDir(), FILE_NAME);
		if (!file.exists())
		{
			log.debug("No saved trend data: " + file);
			return;
		}
		try
		{
			FileInputStream fileIn = new FileInputStream(file);
			ObjectInputStream in;
			try
			{
				in = new ObjectInputStream(fileIn);
			}
			catch (Exception e)
			{
				fileIn.close();
				throw e;
			}
			try
			{
				trendData = new HashMap<Object, Object>((Map<?, ?>) in.readObject());
				log.info("Loaded trend data: " + trendData.size() + " entries");
			}
			finally
			{
				in.close();
			}
		}
		catch (Exception e)
		{
			// trend data is only a cache of earlier runs; start without it
			log.warn("Cannot load trend data from " + file + ": " + e.getMessage());
		}
	}
}
