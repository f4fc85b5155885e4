package com.torlavex.cs.util.date;

import java.text.ParseException;
import java.util.Date;

/**
 * Turns the dates of historical report requests into Date values. The format for parsing is
 * set with setDateFormat right before generateRealDate.
 */
public final class DateExpander {
	private static final ThreadLocal<String> dateFormat = new ThreadLocal<String>();

	private DateExpander() {
	}

	public static void setDateFormat(String format) {
		dateFormat.set(format);
	}

	/** Parses the text with the format last set in this thread. */
	public static Date generateRealDate(String text) throws ParseException {
		String format = dateFormat.get();
		if (format == null) {
			throw new ParseException("No date format set for: " + text, 0);
		}
		return new CsDateFormat(format).parse(text);
	}

	/** The date of a time in milliseconds since 1970 given as text. */
	public static Date millisecondToRealDate(String millis) {
		return new Date(Long.parseLong(millis.trim()));
	}
}
