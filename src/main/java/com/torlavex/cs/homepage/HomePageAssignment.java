package com.torlavex.cs.homepage;

import java.util.ArrayList;
import java.util.List;

/**
 * The home pages assigned to one user or group, and which of them is the default.
 */
public class HomePageAssignment
{
	private final String name;
	private final String defaultHomePage;
	private final List<String> homePages;

	public HomePageAssignment(String name, String defaultHomePage, List<String> homePages)
	{
		this.name = name;
		this.defaultHomePage = defaultHomePage;
		this.homePages = homePages;
	}

	public HomePageAssignment(HomePageAssignment other)
	{
		this(other.name, other.defaultHomePage, new ArrayList<String>(other.homePages));
	}

	public String getName()
	{
		return name;
	}

	public String getDefaultHomePage()
	{
		return defaultHomePage;
	}

	public List<String> getHomePages()
	{
		return homePages;
	}
}
