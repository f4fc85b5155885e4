package com.torlavex.cs.homepage;

import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.config.MissingConfigEntryException;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A home page: its name, layout, column widths, the reports placed on it and the configuration
 * (report, sub-report and query entries) those reports are run from.
 */
public class HomePage implements Comparable<HomePage>
{
	private static final Logger log = Logger.getLogger(HomePage.class);

	private String name = "";
	private String pageLayout = "";
	private boolean specifiedColumnWidths;
	private boolean adminDefined;
	private int firstColumnWidth;
	private int secondColumnWidth;
	private List<HomePageReport> homePageReports = new ArrayList<HomePageReport>();
	private ConfigFile configFile;

	public HomePage()
	{
	}

	/** Copy: the report list is copied, the configuration is shared. */
	public HomePage(HomePage other)
	{
		name = other.name;
		pageLayout = other.pageLayout;
		specifiedColumnWidths = other.specifiedColumnWidths;
		adminDefined = other.adminDefined;
		firstColumnWidth = other.firstColumnWidth;
		secondColumnWidth = other.secondColumnWidth;
		for (HomePageReport report : other.homePageReports)
			homePageReports.add(new HomePageReport(report));
		configFile = other.configFile;
	}

	/** Removes the report of this name; false when the page has none. */
	public boolean removeReport(String reportName) throws MissingConfigEntryException
	{
		for (int i = 0; i < homePageReports.size(); i++)
			if (homePageReports.get(i).getName().equals(reportName))
			{
				homePageReports.remove(i);
				return true;
			}
		return false;
	}

	/**
	 * Moves a report of the page as the JSON object says ({"name", "dropArea", "sortPosition"}).
	 * False when the JSON names no report of the page; unreadable JSON throws IOException.
	 */
	public boolean updateReport(String reportAsJSON) throws MissingConfigEntryException, IOException
	{
		{
			JSONObject json = JSONObject.parse(reportAsJSON);
			String reportName = (String) json.get("name");
			for (int i = 0; i < homePageReports.size(); i++)
			{
				HomePageReport old = homePageReports.get(i);
				if (old.getName().equals(reportName))
				{
					String dropArea = json.get("dropArea") == null ? old.getDropArea() : String.valueOf(json.get("dropArea"));
					int sortPosition = json.get("sortPosition") == null ? old.getSortPosition()
							: Integer.parseInt(String.valueOf(json.get("sortPosition")));
					homePageReports.set(i, new HomePageReport(reportName, dropArea, old.getConfigType(), sortPosition));
					return true;
				}
			}
		}
		return false;
	}

	/** Pages sort by name, ignoring case. */
	public int compareTo(HomePage other)
	{
		return name.compareToIgnoreCase(other.name);
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getPageLayout() { return pageLayout; }
	public void setPageLayout(String pageLayout) { this.pageLayout = pageLayout; }
	public boolean getSpecifiedColumnWidths() { return specifiedColumnWidths; }
	public void setSpecifiedColumnWidths(boolean b) { this.specifiedColumnWidths = b; }
	public boolean getAdminDefined() { return adminDefined; }
	public void setAdminDefined(boolean adminDefined) { this.adminDefined = adminDefined; }
	public int getFirstColumnWidth() { return firstColumnWidth; }
	public void setFirstColumnWidth(int width) { this.firstColumnWidth = width; }
	public int getSecondColumnWidth() { return secondColumnWidth; }
	public void setSecondColumnWidth(int width) { this.secondColumnWidth = width; }
	public List<HomePageReport> getHomePageReports() { return homePageReports; }
	public void setHomePageReports(List<HomePageReport> reports) { this.homePageReports = reports; }
	public ConfigFile getConfigFile() { return configFile; }
	public void setConfigFile(ConfigFile configFile) { this.configFile = configFile; }
}
