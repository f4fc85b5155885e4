package com.torlavex.cs.report;

import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.config.SystemData;
import com.torlavex.cs.homepage.BrowsableQueriesMgr;
import com.torlavex.cs.homepage.HomePage;
import com.torlavex.cs.homepage.HomePageMgr;
import com.torlavex.cs.homepage.HomePages;
import com.torlavex.cs.homepage.UnknownHomePageException;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.request.LongRequest;
import com.torlavex.cs.session.CanceledSessionRequestException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.user.UserPreferenceMgr;
import com.torlavex.cs.util.ContextData;
import com.torlavex.cs.util.LoginUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StopWatch;
import com.torlavex.cs.util.StringUtils;
import com.torlavex.cs.util.date.DateUtils;
import com.torlavex.cs.wslet.TemplateParser;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * This class represents the core logic of the Build Report action and serves as
 * the entry point to building the report.
 */
public class ReportRunner implements Runnable {
	static final Logger log = Logger.getLogger(ReportRunner.class);

	// Members

	/** The name of the report file to load */
	private String reportFileName;

	/** The name of the report to load from the configuration file */
	private String reportName;

	/** The type of the report */
	private String reportType;

	/** The user token */
	private String token;

	/**
	 * A String that holds the timestamp parameter value, or the configuration
	 * data load time if the parameter is not set.
	 */
	private String timestamp;

	/**
	 * A String that could be set to override the report's parameter query
	 * string. Typically, it is set when loading the report using query prompts.
	 */
	private String reportQueryString;

	/**
	 * A String to replace an empty query or no data to report.
	 */
	private String reportEmptyString;

	/**
	 * The template to use when report does not have a main template. The
	 * default value is sub_report_no_main_rpt.html.
	 */
	private String reportNoMainFile;

	/**
	 * Null means report and query entries come from the system configuration; otherwise they are
	 * read from this home page's configuration file.
	 */
	private String homePageName;
	/**
	 * Database names to query, one per entry, in merge order; never empty after construction.
	 */
	private Vector dbs;

	private int reportConfigType;

	/** The type of the query to load from the configuration file */
	private int queryConfigType;

	/** A part of the user environment */
	private UserInfo uInfo;

	/** The request parameters */
	private RequestParameters reqParams;

	/** Object that abstracts PT errors handling */
	private PTError ptError;

	/**
	 * The top QueryData object representing the report data.
	 */
	private QueryData topQueryData;

	/**
	 * Array of CV objects used to query the db for a list of CRs or tasks
	 * passed over the CVID_LIST report parameter.
	 */
	private CV[] cvs;

	/** Additional report parameters stored in a Hashtable */
	private Hashtable incremental;

	/**
	 * This flag controls whether the report results metadata is saved when the
	 * report is finished.
	 */
	private volatile boolean saveReport;

	/**
	 * True if the report's main template should not be used.
	 */
	private boolean reportNoMain;

	/**
	 * If set, only sorting is done on the result. Template parsing is not
	 * performed and no report file is generated in this case.
	 */
	private boolean sortAttrsOnly;

	/**
	 * If set, the top-level result is not sorted; only the nested data is
	 * sorted.
	 */
	private boolean noSorting;

	/**
	 * If set, only the query phase is performed. Template parsing is not done
	 * and no report file is generated (unless the result set is empty).
	 */
	private boolean runQueryOnly;

	/**
	 * The name of the template to use when no results are found or if the
	 * FatalError flag is set.
	 */
	private volatile String noResultsTemplate;

	/**
	 * Stores the query string before the date and parameter expansion. Used
	 * for the query data parameters and error messages.
	 */
	private String originalQueryString;

	/**
	 * The long request this report runner is part of.
	 */
	private final LongRequest request;

	private static final Logger LOG = Logger.getLogger(ReportRunner.class);

	/**
	 * The PTReport class constructor.
	 * 
	 * @param reportName
	 *            Name of the report to load
	 * @param reportType
	 *            Type of the report to load
	 * @param reqParams
	 *            A reference to the RequestParameters object
	 * @param ptError
	 *            A reference to the PTError object
	 * @param request
	 *            The long request this report runner is part of
	 */
	public ReportRunner(String reportName, String reportType, RequestParameters reqParams,
			PTError ptError, LongRequest request) {
		// This constructor keeps the caller's PTError and runs only the query phase, with no
		// report file name.
		this(null, reportName, reportType, reqParams, false, null, true, null,
				reqParams.getParameter("token"), null, false, null, null, false,
				ptError, true, request, null);
	}

	/**
	 * Alternative constructor that accepts report file name.
	 * 
	 * @param reportFileName
	 *            The name of the report file name to produce
	 * @param reportName
	 *            Name of the report to load
	 * @param reportType
	 *            Type of the report to load
	 * @param reqParams
	 *            A reference to the RequestParameters object
	 * @param sortOnly
	 *            If true, sorting is only performed on the report result set;
	 *            otherwise, template parsing is also done.
	 * @param request
	 *            The long request this report runner is part of
	 */
	public ReportRunner(String reportFileName, String reportName, String reportType,
			RequestParameters reqParams, boolean sortOnly, LongRequest request) {
		this(reportFileName, reportName, reportType, reqParams, sortOnly, null,
				true, null, reqParams.getParameter("token"), null, false, null,
				null, false, new PTError(), false, request, null);
	}

	/**
	 * Constructs a new <code>PTReport</code> (<code>ReportRunner</code>)
	 * object based on the specified report file name, report name, report type,
	 * and a set of <code>CV</code> objects.
	 * 
	 * @param reportFileName
	 *            The name of the report file name to produce
	 * @param repName
	 *            The report name
	 * @param repType
	 *            The report type
	 * @param rp
	 *            The <code>RequestParameters</code> object
	 * @param cvArray
	 *            An array of CV objects to query the data base
	 * @param saveReport
	 *            A boolean flag, saveReport, which controls whether the report
	 *            results metadata is saved when the report is finished
	 * @param inc
	 *            Additional report parameters
	 * @param lReq
	 *            The long request this report runner is part of
	 * @param srtRes
	 *            Sort results or not
	 */
	public ReportRunner(String reportFileName, String repName, String repType, RequestParameters rp,
			CV[] cvArray, boolean saveReport, Hashtable inc, LongRequest lReq, boolean srtRes) {
		// The noSort flag is the negation of srtRes, so passing false here sorts only the nested
		// data.
		this(reportFileName, repName, repType, rp, false, cvArray, saveReport, inc, rp
				.getParameter("token"), null, false, null, null, !srtRes, new PTError(),
				false, lReq, null);
	}

	/**
	 * Constructs a <tt>PTReport</tt> (<tt>ReportRunner</tt>) object that
	 * runs only the query of a report belonging to the given home page.
	 * 
	 * @param token
	 *            The user token
	 * @param reportName
	 *            The report name
	 * @param homePageName
	 *            The report's home page name
	 * @param lReq
	 *            Request that is part of Long Operation job
	 * @param params
	 *            Request parameters
	 */
	public ReportRunner(String token, String reportName,
			String homePageName, LongRequest lReq, RequestParameters params) {
		// This constructor takes the token as an argument rather than from the request parameters,
		// runs only the query, never saves metadata, and reads its configuration from the named
		// home page.
		this(null, reportName, null, params, false, null, false, null, token,
				null, false, null, null, false, new PTError(), true, lReq,
				homePageName);
	}

	/**
	 * Alternative constructor that accepts report file name.
	 * 
	 * @param reportFileName
	 *            The name of the report file name to produce
	 * @param reportName
	 *            Name of the report to load
	 * @param reportType
	 *            Type of the report to load
	 * @param reqParams
	 *            A reference to the RequestParameters object
	 * @param request
	 *            The long request this report runner is part of
	 */
	public ReportRunner(String reportFileName, String reportName, String reportType,
			RequestParameters reqParams, LongRequest request) {
		this(reportFileName, reportName, reportType, reqParams, false, null, true,
				null, reqParams.getParameter("token"), null, false, null, null, false,
				new PTError(), false, request, null);
	}

