package com.torlavex.cs.util;

/**
 * Measures elapsed time for profiling output.
 */
public class StopWatch {
	private long start = System.currentTimeMillis();

	/** Restarts the measurement. */
	public void reset() {
		start = System.currentTimeMillis();
	}

	/** The time since construction or the last reset, formatted by formatTime. */
	public String read() {
		return formatTime(System.currentTimeMillis() - start);
	}

	/** Splits milliseconds into { milliseconds, seconds, minutes, hours }. */
	public static long[] breakTime(long millis) {
		long seconds = millis / 1000;
		long minutes = seconds / 60;
		return new long[] { millis % 1000, seconds % 60, minutes % 60, minutes / 60 };
	}

	/** Formats milliseconds as H:MM:SS.mmm. */
	public static String formatTime(long millis) {
		long[] t = breakTime(millis);
		return String.format("%d:%02d:%02d.%03d", t[3], t[2], t[1], t[0]);
	}
}
