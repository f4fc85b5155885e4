/*
 * Keeps one accessor per metadata file, shared through forUser, and stores the entries as an XML
 * properties file. addMetadata reads every entry back through readAllMetadata, drops those with
 * the same result file name, appends the new entry and rewrites the whole file. Both methods
 * synchronize on the shared accessor, so calls on the same file run one after another. I/O
 * failures are logged and reported as a general error on the given PTError.
 */
package com.torlavex.cs.report;

import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;

/**
 * Keeps the metadata of a user's saved report results in saved_reports.xml in the user's report
 * output folder, newest last.
 */
public class ResultsMetadataAccessor
{
	private static final Logger log = Logger.getLogger(ResultsMetadataAccessor.class);
	private static final String FILE_NAME = "saved_reports.xml";
	/**
	 * Keyed by absolute path, so every caller reaching the same file gets the same instance and
	 * therefore the same lock.
	 */
	private static final ConcurrentMap<String, ResultsMetadataAccessor> ACCESSORS = new ConcurrentHashMap<String, ResultsMetadataAccessor>();

	private final File file;

	private ResultsMetadataAccessor(String user)
	{
		file = new File(PTUtility.getWsfilesDir(user), FILE_NAME);
	}

	public static ResultsMetadataAccessor forUser(String user)
	{
		ResultsMetadataAccessor created = new ResultsMetadataAccessor(user);
		// When two callers race, putIfAbsent keeps the first instance, and the other one is
		// dropped.
		ResultsMetadataAccessor existing = ACCESSORS.putIfAbsent(created.file.getAbsolutePath(), created);
		return existing != null ? existing : created;
	}

	/** Adds the entry, replacing an older one of the same result file. */
	public synchronized void addMetadata(ResultsMetadata metadata, String token, PTError ptError)
	{
		List<ResultsMetadata> all = readAllMetadata(token, ptError);
		// If the read reported a fatal error, the file is left as it is rather than rewritten from
		// an incomplete list.
		if (ptError.isFatalError())
			return;
		// Walks backwards so a removal does not shift entries not yet checked; every duplicate is
		// removed.
		for (int i = all.size() - 1; i >= 0; i--)
			if (all.get(i).getResultFileName().equals(metadata.getResultFileName()))
				all.remove(i);
		all.add(metadata);
		Properties p = new Properties();
		// Keys carry their index, e.g. 0.file and 1.file, numbered densely from 0 because reading
		// stops at the first missing index; Properties rejects null values, so those four fields
		// must be set.
		for (int i = 0; i < all.size(); i++)
		{
			ResultsMetadata m = all.get(i);
			p.setProperty(i + ".file", m.getResultFileName());
			p.setProperty(i + ".name", m.getDisplayname());
			p.setProperty(i + ".type", m.getFileType());
			p.setProperty(i + ".path", m.getResultDirectory());
			p.setProperty(i + ".formatted", m.getFormattedReportRunDate());
			if (m.getReportRunDate() != null)
				p.setProperty(i + ".date", String.valueOf(m.getReportRunDate().getTime()));
		}
		try
		{
			// Opening the file truncates it, so the full list is always written.
			OutputStream out = new FileOutputStream(file);
			try
			{
				p.storeToXML(out, null);
			}
			finally
			{
				out.close();
			}
		}
		catch (IOException e)
		{
			log.error("Cannot save report result metadata to " + file, e);
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0071"));
		}
	}

	/** All entries; none when nothing was saved yet. */
	public synchronized List<ResultsMetadata> readAllMetadata(String token, PTError ptError)
	{
		List<ResultsMetadata> all = new ArrayList<ResultsMetadata>();
		if (!file.exists())
			return all;
		Properties p = new Properties();
		try
		{
			InputStream in = new FileInputStream(file);
			try
			{
				p.loadFromXML(in);
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			log.error("Cannot read report result metadata from " + file, e);
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0071"));
			return all;
		}
		// Reads 0, 1, 2, ... until an index has no .file key.
		for (int i = 0; p.getProperty(i + ".file") != null; i++)
		{
			String date = p.getProperty(i + ".date");
			all.add(new ResultsMetadata(p.getProperty(i + ".file"), p.getProperty(i + ".name"), p.getProperty(i + ".type"),
					p.getProperty(i + ".path"), p.getProperty(i + ".formatted"), date == null ? null : new Date(Long.parseLong(date))));
		}
		return all;
	}
}
