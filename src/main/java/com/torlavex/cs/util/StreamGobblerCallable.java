package com.torlavex.cs.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;

/**
 * Reads a process's output stream to its end and returns it, lines joined by line breaks.
 */
public class StreamGobblerCallable implements Callable<String> {
	private final InputStream in;

	public StreamGobblerCallable(InputStream in) {
		this.in = in;
	}

	@Override
	public String call() throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			if (sb.length() > 0) {
				sb.append('\n');
			}
			sb.append(line);
		}
		return sb.toString();
	}
}
