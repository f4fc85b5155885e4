package com.torlavex.cs.sync;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A sync event ID kept in a file (its decimal text), so syncing goes on where it stopped after a
 * restart. A missing or empty file starts at 0.
 */
public class SavedId implements Closeable
{
	private final RandomAccessFile file;
	private long id;

	public SavedId(File idFile) throws IOException {
		file = new RandomAccessFile(idFile, "rw");
		String text = file.length() == 0 ? null : file.readLine();
		id = text == null || text.trim().length() == 0 ? 0 : Long.parseLong(text.trim());
	}

	public synchronized long get() {
		return id;
	}

	public synchronized void set(long newId) throws IOException {
		byte[] text = String.valueOf(newId).getBytes("US-ASCII");
		file.seek(0);
		file.write(text);
		file.setLength(text.length);
		id = newId;
	}

	/**
	 * Returns the current ID and saves the one after it.
	 */
	public synchronized long getAndIncrement() throws IOException {
		long current = id;
		set(current + 1);
		return current;
	}

	public synchronized void close() {
		try {
			file.close();
		} catch (IOException ignored) {
		}
	}
}
