package com.torlavex.cs.util.date;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import com.torlavex.cs.util.ServiceLocator;

/**
 * Date conversions: time units, UTC and XML schema forms, report grouping units and the
 * engine's (accent) date format.
 */
public final class DateUtils {
	private static final String UTC_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	/** Report grouping units, in the order of their numbers. */
	private static final String[] DATE_UNITS = { "years", "quarters", "months", "weeks", "days", "hours" };

	private DateUtils() {
	}

	public static long minToMs(long minutes) {
		return minutes * 60L * 1000L;
	}

	public static long hoursToMs(long hours) {
		return minToMs(hours * 60L);
	}

	public static long msToMin(long millis) {
		return millis / (60L * 1000L);
	}

	public static long msToHours(long millis) {
		return msToMin(millis) / 60L;
	}

	/** The current time in the pattern, for use in file names. */
	public static String fileNameDateStamp(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/**
	 * Formats the date with a SimpleDateFormat pattern. AttributeFormatter passes a locale
	 * name (language or language_COUNTRY) or null instead: the date and time are then written in
	 * that locale's (or the default locale's) medium style.
	 */
	public static String formatDate(Date date, String patternOrLocale) {
		if (patternOrLocale == null) {
			return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(date);
		}
		if (patternOrLocale.matches("[a-z]{2,3}(_[A-Z]{2})?")) {
			String[] parts = patternOrLocale.split("_");
			Locale locale = parts.length == 2 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
			return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale).format(date);
		}
		return new SimpleDateFormat(patternOrLocale).format(date);
	}

	/** A date in the engine's date format, as configured; IllegalArgumentException when it is not one. */
	public static Date createDateFromAccentDate(String value) {
		try {
			return new CsDateFormat(ServiceLocator.dateFormatProvider().getAccentJavaFormat()).parse(value);
		} catch (ParseException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/** Date, time and zone with the year first, e.g. 2024-05-01 13:05:09 UTC. */
	public static String formatAsUnambiguousDateTime(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz").format(date);
	}

	public static String toUtc(Date date) {
		SimpleDateFormat format = new SimpleDateFormat(UTC_PATTERN);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	public static Date fromUtc(String text) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat(UTC_PATTERN);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		format.setLenient(false);
		return format.parse(text);
	}

	/**
	 * An XML schema dateTime, date or time value; a time refers to today. Missing zones are
	 * taken as the local zone. Null when the text is none of these.
	 */
	public static Date fromAnyXsdDateOrTime(String text) {
		try {
			XMLGregorianCalendar xc = DatatypeFactory.newInstance().newXMLGregorianCalendar(text.trim());
			Calendar cal = Calendar.getInstance();
			if (xc.getTimezone() != javax.xml.datatype.DatatypeConstants.FIELD_UNDEFINED) {
				cal.setTimeZone(xc.toGregorianCalendar().getTimeZone());
			}
			cal.set(Calendar.MILLISECOND, 0);
			if (xc.getYear() != javax.xml.datatype.DatatypeConstants.FIELD_UNDEFINED) {
				cal.set(xc.getYear(), xc.getMonth() - 1, xc.getDay(), 0, 0, 0);
			}
			if (xc.getHour() != javax.xml.datatype.DatatypeConstants.FIELD_UNDEFINED) {
				cal.set(Calendar.HOUR_OF_DAY, xc.getHour());
				cal.set(Calendar.MINUTE, xc.getMinute());
				cal.set(Calendar.SECOND, xc.getSecond());
			}
			return cal.getTime();
		} catch (IllegalArgumentException e) {
			return null;
		} catch (DatatypeConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Number of a report grouping unit (years, quarters, months, weeks, days, hours); -1 when unknown. */
	public static int strDateUnitToInt(String unit) {
		for (int i = 0; i < DATE_UNITS.length; i++) {
			if (DATE_UNITS[i].equalsIgnoreCase(unit)) {
				return i;
			}
		}
		return -1;
	}

	/** The date cut to the grouping unit, e.g. 2024 Q2 for quarters or 2024/05/01 for days. */
	public static String formatDateByUnit(Date date, int unit) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		switch (unit) {
		case 0:
			return formatDate(date, "yyyy");
		case 1:
			return formatDate(date, "yyyy") + " Q" + (cal.get(Calendar.MONTH) / 3 + 1);
		case 2:
			return formatDate(date, "yyyy/MM");
		case 3:
			return cal.getWeekYear() + " W" + String.format("%02d", cal.get(Calendar.WEEK_OF_YEAR));
		case 4:
			return formatDate(date, "yyyy/MM/dd");
		case 5:
			return formatDate(date, "yyyy/MM/dd HH:00");
		default:
			return formatDate(date, "yyyy/MM/dd HH:mm:ss");
		}
	}
}
