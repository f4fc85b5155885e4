package com.torlavex.cs.report.builder;

/**
 * Writes the CSV templates of a report definition.
 */
public class ReportMgrCsv extends ReportTemplateWriter
{
	public ReportMgrCsv(ReportMgr mgr)
	{
		super(mgr);
	}

	String docStart() { return ""; }
	String docEnd() { return ""; }
	String rowStart() { return ""; }
	String rowEnd() { return NL; }
}
