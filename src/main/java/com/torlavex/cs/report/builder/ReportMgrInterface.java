package com.torlavex.cs.report.builder;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Writes the report templates of one output format for a report definition being installed:
 * the main report's main, header, attribute, image, grouping and footer templates and the
 * header, attribute, image and footer templates of each sub-report.
 */
public interface ReportMgrInterface
{
	void CreateMainReport(Document objXml, String fileName);
	void CreateMainReportHdr(Document objXml, String fileName);
	void CreateMainReportAttr(Document objXml, String fileName);
	void CreateMainReportImg(Document objXml, String fileName);
	void CreateMainReportGrp(Document objXml, String fileName);
	void CreateMainReportFtr(Document objXml, String fileName);
	void CreateSubReportHdr(Node subReport, String fileName, int index, boolean columns, int columnCount);
	void CreateSubReportAttr(Node subReport, String fileName);
	void CreateSubReportImg(Node subReport, String fileName);
	void CreateSubReportFtr(Node subReport, String fileName, int index, boolean columns, int columnCount);
}
