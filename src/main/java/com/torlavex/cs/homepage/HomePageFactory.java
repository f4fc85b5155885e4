/*
 * Builds a HomePage from a JSON description, and gives it a new ConfigFile filled with copies of
 * the configuration each of its reports needs. Reports are read from columns drop1 to drop4. Each
 * one gets a name that is unique within the new file. copyNecessaryConfigEntries then copies the
 * report's subreports, relational report entry and query from a source config file chosen by the
 * report's configType. substituteMainTemplate replaces a few subreport templates with jsp
 * versions. The class has only static methods and a private constructor.
 */
package com.torlavex.cs.homepage;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.config.MissingConfigEntryException;
import com.torlavex.cs.config.SystemData;
import com.torlavex.cs.report.ReportUtils;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public final class HomePageFactory
{
	/*
	 * This class is a factory class for HomePages.
	 * All public methods are static. 
	 */
	private HomePageFactory()
	{
		;
	}
	
	/**
	 * Flag values are strings read by Boolean.valueOf, so anything but "true" (any case) counts as
	 * false. firstColWidth and secondColWidth are read only when widths are specified, and must be
	 * integer strings. userId picks the existing home page when a report comes from a user or
	 * admin home page.
	 */
	public static HomePage convertToHomePage(UserInfo userInfo, JSONObject jsonObject, String userId)
	throws MissingConfigEntryException, UnknownHomePageException
	{
		HomePage homePage = new HomePage();
		
		homePage.setName((String) jsonObject.get("name"));
		homePage.setPageLayout((String) jsonObject.get("pageLayout"));
		homePage.setSpecifiedColumnWidths(Boolean.valueOf((String) jsonObject.get("specifyColumnWidths")));
		if (homePage.getSpecifiedColumnWidths())
		{
			homePage.setFirstColumnWidth(Integer.valueOf(Integer.parseInt((String) jsonObject.get("firstColWidth"))));
			homePage.setSecondColumnWidth(Integer.valueOf(Integer.parseInt((String) jsonObject.get("secondColWidth"))));
		}
		homePage.setAdminDefined(Boolean.valueOf((String) jsonObject.get("adminDefined")));
		
		List homePageReports = new ArrayList();
		ConfigFile configFile = new ConfigFile();
		// The loop stops at the first missing column, so with drop2 absent, drop3 and drop4 are
		// ignored.
		for (int i = 1; i <= 4; ++i)
		{
			JSONArray drop = (JSONArray) jsonObject.get("drop" + i);
			if (drop == null)
			{
				break;
			}
			for (int j = 0; j < drop.size(); ++j)
			{
				JSONObject report = (JSONObject) drop.get(j);
				String columnName = "drop" + i;
				String reportName = (String) report.get("name");
				// The name is made unique against the new file, so two reports of the same source
				// name on one page stay apart. The original reportName is still used to find the
				// source entries.
				String uniqueReportName = 
					ReportUtils.generateUniqueReportName(reportName, configFile);
				// configType must be an integer string; otherwise Integer.parseInt throws
				// NumberFormatException, which is unchecked.
				Integer configType = Integer.parseInt((String) report.get("configType"));
				HomePageReport homePageReport = 
					new HomePageReport(uniqueReportName, 
										columnName, 
										configType.intValue(), 
										j);
				homePageReports.add(homePageReport);
				copyNecessaryConfigEntries(userInfo, 
										   configFile, 
										   reportName, 
										   uniqueReportName, 
										   homePageReport.getConfigType(),
										   userId);
			}
		}
		homePage.setHomePageReports(homePageReports);
		homePage.setConfigFile(configFile);
		return homePage;
	}
	
	/**
	 * Entries are added to configFile in this order: subreports, then the relational report under
	 * uniqueReportName, then its query. A missing source file, report entry, query entry or
	 * subreport entry throws MissingConfigEntryException with a localized message.
	 */
	private static void copyNecessaryConfigEntries(UserInfo userInfo, 
									ConfigFile configFile, 
									String reportName,
									String uniqueReportName,
									int configType, 
									String userId) 
	throws MissingConfigEntryException, UnknownHomePageException
	{
		PTError err = new PTError();
		
		ConfigFile existingConfigFile = null;
		
		// 4: report from the user's home pages, 5: report from the group home pages
		if (configType == SystemData.ID_USER_HOME_PAGE)
		{
			HomePages existingHomePages = 
				new HomePageMgr(userInfo, false).getHomePages();
			HomePage existingHomePage = existingHomePages.getHomePage(userId);
			existingConfigFile = existingHomePage.getConfigFile();
		}
		else if (configType == SystemData.ID_ADMIN_HOME_PAGE)
		{
			HomePages existingHomePages = 
				new HomePageMgr(userInfo, true).getHomePages();
			HomePage existingHomePage = existingHomePages.getHomePage(userId);
			existingConfigFile = existingHomePage.getConfigFile();
		}
		else
		{
			existingConfigFile = 
				PTUtility.getSystemData().GetReportCfg(
											reportName, 
											userInfo.getToken(), 
											configType, 
											err);
		}
		if (existingConfigFile == null)
		{
			String msg = 
				PTUtility.getSystemData().getResourceString("missingReportEntryX", reportName);
			throw new MissingConfigEntryException(msg);
		}
		
		ConfigEntry relEntry = existingConfigFile.GetRelReportEntry(reportName);
		if (relEntry == null)
		{
			String msg = 
				PTUtility.getSystemData().getResourceString("missingReportEntryX", reportName);
			throw new MissingConfigEntryException(msg);
		}
		String qryName = relEntry.GetQuery();
		ConfigEntry queryEntry = existingConfigFile.GetQueryEntry(qryName);
		if (queryEntry == null)
		{
			String msg = 
				PTUtility.getSystemData().getResourceString("missingQueryEntryX", qryName);
			throw new MissingConfigEntryException(msg);
		}
		int relationType;
		int nextRelIndex = 0;
		// Walks the relations from index 0 for as long as the type is positive, and copies only
		// the problem, task and object kinds. Example: types 17, 3, 19, then 0 copy index 0 and
		// index 2, skip index 1, and stop at index 3.
		while ((relationType = relEntry.GetRelationType(nextRelIndex)) > 0)
		{
			ConfigEntry configEntry = null;
			// 17: problem, 18: task, 19: object subreports
			switch (relationType)
			{
			case 17:
				configEntry = 
					existingConfigFile.GetProblemEntry(relEntry.GetRelationDef(nextRelIndex));
				break;
			case 18:
				configEntry = 
					existingConfigFile.GetTaskEntry(relEntry.GetRelationDef(nextRelIndex));
				break;
			case 19:
				configEntry = 
					existingConfigFile.GetObjectEntry(relEntry.GetRelationDef(nextRelIndex));
				break;
			default:
				nextRelIndex++;
				continue;
			}
			if (configEntry == null)
			{
				String msg = 
					PTUtility.getSystemData().getResourceString("missingSubreportEntryForReportX", reportName);
				throw new MissingConfigEntryException(msg);
			}
			String template = substituteMainTemplate(configEntry.GetMainTemplate());
			
			String subRptName = configEntry.GetName();
			// Renames until no subreport of this relation type has the name, so one copied for an
			// earlier report on the same page is not overwritten.
			while (configFile.GetSubreportEntry(subRptName, relationType) != null)
			{
				subRptName = DbUtils.GetRandomFileName(subRptName);
			}
			
			Vector links = new Vector();
			links.add(null);
			links.add(null);
			links.add(null);
			links.add(null);
			
			configFile.NewSubreport(relationType, 
									subRptName, 
									links, 
									configEntry, 
									template);
			nextRelIndex++;
		}
		
		// The unique query name is made once and used for both the relational report and the new
		// query, so the two stay linked.
		String uniqueQryName = ReportUtils.generateUniqueQueryName(relEntry.GetQuery(), configFile);
		configFile.NewRelReport(uniqueReportName, 
								uniqueQryName, 
								relEntry.GetDescription(), 
								relEntry.GetReportData(), 
								relEntry.getIncremental(), 
								Integer.parseInt(relEntry.getIncrementSize()), 
								relEntry);
		configFile.NewQuery(uniqueQryName, 
							queryEntry.GetQryString(), 
							queryEntry.GetQryTemplate(), 
							queryEntry.GetDescription(), 
							"",
							queryEntry.GetPromptingQueryXml());
	}
	
	/**
	 * Maps four report templates to their ad hoc jsp versions by exact, case-sensitive match, and
	 * returns any other template unchanged.
	 */
	private static String substituteMainTemplate(String template)
	{
		if (template.equals("user_framework/column_rpt.html"))
		{
			return "user_framework/column_ad_hoc_format.jsp"; 
		}
		if (template.equals("user_framework/common_rpt.html"))
		{
			return "user_framework/block_ad_hoc_format.jsp"; 
		}
		if (template.equals("task_framework/column_task_rpt.html"))
		{
			return "task_framework/task_column_ad_hoc_format.jsp"; 
		}
		if (template.equals("task_framework/common_task_rpt.html"))
		{
			return "task_framework/task_block_ad_hoc_format.jsp"; 
		}
		return template;
	}
}
