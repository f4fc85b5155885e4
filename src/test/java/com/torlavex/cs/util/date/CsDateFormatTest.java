/*
 * Checks that CsDateFormat formats back exactly what it parsed, and rejects text left after the
 * date with a ParseException. Also checks that DateUtils cuts a date to the units named
 * "quarters", "months" and "weeks", and that an unknown unit name maps to -1.
 */
package com.torlavex.cs.util.date;

import static org.junit.Assert.assertEquals;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class CsDateFormatTest {

	@Test
	public void parsesTheWholeTextOnly() throws ParseException {
		Date d = new CsDateFormat("yyyy/MM/dd HH:mm:ss").parse("2024/05/01 13:05:09");
		assertEquals("2024/05/01 13:05:09", new CsDateFormat("yyyy/MM/dd HH:mm:ss").format(d));
	}

	@Test(expected = ParseException.class)
	public void trailingTextIsAnError() throws ParseException {
		new CsDateFormat("yyyy/MM/dd").parse("2024/05/01 junk");
	}

	@Test
	public void reportGroupingUnitsCutTheDate() {
		Calendar cal = Calendar.getInstance();
		cal.set(2024, Calendar.MAY, 1, 13, 5, 9);
		// May falls in the second quarter (April to June), hence "2024 Q2"; the month unit keeps
		// year and month only.
		assertEquals("2024 Q2", DateUtils.formatDateByUnit(cal.getTime(), DateUtils.strDateUnitToInt("quarters")));
		assertEquals("2024/05", DateUtils.formatDateByUnit(cal.getTime(), DateUtils.strDateUnitToInt("months")));
		assertEquals(-1, DateUtils.strDateUnitToInt("decades"));
	}

	@Test
	public void weeksPutLateDecemberInTheNextYearsFirstWeek() {
		Calendar cal = Calendar.getInstance();
		cal.set(2024, Calendar.DECEMBER, 30, 12, 0, 0);
		// 30 December 2024 lies in the same week as 1 January 2025, so it is reported as week 1 of
		// 2025 rather than a last week of 2024.
		assertEquals("2025 W01", DateUtils.formatDateByUnit(cal.getTime(), DateUtils.strDateUnitToInt("weeks")));
	}
}
