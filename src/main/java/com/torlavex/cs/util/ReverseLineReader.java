/*
 * Returns a file's lines from last to first, reading fixed-size blocks backwards from the end
 * through a RandomAccessFile. readLine scans each block from its end and gathers a line's bytes in
 * reverse; takeLine flips them back and decodes them, so multibyte characters come out whole. The
 * file stays open until close.
 */
package com.torlavex.cs.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

/**
 * Reads a text file's lines from the last to the first, a block at a time.
 */
public class ReverseLineReader {
	private final RandomAccessFile file;
	private final Charset charset;
	private final int blockSize;
	private long position;
	private byte[] block = new byte[0];
	private int blockIndex;
	private final ByteArrayOutputStream line = new ByteArrayOutputStream();
	private boolean skippedTrailingNewline;
	private boolean pendingLine;

	public ReverseLineReader(File file, Charset charset, int blockSize) throws IOException {
		this.file = new RandomAccessFile(file, "r");
		this.charset = charset;
		this.blockSize = blockSize;
		this.position = this.file.length();
	}

	/** The previous line, without its line end; null before the start of the file. */
	public String readLine() throws IOException {
		while (true) {
			if (blockIndex <= 0) {
				if (position == 0) {
					// pendingLine records that a line feed was passed, so the first line is still
					// returned when it is empty; once it is taken, the next call gives null.
					if (line.size() == 0 && !pendingLine) {
						return null;
					}
					pendingLine = false;
					return takeLine();
				}
				int size = (int) Math.min(blockSize, position);
				position -= size;
				block = new byte[size];
				file.seek(position);
				file.readFully(block);
				blockIndex = size;
			}
			byte b = block[--blockIndex];
			if (b == '\n') {
				// A line feed as the file's last byte ends the last line and does not start an
				// empty one, so it is skipped once: for "a\nb\n" the calls give "b", "a", then
				// null.
				if (!skippedTrailingNewline && line.size() == 0 && position + blockIndex == file.length() - 1) {
					skippedTrailingNewline = true;
					pendingLine = true;
					continue;
				}
				pendingLine = true;
				return takeLine();
			}
			if (b != '\r') {
				line.write(b);
			}
		}
	}

	private String takeLine() {
		byte[] reversed = line.toByteArray();
		for (int i = 0, j = reversed.length - 1; i < j; i++, j--) {
			byte t = reversed[i];
			reversed[i] = reversed[j];
			reversed[j] = t;
		}
		line.reset();
		return new String(reversed, charset);
	}

	public void close() throws IOException {
		file.close();
	}
}