	/**
	 * Alternative constructor that accepts report query and report title.
	 * 
	 * @param reportFileName
	 *            The name of the report file name to produce
	 * @param reportName
	 *            Name of the report to load
	 * @param reportType
	 *            Type of the report to load
	 * @param reqParams
	 *            A reference to the RequestParameters object
	 * @param reportQueryString
	 *            A String that could be set to override the report's parameter
	 *            query string
	 * @param noReportMain
	 *            If true, the report's main template is not used
	 * @param errorState
	 *            A String to replace an empty query or no data to report
	 * @param altReportFileName
	 *            An alternate report file
	 * @param cvArray
	 *            CV array to query the data base
	 * @param saveReport
	 *            A flag that controls whether the report results metadata is
	 *            saved when building the report is finished
	 * @param request
	 *            The long request this report runner is part of
	 */
	public ReportRunner(String reportFileName, String reportName, String reportType,
			RequestParameters reqParams, String reportQueryString, boolean noReportMain,
			String errorState, String altReportFileName, CV[] cvArray, boolean saveReport,
			LongRequest request) {
		this(reportFileName, reportName, reportType, reqParams, false, cvArray,
				saveReport, null, reqParams.getParameter("token"), reportQueryString, noReportMain,
				errorState, altReportFileName, false, new PTError(), false, request,
				null);
	}

	/**
	 * Private constructor that all the other constructors delegate to that
	 * properly initializes all member fields.
	 * 
	 * @param reportFileName
	 *            The name of the report file name to produce
	 * @param reportName
	 *            Name of the report to load
	 * @param reportType
	 *            Type of the report to load
	 * @param reqParams
	 *            A reference to the RequestParameters object
	 * @param sortOnly
	 *            If true, sorting is only performed on the report result set;
	 *            otherwise, template parsing is also done.
	 * @param cvArray
	 *            CV array to query the data base
	 * @param saveReport
	 *            A flag that controls whether the report results metadata is
	 *            saved when building the report is finished
	 * @param inc
	 *            Additional report parameters
	 * @param token
	 *            The user token to use
	 * @param reportQueryString
	 *            A String that could be set to override the report's parameter
	 *            query string
	 * @param noReportMain
	 *            If true, the report's main template is not used
	 * @param errorState
	 *            A String to replace an empty query or no data to report
	 * @param altReportFileName
	 *            An alternate report file
	 * @param noSort
	 *            If true, results are not sorted
	 * @param ptError
	 *            A reference to the PTError object
	 * @param queryRunnerOnly
	 *            If true, no template parsing is done and no report file is
	 *            created unless the result set is empty
	 * @param request
	 *            The long request this report runner is part of
	 * @param homePageName
	 *            The name of the report's home page (can be <code>null</code>)
	 */
	private ReportRunner(String reportFileName, String reportName, String reportType,
			RequestParameters reqParams, boolean sortOnly, CV[] cvArray, boolean saveReport,
			Hashtable inc, String token, String reportQueryString, boolean noReportMain,
			String errorState, String altReportFileName, boolean noSort, PTError ptError,
			boolean queryRunnerOnly, LongRequest request, String homePageName) {

		if (request == null) {
			throw new NullPointerException("missing long request");
		}

		this.token = token;
		try {
			// A failed user lookup becomes an unchecked RuntimeException that keeps the original
			// cause, so no ReportRunner is built for a token with no active user.
			this.uInfo = new CcmApi().GetActiveUserInfo(this.token);
			// The final request field is assigned inside the try; this compiles only because the
			// catch block always throws, so no constructor path completes without it.
			this.request = request;
		} catch (CcmApiException e) {
			log.info("User is not defined: " + e.getMessage());
			throw new RuntimeException(e.getMessage(), e);
		}
		topQueryData = null;
		this.saveReport = saveReport;
		this.ptError = ptError;
		this.reportFileName = reportFileName;
		this.reportName = reportName;
		this.reportType = reportType;
		this.reqParams = reqParams;
		this.incremental = inc;
		this.cvs = cvArray;
		this.reportQueryString = reportQueryString;
		this.reportNoMain = noReportMain;
		this.reportEmptyString = errorState;
		this.reportNoMainFile = altReportFileName;
		this.sortAttrsOnly = sortOnly;
		this.noSorting = noSort;
		this.runQueryOnly = queryRunnerOnly;
		this.homePageName = homePageName;
		// When no timestamp parameter is given, the timestamp falls back to the load time of the
		// configuration data.
		timestamp = (reqParams != null) ? reqParams.getParameter("timestamp") : null;
		if (timestamp == null) {
			timestamp = PTUtility.getSystemData().GetConfigurationDataLoadTime();
		}
		// REPORT_CONFIG_TYPE defaults to 0, but QUERY_CONFIG_TYPE defaults to the report config
		// type. For example, REPORT_CONFIG_TYPE=5 with no QUERY_CONFIG_TYPE gives queryConfigType
		// 5. A non-numeric value makes the constructor throw NumberFormatException.
		String configTypeStr = (reqParams != null) ? reqParams
				.getParameter("REPORT_CONFIG_TYPE") : null;
		if (configTypeStr == null) {
			reportConfigType = 0;
		} else {
			reportConfigType = (reqParams != null) ? Integer.parseInt(configTypeStr)
					: 0;
		}

		String queryConfigTypeStr = (reqParams != null) ? reqParams
				.getParameter("QUERY_CONFIG_TYPE") : null;
		if (queryConfigTypeStr == null) {
			this.queryConfigType = reportConfigType;
		} else {
			this.queryConfigType = (reqParams != null) ? Integer.parseInt(queryConfigTypeStr)
					: 0;
		}
		dbs = new Vector();

		// QUERY_DBS is a semicolon-separated list, and StringTokenizer skips empty tokens, so
		// "db1;;db2" gives [db1, db2]. If the list is empty, the user's own database is used, so
		// dbs is never empty after construction.
		String tokenizing = reqParams.getParameter("QUERY_DBS");
		if (tokenizing == null) {
			tokenizing = "";
		}
		StringTokenizer st = new StringTokenizer(tokenizing, ";");
		while (st.hasMoreTokens()) {
			dbs.addElement(st.nextToken());
		}
		if (dbs.size() == 0) {
			dbs.add(uInfo.getDatabase());
		}
	}

	/**
	 * @return the saveReport
	 */
	public boolean isSaveReport() {
		return saveReport;
	}

	/**
	 * @param saveReport
	 *            the saveReport to set
	 */
	public void setSaveReport(boolean saveReport) {
		this.saveReport = saveReport;
	}

	/**
	 * Sets the name of the <tt>NO_RESULTS_TEMPLATE</tt> template to use when
	 * no results are found.
	 * 
	 * @param emptyResultsTemplate
	 *            the name of the <tt>NO_RESULTS_TEMPLATE</tt> template to set
	 */
	public void setEmptyResultsTemplate(String emptyResultsTemplate) {
		this.noResultsTemplate = emptyResultsTemplate;
	}

	/**
	 * Sets the {@link #runQueryOnly} flag in the report runner.
	 * 
	 * @param queryOnly
	 *            the value to set
	 */
	public void setRunQueryOnly(boolean queryOnly) {
		this.runQueryOnly = queryOnly;
	}

