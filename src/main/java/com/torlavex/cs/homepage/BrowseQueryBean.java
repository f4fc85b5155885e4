package com.torlavex.cs.homepage;

/**
 * A saved query that can be made browsable, as listed on the manage-browsable-queries page:
 * name, folder path (null at the top level) and query type.
 */
public class BrowseQueryBean implements Comparable<BrowseQueryBean>
{
	private final String name;
	private final String path;
	private final int type;

	public BrowseQueryBean(String name, String path, int type)
	{
		this.name = name;
		this.path = path;
		this.type = type;
	}

	public String getName()
	{
		return name;
	}

	public String getPath()
	{
		return path;
	}

	public int getType()
	{
		return type;
	}

	/** Beans sort by name, ignoring case. */
	public int compareTo(BrowseQueryBean other)
	{
		return name.compareToIgnoreCase(other.name);
	}
}
