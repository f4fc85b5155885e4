package com.torlavex.cs.report;

/**
 * A report without prompts that can be put on a home page: name, folder (null at the top level)
 * and the config type it is defined in.
 */
public class AdHocReportBean implements Comparable<AdHocReportBean>
{
	private final String name;
	private final String folder;
	private final int configType;

	public AdHocReportBean(String name, String folder, int configType)
	{
		this.name = name;
		this.folder = folder;
		this.configType = configType;
	}

	public String getName()
	{
		return name;
	}

	public String getFolder()
	{
		return folder;
	}

	public int getConfigType()
	{
		return configType;
	}

	/** Reports sort by name, ignoring case. */
	public int compareTo(AdHocReportBean other)
	{
		return name.compareToIgnoreCase(other.name);
	}
}