	/**
	 * This method is the entry point to building the report. After some
	 * housekeeping chores, it delegates to the queryReportAction() method for
	 * query running and post-processing.
	 */
	@Override
	public void run() {
		StopWatch sw = new StopWatch();

		try {
			PTUtility.startProfile();
			PTUtility.printProfile("Building a report...", 1);

			PTUtility.printProfile("Begin queryReportAction...",
					1);
			sw.reset();
			queryReportAction();
			PTUtility.printProfile("End queryReportAction: " + sw.read(),
					1);
			// In query-only mode no file is written. Errors are copied into topQueryData instead,
			// and an empty QueryData is created if needed, so that callers of getQueryData always
			// see the error code and message.
			if (runQueryOnly) {
				if (ptError.isEmptyResults() || ptError.isFatalError() || ptError.isMaxQueryError()
						|| ptError.isSyntaxError()) {
					// The unexpanded query is preferred for the message. Otherwise
					// reportQueryString is used, which holds the override string, or null if the
					// query phase stopped before the query was chosen.
					String queryString = (null == originalQueryString) ? reportQueryString
							: originalQueryString;
					if (topQueryData == null) {
						topQueryData = new QueryData();
					}
					topQueryData.setQueryErrorMessage(ptError.getReportErrorMessage(queryString));
					topQueryData.setQueryError(ptError.getErrorCode());
				}
			} else if (!request.isCanceled()) {
				String reportFullName = PTUtility.getWsfilesDir(uInfo
						.getUser())
						+ reportFileName;

				// A configured no-results template takes precedence only for empty or fatal
				// results; max-query and syntax errors go to the error branch below. Its lock file
				// is written with false, so this outcome is not flagged as an error.
				if (((ptError.isEmptyResults() || ptError.isFatalError())) && (null != noResultsTemplate)) {

					OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(
							reportFullName), PTUtility.getSystemData().GetJavaStringCharSet());

					try {
						// The error is cleared before rendering, so the no-results template runs
						// against a clean PTError, and afterwards only a failure in that template
						// leaves an error set.
						ptError.ClearError();

						Hashtable globalData = new Hashtable();
						globalData.put("token", uInfo.getToken());
						globalData.put("role", uInfo.getRole());
						globalData.put("token", this.token);
						globalData.put("timestamp", this.timestamp);
						globalData.put("user", uInfo.getUser());
						globalData.put("database", uInfo.getDatabase());
						loadTemplate(globalData, PTUtility.getSystemData().getTemplateFile(
								noResultsTemplate, uInfo.getRole()), writer);
					} finally {
						writer.flush();
						writer.close();
					}
					// The lock file is written only after the report file has been flushed and
					// closed.
					buildLockFile(PTUtility.getWsfilesDir(uInfo
							.getUser())
							+ reportFileName + "_lck", false);
				} else if (ptError.isEmptyResults() || ptError.isFatalError() || ptError.isMaxQueryError()
						|| ptError.isSyntaxError()) {
					// In case of a failed query, create a report with the error
					// message on it and write the error to the lck file.
					OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(
							reportFullName), PTUtility.getSystemData().GetJavaStringCharSet());
					try {
					// The caller's empty-result text replaces the error template except for
					// max-query errors, which always use the error template so that their message
					// is shown.
					if ((reportEmptyString != null) && (reportEmptyString.length() > 0  && !ptError.isMaxQueryError())) {
						writer.write(reportEmptyString);
					} else {
						String issuedSyntaxError = Boolean.toString(ptError.isSyntaxError());

						String queryString = (null == originalQueryString) ? reportQueryString
								: originalQueryString;

						loadReportErrorTemplate(ptError.getReportErrorMessage(queryString),
								reqParams.getParameter("TEMPLATE_FLAG"), uInfo.getRole(),
								writer, issuedSyntaxError);
					}
					} finally {
						writer.flush();
						writer.close();
					}
					// The true flag marks this report as having ended in an error.
					buildLockFile(PTUtility.getWsfilesDir(uInfo
							.getUser())
							+ reportFileName + "_lck", true);

				} else {

					// Result metadata is saved only on the success path and only when saveReport
					// is set.
					if (saveReport) {
						ResultsMetadata resInfo = new ResultsMetadata(reportFileName,
								this.reportName, this.reportType, PTUtility
										.getTrapezeWsfilesDir(uInfo.getUser()),
								DateUtils.fileNameDateStamp(PTUtility
										.getSystemData().GetReportsFormat()),
								new Date());

						ResultsMetadataAccessor.forUser(uInfo.getUser()).addMetadata(resInfo,
								this.token, ptError);
					}
					// A sort-only run writes no report file in queryReportAction, so no lock file
					// is written for it here.
					if (!sortAttrsOnly) {
						buildLockFile(PTUtility.getWsfilesDir(uInfo
								.getUser())
								+ reportFileName + "_lck", false);
					}
				}
			}

