package com.torlavex.cs.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * Reads a process's output stream to its end in its own thread, so the process cannot block on
 * a full pipe. The lines are logged at debug level.
 */
public class StreamGobbler extends Thread {
	private static final Logger log = Logger.getLogger(StreamGobbler.class);
	private final InputStream in;

	public StreamGobbler(InputStream in) {
		this.in = in;
		setDaemon(true);
	}

	@Override
	public void run() {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line;
			while ((line = reader.readLine()) != null) {
				log.debug(line);
			}
		} catch (IOException e) {
			log.debug("Process stream closed: " + e.getMessage());
		}
	}
}
