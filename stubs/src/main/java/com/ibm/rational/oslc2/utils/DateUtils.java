/*
 * Stand-in for the outside OSLC library's DateUtils: xsd:dateTime text in UTC.
 */
package com.ibm.rational.oslc2.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils
{
	private static final String[] XSD_FORMATS = { "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
			"yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-ddXXX", "yyyy-MM-dd" };

	private static SimpleDateFormat utcFormat(String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		f.setLenient(false);
		return f;
	}

	public static String toUtc(Date date) {
		return utcFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(date);
	}

	public static Date fromUtc(String text) throws ParseException {
		Date d = fromAnyXsdDateOrTime(text);
		if (d == null) {
			throw new ParseException(text, 0);
		}
		return d;
	}

	/** Any xsd:date or xsd:dateTime form (zone-less values count as UTC); null if none fits. */
	public static Date fromAnyXsdDateOrTime(String text) {
		String t = text.trim();
		if (t.endsWith("Z")) {
			t = t.substring(0, t.length() - 1) + "+00:00";
		}
		for (String pattern : XSD_FORMATS) {
			try {
				return utcFormat(pattern).parse(t);
			} catch (ParseException e) {
				// try the next form
			}
		}
		return null;
	}
}
