package com.torlavex.cs.report;

import com.torlavex.cs.RequestParameters;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Puts the values the user entered for the placeholders of a prompting query (request
 * parameters placeholder_N) into the query string in place of %placeholder_N%.
 */
public class PromptingQueryExpander
{
	private static final Pattern PLACEHOLDER_PARAM = Pattern.compile("placeholder_\\d+");

	private final String queryString;

	public PromptingQueryExpander(String queryString)
	{
		this.queryString = queryString;
	}

	/** The placeholder_N parameters of the request with their values. */
	public static Map<String, String> extractPlaceholderValues(RequestParameters params)
	{
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (Enumeration<String> e = params.getParameterNames(); e.hasMoreElements();)
		{
			String name = e.nextElement();
			if (PLACEHOLDER_PARAM.matcher(name).matches())
				values.put(name, params.getParameter(name));
		}
		return values;
	}

	/**
	 * The query with each %name% of the map replaced by its value, with \, ' and " escaped by a
	 * backslash as in a quoted query value.
	 */
	public String expand(Map<String, String> values)
	{
		String result = queryString;
		for (Map.Entry<String, String> entry : values.entrySet())
			result = result.replace("%" + entry.getKey() + "%", entry.getValue() == null ? ""
					: entry.getValue().replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\""));
		return result;
	}
}
