package com.torlavex.cs.homepage;

import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.report.QueryAttribute;
import com.torlavex.cs.report.QueryData;
import com.torlavex.cs.report.QueryItem;
import com.torlavex.cs.report.ReportRunner;
import com.torlavex.cs.request.LongRequest;
import com.torlavex.cs.request.RequestTracker;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the queries behind browsing pages and hands back their rows.
 */
public class BrowseUtilsAjax
{
	/**
	 * Runs the query of the request parameters with the report's attributes and returns one map
	 * (attribute name to value) per item found, in result order; with withTitle each map also
	 * carries the report title under "title". Errors are left in err; then the list is empty.
	 */
	public static List<Map<String, String>> performRelationQueryOptionalTitle(UserInfo user, String reportName,
			RequestParameters params, boolean withTitle, PTError err)
	{
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		LongRequest request = RequestTracker.instance().beginRequest(user, reportName);
		try
		{
			ReportRunner runner = new ReportRunner(reportName, "HTML", params, err, request);
			runner.run();
			QueryData qd = runner.getQueryData();
			if (err.isFatalError() || qd == null)
				return rows;
			QueryItem item;
			for (int i = 0; (item = qd.getItem(i)) != null; i++)
			{
				Map<String, String> row = new LinkedHashMap<String, String>();
				for (int j = 0; j < item.attributeCount(); j++)
				{
					QueryAttribute qa = item.getAttribute(j);
					row.put(qa.getName(), qa.getValue());
				}
				if (withTitle)
					row.put("title", qd.getTitle());
				rows.add(row);
			}
			return rows;
		}
		finally
		{
			RequestTracker.instance().endRequest(request);
		}
	}
}
