package com.torlavex.cs.report.builder;

/**
 * Writes the Excel (HTML table) templates of a report definition.
 */
public class ReportMgrXls extends ReportTemplateWriter
{
	public ReportMgrXls(ReportMgr mgr)
	{
		super(mgr);
	}

	String docStart() { return "<html><head><meta http-equiv=\"Content-Type\" content=\"application/vnd.ms-excel\"></head><body><table>" + NL; }
	String docEnd() { return "</table></body></html>" + NL; }
	String rowStart() { return "<tr>"; }
	String rowEnd() { return "</tr>" + NL; }
}
