package com.torlavex.cs.report.builder;

import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.util.PTUtility;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The template layout shared by the output formats: the templates hold PTReport wslets, and the
 * formats differ only in the text around them (document start and end, row and cell markup).
 * Templates are written to the reports folder of the package being built.
 */
abstract class ReportTemplateWriter implements ReportMgrInterface
{
	private static final Logger log = Logger.getLogger(ReportTemplateWriter.class);

	protected final ReportMgr mgr;

	ReportTemplateWriter(ReportMgr mgr)
	{
		this.mgr = mgr;
	}

	protected static String wslet(String params)
	{
		return "<!-- WSLET CODE=PTReport " + params + " /WSLET -->";
	}

	abstract String docStart();
	abstract String docEnd();
	abstract String rowStart();
	abstract String rowEnd();

	/** The text of the main template: header, charts, the items and the footer. */
	String mainTemplate()
	{
		return docStart() + wslet("REPORT_HEADER") + NL + wslet("REPORT_IMAGE") + NL + wslet("REPORT_ATTRS") + NL
				+ wslet("REPORT_FOOTER") + NL + docEnd();
	}

	static final String NL = PTUtility.Line_Separator;

	protected void write(String fileName, String text)
	{
		String dir = PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, true);
		if (dir == null || !PackageInstaller.WriteFile(dir + fileName, text))
			log.error("Cannot write report template " + dir + fileName);
	}

	public void CreateMainReport(Document objXml, String fileName)
	{
		write(fileName, mainTemplate());
	}

	public void CreateMainReportHdr(Document objXml, String fileName)
	{
		write(fileName, rowStart() + wslet("REPORT_TITLE") + " (" + wslet("REPORT_COUNT") + ")" + rowEnd()
				+ rowStart() + wslet("REPORT_AUTO_ATTR_NAME") + rowEnd());
	}

	public void CreateMainReportAttr(Document objXml, String fileName)
	{
		write(fileName, rowStart() + wslet("REPORT_AUTO_ATTR_VALUE") + rowEnd());
	}

	public void CreateMainReportImg(Document objXml, String fileName)
	{
		write(fileName, "");
	}

	public void CreateMainReportGrp(Document objXml, String fileName)
	{
		write(fileName, rowStart() + wslet("REPORT_GROUP_BY") + rowEnd());
	}

	public void CreateMainReportFtr(Document objXml, String fileName)
	{
		write(fileName, "");
	}

	public void CreateSubReportHdr(Node subReport, String fileName, int index, boolean columns, int columnCount)
	{
		write(fileName, rowStart() + wslet("REPORT_AUTO_ATTR_NAME") + rowEnd());
	}

	public void CreateSubReportAttr(Node subReport, String fileName)
	{
		write(fileName, rowStart() + wslet("REPORT_AUTO_ATTR_VALUE") + rowEnd());
	}

	public void CreateSubReportImg(Node subReport, String fileName)
	{
		write(fileName, "");
	}

	public void CreateSubReportFtr(Node subReport, String fileName, int index, boolean columns, int columnCount)
	{
		write(fileName, "");
	}
}