			PTUtility.printProfile("Done building a report...",
					1);
			PTUtility.saveProfile();
		} catch (CanceledSessionRequestException e) {
			ptError.setReportError(PTUtility.getSystemData().getResourceString(
					e.getMessage()));
		}catch (Exception e) {
			
			log.info("Failed to Build Report: " + e.getMessage());
			log.error(e);
			ptError.setReportError(PTUtility.getSystemData().getResourceString("java0058"));
		}
	}

	/**
	 * @return the topQueryData
	 */
	public QueryData getQueryData() {
		return topQueryData;
	}

	/**
	 * Gets the CVID list of the report data.
	 * 
	 * @return The CVID list of the report data, or null if not available
	 */
	public CV[] getCVIDList() {
		// Null is returned both when there is no data and when reading the list fails.
		try {
			if (topQueryData == null) {
				return null;
			}
			return topQueryData.getCVIDList(true);
		} catch (Exception e) {
			// errors are ignored here
			log.debug("getCVIDList(): Error");
			if (log.isDebugEnabled()) {
				log.error(e);
			}
			return null;
		}
	}

	/**
	 * Checks whether a fatal error has occurred during report building.
	 * 
	 * @return The fatal error status
	 */
	public boolean hasFatalError() {
		return ptError.isFatalError();
	}
	
	/**
	 * Prints out XML representation of an object to a file.
	 * 
	 * @param xmlFileName
	 *            a String that holds the XML file name to write to
	 * @param fs
	 *            a list passed to the XML conversion of the report data
	 * @throws UnsupportedEncodingException
	 *             UnsupportedEncodingException
	 * @throws FileNotFoundException
	 *             FileNotFoundException
	 * @throws IOException
	 *             IOException
	 */
	public void writeXmlDataToFile(String xmlFileName, List<String> fs)
			throws UnsupportedEncodingException, FileNotFoundException, IOException {
		// topQueryData must already exist, meaning a query has run; before that this call throws
		// NullPointerException.
		topQueryData.setOfflineDatabase(ptError.getOfflineDatabases());
		OutputStreamWriter outStream = new OutputStreamWriter(new FileOutputStream(
				xmlFileName), PTUtility.getSystemData().GetJavaStringCharSet());
		try {
			topQueryData.toXml(fs, outStream);
			outStream.flush();
		} finally {
			outStream.close();
		}
	}

	/**
	 * Gets the last error message.
	 * 
	 * @return The last error message
	 */
	public String getMessage() {
		return ptError.getMessage();
	}

	/**
	 * Gets the list of offline databases.
	 * 
	 * @return The list of offline databases
	 */
	public List<String> getOfflineDatabases() {
		return ptError.getOfflineDatabases();
	}

	/**
	 * Gets the name of the main template to use for the current report.
	 * 
	 * @param configEntry
	 *            A ConfigEntry object
	 * 
	 * @return The name of the main template to use for the current report.
	 */
	private String getMainTemplate(ConfigEntry configEntry) {
		String mainTemplate = null;

		// When the main template is suppressed, the config entry is not consulted; without an
		// alternate name, the built-in sub_report_no_main_rpt.html is used.
		if (reportNoMain) {
			if ((reportNoMainFile != null) && (reportNoMainFile.length() > 0)) {
				mainTemplate = reportNoMainFile;
			} else {
				mainTemplate = "sub_report_no_main_rpt.html";
			}
		} else {
			mainTemplate = configEntry.GetMainTemplate();
		}

		return mainTemplate;
	}

	/**
	 * This method calls performJavaQuery() to run the query; then it
	 * invokes loadReportTemplate() for post-processing.
	 * 
	 * @throws Exception
	 *             Exception
	 */
	private void queryReportAction() throws Exception {
		PTUtility.printMemoryUsage("Before queryReportAction");

		StopWatch sw = new StopWatch();

		try {
			PTUtility.printProfile("Start performJavaQuery()...",
					1);
			sw.reset();
			
			// A canceled request ends the phase without setting any error.
			if(request.isCanceled()){
				return;
			}
			
			topQueryData = performJavaQuery();

			PTUtility.printProfile("Done performJavaQuery(): " + sw.read(),
					1);
			// A null result means performJavaQuery has already recorded the reason in ptError; in
			// debug mode an extra message is appended.
			if (topQueryData == null) {
				if (log.isDebugEnabled()) {
					ptError.appendMessage(PTUtility.getSystemData().getResourceString("java0059"));
				}
				return;
			}
			if (ptError.isFatalError()) {
				ptError.setReportError(PTUtility.getSystemData().getResourceString("java0060"));
				return;
			}
		} catch (Exception e) {
			ptError.setReportError(PTUtility.getSystemData().getResourceString("java0058"));
			throw e;
		}

		try {
			
			if(request.isCanceled()){
				return;
			}

			// User names are not converted in sort-only runs.
			if (!sortAttrsOnly) {
				sw.reset();
				PTUtility.printProfile("Start username replacement.", 1);
				convertUserNames(topQueryData);
				PTUtility.printProfile("End usename replacement: " + sw.read(), 1);
			}

			sw.reset();
			// With noSorting, the top-level order from the query is kept and only nested data is
			// sorted.
			if (noSorting) {
				PTUtility.printProfile("Start sorting (child data only)...",
						1);
				childrenSort(topQueryData);
			} else {
				PTUtility.printProfile("Start sorting...", 1);
				sort(topQueryData);
			}
			PTUtility.printProfile("Done sorting: " + sw.read(),
					1);
			if (ptError.isFatalError()) {
				ptError.setReportError(PTUtility.getSystemData().getResourceString("java0061"));
				return;
			}
		} catch (Exception e) {
			ptError.setReportError(PTUtility.getSystemData().getResourceString("java0061"));
			throw e;
		}

		// Query-only and sort-only runs stop here, before any report file is opened.
		if (runQueryOnly || sortAttrsOnly) {
			return;
		}

		// write the parsed report template to the report file
		OutputStreamWriter outStream = null;
		try {
			
			if(request.isCanceled()){
				return;
			}
			
			ConfigEntry configEntry = topQueryData.getConfigEntry(ptError);
		
			// A missing config entry or a fatal error ends the run without creating a report file;
			// the reason is already in ptError.
			if (configEntry == null || ptError.isFatalError()) {
				return;
			}

			String mainTemplate = getMainTemplate(configEntry);
			if ((mainTemplate == null) || (mainTemplate.length() == 0)) {
				ptError.setReportError(PTUtility.getSystemData().getResourceString("java0062"));
				return;
			}

			String dataFile = PTUtility
					.getWsfilesDir(uInfo.getUser())
					+ reportFileName;
			outStream = new OutputStreamWriter(new FileOutputStream(dataFile),
					PTUtility.getSystemData().GetJavaStringCharSet());

			PTUtility.printProfile("Report file name: " + dataFile, 1);

			PTUtility.printProfile("Start template parsing...", 1);
			sw.reset();

			loadReportTemplate(topQueryData, mainTemplate, outStream);

			PTUtility.printProfile("Done template parsing: " + sw.read(), 1);

			if (ptError.isFatalError()) {
				ptError.setReportError(PTUtility.getSystemData().getResourceString("java0046"));
				return;
			}
		} catch (Exception e) {
			ptError.setReportError(PTUtility.getSystemData().getResourceString("java0063"));
			throw e;
		} finally {
			if (outStream != null) {
				outStream.close();
			}
		}

		PTUtility.printMemoryUsage("After queryReportAction");
	}

	/**
	 * Converts user attributes to the configured user name format for reports
	 * that have these attributes.
	 * 
	 * @param queryData
	 *            The current QueryData item
	 */
	private void convertUserNames(QueryData queryData) {
		if (PTUtility.getSystemData().getUserNameFormat().equals("userID")) {
			// nothing to convert
			return;
		}

		// Only the map's keys are used; they name the attributes whose values are user IDs.
		HashMap convertionAttributeMap = new HashMap();

		try {
			ArrayList orderedAttrs = (ArrayList) queryData.getReportAttributes();
			for (int i=0; i<orderedAttrs.size(); i++) {
				String attrName = (String) orderedAttrs.get(i);
				ConfigEntry attrConfigEntry = PTUtility.getSystemData().GetAttributeEntry(attrName);
				if (attrConfigEntry != null) {
					int attrType = attrConfigEntry.GetDataType();
					// data type of user attributes
					if (attrType == 172) {
						convertionAttributeMap.put(attrName, "");
					}
				}
			}
			
			if (convertionAttributeMap.isEmpty()) {
				return;
			}

			for (int i = 0; i < queryData.size(); i++) {
				QueryItem queryItem = queryData.getItem(i);
				for (int j = 0; j < queryItem.attributeCount(); j++) {
					QueryAttribute attribute = queryItem.getAttribute(j);
					if (convertionAttributeMap.containsKey(attribute.getName())) {
						// The raw value is kept; the display name is stored alongside it as the
						// formatted user name.
						attribute.setFormattedUserName(LdapCacheService.getUserDisplayName(attribute.getValue()));
					}
				}
			}

			// Nested data is converted after this level, and conversion stops at the first child
			// after which ptError reports a fatal error.
			childrenConvertUserNames(queryData);

		} catch (Exception e) {
			log.info("ReportRunner: convertUserNames: Failed to convert user names for the report data.");
			ptError.setReportError(PTUtility.getSystemData().getResourceString("java0610"));
		}
	}

	private void childrenConvertUserNames(QueryData queryData) {
		QueryData childQueryData = null;
		QueryItem queryItem = null;
		try {
			int cnt = 0;
			// The loop ends at the first null item, so it relies on getItem returning null past
			// the last index.
			while ((queryItem = queryData.getItem(cnt++)) != null) {
				childQueryData = queryItem.getAssociated();
				if (childQueryData != null) {
					convertUserNames(childQueryData);
					if (ptError.isFatalError()) {
						return;
					}
				}
			}
		} catch (Exception e) {
			log.info("ReportRunner: convertUserNames: Failed to convert user names for the report data.");
			ptError.setReportError(PTUtility.getSystemData().getResourceString("java0610"));
		}
	}

	/**
	 * Sorts the report data based on the sorting directives from the parser
	 * file and the template file. Then, iteratively sorts the nested report
	 * data.
	 * 
	 * @param qd
	 *            The QueryData object to sort
	 */
	private void sort(QueryData qd) {
		ConfigEntry ce;
		String sortOrder;
		String groupBy;

		try {
			ce = qd.getConfigEntry(ptError);
			if (ce == null) {
				return;
			}

			if (ptError.isFatalError()) {
				return;
			}

			// The sort order is element 1 of this level's parameter vector, which performJavaQuery
			// fills in the order ATTRIBUTES_, SORT_ORDER_, CUSTOM_WSLET_, XML_CONTENT_.
			sortOrder = (String) ((Vector) qd.getReportParams().elementAt(qd
					.getQueryObjectPos())).elementAt(1);

			// A sort order from the request overrides the configured one. A configured group-by is
			// reduced to ":type:direction" taken from the first configured sort index, so grouped
			// values are sorted before the requested order is applied.
			if (!sortOrder.equals("NO_ACTION")) {
				groupBy = ce.GetGroupBy();
				if (groupBy.length() > 0) {
					groupBy = ":" + ce.GetSortTypebyIndex(0) + ":"
							+ ce.GetSortDirbyIndex(0); // sort by grouping value
				}

				ce = new ConfigEntry(qd.getQueryObjectType(), "SortingData",
						"", "", "", "", "", "", "", "", "", "", "", groupBy,
						sortOrder, "", "", PTUtility
								.getSystemData().GetDelimiter());

				qd.setSortingData(ce);
				qd.sort();
			} else if (ce.SizeSortOrder() > 0) {
				qd.setSortingData(ce);
				qd.sort();
			}

			// Nested data is sorted even when this level is left unsorted.
			childrenSort(qd);
		} catch (Exception e) {
			log.warn("PTReport: Sort: Failed to sort the report data", e);
			ptError.setReportError(PTUtility.getSystemData().getResourceString("java0064"));
		}
	}

	/**
	 * Iteratively sorts the nested report data.
	 * 
	 * @param qd
	 *            The "parent" QueryData object
	 */
	private void childrenSort(QueryData qd) {
		try {
			QueryData childQueryData = null;
			QueryItem queryItem = null;
			int cnt = 0;
			while ((queryItem = qd.getItem(cnt++)) != null) {
				childQueryData = queryItem.getAssociated();
				if (childQueryData != null) {
					sort(childQueryData);
					if (ptError.isFatalError()) {
						return;
					}
				}
			}
		} catch (Exception e) {
			log.info("PTReport: Sort: Failed to sort the report data");
			ptError.setReportError(PTUtility.getSystemData().getResourceString("java0064"));
		}
	}

	/**
	 * Creates and executes a query and returns the resultant QueryData object.
	 * 
	 * @return The query result formatted in the form of a QueryData object.
	 */
	private QueryData performJavaQuery() {

		ConfigEntry ce;
		String chosenReport;
		String chosenQuery;
		String queryString;
		int i;

		try {
			// A report name given to the constructor wins over the CHOSEN_REPORT parameter.
			chosenReport = (reportName == null) ? reqParams.getParameter("CHOSEN_REPORT") : reportName;

			if (chosenReport == null || chosenReport.length() == 0) {
				ptError.setReportError(PTUtility.getSystemData().getResourceString("java0065"));
				return null;
			}

			ce = getReportEntry(chosenReport);

			if (ce == null) {
				ptError.setReportError(PTUtility.getSystemData().getResourceString("java0065"));
				return null;
			}

			chosenQuery = reqParams.getParameter("CHOSEN_QUERY");

			// An override string forces the query name "Over-Ride", so CHOSEN_QUERY is ignored.
			// That name must exist in the query configuration, or the run fails with the
			// missing-query error.
			if (reportQueryString != null) {
				chosenQuery = "Over-Ride";
			}
			
			if (chosenQuery == null || chosenQuery.length() == 0) {
				chosenQuery = ce.GetQuery();
			}
			
			if (chosenQuery == null || chosenQuery.length() == 0) {
				ptError.setReportError(PTUtility.getSystemData().getResourceString("java0066"));
				return null;
			}

			ce = getQueryEntry(chosenQuery);

			if (ce == null) {
				ptError.setReportError(PTUtility.getSystemData().getResourceString("java0066"));
				return null;
			}

			queryString = reqParams.getParameter("QUERY_STRING");

			// The query string is chosen in this order: the override string, then the QUERY_STRING
			// parameter, then the query entry's configured string.
			if (reportQueryString != null) {
				queryString = reportQueryString;
			}

			if (queryString == null || queryString.length() == 0) {
				queryString = ce.GetQryString();
			}

			if (queryString == null || queryString.length() == 0) {
				ptError.setReportError(PTUtility.getSystemData().getResourceString("java0007"));
				return null;
			}

            // Prompt placeholders are expanded before the query is saved as originalQueryString,
            // so the "original" string holds the prompt values but still has its date and
            // parameter tokens unexpanded.
            Map extractedPlaceholderValues = PromptingQueryExpander.extractPlaceholderValues(reqParams);
            if(!extractedPlaceholderValues.isEmpty()) {
            	queryString = new PromptingQueryExpander(queryString).expand(extractedPlaceholderValues);
            }
            
			// store original (unexpanded) query
			originalQueryString = queryString;
			
			// expand %dateLastRun token if any
			QueryExpander expander = new QueryExpander();
			expander.setDateFormat(PTUtility.getSystemData().GetQueryDateFormat());
			String selectedDatabase = reqParams.getParameter("database");
			// The last-run date is read here, before updateDateLastRun stores the current time, so
			// the expansion below uses the previous run time rather than this run's.
			Date dateLastRun = getDateLastRun(chosenQuery, selectedDatabase);			
			queryString = expander.expand(queryString, dateLastRun, reqParams.asParamTable());
			queryString = expander.expandDates(queryString);
			
			if (log.isDebugEnabled()) {
				log.info("Query String [" + queryString + "]");
			}

			// Query string handling for %lastViewedCRs and %lastViewedTasks

			if (queryString.equals("%lastViewedCRs")) {
				this.cvs = (new LastViewedMgr(token)).getCrCvidList();
				if (this.cvs == null) {					
					ptError.setEmptyResultsError(PTUtility.getSystemData().getResourceString("java0339"));					
					return null;					
				}
			} else if (queryString.equals("%lastViewedTasks")) {
				this.cvs = (new LastViewedMgr(token)).getTaskCvidList();
				if (this.cvs == null) {
					ptError.setEmptyResultsError(PTUtility.getSystemData().getResourceString("java0339"));	
					return null;
				}
			} else {
				if (queryString.indexOf("%lastViewedCRs") != -1) {
					LOG.error("Invalid query string: '" + queryString + "'. " + "%lastViewedCRs"
							+ " cannot be combined with any other expressions.");
					ptError.setSyntaxError();
					return null;
				}
				if (queryString.indexOf("%lastViewedTasks") != -1) {
					LOG.error("Invalid query string: '" + queryString + "'. " + "%lastViewedTasks"
							+ " cannot be combined with any other expressions.");
					ptError.setSyntaxError();
					return null;
				}
			}

			// The last-run date is stored before any database is queried, so a run whose query
			// later fails or returns nothing still advances it.
			updateDateLastRun(chosenQuery, selectedDatabase);

			// store expanded query as well
			this.reportQueryString = queryString;
			
			String reportTitle = reqParams.getParameter("REPORT_TITLE");
			if (reportTitle == null) {
				reportTitle = "";
			}

			Vector reportParams = new Vector();
			// One parameter vector is built per sub-report level. Each holds four values, and
			// sort() reads the one at index 1.
			int numParams = PTUtility.getSystemData().GetSubReportLevel();

			for (i = 0; i < numParams; i++) {
				Vector sub = new Vector();

				sub.add(PTUtility.getReportValue(reqParams, "ATTRIBUTES_", i));
				sub.add(PTUtility.getReportValue(reqParams, "SORT_ORDER_", i));
				sub.add(PTUtility.getReportValue(reqParams, "CUSTOM_WSLET_", i)); // will
				// use
				// with
				// templates
				String defaultXMLContent = PTUtility.getReportValue(reqParams, "XML_CONTENT_", i);
				// The NO_ACTION marker is passed through without expansion.
				if (!defaultXMLContent.equals("NO_ACTION")) {
					defaultXMLContent = expander.expand(defaultXMLContent, dateLastRun, reqParams
							.asParamTable());
				}
				sub.add(defaultXMLContent);

				reportParams.add(sub);
			}

			// add all parameters needed to load the query data
			Hashtable reportDataParams = new Hashtable();
			reportDataParams.put("role", uInfo.getRole());
			reportDataParams.put("timestamp", this.timestamp);
			reportDataParams.put("user", uInfo.getUser());
			reportDataParams.put("CHOSEN_REPORT", chosenReport);
			reportDataParams.put("CHOSEN_QUERY", chosenQuery);
			reportDataParams.put("ORIGINAL_QUERY_STRING", originalQueryString);
			reportDataParams.put("QUERY_STRING", queryString);
			reportDataParams.put("REPORT_TITLE", reportTitle);
			reportDataParams.put("REPORT_PARAMS", reportParams);
			reportDataParams.put("USER_CONFIG", getReportConfigFile(chosenReport));
			reportDataParams.put("REPORT_CONFIG_TYPE", String.valueOf(reportConfigType));
			reportDataParams.put("QUERY_CONFIG_TYPE", String.valueOf(queryConfigType));

			// Only INCREMENT_SIZE is forwarded from the additional parameters to the query.
			if (incremental != null) {
				reportDataParams.put("INCREMENT_SIZE", incremental
						.get("INCREMENT_SIZE"));
			}

			if (cvs != null) {
				reportDataParams.put("CVID_LIST", cvs);
			}

			QueryData[] qds = null;
			// Tokens are collected for every database before any query runs, so a login or role
			// failure on one database stops the report before any database is queried.
			int dbsSize = dbs.size();
			String[] tkns = new String[dbsSize];
			String db = null;
			CcmApi  ccmApi = new CcmApi();
			try {
				for (i = 0; i < dbsSize; i++) {
					if (request.isCanceled()) return null;
					db = (String)dbs.get(i);
					
					//We need to create a separate token session for each database when performing
					//queries on the central server enabled SC ldap infrastructure 
					if (ServiceLocator.getServerTypeService().isCentralServer() && ( !db.equals(PTUtility.getSystemData().getCentralCrDatabase()))) {
						tkns[i] = ServiceLocator.taskTokens().getTaskToken(uInfo, db);
					} else {  //If not central server or database is the centralCr database use the main token
						// The user's own database reuses the session token; any other database
						// needs a user activated for it with the same role.
						tkns[i] = (uInfo.getDatabase().equals(db))  ? 
								uInfo.getToken() : 
								ccmApi.activateUser(uInfo.getUser(), db,null,uInfo.getRole());
										
						UserInfo tuInfo        = ccmApi.GetUserInfo(tkns[i]);
						
						// A user without a web role on this database is expired in the session
						// table, and the report fails with a message that names the user, the role
						// and the database.
						if (!LoginUtils.hasWebRole(tuInfo)){
							PTUtility.getSessionTable().getUserTable().expireUser(tuInfo);
						    log.info("Invalid login role for user: " + uInfo.getUser() + " for database: " + dbs.get(i));
						    String params[] = new String[3];
						    params[0] = uInfo.getUser() ;  
						    params[1] = uInfo.getRole();  
						    params[2] =  (String) dbs.get(i);
						    ptError.setReportError(PTUtility.getSystemData().getResourceString("java0568",params));
						    return null;
						}				 
						
					}
				}
			} catch(CcmApiException ex) {
				log.info(ex.getMessage());
				ptError.setReportError(ex.getMessage());
				return null;				
			}
			boolean isEmptyResult = true;
			QueryRunner queryRunner = new QueryRunner(ptError);
			qds = new QueryData[dbsSize]; 
			
			for (i = 0; i < dbsSize; i++) {
				// The same parameter table is reused for every database; only the token entry
				// changes between queries.
				reportDataParams.put("token", tkns[i]);
				db = (String)dbs.get(i);
					
				qds[i] = queryRunner.performQuery(request, db, reportDataParams, sortAttrsOnly);
			
				// check if we don't reach the maximum number of items allowed
				if (ptError.isSyntaxError() || ptError.isMaxQueryError()) {
					return null;
				} else if (((qds[i] == null) && (!ptError.isEmptyResults())) || ptError.isFatalError()) {
					ptError.setReportError(PTUtility.getSystemData().getResourceString("java0009"));

					ptError.appendMessage(PTUtility.getSystemData().getResourceString("java0010",queryString));
					return null;
				} else if (ptError.getErrorCode() == 5) {
					ptError.setReportError(PTUtility.getSystemData().getResourceString("java0008"));
					return null;
				}else if (ptError.getErrorCode() == 0) {
					isEmptyResult = false;
				}
				// The error state is cleared after each database so that one database's empty
				// result does not affect the checks for the next. For example, if db1 is empty and
				// db2 returns rows, isEmptyResult ends false and the results are merged.
				ptError.ClearError();
			}
			if (isEmptyResult) {
				ptError.setEmptyResultsError(PTUtility.getSystemData().getResourceString("java0339"));
				return null;
			}
			// Results are merged in the order of dbs, using the main session token.
			QueryData ret = new QueryDataMerger(uInfo.getToken()).performMerge(qds, dbs);

			// Clear reportDataParams and associated data
			qds = null;
			reportDataParams.clear();
			reportDataParams = null;
			// queryErrorCheck may record an empty-results error even though merged data exists.
			queryErrorCheck(ret);

			if (ptError.isFatalError()) {
				return null;
			}
			// When a no-results template is set, empty data is still returned so that run() can
			// render that template instead of the error page.
			if (ptError.isEmptyResults() && (null == noResultsTemplate)) {
				return null;
			}
			ret.setDateLastRun(dateLastRun);
			if (log.isDebugEnabled()) {
				log.info(ret.toString());
			}
			return ret;
		} catch (Exception e) {
			log.error("performJavaQuery() exception: " + e.getMessage(), e);

			// The exception's own message is shown when there is one; the generic text is used
			// only for a null message.
			String errMsg = (e.getMessage() == null) ? PTUtility.getSystemData().
					getResourceString("java0058") : e.getMessage();

			ptError.setReportError(errMsg);

			return null;
		}
	}

	/**
	 * Gets the dateLastRun attribute for the given query.
	 * 
	 * @param queryName the query name
	 * @param selectedDatabase the selected database
	 * @return the date last run value from the user cfg file 
	 */
	private Date getDateLastRun(String queryName, String selectedDatabase) {
		ConfigFile configFile = PTUtility.getSystemData().GetCfg(token,
				selectedDatabase, SystemData.ID_USER_PROFILE, ptError, false);
		
		ConfigEntry primaryQueryEntry = configFile.GetQueryEntry(queryName);
		if (primaryQueryEntry == null) {
			return null;
		}

		// With no stored date, the current time is returned, so a first run expands the last-run
		// token to now; a missing query entry returns null instead.
		Date dateLastRun = primaryQueryEntry.GetDateLastRun();
		if (dateLastRun == null) {
			dateLastRun = new Date();
		}
		return dateLastRun;
	}

	/**
	 * Updates the dateLastRun attribute for the given query and saves the
	 * query entry.
	 * 
	 * @param queryName
	 *            the query name
	 * @param selectedDatabase
	 *            the selected database
	 */
	private void updateDateLastRun(String queryName, String selectedDatabase) {
		try {
			// The finally block releases the shared write lock on every path, including the early
			// return when the query entry is absent and a failing SetCfg.
			ConfigFile primary = PTUtility.getSystemData().GetCfg(token, selectedDatabase,
							SystemData.ID_USER_PROFILE, ptError, true, true);
			ConfigEntry primaryQueryEntry = primary.GetQueryEntry(queryName);
			if (primaryQueryEntry == null) {
				return;
			}
			primaryQueryEntry.SetDateLastRun(new Date());
			PTUtility.getSystemData().SetCfg(token, ptError, primary);
		} finally {
			PTUtility.getSystemData().releaseSharedWriteLock();
		}
	}

	/**
	 * This method sets the error state corresponding to the query state/status
	 * of the resultant <code>QueryData</code> object.
	 * 
	 * @param qd The <code>QueryData</code> object to analyze
	 * 
	 */

	private void queryErrorCheck(QueryData qd) {
		// A code of 0 changes nothing. Every other code is recorded as an empty-results error;
		// when the query supplies its own message, that message comes first and the resource text
		// is appended to it.
		switch (qd.getQueryError()) {
		case 0:
			break;
		case 1:
			if (qd.getQueryErrorMessage().length() > 0) {
				ptError.setEmptyResultsError(qd.getQueryErrorMessage());
				ptError.appendMessage(PTUtility.getSystemData().getResourceString("java0234"));
			} else {
				ptError.setEmptyResultsError(PTUtility.getSystemData().getResourceString("java0234"));
			}
			break;
		case 2:
			if (qd.getQueryErrorMessage().length() > 0) {
				ptError.setEmptyResultsError(qd.getQueryErrorMessage());
				ptError.appendMessage(PTUtility.getSystemData().getResourceString("java0235"));
			} else {
				ptError.setEmptyResultsError(PTUtility.getSystemData().getResourceString("java0235"));
			}
			break;
		default:
			if (qd.getQueryErrorMessage().length() > 0) {
				ptError.setEmptyResultsError(qd.getQueryErrorMessage());
				ptError.appendMessage(PTUtility.getSystemData().getResourceString("java0232"));
			} else {
				ptError.setEmptyResultsError(PTUtility.getSystemData().getResourceString("java0232"));
			}
			break;
		}
	}

	/**
	 * This method is called for template files that are located in the forms
	 * directory in the wsfiles directory, such as the templates that handle
	 * various error states.
	 * 
	 * @param errorState The text of the error message
	 * @param templateFlag A template to use to display any errors or status
	 *        messages
	 * @param userRole The current user's role
	 * @param writer OutputStreamWriter object to write the contents of the
	 *        Report to a file
	 * @param issuedSyntaxError True if a syntax error is found
	 */
	private void loadReportErrorTemplate(String errorState, String templateFlag, String userRole,
			OutputStreamWriter writer, String issuedSyntaxError) {

		// The error text and the syntax-error flag are stored in globalData before ptError is
		// cleared, so the template can still show them while the parse starts with no error set.
		Hashtable globalData = new Hashtable();

		globalData.put("BUFFER_FILE", writer);
		globalData.put("ERROR_STATE", errorState); // to use inside
		// templates
		globalData.put("role", userRole); // to use inside templates
		globalData.put("token", this.token);
		globalData.put("timestamp", this.timestamp);
		globalData.put("user", uInfo.getUser()); // to use inside
		// templates
		globalData.put("database", uInfo.getDatabase()); // to use inside
		// templates
		globalData.put("ACTION_STATUS_VALUE", issuedSyntaxError); // Set
		// the
		// SYNTAX
		// ERROR
		// if
		// case.

		ptError.ClearError();
		if (null != templateFlag) {
			loadTemplate(globalData, PTUtility.getSystemData().getTemplateFile(templateFlag,
					userRole), writer);
		} else {
			String templateName;
			String actionFlag = reqParams.getParameter("ACTION_FLAG");
			// The inline status template is used when INLINE_IMMEDIATE_REPORT is present or when
			// ACTION_FLAG equals immediate_report; otherwise BlockReportStatus is used.
			boolean inlineImmediateReport = (null == reqParams
					.getParameter("INLINE_IMMEDIATE_REPORT"))
					&& !"immediate_report".equals(actionFlag) ? false : true;

			if (inlineImmediateReport) {
				templateName = "BlockReportStatusInline";
			} else {
				templateName = "BlockReportStatus";
			}

			loadTemplate(globalData, PTUtility.getSystemData().getTemplateFile(templateName,
					userRole), writer);
		}
	}

	/**
	 * This method loads the report template using the given data object.
	 * 
	 * @param qd
	 *            The top-level QueryData object to use to produce the report
	 * @param templateName
	 *            The name of the report template file to parse
	 * @param writer
	 *            OutputStreamWriter object to write the contents of the Report
	 *            to a file
	 */
	private void loadReportTemplate(QueryData qd, String templateName, 
			OutputStreamWriter writer) {

		if (templateName == null || templateName.length() == 0) {
			log.info("LoadTemplate: " + PTUtility.getSystemData().getResourceString("java0226"));
			ptError.appendMessage(PTUtility.getSystemData().getResourceString("java0226"));
			ptError.setGeneralError();
			return;
		}

		if (log.isDebugEnabled()) {
			log.info("LoadTemplate: " + PTUtility.getReportsDir()
					+ templateName);
		}

		String user_cr_transitions = null;
		String user_cr_modifications = null;
		String user_cr_notes = null;
        String user_report_link_target = null;

        try {

			Hashtable userPreferences = new Hashtable();
			ConfigEntry ceTransitions = PTUtility.getSystemData().
					GetUserProfileEntry("user_cr_transitions");

			ConfigEntry ceModifications = PTUtility.getSystemData().
					GetUserProfileEntry("user_cr_modifications");

			ConfigEntry ceNotes = PTUtility.getSystemData().
					GetUserProfileEntry("user_cr_notes");
            
            ConfigEntry ceLinkTarget = PTUtility.getSystemData().
                    GetUserProfileEntry("user_report_link_target");

			// user preferences are only read when all profile entries exist
			if ((ceTransitions != null) && (ceModifications != null)
					&& (ceNotes != null) && (ceLinkTarget != null)) {
				String fqTransKey = "user_cr_transitions";
				String fqModsKey = "user_cr_modifications";
				String fqNotesKey = "user_cr_notes";
	            String fqLinkTargetKey = "user_report_link_target";

	            // Per-database preferences get the database name as a suffix. For example, with
	            // database "db1" the notes key becomes "user_cr_notes_db1".
	            if(ceTransitions.GetUseDB()) {
					fqTransKey = fqTransKey + "_" + uInfo.getDatabase();
				}
				userPreferences.put(fqTransKey, new String(""));

				if(ceModifications.GetUseDB()) {
					fqModsKey = fqModsKey + "_" + uInfo.getDatabase();
				}
				userPreferences.put(fqModsKey, new String(""));

				if(ceNotes.GetUseDB()) {
					fqNotesKey = fqNotesKey + "_" + uInfo.getDatabase();
				}
				userPreferences.put(fqNotesKey, new String(""));
	            
	            if(ceLinkTarget.GetUseDB()) {
	                fqLinkTargetKey = fqLinkTargetKey + "_" + uInfo.getDatabase();
	            }
	            userPreferences.put(fqLinkTargetKey, new String(""));


	            // If the cached LDAP preferences cannot be read, the report template is not parsed
	            // at all.
	            if (!UserPreferenceMgr.getUserLdapInfoCached(uInfo.getUser(),
						token, userPreferences)) {
					ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0020"));
					return;
				}

				if (ptError.isFatalError()) {
					return;
				}

				// Empty transition, modification and notes preferences default to "true"; the link
				// target is passed on exactly as read.
				user_cr_transitions = (String) userPreferences.get(fqTransKey);
				if (StringUtils.valueIsEmty(user_cr_transitions)) {
					// set to true by default
					user_cr_transitions = "true";
				}
				user_cr_modifications = (String) userPreferences.get(fqModsKey);
				if (StringUtils.valueIsEmty(user_cr_modifications)) {
					// set to true by default
					user_cr_modifications = "true";
				}
				user_cr_notes = (String) userPreferences.get(fqNotesKey);
				if (StringUtils.valueIsEmty(user_cr_notes)) {
					// set to true by default
					user_cr_notes = "true";
				}
	            user_report_link_target = (String) userPreferences.get(fqLinkTargetKey);
			}

        } catch (Exception e) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0067",e.getMessage()));
			return;
		}

		try {
			ContextData contextData = new ContextData();

			// this is necessary to be consistent with loadTemplate() method
			Hashtable globalData = new Hashtable();

			globalData.put("PT_ERROR", ptError); // need ptError anyhow
			globalData.put("CONTEXT_DATA", contextData); // need context data
			// for report template
			// need the QueryData object to produce the report
			globalData.put("QUERY_DATA", qd);
			globalData.put("BUFFER_FILE", writer);
			globalData.put("role", uInfo.getRole());
			globalData.put("token", this.token);
			globalData.put("database", uInfo.getDatabase());
			globalData.put("user", uInfo.getUser());

			if (user_cr_transitions != null)
				globalData.put("user_cr_transitions", user_cr_transitions);
			if (user_cr_modifications != null)
				globalData.put("user_cr_modifications", user_cr_modifications);
			if (user_cr_notes != null)
				globalData.put("user_cr_notes", user_cr_notes);
            if (user_report_link_target != null)
                globalData.put("user_report_link_target", user_report_link_target);

            String isSupressToken = reqParams.getParameter("isSupressTokenValue");

			// Adding the parameter available to the home page menu.
			if (isSupressToken != null)
				globalData.put("isSupressTokenValue", isSupressToken);

			if (this.incremental != null) {
				globalData.put("incremental", this.incremental);
				String cvidList = (String) this.incremental.get("CVID_LIST");
				if (cvidList != null) {
					globalData.put("CVID_LIST", cvidList);
				}
			} else {
				globalData.put("incremental", new Hashtable());
			}
			// The long request id is made available to templates as long_request_id.
			globalData.put("long_request_id", this.request.getId());

            // Report links default to not using the token when the parameter is absent.
            String tokenValue = reqParams.getParameter("REPORT_LINKS_USE_TOKEN");
            if(tokenValue==null){
                tokenValue = "false";
            }
            globalData.put("REPORT_LINKS_USE_TOKEN", tokenValue);

            // To display the CM menu for Html Report.
			if (PTUtility.canDisplayApplet(uInfo) && qd.getReportFormat().equals("HTML")) {
				StringBuilder translatorInsertion = new StringBuilder();
				
				translatorInsertion.append("<!-- WSLET CODE=PTInclude -->" + PTUtility.Line_Separator);
				translatorInsertion.append("<!-- PARAM NAME=user_framework/report_cm_dropdown_menu.js -->" + PTUtility.Line_Separator);
				translatorInsertion.append("<!-- PARAM NAME=SUB_USE_FORM_TOKEN VALUE=false -->" + PTUtility.Line_Separator);
				translatorInsertion.append("<!-- /WSLET -->" + PTUtility.Line_Separator);
				translatorInsertion.append("</HEAD>" + PTUtility.Line_Separator);
				
				StringBuilder insertion = new StringBuilder();
				insertion.append("<!-- WSLET CODE=PTInclude -->" + PTUtility.Line_Separator);
				insertion.append("<!-- PARAM NAME=user_framework/sc_cm_applet.inc -->" + PTUtility.Line_Separator);
				insertion.append("<!-- /WSLET -->" + PTUtility.Line_Separator);
				
				String htmlTemplateStr = PTUtility.loadFile(new File(PTUtility.getReportsDir() + templateName),
						PTUtility.getSystemData().GetJavaStringCharSet());

				// Add translator include
				htmlTemplateStr = htmlTemplateStr.replaceFirst("</HEAD>", translatorInsertion.toString());
				
				// Now process the resulting string so we get the inline applet
				int bodyIndex = htmlTemplateStr.toLowerCase().indexOf("<body");
				if (bodyIndex != -1) {
					// OK now search for the ">"
					int closeIndex = htmlTemplateStr.indexOf(">", bodyIndex);
					if (closeIndex != -1) {
						String replaceStr = htmlTemplateStr.substring(0, closeIndex + 1);
						replaceStr += insertion.toString();
						htmlTemplateStr = replaceStr + htmlTemplateStr.substring(closeIndex + 1);
					}
				}

				new TemplateParser().evaluate(globalData, htmlTemplateStr, writer);
			} else {
				new TemplateParser().evaluate(globalData, new File(PTUtility.getReportsDir()
						+ templateName), writer);
			}

			if (ptError.isFatalError()) {
				ptError.appendMessage(PTUtility.getSystemData().getResourceString("java0068"));
			}
		} catch (Exception e) {
			log.error("LoadReportTemplate Exception:", e);

			ptError.appendMessage(PTUtility.getSystemData().getResourceString("java0069"));
			ptError.setGeneralError();
		}
	}

	/**
	 * This method is used to load any template.
	 * 
	 * @param globalData
	 *            Global data passed to the parser
	 * 
	 * @param templateName
	 *            The name of a WELS template file
	 * 
	 * @param bufferFile
	 *            A file to be created based on the WELS parsing
	 */
	private void loadTemplate(Hashtable globalData, String templateName,
			OutputStreamWriter bufferFile) {
		// Error and status templates are read from the forms directory, while report templates in
		// loadReportTemplate come from the reports directory.
		if (templateName == null || templateName.length() == 0) {
			log.info("LoadTemplate: " + PTUtility.getSystemData().getResourceString("java0226"));

			ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0070"));

			return;
		}

		if (log.isDebugEnabled()) {
			log.info("LoadTemplate: " + PTUtility.getFormsDir() + templateName);
		}

		// global data is a set of system variables for the user to view and
		// the convertor to render the html response for the client user.
		if (log.isDebugEnabled()) {
			Enumeration keyValue = globalData.keys();
			if (keyValue.hasMoreElements()) {
				// Enumeration to iterate for and populate the global data
				// from the query data set.
				while (keyValue.hasMoreElements()) {
					String key = (String) keyValue.nextElement();
					// the session token is not written to the log
					log.info("Global Report Data:" + key + ":"
							+ ("token".equals(key) ? "****" : globalData.get(key)));
				}
			}
		}

		try {
			// PT_ERROR is always set here, replacing any caller value, so errors raised by the
			// template are recorded in this runner's ptError.
			globalData.put("PT_ERROR", ptError); // need ptError anyhow
			TemplateParser templateParser = new TemplateParser();

			templateParser.evaluate(globalData, new File(PTUtility
					.getFormsDir()
					+ templateName), bufferFile);

			if (ptError.isFatalError()) {
				log.info("Failed to Parse the Template");
			}
		} catch (Exception e) {
			log.info("LoadTemplate Exception: " + e.getMessage());
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0068"));
		}
	}

	/**
	 * Builds a lock file for the report file being created by this object. The
	 * lock file holds a flag telling whether the report ended in an error.
	 * 
	 * @param lockFileName
	 *            A name of a lock file
	 * @param reportError
	 *            A flag to use when creating the lock file
	 * @throws Exception
	 *             Exception
	 */
	private void buildLockFile(String lockFileName, boolean reportError)
			throws Exception {

		try {
			DataOutputStream dosLockFile = new DataOutputStream(
					new FileOutputStream(lockFileName));

			// writeBoolean writes a single byte: 1 for true (error) and 0 for false. Any existing
			// lock file is overwritten.
			dosLockFile.writeBoolean(reportError);
			dosLockFile.close();
			dosLockFile = null;
		} catch (Exception ex) {
			log.info("Exception: Create Lock File: " + ex.getMessage());
			log.info("Failed to Create Lock File: " + lockFileName);

			throw ex;
		}
	}

	/**
	 * Retrieves report configuration entry.
	 * 
	 * @param reportName
	 *            Report name
	 * 
	 * @return report configuration entry.
	 */
	private ConfigEntry getReportEntry(String reportName) {
		// Without a home page, the system report configuration is used; with one, an unknown page
		// gives null, and performJavaQuery treats that as a missing report.
		if (homePageName == null) {
			return PTUtility.getSystemData().GetRelReportItem(reportName,
					this.token, reportConfigType, this.ptError);
		}

		ConfigFile cfgFile = getHomePageConfigFile();
		if (cfgFile == null) {
			return null;
		}
		return cfgFile.GetRelReportEntry(reportName);
	}

	/**
	 * Retrieves report configuration file.
	 * 
	 * @param reportName
	 *            Report name
	 * 
	 * @return Report configuration file.
	 */
	private ConfigFile getReportConfigFile(String reportName) {
		if (homePageName == null) {
			return PTUtility.getSystemData().GetReportCfg(reportName, this.token,
					reportConfigType, this.ptError);
		}
		return getHomePageConfigFile();
	}

	/**
	 * Retrieves query entry from the configuration file.
	 * 
	 * @param queryName
	 *            Query name
	 * 
	 * @return Query configuration entry.
	 */
	private ConfigEntry getQueryEntry(String queryName) {
		if (homePageName == null) {
			// config types 6 and 7 are the browsable queries
			if ((queryConfigType == SystemData.ID_BROWSABLE_QUERIES)
					|| (queryConfigType == SystemData.ID_ADMIN_BROWSABLE_QUERIES)) {
				// Type 7 asks for all browsable queries, type 6 for the restricted set.
				boolean all = queryConfigType != SystemData.ID_BROWSABLE_QUERIES;

				BrowsableQueriesMgr mgr = new BrowsableQueriesMgr(this.uInfo, all);
				ConfigFile cfgFile = mgr.getBrowsableQueries(false).getConfigFile();
				if (cfgFile == null) {
					return null;
				}
				return cfgFile.GetQueryEntry(queryName);
			}

			return PTUtility.getSystemData().GetQueryItem(queryName, this.token,
					this.queryConfigType, this.ptError);

		}

		ConfigFile cfgFile = getHomePageConfigFile();
		if (cfgFile == null) {
			return null;
		}
		return cfgFile.GetQueryEntry(queryName);
	}

	/**
	 * Gets the configuration file for the report's home page (if any).
	 * 
	 * @return Report configuration file.
	 */
	private ConfigFile getHomePageConfigFile() {
		boolean isAdminHomePage = this.reportConfigType
				== SystemData.ID_ADMIN_HOME_PAGE;
		HomePageMgr mgr = new HomePageMgr(this.uInfo, isAdminHomePage);

		HomePages hps = mgr.getHomePages();
		if (hps == null)
			return null;

		HomePage hp = null;
		try {
			// An unknown home page yields null rather than an exception, so callers treat it as a
			// missing entry.
			hp = hps.getHomePage(this.homePageName);
		} catch (UnknownHomePageException e) {
			return null;
		}

		return hp.getConfigFile();
	}

}
