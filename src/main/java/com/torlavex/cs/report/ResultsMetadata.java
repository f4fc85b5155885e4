package com.torlavex.cs.report;

import java.util.Date;

/**
 * What is kept about a saved report result: the result file and folder (below the root), the
 * report's name and output type, and when it ran.
 */
public class ResultsMetadata
{
	private final String resultFileName;
	private final String displayname;
	private final String fileType;
	private final String resultDirectory;
	private final String formattedReportRunDate;
	private final Date reportRunDate;

	public ResultsMetadata(String resultFileName, String displayname, String fileType, String resultDirectory,
			String formattedReportRunDate, Date reportRunDate)
	{
		this.resultFileName = resultFileName;
		this.displayname = displayname;
		this.fileType = fileType;
		this.resultDirectory = resultDirectory;
		this.formattedReportRunDate = formattedReportRunDate;
		this.reportRunDate = reportRunDate;
	}

	public String getResultFileName() { return resultFileName; }
	public String getDisplayname() { return displayname; }
	public String getFileType() { return fileType; }
	public String getResultDirectory() { return resultDirectory; }
	public String getFormattedReportRunDate() { return formattedReportRunDate; }
	public Date getReportRunDate() { return reportRunDate; }
}
