package com.torlavex.cs.homepage;

/**
 * A query offered for browsing: its name, the config type it is defined in and whether an
 * administrator defined it.
 */
public class BrowsableQuery implements Comparable<BrowsableQuery>
{
	private final String name;
	private final int configType;
	private final boolean adminDefined;

	public BrowsableQuery(String name, int configType, boolean adminDefined)
	{
		this.name = name;
		this.configType = configType;
		this.adminDefined = adminDefined;
	}

	public BrowsableQuery(BrowsableQuery other)
	{
		this(other.name, other.configType, other.adminDefined);
	}

	public String getName()
	{
		return name;
	}

	public int getConfigType()
	{
		return configType;
	}

	public boolean getAdminDefined()
	{
		return adminDefined;
	}

	/** Queries sort by name, ignoring case. */
	public int compareTo(BrowsableQuery other)
	{
		return name.compareToIgnoreCase(other.name);
	}
}
