package com.torlavex.cs.util.date;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A date format given by a SimpleDateFormat pattern, or by one of the style names SHORT, MEDIUM,
 * LONG and FULL, which select the locale's date and time format of that style. A new instance
 * is made per use, as the underlying format is not thread safe.
 */
public class CsDateFormat {
	private final DateFormat format;

	public CsDateFormat(String pattern) {
		int style = styleOf(pattern);
		format = style == -1 ? new SimpleDateFormat(pattern) : DateFormat.getDateTimeInstance(style, style);
		format.setLenient(false);
	}

	private static int styleOf(String pattern) {
		if ("SHORT".equals(pattern)) {
			return DateFormat.SHORT;
		}
		if ("MEDIUM".equals(pattern)) {
			return DateFormat.MEDIUM;
		}
		if ("LONG".equals(pattern)) {
			return DateFormat.LONG;
		}
		if ("FULL".equals(pattern)) {
			return DateFormat.FULL;
		}
		return -1;
	}

	public String format(Date date) {
		return format.format(date);
	}

	/** Parses the whole text; text left over after the date is an error. */
	public Date parse(String text) throws ParseException {
		ParsePosition pp = new ParsePosition(0);
		Date date = format.parse(text.trim(), pp);
		if (date == null || pp.getIndex() != text.trim().length()) {
			throw new ParseException("Unparseable date: \"" + text + "\"", pp.getErrorIndex() < 0 ? pp.getIndex() : pp.getErrorIndex());
		}
		return date;
	}

	/** Parses a date starting at the position, which is advanced past it; null when none is there. */
	public Date parseAt(String text, ParsePosition position) {
		return format.parse(text, position);
	}
}
