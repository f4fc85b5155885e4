/*
 * Wraps the shared template layout in an XML declaration and a report root element, with each
 * template row in a row element.
 */
package com.torlavex.cs.report.builder;

/**
 * Writes the XML templates of a report definition.
 */
public class ReportMgrXml extends ReportTemplateWriter
{
	public ReportMgrXml(ReportMgr mgr)
	{
		super(mgr);
	}

	String docStart() { return "<?xml version=\"1.0\"?>" + NL + "<changesynergy_report>" + NL; }
	String docEnd() { return "</changesynergy_report>" + NL; }
	String rowStart() { return "<row>"; }
	String rowEnd() { return "</row>" + NL; }
}
