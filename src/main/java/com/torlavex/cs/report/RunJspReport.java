package com.torlavex.cs.report;

import com.torlavex.cs.api.User;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.wslet.OfflineWarning;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.directwebremoting.WebContext;

/**
 * Runs the query of a report and renders its results with the report's JSP template
 * (templates/pt/reports/...). The JSP finds in the request: user, reportName, style,
 * queryResults (null when the query failed), errorMessage and offlineWarning.
 */
public class RunJspReport
{
	private static final Logger log = Logger.getLogger(RunJspReport.class);
	private static final String REPORTS_URL = "/WEB-INF/wsconfig/templates/pt/reports/";

	private final HttpServletRequest request;
	private final HttpServletResponse response;
	private final WebContext webContext;
	private final ReportRunner reportRunner;

	public RunJspReport(HttpServletRequest request, HttpServletResponse response, ReportRunner reportRunner)
	{
		this.request = request;
		this.response = response;
		this.webContext = null;
		this.reportRunner = reportRunner;
	}

	public RunJspReport(WebContext webContext, ReportRunner reportRunner)
	{
		this.request = webContext.getHttpServletRequest();
		this.response = webContext.getHttpServletResponse();
		this.webContext = webContext;
		this.reportRunner = reportRunner;
	}

	/** Runs the report and forwards to its template in the reports folder. */
	public void runReport(String reportName, String style, String mainTemplate, UserInfo user)
			throws IOException, ServletException
	{
		prepare(reportName, style, user);
		request.getRequestDispatcher(REPORTS_URL + mainTemplate).forward(request, response);
	}

	/** Runs the report and returns the page its template (a full URL) renders. */
	public String runReportNoKeepAlive(UserInfo user, String style, String templateUrl)
			throws IOException, ServletException
	{
		prepare(null, style, user);
		return webContext.forwardToString(templateUrl);
	}

	private void prepare(String reportName, String style, UserInfo user)
	{
		reportRunner.setRunQueryOnly(true);
		reportRunner.run();
		QueryData queryData = reportRunner.getQueryData();
		request.setAttribute("user", new User(user));
		request.setAttribute("reportName", reportName);
		request.setAttribute("style", style);
		request.setAttribute("queryResults", queryData == null || queryData.size() == 0 ? null : QueryResultsFactory.getQueryResults(queryData));
		request.setAttribute("errorMessage", reportRunner.hasFatalError() ? reportRunner.getMessage() : null);
		request.setAttribute("offlineWarning", OfflineWarning.render(reportRunner.getOfflineDatabases(), false));
		log.debug("RunJspReport: query done for " + reportName);
	}
}
