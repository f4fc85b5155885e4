package com.torlavex.cs.wslet;

import com.torlavex.cs.report.QueryData;
import com.torlavex.cs.util.PTUtility;

import java.util.Hashtable;
import java.util.List;

/**
 * The warning shown with query and report results when some databases could not be reached.
 */
public class OfflineWarning
{
	private OfflineWarning()
	{
	}

	/**
	 * The warning naming the offline databases; "" when there are none. As HTML unless plain
	 * text is asked for.
	 */
	public static String render(List<String> databases, boolean plainText)
	{
		if (databases == null || databases.isEmpty())
			return "";
		String message = PTUtility.getSystemData().getResourceString("offlineDatabasesX", PTUtility.join(databases, ", "));
		if (plainText)
			return message;
		return "<div class=\"offlineWarning\">" + PTUtility.xmlEncode(message, false) + "</div>";
	}

	/**
	 * The warning for the PTReport wslet (OFFLINE_DATABASES): HTML in HTML reports and when the
	 * report format is unknown, plain text in the other formats.
	 */
	public static String renderWslet(List<String> databases, QueryData queryData, Hashtable localParams)
	{
		String format = queryData == null ? null : queryData.getReportFormat();
		return render(databases, format != null && !format.equalsIgnoreCase("HTML"));
	}
}
