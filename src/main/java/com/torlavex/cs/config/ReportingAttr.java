package com.torlavex.cs.config;

/**
 * One attribute of a report definition, read from "name:sort position:column span" (position
 * and span optional; a span is "true" or "false").
 */
public class ReportingAttr
{
	private final String name;
	private final int sortPosition;
	private final boolean columnSpan;

	public ReportingAttr(String definition)
	{
		String[] parts = definition.split(":");
		name = parts[0].trim();
		int pos = 0;
		try
		{
			pos = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;
		}
		catch (NumberFormatException e)
		{
			pos = 0;
		}
		sortPosition = pos;
		columnSpan = parts.length > 2 && Boolean.valueOf(parts[2].trim()).booleanValue();
	}

	public ReportingAttr(ReportingAttr other)
	{
		name = other.name;
		sortPosition = other.sortPosition;
		columnSpan = other.columnSpan;
	}

	public String getName()
	{
		return name;
	}

	public int getSortPosition()
	{
		return sortPosition;
	}

	public boolean getColumnSpan()
	{
		return columnSpan;
	}
}
