package com.torlavex.cs.report;

import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.date.CsDateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Fills the run-time values into a query string before it is sent to the engine:
 * %dateLastRun (the time the query last ran), $name (the value bound to name, e.g. $token) and
 * the date keywords %now, %today, %yesterday and %tomorrow. Dates are written in the query date
 * format.
 */
public class QueryExpander
{
	private static final Logger log = Logger.getLogger(QueryExpander.class);

	/** Splits multi-line values into lines. */
	public static final Pattern EOL_PATTERN = Pattern.compile("\r\n|\r|\n");

	private static final Pattern VARIABLE = Pattern.compile("\\$([A-Za-z_][A-Za-z0-9_]*)");
	private static final Pattern DATE_KEYWORD = Pattern.compile("%(now|today|yesterday|tomorrow)\\b");

	private String dateFormat;

	public void setDateFormat(String dateFormat)
	{
		this.dateFormat = dateFormat;
	}

	/**
	 * Replaces %dateLastRun by the date (a query that never ran uses the start of time) and
	 * every $name that has a binding by its value; unbound names stay as written.
	 */
	public String expand(String query, Date dateLastRun, Map bindings)
	{
		if (query == null)
			return null;
		String result = query.replace("%dateLastRun", format(dateLastRun == null ? new Date(0) : dateLastRun));
		Matcher m = VARIABLE.matcher(result);
		StringBuffer sb = new StringBuffer();
		while (m.find())
		{
			Object value = bindings == null ? null : bindings.get(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value.toString()));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** Replaces the date keywords: %now is this moment, the others midnight of their day. */
	public String expandDates(String query)
	{
		if (query == null)
			return null;
		Matcher m = DATE_KEYWORD.matcher(query);
		StringBuffer sb = new StringBuffer();
		while (m.find())
		{
			Calendar cal = Calendar.getInstance();
			String keyword = m.group(1);
			if (!keyword.equals("now"))
			{
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				if (keyword.equals("yesterday"))
					cal.add(Calendar.DATE, -1);
				else if (keyword.equals("tomorrow"))
					cal.add(Calendar.DATE, 1);
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(format(cal.getTime())));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private String format(Date date)
	{
		String pattern = dateFormat != null ? dateFormat : PTUtility.getSystemData().GetQueryDateFormat();
		try
		{
			return new CsDateFormat(pattern).format(date);
		}
		catch (Exception e)
		{
			log.info("QueryExpander: cannot format date with '" + pattern + "': " + e.getMessage());
			return date.toString();
		}
	}
}
