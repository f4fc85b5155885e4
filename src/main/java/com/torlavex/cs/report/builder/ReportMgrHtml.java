/*
 * Wraps the shared template layout in HTML table markup, so each template row becomes a table row.
 */
package com.torlavex.cs.report.builder;

/**
 * Writes the HTML templates of a report definition.
 */
public class ReportMgrHtml extends ReportTemplateWriter
{
	public ReportMgrHtml(ReportMgr mgr)
	{
		super(mgr);
	}

	String docStart() { return "<html><body><table border=\"1\">" + NL; }
	String docEnd() { return "</table></body></html>" + NL; }
	String rowStart() { return "<tr>"; }
	String rowEnd() { return "</tr>" + NL; }

	public void CreateMainReportImg(org.w3c.dom.Document objXml, String fileName)
	{
		// Replaces the base class's empty image template with one row holding the chart wslet.
		write(fileName, "<tr><td>" + wslet("REPORT_CHART") + "</td></tr>" + NL);
	}
}
