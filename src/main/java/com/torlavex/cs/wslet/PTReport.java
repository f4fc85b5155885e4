package com.torlavex.cs.wslet;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.config.SystemData;
import com.torlavex.cs.report.QueryData;
import com.torlavex.cs.report.QueryItem;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.ContextData;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.io.File;
import java.io.OutputStreamWriter;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import com.torlavex.cs.report.builder.ReportMgrRtf;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringUtils;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.report.QueryAttribute;
import com.torlavex.cs.util.ChartDataset;
import com.torlavex.cs.util.ChartProvider;
import java.util.Vector;
import com.torlavex.cs.util.ESignatureMgr;
import com.torlavex.cs.util.IconMapper;
import com.torlavex.cs.util.SubscriptionMgr;
import com.torlavex.cs.util.date.DateUtils;
import com.torlavex.cs.util.MathUtils;
import java.text.ParseException;
import java.util.Date;
import com.torlavex.cs.util.date.CsDateFormat;
import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.report.ReportRunner;
import com.torlavex.cs.request.LongRequest;
import com.torlavex.cs.request.RequestTracker;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.date.DateExpander;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class PTReport extends Wslet
{
	static final Logger log = Logger.getLogger(PTReport.class);
//***********************************************************************************
// Class: PTReport
// Responsibility: Parse The PTReport Template
//***********************************************************************************

//***********************************************************************************
// All Privately Defined Constants
//***********************************************************************************
	private final int id_REPORT_ITEM_LOCATION_DATABASE				= 20000;
	/**
	 * Local parameter name that selects the control type held in id_REPORT_ITEM_LOCATION_DATABASE
	 * (20000), a value outside the other codes used in the doRun switch so the two cannot collide;
	 * that case returns the current item's database path through getReportItemLocationDatabase.
	 */
	private final String REPORT_ITEM_LOCATION_DATABASE				= "REPORT_ITEM_LOCATION_DATABASE";
	
	/**
	 * Name of the local flag that makes run_immediate_report pass from_db_path as QUERY_DBS in
	 * every case, instead of only when the query uses an associated-cv relationship.
	 */
	private final String INLINE_IMMEDIATE_USE_LOCATION_DATABASE		= "INLINE_IMMEDIATE_USE_LOCATION_DATABASE";

////***********************************************************************************
//// All Privately Defined Member Variables
////***********************************************************************************
	private Object queryData;
	/**
	 * role, token, user and database are overwritten from the global parameters on every doRun
	 * call; link builders embed them in URLs and each runtime table handed to a TemplateParser
	 * carries them again, so they never need to be passed as arguments.
	 */
	private String role;
	private String token;
	private String database;
	private String user;
	/**
	 * Active user details looked up by token in doRun; the field is not assigned when the lookup
	 * throws. It feeds the chart providers and the applet check in createCSCMLink.
	 */
	private UserInfo userInfo;
	/**
	 * Application id of the active user, set to null when the user lookup throws;
	 * canUseTokenInLink uses a null value as one of the two conditions for leaving the token out
	 * of generated links.
	 */
	private String appID;

	/**
	 * Shared error accumulator taken from PT_ERROR. Helpers record failures on it, and callers
	 * test isFatalError after a call instead of trusting the return value alone, because several
	 * helpers return an empty string even after writing output elsewhere.
	 */
	private PTError ptError;
	/**
	 * Writer for the report buffer file. Template expansion writes here directly, which is why the
	 * template helpers usually return "" on success: the real output is already in the stream, not
	 * in the returned text.
	 */
	private OutputStreamWriter rptOutputStream;
	/**
	 * Inline report name from INLINE_IMMEDIATE_REPORT; run_immediate_report uses it to look up the
	 * report configuration and to build the output file name.
	 */
	private String reportName;
	
	/**
	 * Context data from CONTEXT_DATA. doRun replaces an empty instance with null, and
	 * LoadReportTemplate creates a fresh empty one when it is null before putting it into the
	 * nested runtime table.
	 */
	private ContextData contextData;
	
	/**
	 * Configuration structure read from the system data when the instance is created; it supplies
	 * attribute entries and aliases, data types, date formats, the character set for template
	 * files, the chart label for undefined values and the sub-report depth.
	 */
	private ConfigFile ptDS = PTUtility.getSystemData().GetPTDataStruct();

//***********************************************************************************
// Parse Method
//***********************************************************************************
	@Override
	protected String 
		doRun()
	{
		// Every switch case below overwrites this; whatever value is left at the end is checked
		// for null and otherwise returned as the tag's text.
		String output = "";

		//****************************************************************
		// Check for Fatal Errors
		ptError = (PTError)getGlobalParam("PT_ERROR");
		// The session strings are read before the ptError null check, so they are refreshed even
		// on calls that return early.
		role	= (String)getGlobalParam("role");
		token	= (String)getGlobalParam("token");
		user	= (String)getGlobalParam("user");
		database= (String)getGlobalParam("database");
		// A failed user lookup is not fatal: it is only logged, appID becomes null, and the only
		// later effect is how canUseTokenInLink decides to build links.
		try{
			userInfo = (new CcmApi()).GetActiveUserInfo(token);
			appID = userInfo.getAppID();
		}
		catch(CcmApiException e){
			appID = null;
			log.info("GetActiveUserInfo Exception: "+e.getMessage());
		}	
		// Without a PTError there is nowhere to record failures, so the tag produces nothing at
		// all; the user lookup above has already run by this point.
		if (null==ptError) return null;
		
		// The control type depends only on which local parameter the tag carries; getControlType
		// fixes the precedence when several are present.
		int ctrlType = getControlType(); 
		// Report Control Checking Block
		if (ctrlType == 350) {
			// The offline-databases tag (control type 350) returns here, before QUERY_DATA, the
			// report name and the output stream are read and before any of the checks below.
			return OfflineWarning.renderWslet(ptError.getOfflineDatabases(), (QueryData) queryData, getLocalParams());
		}
		
		// QUERY_DATA may be a QueryData collection or one QueryItem depending on where the tag
		// sits in the template; the helpers cast it to the type they need and a wrong type
		// surfaces as a ClassCastException inside their try blocks.
		queryData = getGlobalParam("QUERY_DATA");						// Raw Data to TemplateParser into Report
		// INLINE_IMMEDIATE_REPORT both selects control type 235 and names the inline report, so an
		// inline report tag can run with no query data at all.
		reportName = (String)getLocalParam("INLINE_IMMEDIATE_REPORT");
		rptOutputStream = (OutputStreamWriter)getGlobalParam("BUFFER_FILE");	// FileStream to Report
		
		if (queryData==null && reportName == null) return null;		// Nothing to Process
		// An inline report tag whose name is present but empty is an error, whereas a tag with
		// neither query data nor report name was already treated as nothing to do.
		if (queryData==null && reportName != null && reportName.length()==0) {
			log.info("PTReport: Undefined Report");
			ptError.setReportError("Undefined Report");
			return null;
		}
				
		if (ptError.isFatalError()) return null;							// Severe Failure
		// When query data exists, an output stream is required because the template helpers write
		// into it; inline reports with no query data skip this check since ReportRunner writes its
		// own file.
		if (queryData != null && rptOutputStream == null) return null;		// Output not Specified

		contextData 		= (ContextData) getGlobalParam("CONTEXT_DATA");
		// An empty context is normalised to null so that run_immediate_report and
		// LoadReportTemplate see a single "absent" case.
		if (contextData != null && contextData.size()==0) contextData = null;

		//****************************************************************
		// Perform the Given Task
		switch(ctrlType)
		{
			// Most cases follow one pattern: call the helper, and if ptError has become fatal,
			// append a context message and discard the output so the null check after the switch
			// also records the wslet failure.
			case 22:
				output = ParseHeader(); 	
				if (ptError.isFatalError())
				{
					ptError.appendMessage("Failed to Parse the Report Header");
					output = null;
				}
				break;
				
			case 23:
				// With empty results the attribute tag returns the stored error text instead of
				// rows: the full message list when debug logging is enabled, otherwise only the
				// first message.
				if (ptError.isEmptyResults())
				{
					// Handle Appropriately... show resultset
					if (log.isDebugEnabled())
						return ptError.getMessage();
					else
						return ptError.getFirstMessage();
				}
				else
				{
					output = ParseAttrs((QueryData)queryData);		
					if (ptError.isFatalError())
					{
						ptError.appendMessage("Failed to Parse the Report Attributes");
						output = null;
					}
				}
				break;
				
			case 176:
				// Labels treat empty results exactly like the attribute tag above, returning the
				// stored message instead of expanding the label template.
				if (ptError.isEmptyResults())
				{
					// Handle Appropriately... show resultset
					if (log.isDebugEnabled())
						return ptError.getMessage();
					else
						return ptError.getFirstMessage();
				}
				else
				{
					output = ParseLabels((QueryData)queryData);		
					if (ptError.isFatalError())
					{
						ptError.appendMessage("Failed to Parse the Report Labels");
						output = null;
					}
				}
				break;
				
			case 97:		
				output = ParseFooter(); 	
				if (ptError.isFatalError())
				{
					ptError.appendMessage("Failed to Parse the Report Footer");
					output = null;
				}
				break;
				
			case 28:
				// Count tags print "0" for empty results instead of asking the query data for its
				// size.
				if(ptError.isEmptyResults()) {
					output = "0";
					break;
				}
				// The incremental table from the global parameters must be present here. When
				// incrementStart, incrementEnd and totalSize are all set the text reads, for
				// example, "(1-50) of 200"; if any of them is missing the plain item count from
				// GetCount is used.
				Hashtable incParams = (Hashtable)getGlobalParam("incremental");
				String incStart = (String)incParams.get("incrementStart");
				String incEnd = (String)incParams.get("incrementEnd");
				String totSize = (String)incParams.get("totalSize");
				if(incStart != null && incEnd != null && totSize != null) {
					output = "(" + incStart + "-" + incEnd + ") of " + totSize;
				} else {
					output = GetCount();
				}
				if (ptError.isFatalError())
				{
					ptError.appendMessage("Failed to get the Report Count");
					output = null;
				}
				break;
				
			case 113:
				if(ptError.isEmptyResults()) {
					output = "0";
					break;
				}
				// Sums the sizes of the associated sub-report data of every top-level item.
				output = GetSubCount();		
				if (ptError.isFatalError())
				{
					ptError.appendMessage("Failed to get the Sub-Report Count");
					output = null;
				}
				break;
			
			case 29:
				if(ptError.isEmptyResults()) {
					output = "0";
					break;
				}
				output = GetGroupCount();		
				if (ptError.isFatalError())
				{
					ptError.appendMessage("Failed to get the Report Group Count");
					output = null;
				}
				break;
				
			case 193:
				if(ptError.isEmptyResults()) {
					output = "0";
					break;
				}
				// The GROUP_BY local parameter names the sub-report grouping attribute;
				// GetSubGroupCount also uses it as the label in front of the total.
				output = GetSubGroupCount((String)getLocalParam("GROUP_BY"));		
				if (ptError.isFatalError())
				{
					ptError.appendMessage("Failed to get the Sub-Report Group Count");
					output = null;
				}
				break;
			
			case 30:
                // Only this case wraps its helper in a try block, converting any exception from
                // GetGroupBy, such as a failed item or attribute lookup, into a report error and a
                // null result.
                try{
					output = GetGroupBy();
					if (ptError.isFatalError())
					{
						ptError.appendMessage("Failed to get the Report Grouping Attribute");
						output = null;
					}
                } catch(Exception E){
                    log.info("PTReport: REPORT_GROUP_BY: "+E.getMessage());
                    ptError.setReportError("Report Parsing Error: Contact Your Administrator");
                    output = null;
                }
				break;
			
			case 120:
				output = GetTitle();				
				if (ptError.isFatalError())
				{
					ptError.appendMessage("Failed to get the Report Title");
					output = null;
				}
				break;
				
			case 121:
				// The date tag has no fatal-error check because getReportDate recovers from
				// formatting failures itself.
				output = getReportDate();				
				break;			
				
			case 94:
				output = GetReportName();						// Get Stored Name
				if (ptError.isFatalError())
				{
					ptError.appendMessage("Failed to get the Report Name");
					output = null;
				}
				break;

			case 73:
				output = GetQueryName();						// Internal Query Name
				if (ptError.isFatalError())
				{
					ptError.appendMessage("Failed to get the Report Query Name");
					output = null;
				}
				break;

			case 74:
				output = GetQueryString();				
				if (ptError.isFatalError())
				{
					ptError.appendMessage("Failed to get the Report Query String");
					output = null;
				}
				break;
				
			case 136:
				output = GetReportData();						// Get Stored Parameters
				if (ptError.isFatalError())
				{
					ptError.appendMessage("Failed to Get the Report Parameters");
					output = null;
				}
				break;				

			case 108:
				output = getDetails();
				break;

			case 135:
				try {
					// Returns the role-specific alias for the attribute named by
					// REPORT_ATTR_ALIAS; any exception from the entry lookup or the alias call
					// becomes a report error and a null output.
					output = ptDS.GetAttributeEntry((String)getLocalParam("REPORT_ATTR_ALIAS")).GetAlias(role);
				}
				catch (Exception PE) {
					log.info("PTReport: REPORT_ATTR_ALIAS: "+PE.getMessage());
					ptError.setReportError("Failed to get the Attribute Alias");
					output = null;
				}				
				break;

			case id_REPORT_ITEM_LOCATION_DATABASE:
				// Uses the named constant for the case label; the helper returns the current
				// item's database path, optionally converted by CONVERT_SLASHES.
				output = getReportItemLocationDatabase();
				break;
				
			case 163:
				output = reportLog();
				break;
				
			case 91:
				output = AutoGenerateReport();
				if (ptError.isFatalError())
				{
					ptError.appendMessage("Failed to Auto Generate the Report");
					output = null;
				}
				break;
				
			case 92:

				// The auto (false) and span (true) variants share one implementation and differ
				// only in which attributes' span flag they accept; 92 and 93 are the auto name and
				// value, 175 and 174 the span name and value.
				output = reportAttrName(false);
				break;				
				
			case 93:
				output = reportAttrValue(false);
				break;
				
			case 175:
				output = reportAttrName(true);
				break;
				
			case 174:
				output = reportAttrValue(true);
				break;
				
			case 177:
				output = AutoGenerateLabelsReport();
				if (ptError.isFatalError())
				{
					ptError.appendMessage("Failed to Auto Generate Labels for the Report");
					output = null;
				}
				break;
				
			// An empty result set gives an empty image area instead of expanding the image
			// template, so the page still renders without a chart.
			case 24:
				if (ptError.isEmptyResults())
				{
					// Declare Image Area as Empty
					output = "";
					break;
				}
				output = ParseImage();		
				if (ptError.isFatalError())
				{
					ptError.appendMessage("Failed to Parse the Report Chart");
					output = null;
				}
				break;
				
			case 26:
				// Single-attribute charts: false reads the chart type from REPORT_CHART and builds
				// ungrouped data, true reads REPORT_GROUP_CHART and builds grouped data.
				output = reportCharting(false);
				break;
		
			case 27:
				output = reportCharting(true);
				break;
				
			case 249:
				// Two-attribute charts with the same false/true split between
				// REPORT_DUAL_ATTR_CHART and REPORT_GROUP_DUAL_ATTR_CHART.
				output = reportDualAttrChart(false);
				break;
		
			case 250:
				output = reportDualAttrChart(true);
				break;

			case 235:
				// Runs a complete separate report through ReportRunner and returns its text; see
				// run_immediate_report.
				output = run_immediate_report();
				break;
				
			case 25:
				output = reportAllowModify();
				break;
			
			case 239:
				output = reportCheckBox();
				break;

			// Report and Sub-Report Calculations
			case 109:
				// The calculation helpers handle their own errors and empty results and return
				// null on failure, so these cases need no fatal-error checks of their own.
				output = reportSubSum();
				break;
				
			case 111:
				output = reportSubMax();
				break;
				
			case 112:
				output = reportSubMin();
				break;

			case 110:
				output = reportSubAvg();
				break;
				
			case 187:
				output = reportSum();
				break;
				
			case 190:
				output = reportMax();
				break;
				
			case 191:
				output = reportMin();
				break;

			case 189:
				output = reportAvg();
				break;

			case 186:
				output = reportSubAttrValueCount();
				break;

			case 188:
				output = reportAttrValueCount();
				break;
				
			case 192:
				output = reportDiff();
				break;

			case 114:
				// The diff family passes its control type, the name of the local parameter holding
				// the attribute pair, and whether REPORT_GRP_METRIC is honoured;
				// selectReportDiffFunction uses the control type to pick the calculation.
				output = reportDiffs(114,"REPORT_DIFF_SUM",true);
				break;
				
			case 116:
				output = reportDiffs(116,"REPORT_DIFF_MAX",true);
				break;
				
			case 117:
				output = reportDiffs(117,"REPORT_DIFF_MIN",true);
				break;

			case 115:
				output = reportDiffs(115,"REPORT_DIFF_AVG",true);
				break;
				
			case 194:
				// Sub-report diff variants pass false, so grouping is never applied to them even
				// when REPORT_GRP_METRIC is present.
				output = reportDiffs(194,"REPORT_SUB_DIFF_SUM",false);
				break;
				
			case 196:
				output = reportDiffs(196,"REPORT_SUB_DIFF_MAX",false);
				break;
				
			case 197:
				output = reportDiffs(197,"REPORT_SUB_DIFF_MIN",false);
				break;

			case 195:
				output = reportDiffs(195,"REPORT_SUB_DIFF_AVG",false);
				break;
				
			default:											// Nothing Defined
				// Reached when getControlType returned -1 because the tag carried none of the
				// recognised parameters.
				log.info("PTReport: Invalid Report Option");
				ptError.setReportError("Invalid Report Identifier");
				output = null;
				break;
		}
				
		// Any null result, including one from a branch that already set a more specific error, is
		// also recorded as a generic wslet failure before returning null.
		if (output==null)
		{
			ptError.setReportError("PTReport Wslet Failure");
			return null;
		}
		return output;
	}

//***********************************************************************************
// Report Template Loader
//***********************************************************************************	
	private String LoadReportTemplate(String reportName, Object queryData)
	{
		// Both preconditions set a report error and return null rather than throwing, so callers
		// can rely on the same isFatalError check they use everywhere else.
		if (queryData==null)									// Bad Query Data
		{
			log.info("LoadReportTemplate: No Query Data");
			ptError.setReportError("No Query Data");
			return null;
		}
		
		if (reportName==null || reportName.length() == 0)		// No Filename Passed
		{
			// The same resource string, key java0226, is both logged and stored as the error text.
			log.info("LoadReportTemplate: "+PTUtility.getSystemData().getResourceString("java0226"));
			ptError.setReportError(PTUtility.getSystemData().getResourceString("java0226"));
			return null;
		}
		
		if (log.isDebugEnabled())
			log.info("LoadTemplate: "+PTUtility.getReportsDir()+reportName);		
		try
		{
			// build runtime data and call the template parser
			if (contextData == null) contextData = new ContextData();
			// The runtime table mirrors the keys doRun reads, but with QUERY_DATA set to the data
			// passed in, which may be the whole QueryData or a single item, so the nested template
			// sees the same session with its own data.
			Hashtable runTimeData = new Hashtable();
			runTimeData.put("PT_ERROR", ptError);
			runTimeData.put("CONTEXT_DATA", contextData);
			runTimeData.put("QUERY_DATA", queryData);
			runTimeData.put("BUFFER_FILE", rptOutputStream);
			runTimeData.put("role", role);
			runTimeData.put("token", token);
			runTimeData.put("database", database);
			runTimeData.put("user", user);
			runTimeData.put("user_cr_transitions", getGlobalParam("user_cr_transitions"));
			runTimeData.put("user_cr_modifications", getGlobalParam("user_cr_modifications"));
			runTimeData.put("user_cr_notes", getGlobalParam("user_cr_notes"));
			runTimeData.put("user_report_link_target", getGlobalParam("user_report_link_target"));
			runTimeData.put("incremental", getGlobalParam("incremental"));
			String request_id = (String)getGlobalParam("long_request_id");
			// Unlike the other keys, long_request_id is put only when the global value is
			// non-null.
			if (null != request_id) {
				runTimeData.put("long_request_id", request_id);
			}
			runTimeData.put("REPORT_LINKS_USE_TOKEN", getGlobalParam("REPORT_LINKS_USE_TOKEN"));
			
			
			// evaluate reads the template file from the reports directory and writes the expansion
			// to the report stream, which is why a successful load returns "" rather than the
			// expanded text.
			TemplateParser tp = new TemplateParser();
			tp.evaluate(runTimeData, new File(PTUtility.getReportsDir()+reportName), rptOutputStream);
				
			if (ptError.isFatalError())
			{
				ptError.appendMessage("Failed to Parse the Template");
				return null;
			}
			
			return "";									// Template Parsed
		}
		catch (Exception E)
		{
			// Any exception from file access or parsing becomes a generic load failure; the full
			// stack trace goes to the error log.
			log.error("LoadReportTemplate Exception: ", E);
			ptError.setReportError("Failed to Load the Template");
			return null;
		}
	}

	// Return the control type identification number
	private int getControlType() {
		// The checks run top to bottom and the first parameter present wins; for example a tag
		// carrying both REPORT_DETAILS and REPORT_COUNT is handled as details (108). Values are
		// only compared with null, so an empty string still selects its type.
		if ((String)getLocalParam("REPORT_DETAILS") != null) {					// Return Report Details
			return 108;
		} else if ((String)getLocalParam("REPORT_AUTO_ATTR_VALUE") != null) {	// Auto Report
        	return 93;
		} else if ((String)getLocalParam("REPORT_AUTO_ATTR_NAME") != null) {	// Auto Report_Attrs
        	return 92;
		} else if ((String)getLocalParam("REPORT_SPAN_ATTR_VALUE") != null) {	// Report_Attrs
        	return 174;
		} else if ((String)getLocalParam("REPORT_SPAN_ATTR_NAME") != null) {	// Report_Attrs
			return 175;
		} else if ((String)getLocalParam("REPORT_ALLOW_MODIFY") != null) {//if Report Modify Links and Units are allow to display
			return 25;
		} else if ((String)getLocalParam("REPORT_CHECKBOX") != null) {	// Bulk transition checkbox
			return 239;
		} else if ((String)getLocalParam("REPORT_AUTO_GENERATE") != null) {	// Auto Report
        	return 91;
		} else if ((String)getLocalParam("REPORT_LOG") != null) {		// User Info Log Struct
			return 163;
		} else if (getLocalParam("OFFLINE_DATABASES") != null) {
			return 350;
		} else if ((String)getLocalParam("GET_REPORT_DATA") != null) {	// Return Report Parameters
			return 136;
        } else if ((String)getLocalParam("REPORT_TITLE") != null) {		// Return Report Title
			return 120;
		} else if ((String)getLocalParam("REPORT_HEADER") != null) {	// Parse Header and return
			return 22;
		} else if ((String)getLocalParam("REPORT_ATTRS") != null) {	// Parse Attrs & loop
			return 23;	
		} else if ((String)getLocalParam("REPORT_FOOTER") != null) {	// Parse Footer and return
			return 97;
        } else if ((String)getLocalParam("REPORT_DATE") != null) {		// Return Report Date && Time
			return 121;
		} else if ((String)getLocalParam("REPORT_COUNT") != null) {	// Return Record Count
			return 28;
		} else if ((String)getLocalParam("REPORT_REPORTNAME") != null) {		// Return Report Name
			return 94;
		} else if ((String)getLocalParam("REPORT_QUERYNAME") != null) {	// Return Query Name
			return 73;
		} else if ((String)getLocalParam(REPORT_ITEM_LOCATION_DATABASE) != null) {	// Return Item Location Database
			return id_REPORT_ITEM_LOCATION_DATABASE;
		} else if((String)getLocalParam("INLINE_IMMEDIATE_REPORT") != null) {
			return 235;
		} else if ((String)getLocalParam("REPORT_ATTR_ALIAS") != null) {	// Attribute Name for User alias
			return 135;
        } else if ((String)getLocalParam("REPORT_LABELS") != null) {		// Parse Labels
			return 176;
		} else if ((String)getLocalParam("REPORT_IMAGE") != null) {	// Parse Image
			return 24;
		} else if ((String)getLocalParam("REPORT_GROUP_COUNT") != null) {	// Get Number of Groups
			return 29;
		} else if ((String)getLocalParam("REPORT_CHART") != null) {	// 1D Charting
			return 26;
		} else if ((String)getLocalParam("REPORT_GROUP_CHART") != null) {	// Multi 1D Charting
			return 27;
		} else if ((String)getLocalParam("REPORT_DUAL_ATTR_CHART") != null) {	// 2D Charting
			return 249;
		} else if ((String)getLocalParam("REPORT_GROUP_DUAL_ATTR_CHART") != null) {	// Multi 2D Charting
			return 250;
		} else if ((String)getLocalParam("REPORT_GROUP_BY") != null) {	// Get Top Group Attr Name
			return 30;
		} else if ((String)getLocalParam("REPORT_QUERYSTRING") != null) {	// Get Query String
			return 74;
		} else if ((String)getLocalParam("REPORT_AUTO_GENERATE_LABELS") != null) {	// Auto Labels Report
        	return 177;
		} else if ((String)getLocalParam("REPORT_SUM") != null) {
			return 187;
		} else if ((String)getLocalParam("REPORT_ATTR_VALUE_COUNT") != null) {
			return 188;
		} else if ((String)getLocalParam("REPORT_AVG") != null) {
			return 189;
		} else if ((String)getLocalParam("REPORT_MAX") != null) {
			return 190;
		} else if ((String)getLocalParam("REPORT_MIN") != null) {
			return 191;
		} else if ((String)getLocalParam("REPORT_DIFF") != null) {
			return 192;
		} else if ((String)getLocalParam("REPORT_DIFF_SUM") != null) {
			return 114;
		} else if ((String)getLocalParam("REPORT_DIFF_AVG") != null) {
			return 115;
		} else if ((String)getLocalParam("REPORT_DIFF_MAX") != null) {
			return 116;
		} else if ((String)getLocalParam("REPORT_DIFF_MIN") != null) {
			return 117;
		} else if ((String)getLocalParam("REPORT_SUB_DIFF_SUM") != null) {
			return 194;
		} else if ((String)getLocalParam("REPORT_SUB_DIFF_AVG") != null) {
			return 195;
		} else if ((String)getLocalParam("REPORT_SUB_DIFF_MAX") != null) {
			return 196;
		} else if ((String)getLocalParam("REPORT_SUB_DIFF_MIN") != null) {
			return 197;
		} else if ((String)getLocalParam("REPORT_SUB_SUM") != null) {
			return 109;
		} else if ((String)getLocalParam("REPORT_SUB_ATTR_VALUE_COUNT") != null) {
			return 186;
		} else if ((String)getLocalParam("REPORT_SUB_AVG") != null) {
			return 110;
		} else if ((String)getLocalParam("REPORT_SUB_MAX") != null) {
			return 111;
		} else if ((String)getLocalParam("REPORT_SUB_MIN") != null) {
			return 112;
		} else if ((String)getLocalParam("REPORT_SUB_COUNT") != null) {	// Get Sub Report Record Count
			return 113;
		} else if ((String)getLocalParam("REPORT_SUB_GROUP_COUNT") != null) {	// Get Sub Report Group Count
			return 193;
		}
		// -1 falls through to the default case in doRun, which records an invalid report
		// identifier.
		return -1;
	}
	
	/**
	 * Builds a bulk-transition checkbox for the QueryItem in queryData. The checkbox value joins
	 * the status and the item's cv with "|": for example status "entered" and cv 1234 give
	 * VALUE='entered|1234', which checkbox_onClick receives through the element.
	 */
	private String reportCheckBox(){
		
		StringBuilder returnStr = new StringBuilder("");
		
        String checkBoxType = (String)getLocalParam("REPORT_CHECKBOX");
        String statusAttr;
        QueryItem reportData = (QueryItem)queryData;
		
		// CR tables keep the status in "crstatus", other objects in "status"
		switch(reportData.getParent().getQueryObjectType()){
			case 17:
				statusAttr = "crstatus";
				break;
			default:
				statusAttr = "status";
		}		
		String crStatus = reportData.getOrCreateAttribute(statusAttr).getValue();
		
		// Both parts are escaped because they sit inside a single-quoted attribute, and escapeHtml
		// also turns single quotes into &#39;.
		returnStr.append("<INPUT TYPE=CHECKBOX NAME='bulkTrans' VALUE='");
		returnStr.append(escapeHtml(crStatus));
		returnStr.append("|");
		returnStr.append(escapeHtml(String.valueOf(reportData.getCv())));             
		returnStr.append("' OnClick='checkbox_onClick(this)'>");
		
        // a label may follow the check box: "%status" shows the status value,
        // any other value is shown as given
        if (checkBoxType != null) {
        	// "%status" (any case) repeats the escaped status after the box; any other label is
        	// appended exactly as given, without escaping.
        	if(checkBoxType.equalsIgnoreCase("%status")){
        		returnStr.append(" ");
          		returnStr.append(escapeHtml(crStatus));        		
        	} else{
	        	returnStr.append(" ");
	        	returnStr.append(checkBoxType);
        	}
        }
          	
		return returnStr.toString();
	}

	/**
	 * Null input returns null. Single quotes are escaped too, for example "it's" becomes
	 * "it&#39;s", so the text can sit inside single-quoted attributes.
	 */
	private static String escapeHtml(String s) {
		if (s == null) return s;
		StringBuilder sb = new StringBuilder(s.length());
		// Each character maps to at most one entity, for example a<b & 'c' becomes a&lt;b &amp;
		// &#39;c&#39;, and all other characters are copied unchanged.
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Gets the absolute or relative URL path of a PTAction or PTWeb servlet.   
	 *  
	 * When relative links are configured, HTML reports keep the relative path
	 * and other report formats get the base URL prepended.
	 * 
	 * @param web PTWeb flag
	 * @return An absolute or relative servlet URL path
	 */
	private String getServletUrl(boolean web) {
		// web=true selects the PTWeb path used by the attribute, transition, attachment and
		// object-source links; web=false selects the PTAction path used by the detail-report
		// links.
		String relativeUrl = web ? PTUtility.getPTweb() : PTUtility.getPTaction();
		
		// relative links configured
		if ("relative".equalsIgnoreCase(PTUtility.getSystemData().GetGeneratedLinks())) {
			// queryData must be a QueryItem here, because the report format is read from its
			// parent QueryData.
			QueryItem qi = (QueryItem) queryData;
			// only HTML reports can use relative paths
			if (!"HTML".equalsIgnoreCase(qi.getParent().getReportFormat()))
				relativeUrl = PTUtility.getBaseUrl()+relativeUrl;
		}
		
		return relativeUrl;
	}




    /**
     * Builds the link (HTML or RTF) for a report attribute value.
     */
    private String getAttrDetails(String paramName, String linkText, String paramVal,
            String template, String target, String ToolTipDisplay, String action,
            String linkImage, String imagePrompt, String windowOptions, String database,
            String reportFormat, boolean showDatabaseLabel,
            int relationType, String cscmKey) {
        // Builds <servlet>?ACTION_FLAG=<action>&TEMPLATE_FLAG=<template>, then either the token or
        // the database, an optional from_db_path, the role and finally <paramName>=<paramVal>, and
        // wraps that URL in an anchor that opens a named window. With no template only the text is
        // produced.
        StringBuilder url = new StringBuilder("");
        StringBuilder linkText1 = new StringBuilder("");
        String window = "NoFrame";
        // The tooltip is escaped because it is placed inside a double-quoted TITLE attribute.
        String tooltip = new StringBuilder("TITLE=\"").append(escapeHtml(ToolTipDisplay)).append("\"").toString();
        // RTF output skips the anchor markup: the raw URL is collected and the result is converted
        // with ReportMgrRtf.convertToRTF at the end.
        boolean rtf = reportFormat != null && reportFormat.equalsIgnoreCase("RTF");

        if (template != null) {
            if (target != null) {
                // target becomes the window name passed to window.open; GetDetails supplies the
                // item's cv, or a JavaScript expression when link targets are turned off.
                window = target;
            }
            url.append(getServletUrl(true) +
                    "?" +
                    "ACTION_FLAG" +
                    "=" +
                    action +
                    "&" +
                    "TEMPLATE_FLAG" +
                    "=");

            if (rtf) {
                url.append(PTUtility.rtfUrlEscape(template));
            } else {
                url.append(PTUtility.urlEscape(template));
            }

            // With a token the link relies on the session; otherwise it carries the database path,
            // converted by StringUtils.convertChar and then URL-escaped.
            if (canUseTokenInLink()) {
                url.append("&" + "token" + "=");   //$NON-NLS-1$ //$NON-NLS-2$
                url.append(token);
            } else {
                String db = database;
                // On a central server the database parameter names the central CR database rather
                // than the item's own database.
                if (ServiceLocator.getServerTypeService().isCentralServer()) {
                    db = PTUtility.getSystemData().getCentralCrDatabase();
                }
                url.append("&" +
                        "database" +
                        "=");
                url.append(PTUtility.urlEscape(StringUtils.convertChar(db, "\\\\", "|")));
            }

            // status links (18, and 19 for gated) also carry the source database
            if (relationType == 18 ||
                    relationType == 19) {
                url.append("&" +
                        "from_db_path" +
                        "=");
                url.append(PTUtility.urlEscape(StringUtils.convertChar(database, "\\\\", "|")));
            }

            url.append(
                    "&" +
                    "role" +
                    "=");
            // Template and role use the RTF-specific escaper for RTF output and the normal URL
            // escaper otherwise; paramVal always uses the normal escaper.
            if (rtf) {
                url.append(PTUtility.rtfUrlEscape(role));
            } else {
                url.append(PTUtility.urlEscape(role));
            }
            //add destination
            url.append(
                    "&" + paramName + "=" +
                    PTUtility.urlEscape(paramVal));

           
            if (rtf) {
                linkText1.append(url);
            } else {
                // The URL appears twice: in HREF for plain navigation and in the onclick
                // window.open call, whose "return false" stops the browser from also following
                // HREF.
                linkText1.append("<A HREF=\"");
                linkText1.append(url);
                linkText1.append("\" ");
                linkText1.append("ONCLICK=\"window.open('");
                linkText1.append(url);
                linkText1.append("', '");
                linkText1.append(window);
                linkText1.append("', '");
                linkText1.append(windowOptions);
                linkText1.append("'); return false;\" ");
                linkText1.append(tooltip);
                linkText1.append(">");
            }

            // Without an image the escaped link text is used and, when showDatabaseLabel is set
            // (merged queries), followed by the java0608 resource text formatted with the database
            // alias. RTF output adds no text here because convertToRTF receives the text
            // separately.
            if (linkImage == null) {
                if (!rtf) {
                    linkText1.append(escapeHtml(linkText));
                    if (showDatabaseLabel) {
                        linkText1.append(" ");
                        linkText1.append(PTUtility.getSystemData().
                                getResourceString("java0608", PTUtility.getSystemData().getCcmDatabase(database).getAlias()));
                    }

                    linkText1.append("</A>");
                }
            } else {
                // The image ALT text defaults to "View results" when no prompt is given; a given
                // prompt is escaped.
                if (imagePrompt == null) {
                    /* default the prompt if not given */

                    linkText1.append(
                            "<IMG SRC=\"");

                    linkText1.append(PTUtility.getPTImages());

                    linkText1.append(linkImage);
                    linkText1.append(
                            "\" BORDER=0 ALT=\"View results\">");
                    linkText1.append("</A>");
                } else {
                    linkText1.append(
                            "<IMG SRC=\"");

                    linkText1.append(PTUtility.getPTImages());

                    linkText1.append(linkImage);
                    linkText1.append(
                            "\" BORDER=0 ALT=\"");
                    linkText1.append(escapeHtml(imagePrompt));

                    linkText1.append(
                            "\">");

                    linkText1.append("</A>");
                }
            }
        } else {
            // With no template the text is not linked: it is escaped for HTML and left raw for
            // RTF, which is converted afterwards.
            linkText1.append(rtf ? linkText : escapeHtml(linkText));
            if (showDatabaseLabel) {
                linkText1.append(" ");
                linkText1.append(PTUtility.getSystemData().
                        getResourceString("java0608", PTUtility.getSystemData().getCcmDatabase(database).getAlias()));
            }
        }
        // Object types 18 and 19 append the integration menu after the link: 19 asks
        // createCSCMLink for the object menu, 18 for the task menu, keyed by cscmKey.
        if (!rtf) {
            if (relationType == 18) {
                linkText1.append(createCSCMLink(cscmKey, database, false));
            } else if (relationType == 19) {
                linkText1.append(createCSCMLink(cscmKey, database, true));
            }
            return (linkText1.toString());
        } else {
            // For RTF the link text given to convertToRTF always carries the database alias,
            // whether or not the query is merged.
            return (ReportMgrRtf.convertToRTF(linkText1.toString(),
                    new StringBuilder(linkText).append(" ").
                    append(PTUtility.getSystemData().getResourceString("java0608", PTUtility.getSystemData().getCcmDatabase(database).getAlias())).toString()));
        }
    }

    /**
     * Builds the transition link (HTML or RTF); plain text when status
     * hyperlinks are disabled.
     */
    private String GetTransDetails(String paramName1, String paramName2,
            String linkText, String paramVal1,
            String paramVal2, String template,
            String target, String ToolTipDisplay,
            String action, String linkImage,
            String imagePrompt, String windowOptions,
            String database, String reportFormat) {
        StringBuilder url = new StringBuilder("");
        StringBuilder linkText1 = new StringBuilder("");
        String window = "NoFrame";
        String tooltip = new StringBuilder("TITLE=\"").append(escapeHtml(ToolTipDisplay)).append("\"").toString();
        boolean rtf = reportFormat != null && reportFormat.equalsIgnoreCase("RTF");
        // When the system turns status hyperlinks off, the template branch is skipped and only the
        // text is produced, even if a template was given.
        boolean bTransLink = PTUtility.getSystemData().getCrstatusHyperlink();

        if (template != null && bTransLink) {
            if (target != null) {
                window = target;
            }
            url.append(getServletUrl(true) +
                    "?" +
                    "ACTION_FLAG" +
                    "=" +
                    action +
                    "&" +
                    "TEMPLATE_FLAG" +
                    "=");

            if (rtf) {
                url.append(PTUtility.rtfUrlEscape(template));
            } else {
                url.append(PTUtility.urlEscape(template));
            }

            if (canUseTokenInLink()) {
                url.append("&" + "token" + "=");         //$NON-NLS-1$ //$NON-NLS-2$
                url.append(token);
            } else {
                String db = database;
                if (ServiceLocator.getServerTypeService().isCentralServer()) {
                    db = PTUtility.getSystemData().getCentralCrDatabase();
                }
                url.append("&" +
                        "database" +
                        "=");
                url.append(PTUtility.urlEscape(StringUtils.convertChar(db, "\\\\", "|")));
            }

            url.append(
                    "&" +
                    "role" +
                    "=");
            if (rtf) {
                url.append(PTUtility.rtfUrlEscape(role));
            } else {
                url.append(PTUtility.urlEscape(role));
            }

            //add destination
            url.append("&" + paramName1 + "=" + PTUtility.urlEscape(paramVal1));
            // Two destination parameters are appended; for a CR item, for example,
            // problem_number=<number> followed by crstatus=<current status>.
            url.append("&" + paramName2 + "=" + PTUtility.urlEscape(paramVal2));

           
            if (rtf) {
                linkText1.append(url);
            } else {
                linkText1.append("<A HREF=\"");
                linkText1.append(url);
                linkText1.append("\" ");
                linkText1.append("ONCLICK=\"window.open('");
                linkText1.append(url);
                linkText1.append("', '");
                linkText1.append(window);
                linkText1.append("', '");
                linkText1.append(windowOptions);
                linkText1.append("'); return false;\" ");
                linkText1.append(tooltip);
                linkText1.append(">");
            }

            if (linkImage == null) {
                if (!rtf) {
                    linkText1.append(escapeHtml(linkText));
                    linkText1.append("</A>");
                }
            } else {
                if (imagePrompt == null) {
                    /* default the prompt if not given */

                    linkText1.append(
                            "<IMG SRC=\"");

                    linkText1.append(PTUtility.getPTImages());

                    linkText1.append(linkImage);
                    linkText1.append(
                            "\" BORDER=0 ALT=\"View results\">");
                    linkText1.append("</A>");
                } else {
                    linkText1.append(
                            "<IMG SRC=\"");

                    linkText1.append(PTUtility.getPTImages());

                    linkText1.append(linkImage);
                    linkText1.append(
                            "\" BORDER=0 ALT=\"");
                    linkText1.append(escapeHtml(imagePrompt));

                    linkText1.append(
                            "\">");

                    linkText1.append("</A>");
                }
            }
        } else {
            linkText1.append(rtf ? linkText : escapeHtml(linkText));
        }
        // RTF conversion is applied only when a link was actually built; with status links
        // disabled plain text is returned even for RTF.
        if (rtf && bTransLink) {
            return (ReportMgrRtf.convertToRTF(linkText1.toString(), linkText));
        } else {
            return (linkText1.toString());
        }
    }

    /**
     * Builds the download link for an attachment (HTML or RTF).
     */
    private String GetAttachDetails(String paramName, String linkText,
            String paramVal, String ToolTipDisplay, String linkImage,
            String imagePrompt, String database, String reportFormat) {
        StringBuilder url = new StringBuilder("");
        StringBuilder linkText1 = new StringBuilder("");
        // Attachment links always open in the "related_obj" window and use the system's
        // file-download window options, not the caller's.
        String window = "related_obj";
        String tooltip = new StringBuilder("TITLE=\"").append(escapeHtml(ToolTipDisplay)).append("\"").toString();
        boolean rtf = reportFormat != null && reportFormat.equalsIgnoreCase("RTF");
        // The action, template and relation name are fixed (object_show_form, DownloadAttachment,
        // attachment); only the destination parameter varies between calls.
        url.append(getServletUrl(true) + "?" + "ACTION_FLAG" + "=" +
                "object_show_form" + "&" + "TEMPLATE_FLAG" + "=" +
                "DownloadAttachment");

        url.append("&" + "RELATION_NAME" + "=" +
                "attachment");


        if (canUseTokenInLink()) {
            url.append("&" + "token" + "=");      //$NON-NLS-1$ //$NON-NLS-2$
            url.append(token);
        } else {
            String db = database;
            if (ServiceLocator.getServerTypeService().isCentralServer()) {
                db = PTUtility.getSystemData().getCentralCrDatabase();
            }
            url.append("&" +
                    "database" +
                    "=");
            url.append(PTUtility.urlEscape(StringUtils.convertChar(db, "\\\\", "|")));
        }

        // from_db_path always carries the item's own database, even on a central server where the
        // database parameter above was replaced.
        url.append("&" +
                "from_db_path" +
                "=");
        url.append(PTUtility.urlEscape(StringUtils.convertChar(database, "\\\\", "|")));


        url.append(
                "&" +
                "role" +
                "=");
        if (rtf) {
            url.append(PTUtility.rtfUrlEscape(role));
        } else {
            url.append(PTUtility.urlEscape(role));
        }

        //add destination
        url.append(
                "&" + paramName + "=" +
                PTUtility.urlEscape(paramVal));
        if (rtf) {
            linkText1.append(url);
        } else {
            linkText1.append("<A HREF=\"");
            linkText1.append(url);
            linkText1.append("\" ");
            linkText1.append("ONCLICK=\"window.open('");
            linkText1.append(url);
            linkText1.append("', '");
            linkText1.append(window);
            linkText1.append("', '");
            linkText1.append(PTUtility.getSystemData().GetFileDownloadWindowOptions());
            linkText1.append("'); return false;\" ");
            linkText1.append(tooltip);
            linkText1.append(">");

        }

        // The default ALT text here is "View Attachment".
        if (linkImage == null) {
            if (!rtf) {
                linkText1.append(escapeHtml(linkText));
                linkText1.append("</A>");
            }
        } else {
            if (imagePrompt == null) {
                /* default the prompt if not given */
                linkText1.append(
                        "<IMG SRC=\"");

                linkText1.append(PTUtility.getPTImages());

                linkText1.append(linkImage);
                linkText1.append(
                        "\" BORDER=0 ALT=\"View Attachment\">");
                linkText1.append("</A>");
            } else {
                linkText1.append(
                        "<IMG SRC=\"");

                linkText1.append(PTUtility.getPTImages());

                linkText1.append(linkImage);
                linkText1.append(
                        "\" BORDER=0 ALT=\"");

                linkText1.append(escapeHtml(imagePrompt));

                linkText1.append(
                        "\">");
                linkText1.append("</A>");
            }
        }

        if (rtf) {
            return (ReportMgrRtf.convertToRTF(linkText1.toString(), linkText));
        } else {
            return (linkText1.toString());
        }
    }

    /**
     * Builds the download link for an object's source (HTML or RTF).
     */
    private String GetObjectSourceDetails(String paramName, String linkText,
            String paramVal, String ToolTipDisplay, String linkImage,
            String imagePrompt, String database, String reportFormat) {
        StringBuilder url = new StringBuilder("");
        StringBuilder linkText1 = new StringBuilder("");
        String window = "related_obj";
        String tooltip = new StringBuilder("TITLE=\"").append(escapeHtml(ToolTipDisplay)).append("\"").toString();
        boolean rtf = reportFormat != null && reportFormat.equalsIgnoreCase("RTF");
        // Same layout as the attachment link, but with the DownloadObject template.
        url.append(getServletUrl(true) + "?" + "ACTION_FLAG" + "=" +
                "object_show_form" + "&" + "TEMPLATE_FLAG" + "=" + "DownloadObject");
        url.append("&" + "RELATION_NAME" + "=" +
                "attachment");

        if (canUseTokenInLink()) {
            url.append("&" + "token" + "=");        //$NON-NLS-1$ //$NON-NLS-2$
            url.append(token);
        } else {
            String db = database;
            if (ServiceLocator.getServerTypeService().isCentralServer()) {
                db = PTUtility.getSystemData().getCentralCrDatabase();
            }
            url.append("&" +
                    "database" +
                    "=");
            url.append(PTUtility.urlEscape(StringUtils.convertChar(db, "\\\\", "|")));
        }
        // from_db_path is taken from the QueryItem in the queryData field rather than from the
        // database argument, so queryData must be a QueryItem.
        String queryDatabase = ((QueryItem) queryData).getDatabase();
        url.append("&" +
                "from_db_path" + "=");
        url.append(PTUtility.urlEscape(StringUtils.convertChar(queryDatabase, "\\\\", "|")));

        url.append("&" +
                "role" + "=");
        if (rtf) {
            url.append(PTUtility.rtfUrlEscape(role));
        } else {
            url.append(PTUtility.urlEscape(role));
        }

        //add destination
        url.append("&" + paramName + "=" + PTUtility.urlEscape(paramVal));
        if (rtf) {
            linkText1.append(url);
        } else {
            linkText1.append("<A HREF=\"");
            linkText1.append(url);
            linkText1.append("\" ");
            linkText1.append("ONCLICK=\"window.open('");
            linkText1.append(url);
            linkText1.append("', '");
            linkText1.append(window);
            linkText1.append("', '");
            linkText1.append(PTUtility.getSystemData().GetFileDownloadWindowOptions());
            linkText1.append("'); return false;\" ");
            linkText1.append(tooltip);
            linkText1.append(">");
        }

        // linkText here is the object-source label that GetDetails passes, not the attribute
        // value.
        if (linkImage == null) {
            if (!rtf) {
                linkText1.append(escapeHtml(linkText));
                linkText1.append("</A>");
            }
        } else {
            if (imagePrompt == null) {
                /* default the prompt if not given */
                linkText1.append("<IMG SRC=\"");
                linkText1.append(PTUtility.getPTImages());
                linkText1.append(linkImage);
                linkText1.append("\" BORDER=0 ALT=\"Download Object Source\">");
                linkText1.append("</A>");
            } else {
                linkText1.append("<IMG SRC=\"");
                linkText1.append(PTUtility.getPTImages());
                linkText1.append(linkImage);
                linkText1.append("\" BORDER=0 ALT=\"");
                linkText1.append(escapeHtml(imagePrompt));
                linkText1.append("\">");
                linkText1.append("</A>");
            }
        }

        if (rtf) {
            return (ReportMgrRtf.convertToRTF(linkText1.toString(), linkText));
        } else {

            return (linkText1.toString());
        }
    }

    /**
     * Output a report link for an attribute: a link to the chosen report if
     * one is given, otherwise a modify link.
     *
     * @param item shared QueryItem
     * @return The ALink value, or null on error
     */
    private String GetALink(QueryItem item, String modifyText, String linkText, String mailPopup,
            boolean transition, boolean viewAttachment, String viewObjectSource, String formType,
            String chosenReport) {
        try {
            String attrType = null;
            String destAttr = null;
            // Presentation options (frame, image, prompt, window options, link type) come from the
            // tag's local parameters, while the link behaviour comes from the caller;
            // reportAttrValue uses this to drive links from its AUTO_ATTR_* parameters.
            String destType = (String) getLocalParam("REPORT_TARGET_FRAME");
            String linkImage = (String) getLocalParam("REPORT_LINK_IMAGE");
            String imagePrompt = (String) getLocalParam("REPORT_IMAGE_PROMPT");
            String windowOptions = (String) getLocalParam("WINDOW_OPTIONS");
            String linkType = (String) getLocalParam("REPORT_LINK_TYPE");

            // Falls back to the user's configured window options.
            if (windowOptions == null) {
                windowOptions = ptDS.GetUserWindowOptions();
            }

            // The object type fixes the key attribute put in the URL and the status attribute used
            // for transitions: 17 uses problem_number and crstatus, 18 task_number and status, 19
            // cvid and status; any other type is a report error.
            int objectType = item.getParent().getQueryObjectType();
            switch (objectType) {
                case 17:
                    attrType = "problem_number";
                    destAttr = "crstatus";
                    break;
                case 18:
                    attrType = "task_number";
                    destAttr = "status";
                    break;
                case 19:
                    attrType = "cvid";
                    destAttr = "status";
                    break;
                default:
                    log.info("PTReport: REPORT_ALLOW_MODIFY: Could not find correct report definition");
                    ptError.setReportError("Could not find Correct Report Definition");
                    return (null);
            }
           
            String formText = null;
            // A non-empty chosen report produces a link to that report; otherwise a modify,
            // transition, attachment or object-source link is built, with mailPopup passed on as
            // the template name.
            if (chosenReport != null && chosenReport.length() > 0) {
                formText = makeReportLink(chosenReport, linkText,
                        destType, linkImage, imagePrompt,
                        windowOptions, linkType, objectType);
            } else {
                formText = GetModifyLink(mailPopup, destType, linkImage, imagePrompt,
                        attrType, destAttr, modifyText, formType, transition, viewAttachment, viewObjectSource, windowOptions, linkText, linkType);
            }

            if (ptError.isFatalError()) {
                ptError.appendMessage("Failed to Parse the Report Attribute Link");
                return (null);
            }

            return (formText);
        } catch (Exception e) {
            log.info("PTReport: GetALink(): REPORT_AUTO_ATTR_VALUE: " + e.getMessage());
            ptError.setReportError("Report Parsing Error: Contact Your Administrator");
            return (null);
        }
    }

    /**
     * Output a report link for the REPORT_ALLOW_MODIFY macro. Like the other
     * GetALink, but the remaining options are read from the tag's local
     * parameters.
     *
     * @param item shared QueryItem
     * @return The ALink value, or null on error
     */
    private String GetALink(QueryItem item, String modifyText, String linkText) {
        try {
            String attrType = null;
            String destAttr = null;
            // REPORT_MODIFY_POPUP is passed on as the template name of the modify link.
            String mailPopup = (String) getLocalParam("REPORT_MODIFY_POPUP");
            // The transition and attachment flags only test for presence, so any value, even
            // "false", turns them on.
            boolean transition =
                    getLocalParam("REPORT_TRANSITION") != null;
            boolean viewAttachment =
                    getLocalParam("REPORT_VIEW_ATTACHMENT") != null;
            String viewObjectSource = (String) getLocalParam("REPORT_VIEW_OBJECT_SOURCE");

            // a resource key is replaced by its text when one exists
            if ((viewObjectSource != null) && (!viewObjectSource.equals(""))) {
                String resourceText = PTUtility.getSystemData().getResourceString(viewObjectSource);
                if ((resourceText != null) && (!resourceText.equals(""))) {
                    viewObjectSource = resourceText;
                }
            }
            String linkImage = null;
            String destType = (String) getLocalParam("REPORT_TARGET_FRAME");
            linkImage = (String) getLocalParam("REPORT_LINK_IMAGE");
            String imagePrompt = (String) getLocalParam("REPORT_IMAGE_PROMPT");
            String windowOptions = (String) getLocalParam("WINDOW_OPTIONS");
            String chosenReport = (String) getLocalParam("CHOSEN_REPORT");
            String linkType = (String) getLocalParam("REPORT_LINK_TYPE");
            
            int objectType = item.getParent().getQueryObjectType();
            switch (objectType) {
                case 17:
                    attrType = "problem_number";
                    destAttr = "crstatus";
                    break;
                case 18:
                    attrType = "task_number";
                    destAttr = "status";
                    break;
                case 19:
                    attrType = "cvid";
                    destAttr = "status";
                    break;
                default:
                    log.info("PTReport: REPORT_ALLOW_MODIFY: Could not find correct report definition");
                    ptError.setReportError("Could not find Correct Report Definition");
                    return (null);
            }
            
            if (windowOptions == null) {
                windowOptions = ptDS.GetUserWindowOptions();
            }
            // Defaults to frameset_form, which ends up as the ACTION_FLAG of the generated URL.
            String formType = (String) getLocalParam("REPORT_FORM_TYPE");
            if (formType == null) {
                formType = "frameset_form";
            }

            String formText = null;
            if (chosenReport != null && chosenReport.length() > 0) {
                formText = makeReportLink(chosenReport, linkText,
                        destType, linkImage, imagePrompt,
                        windowOptions, linkType, objectType);
            } else {
                formText = GetModifyLink(mailPopup, destType, linkImage, imagePrompt,
                        attrType, destAttr, modifyText, formType, transition, viewAttachment, viewObjectSource, windowOptions, linkText, linkType);
            }

            if (ptError.isFatalError()) {
                ptError.appendMessage("Failed to Parse the Report Attribute Link");
                return (null);
            }

            return formText;
        } catch (Exception e) {
            log.info("PTReport: REPORT_ALLOW_MODIFY: " + e.getMessage());
            ptError.setReportError("Report Parsing Error: Contact Your Administrator");
            return (null);
        }
    }


/**
 * Builds report links, report URLs and charts for query results.
 */
    










    private String makeReportLink(String LinkName, String getLinkText, String frameRef, String imageFile, String altText,
            String winPopup, String isRTF, int objectType) {
        /*
         * Arguments: LinkName - the name of the chosen report; getLinkText -
         * the text displayed for the link; frameRef - the target window name
         * (REPORT_UNIQUE uses the item's cvid); imageFile - the image
         * displayed instead of the text; altText - the ALT text of the image;
         * winPopup - the window features passed to window.open; isRTF - "RTF"
         * if the report output is rich text; objectType - 18 adds the task
         * context menu after the link, 19 adds the object context menu
         */
        boolean rtf = isRTF != null && isRTF.equalsIgnoreCase("RTF");
        // RTF output bypasses all the HTML below and returns the RTF URL paired with the link
        // text.
        if (rtf) {
            return ReportMgrRtf.convertToRTF(getRTFReportURL(LinkName), getLinkText);
        }
        StringBuilder buffer = new StringBuilder();

        String windowFrame = "NoFrame";
        // queryData must be a QueryItem; its database and modifiable_in value produce the TITLE
        // tooltip through createMouseOverText.
        String itemDatabase = ((QueryItem) queryData).getDatabase();
        String modifiableIn = ((QueryItem) queryData).getModifiableIn();
        String mouseOver = createMouseOverText(itemDatabase, modifiableIn);
        mouseOver = new StringBuilder().append("TITLE=\"").append(mouseOver)
                .append("\"").toString();

        // The cvid value names the window for REPORT_UNIQUE and keys the integration menu; when it
        // is null or empty the item's cv is used, for example cvid "" and cv 42 give the window
        // name "42".
        String frameVal = ((QueryItem) queryData).getOrCreateAttribute("cvid")
                .getValue();
        String lhrefStr = getReportURL(LinkName);

        if (null == frameVal || "".equals(frameVal))
            frameVal = String.valueOf(((QueryItem) queryData).getCv());

        String db = ((QueryItem) queryData).getDatabase();

        if (frameRef != null) {
            windowFrame = frameRef;
        }
        // REPORT_UNIQUE gives each item its own window name, so links for different items open
        // separate windows.
        if (windowFrame.equals("REPORT_UNIQUE")) {
            windowFrame = frameVal;
        }

        if (rtf) {
            buffer.append(lhrefStr);
        } else {
            buffer.append("<A HREF=\"");
            buffer.append(lhrefStr);
            buffer.append("\" ");
            buffer.append("ONCLICK=\"");
            buffer.append("window.open('");
            buffer.append(lhrefStr);
            buffer.append("', '");
            buffer.append(windowFrame);
            buffer.append("', '");
            buffer.append(winPopup);
            buffer.append("'); ");
            buffer.append("return false;\" ");
            buffer.append(mouseOver);
            buffer.append(">");
        }

        if (imageFile == null) {
            // Text links escape the link text; image links use the given ALT text, or "View
            // results" when none is given.
            buffer.append(escapeHtml(getLinkText));
            buffer.append("</A>");
        } else {
            buffer.append("<IMG SRC=\"");
            buffer.append(PTUtility.getPTImages());
            buffer.append(imageFile);
            buffer.append("\" BORDER=0 ALT=\"");
            if (altText == null) {
                buffer.append("View results\"></A>");
            } else {
                buffer.append(altText);
                buffer.append("\"></A>");
            }
        }

        // Task (18) and object (19) types append the integration menu, keyed by the same value
        // used for the window name.
        if (objectType == 18)
            buffer.append(createCSCMLink(frameVal, db, false));
        else if (objectType == 19)
            buffer.append(createCSCMLink(frameVal, db, true));
        
        return buffer.toString();
    }

    /**
     * create the CS/CM applet link
     * @param cvid
     * @param database
     * @param isObject true if it's an object, else
     * a task
     * @return the menu link HTML, or an empty string
     */
    private String createCSCMLink(String cvid, String database, boolean isObject) {
        // The presence of NO_CM_MENU suppresses the menu entirely; its value is not read.
        if (getLocalParams().containsKey("NO_CM_MENU"))
            return "";
        
        StringBuilder sb = new StringBuilder();
        // Nothing is produced when the user cannot display the applet, so callers may append the
        // result unconditionally.
        if (PTUtility.canDisplayApplet(userInfo)) {
            sb.append("<A HREF='' "
                    + "ONCLICK='return false' "
                    + "ONMOUSEOVER='DropDownMenu(this, event,");
            if (isObject)
                sb.append("objectMenu,");
            else
                sb.append("taskMenu,");
            // Each backslash is doubled so the paths survive inside JavaScript string literals,
            // for example a\b becomes a\\b.
            String item_database = database.replaceAll("\\\\", "\\\\\\\\");
            String user_database = userInfo.getDatabase().replaceAll("\\\\",
                    "\\\\\\\\");
            sb.append("\"" + user_database + "\",");
            // The cvid is written as a bare JavaScript argument, unlike the two database paths,
            // which are quoted.
            sb.append(cvid + ",");
            sb.append("\"" + item_database + "\"");
            sb.append(")' ONMOUSEOUT='DelayHideMenu()'>");
            sb
                    .append(" <IMG SRC='"
                            + PTUtility.getPTImages()
                            + "integrationMenu.gif' BORDER=0 VALIGN=middle></A>");
        }
        return sb.toString();
    }



    
    /**
     * @param group if true then grouping is on
     * @return the chart HTML, or null on error
     */
    private String reportCharting(boolean group) {
        String reportHTML="";
        
        try{    
            // if the results are empty there is nothing to chart
            if( ptError.isEmptyResults() ) return "";
            
            

            String title = (String) getLocalParam("REPORT_CHART_TITLE");
            String attr1 = (String) getLocalParam("REPORT_CHART_ON");
            String height = (String) getLocalParam("REPORT_CHART_HEIGHT");
            String width = (String) getLocalParam("REPORT_CHART_WIDTH");                
            String chart_template = null;
            // The group flag chooses which parameter holds the chart type name and whether
            // parseChartTemplate builds grouped data.
            if(group)
                chart_template = (String) getLocalParam("REPORT_GROUP_CHART");
            else 
                chart_template = (String) getLocalParam("REPORT_CHART");
            reportHTML = parseChartTemplate(
                    title, attr1, height, width, chart_template, group );
            if (! ptError.isFatalError() )
            {
                return reportHTML;
            }
            else
            {
                if(group)
                    ptError.appendMessage( "Failed to Parse the Report Group Chart" );
                else
                    ptError.appendMessage( "Failed to Parse the Report Chart" );
                return null;
            }
        }catch( java.lang.Exception e )
        {
            if(group)
                log.info( "PTReport: REPORT_GROUP_CHART: " + e.getMessage() );
            else
                log.info( "PTReport: REPORT_CHART: " + e.getMessage() );
            ptError.setReportError( "Report Parsing Error: Contact Your Administrator" );
            return null;
        }
    }
    
    /**
     * create the dual attr charts
     * @param group means that grouping is on
     * @return the chart HTML, or null on error
     */
    private String reportDualAttrChart(boolean group) {
        try{    
            // queryData must be a QueryData; an empty one yields a fixed message in place of a
            // chart.
            if(((QueryData)queryData).size() == 0)
                return "The query results were empty.";
            
            // get the report params
            String chart_type = null;
            if(group)
                chart_type = (String) getLocalParam("REPORT_GROUP_DUAL_ATTR_CHART");
            else
                chart_type = (String) getLocalParam("REPORT_DUAL_ATTR_CHART");
            String attr1 = (String) getLocalParam("REPORT_ATTR_1");
            String attr2 = (String) getLocalParam("REPORT_ATTR_2");
            String title = (String) getLocalParam("REPORT_CHART_TITLE");
            String height = (String) getLocalParam("REPORT_CHART_HEIGHT");                         
            String width = (String) getLocalParam("REPORT_CHART_WIDTH");
            // Height and width default to 0 when absent; a non-numeric value throws and is
            // reported through the catch below as a chart failure.
            int h = 0, w = 0;
            if(height != null)
                h = Integer.parseInt(height);
            if(width != null)
                w = Integer.parseInt(width);
            
            // set up the chart provider
            ChartProvider chartProvider = 
                new ChartProvider(userInfo, title, h, w);
            
            // Builds a two-attribute dataset, with undefined values shown under the configured
            // chart label.
            ChartDataset dataset = 
                ((QueryData)queryData).processDualAttrChartData(attr1, 
                        attr2, ptDS.GetChartUndefinedLabel(), group);
            // Type names are compared without regard to case, and an unknown name throws an
            // IllegalArgumentException that the catch below reports. This list offers stacked
            // area, stacked bar, line and bar charts but no pie chart.
            if(chart_type.equalsIgnoreCase("REPORT_STACKED_AREA_CHART")){
                return chartProvider.createStackedAreaChart(dataset, true);
            }
            if(chart_type.equalsIgnoreCase("REPORT_STACKED_BAR_CHART")){
                return chartProvider.createStackedBarChart(dataset, true);
            }
            if(chart_type.equalsIgnoreCase("REPORT_LINE_CHART")){
                return chartProvider.createLineChart(dataset, true);
            }
            if(chart_type.equalsIgnoreCase("REPORT_VBAR_CHART")){
                return chartProvider.createBarChart(dataset, false, true);
            }
            if(chart_type.equalsIgnoreCase("REPORT_HBAR_CHART")){
                return chartProvider.createBarChart(dataset, true, true);
            }
            throw new java.lang.IllegalArgumentException("Invalid chart type: " + chart_type);
        }catch( java.lang.Exception e )
        {
            log.info( "PTReport: " + (group ? "REPORT_GROUP_DUAL_ATTR_CHART" : 
                "REPORT_DUAL_ATTR_CHART") + ": " + e.getMessage() );
            log.error( e );
            ptError.setReportError( "Failed to create chart: Contact Your Administrator" );
            return null;
        }
    }
    

    /**
     * Builds the detail-report URL for the QueryItem in queryData: ACTION_FLAG names the report
     * kind, then token or database, for task and object items QUERY_DBS and from_db_path, the
     * role, CHOSEN_REPORT, REPORT_TITLE and finally the key attribute. For a task numbered 77 the
     * URL ends with &task_number=77; an unknown object type logs and returns "#".
     */
    private String getReportURL(String LinkName)
    /*
     * This routine is used to create the URL for the hypertext and graphical
     * report links
     *  
     */
    {
        QueryItem queryDataLocal = (QueryItem) queryData;
        String cvid = null;
        String REPORT_TITLE = (String) getLocalParam("REPORT_TITLE");
        StringBuilder buffer = new StringBuilder();
        String reportLinkTitle = "";
        String currentPara;
        String objectType="";

        // 17, 18 and 19 select the CR, task and object report kinds with their key attributes; a
        // REPORT_TITLE parameter replaces the default title for each kind.
        int queryType = queryDataLocal.getParent().getQueryObjectType();
        switch(queryType) {
        case 17:
            objectType = "problemreport";
            currentPara = "problem_number";
            cvid = queryDataLocal.getOrCreateAttribute(currentPara).getValue();
            if (REPORT_TITLE == null)
                reportLinkTitle = "CR Detail Report";
            else
                reportLinkTitle = REPORT_TITLE;
            break;
        case 18:
            objectType = "taskreport";
            currentPara = "task_number";
            cvid = queryDataLocal.getOrCreateAttribute(currentPara).getValue();
            if (REPORT_TITLE == null)
                reportLinkTitle = "Task Detail Report";
            else
                reportLinkTitle = REPORT_TITLE;
            break;
        case 19:
            objectType = "objectreport";
            currentPara = "cvid";
            cvid = queryDataLocal.getOrCreateAttribute(currentPara).getValue();
            // Object items fall back to the cv when cvid is empty, matching makeReportLink.
            if ("".equals(cvid))
                cvid = String.valueOf(queryDataLocal.getCv());
            if (REPORT_TITLE == null)
                reportLinkTitle = "Object Detail Report";
            else
                reportLinkTitle = REPORT_TITLE;
            break;
        default:
            log.info("Invalid object type for report link: "
                    + queryDataLocal.getParent().getQueryObjectType());
            return "#";
        }

        // The database is taken from the parent of the key attribute.
        String db = queryDataLocal.getOrCreateAttribute(currentPara).getParent().getDatabase();
       
        buffer.append(getServletUrl(false));
        buffer.append("?");
        buffer.append("ACTION_FLAG");
        buffer.append("=");
        buffer.append(objectType);
        if(canUseTokenInLink()) {
            buffer.append("&");
            buffer.append("token");
            buffer.append("=");
            buffer.append(token);
        } else {
            String actualDbPath = db;
            // on a central server the link uses the central CR database
            if( ServiceLocator.getServerTypeService().isCentralServer() ) {
                actualDbPath = PTUtility.getSystemData().getCentralCrDatabase();
            }
            buffer.append("&");
            buffer.append("database");
            buffer.append("=");
            buffer.append(PTUtility.urlEscape(StringUtils.convertChar(actualDbPath,"\\\\","|")));
        }
        // Task and object links also restrict the target query to the item's database (QUERY_DBS)
        // and pass it as from_db_path; CR links carry neither.
        if( queryType == 18 || queryType == 19 )
        {
            buffer.append("&");
            buffer.append("QUERY_DBS");
            buffer.append("=");
            buffer.append(PTUtility.urlEscape(StringUtils.convertChar(db,"\\\\","|")));
            buffer.append("&");
            buffer.append("from_db_path");
            buffer.append("=");
            buffer.append(PTUtility.urlEscape(StringUtils.convertChar(db,"\\\\","|")));
                
        }
        buffer.append("&");
        buffer.append("role");
        buffer.append("=");
        buffer.append(PTUtility.urlEscape(role));
        buffer.append("&");
        buffer.append("CHOSEN_REPORT");
        buffer.append("=");
        buffer.append(PTUtility.urlEscape(LinkName));
        buffer.append("&");
        buffer.append("REPORT_TITLE");
        buffer.append("=");
        buffer.append(PTUtility.urlEscape(reportLinkTitle));
        buffer.append("&");
        buffer.append(currentPara);
        buffer.append("=");
        buffer.append(PTUtility.urlEscape(cvid));
        
        return buffer.toString();
    }

    /**
     * RTF form of getReportURL: the role, report name and title use the RTF escaper, no QUERY_DBS
     * or from_db_path is added, and object items do not fall back to the cv. Its switch lists only
     * 17, 18 and 19 and has no default branch.
     */
    private String getRTFReportURL(String LinkName)
    /*
     * This routine is used to create the URL for the report links in rich
     * text (RTF) output
     *  
     */
    {
        QueryItem queryDataLocal = (QueryItem) queryData;
        String objectType = null;
        String REPORT_TITLE = (String) getLocalParam("REPORT_TITLE");
        StringBuilder buffer = new StringBuilder();
        String reportLinkTitle = "";
        String currentPara = null;

        int queryType = queryDataLocal.getParent().getQueryObjectType();
        switch(queryType) {
        case 17: //CR_ITEM:
            objectType = "problemreport";
            currentPara = "problem_number";
            if (REPORT_TITLE == null)
                reportLinkTitle = "CR Detail Report";
            else
                reportLinkTitle = REPORT_TITLE;
            break;
        case 18: //TASK_ITEM:
            objectType = "taskreport";
            currentPara = "task_number";
            if (REPORT_TITLE == null)
                reportLinkTitle = "Task Detail Report";
            else
                reportLinkTitle = REPORT_TITLE;
            break;
        case 19: //OBJECT_ITEM:
            objectType = "objectreport";
            currentPara = "cvid";
            if (REPORT_TITLE == null)
                reportLinkTitle = "Object Detail Report";
            else
                reportLinkTitle = REPORT_TITLE;
        }
        // Unlike getReportURL, the database is read from the key attribute itself.
        String db = queryDataLocal.getOrCreateAttribute(currentPara)
                .getDatabase();
        
        buffer.append(getServletUrl(false));
        buffer.append("?");
        buffer.append("ACTION_FLAG");
        buffer.append("=");
        buffer.append(objectType);
        if(canUseTokenInLink()) {
            buffer.append("&");
            buffer.append("token");
            buffer.append("=");
            buffer.append(token);
        } else {
            String actualDbPath = db;
            // on a central server the link uses the central CR database
            if( ServiceLocator.getServerTypeService().isCentralServer() ) {
                actualDbPath = PTUtility.getSystemData().getCentralCrDatabase();
            }
            buffer.append("&");
            buffer.append("database");
            buffer.append("=");
            buffer.append(PTUtility.urlEscape(StringUtils.convertChar(actualDbPath,"\\\\","|")));
        }
        buffer.append("&");
        buffer.append("role");
        buffer.append("=");
        buffer.append(PTUtility.rtfUrlEscape(role));
        buffer.append("&");
        buffer.append("CHOSEN_REPORT");
        buffer.append("=");
        buffer.append(PTUtility.rtfUrlEscape(LinkName));
        buffer.append("&");
        buffer.append("REPORT_TITLE");
        buffer.append("=");
        buffer.append(PTUtility.rtfUrlEscape(reportLinkTitle));
        buffer.append("&");
        buffer.append(currentPara);
        buffer.append("=");
        buffer.append(PTUtility.urlEscape(queryDataLocal.getOrCreateAttribute(currentPara).getValue()));

        return buffer.toString();
    }

    /**
     * Wraps GetDetails for the QueryItem in queryData: when GetDetails leaves a fatal error it
     * appends a link message and returns null, and any exception becomes an attribute template
     * failure. The template argument receives the popup or template name chosen by GetALink.
     */
    private String GetModifyLink( String template, 
            String destType,
            String linkImage,
            String imagePrompt,
            String linkAttr,
            String destAttr,
            String shownAttr,
            String formType,
            boolean TRANS,
            boolean ATTACHMENT,
            String OBJECTSOURCE,
            String windowOptions,
            String attr_value,
            String reportFormat )
    /*
     * This routine gets the hypertext and text links for the report
     * 
     *  
     */
    {
        try{
            QueryItem qd= (( QueryItem )queryData );

            String leadstr = GetDetails( template, destType, linkImage, imagePrompt, linkAttr, destAttr,
                    shownAttr, formType, TRANS, ATTACHMENT, OBJECTSOURCE, qd, windowOptions, attr_value, reportFormat );
            if (! ptError.isFatalError() )
                return leadstr;
            else
            {
                ptError.appendMessage( "Failed to Parse the Report Attribute Link" );
                return null;
            }
            
        } catch( java.lang.Exception e ) {
            log.info( "PTReport: GetModifyLink: " + e.getMessage() );
            ptError.setReportError( "Failed to Parse Attribute Template" );
            return null;
        }
    }

    /**
     * Picks the link kind in a fixed order: attachment first, then object source, then transition,
     * otherwise an ordinary attribute link. The displayed text is the caller's attr_value unless
     * the shown attribute has data type 122, whose value is reformatted with REPORT_DATE_FORMAT.
     */
    private String GetDetails( 
            String template, 
            String destType, 
            String linkImage, 
            String imagePrompt, 
            String linkAttr, 
            String destAttr, 
            String shownAttr, 
            String formType, 
            boolean TRANS, 
            boolean ATTACHMENT,
            String OBJECTSOURCE, 
            QueryItem queryDataLocal, 
            String windowOptions,
            String attr_value,
            String reportFormat
    )
    /*
     * This routine generates the attachment details, object source details,
     * transition details or the attribute link for an attribute, passing
     * the linkImage and imagePrompt attributes along.
     *  
     */
    {
        try{
            String currentLine = attr_value;
            // A user_report_link_target of "false" changes how the window name is built below.
            String option = (String) getGlobalParam("user_report_link_target");
            String currentDatabase=queryDataLocal.getOrCreateAttribute(linkAttr).getDatabase();
            // Any failure while looking up the attribute entry or formatting its value keeps the
            // caller's text.
            try
            {
            	// date attributes are shown in the report date format
            	if( ptDS.GetAttributeEntry( shownAttr ).GetDataType() == 122 )
                {                   
                    currentLine = queryDataLocal.getOrCreateAttribute(shownAttr).
                            getReportFormattedValue( (String)getLocalParam("REPORT_DATE_FORMAT") );
                }
            }
            catch( java.lang.Exception e )
            {
                currentLine = attr_value;
            }
            
            if(ATTACHMENT==true)
            {                                       
                return GetAttachDetails( linkAttr, 
                        currentLine, 
                        queryDataLocal.getOrCreateAttribute( linkAttr ).getValue(), 
                        PTUtility.getSystemData().getResourceString("alt00195"),
                        linkImage, 
                        imagePrompt, currentDatabase, reportFormat );
            }

			if ( OBJECTSOURCE != null ) {
				String objectId;                 
                objectId = queryDataLocal.getOrCreateAttribute(linkAttr).getValue();
                // fall back to the cv when the object id is empty
                if (objectId.length() == 0)
                    objectId = queryDataLocal.getCv() + "";
				return GetObjectSourceDetails( linkAttr, OBJECTSOURCE,
											   objectId, 
											   PTUtility.getSystemData().getResourceString("alt00196"),
											   linkImage, 
											   imagePrompt, currentDatabase, reportFormat );
            }

            if (TRANS==true)
            {
            	String currentCV;
                // when link targets are off, a top-level window opens the link in itself
                if("false".equals(option)){
                    // The leading "' +" and trailing "+ '" close and reopen the quoted window-name
                    // argument of window.open, so the ternary runs as JavaScript: a top-level page
                    // opens the link in '_self', a framed page in a window named after the cv, for
                    // example '42'.
                    currentCV = "' + (top == self ? '_self' : '" + queryDataLocal.getCv() +"') + '";
                }else{
                    currentCV = queryDataLocal.getCv() +"";
                }
                return GetTransDetails( linkAttr, destAttr, currentLine,
                                        queryDataLocal.getOrCreateAttribute( linkAttr ).getValue(),
                                        queryDataLocal.getOrCreateAttribute( destAttr ).getValue(),
                                        template, 
                                        currentCV,
                                        PTUtility.getSystemData().getResourceString("java0249"),
                                        formType,
                                        linkImage, 
                                        imagePrompt, windowOptions, currentDatabase, reportFormat );
            }
            
			String cv;
			
            // when link targets are off, a top-level window opens the link in itself
            if("false".equals(option)){
                cv = "' + (top == self ? '_self' : '" + queryDataLocal.getCv() +"') +'";
            }else{
                cv = queryDataLocal.getCv() + "";
            }
                        
            // alt is the key sent to the integration menu: the cvid, or the cv when cvid is empty.
            String alt = queryDataLocal.getOrCreateAttribute("cvid").getValue();
            // fall back to the cv when the object id is empty
            if (alt.length() == 0)
                alt = queryDataLocal.getCv() + "";
            // The tooltip names the item's database and, when present, its modifiable_in value.
            String modifiableIn = queryDataLocal.getModifiableIn();
            String mouseOver = createMouseOverText(queryDataLocal.getDatabase(), modifiableIn);
            
            // The parent's merged flag controls whether the database alias follows the link text,
            // and the query object type decides whether a task or object menu is appended.
            return getAttrDetails( 
            						linkAttr, 
            						currentLine, 
            						queryDataLocal.getOrCreateAttribute( linkAttr ).getValue(), 
            						template, 
            						cv, 
            						mouseOver, 
            						formType,
            						linkImage, 
            						imagePrompt, 
            						windowOptions, 
            						currentDatabase, 
            						reportFormat, 
            						queryDataLocal.getParent().getMerged(), 
            						queryDataLocal.getParent().getQueryObjectType(),
            						alt);
        } catch( java.lang.Exception e ) {
            log.info( "PTReport: GetDetails: " + e.getMessage() );
            ptError.setReportError( "Failed to get Attribute Details" );
            return null;
        }
    }
    

    /**
     * Chooses the attribute whose formatted value becomes the link text, then delegates to the
     * three-argument GetALink. For a CR with REPORT_TRANSITION and no REPORT_LINK_SHOW the link
     * shows crstatus, without the transition flag problem_number; object items show cvid whether
     * or not the flag is set, and REPORT_LINK_SHOW overrides every default.
     */
    private String reportAllowModify()

    /*
     * This routine is used to create the allow modify link. The attribute
     * shown in the link depends on the report type and on whether
     * transitions are on, unless REPORT_LINK_SHOW names it.
     *  
     */
    {
        QueryItem queryDataLocal = (QueryItem) queryData;
        String REPORT_LINK_SHOW = null;
        String reportLinkName = "";
        
        boolean TRANS =  getLocalParam("REPORT_TRANSITION") != null;
        REPORT_LINK_SHOW = (String) getLocalParam("REPORT_LINK_SHOW");

        switch(queryDataLocal.getParent().getQueryObjectType()) {
        case 17:	            	
            if (REPORT_LINK_SHOW == null ) {
                if (!TRANS)
                    reportLinkName = "problem_number";
                else
                    reportLinkName = "crstatus";
            }
            else	
            	reportLinkName = REPORT_LINK_SHOW;
            
            break;
        case 18:	            	
            if (REPORT_LINK_SHOW == null) {
                if (!TRANS)
                    reportLinkName = "task_number";
                else
                    reportLinkName = "status";
        	}
            else
            	reportLinkName = REPORT_LINK_SHOW;
            
        	break;
        case 19:
            if (REPORT_LINK_SHOW == null)
                reportLinkName = "cvid";
            else
    	     reportLinkName = REPORT_LINK_SHOW;
        	 	
    	    break;
        default:
        	log.info("PTReport: REPORT_ALLOW_MODIFY: Could not find correct report definition");
            ptError.setReportError( "Could not find Correct Report Definition" );
            return null;
        }
        
        // The attribute name is also passed as modifyText, which reaches GetDetails as shownAttr
        // and decides whether the date reformatting applies.
        return GetALink( queryDataLocal, reportLinkName, queryDataLocal.getOrCreateAttribute(reportLinkName).getReportFormattedValue((String)getLocalParam("REPORT_DATE_FORMAT")) );
    }

    /**
     * The two markers are tested before any lookup, so they work even when queryData is not a
     * QueryItem. Otherwise a null result means the item has no such attribute, and getDetails and
     * reportLog both treat that as an error.
     */
    private String getAttrValue(String attrName)
    /*
     * This routine is called to insert blank lines and lines when the report
     * templates contain {BLANK} or {LINE} parameters, else it returns the
     * attribute's value from the queryData.
     *  
     */
    {
        if ( attrName.equals("{BLANK}") )
            return("&nbsp;");
        
        if ( attrName.equals("{LINE}") )
            return("<HR>");
        
        QueryAttribute queryAttr = ((QueryItem) queryData)
                .getAttribute(attrName);

        if (queryAttr != null) {
            return queryAttr.getReportFormattedValue((String)getLocalParam("REPORT_DATE_FORMAT"));
        }
        
        return null;
    }

    /*
     * This routine orders the query results and expands the configured auto
     * label template once for each query item into the report output.
     *  
     */
    private String AutoGenerateLabelsReport()
    {
        try{
            QueryItem qd = ((QueryItem) queryData);

            Vector attrsList = null;
            // The parent's configuration entry supplies both the attribute order and the label
            // template; a null entry or a fatal error stops generation with null.
            ConfigEntry configEntry = qd.getParent()
                    .getConfigEntry(ptError);

            if (configEntry == null || ptError.isFatalError()) {
                return null;

            }

            attrsList = qd.getParent().getReportParams();

            // Each query level has a Vector of report parameters; element 0 of this level's vector
            // is the attribute list (the slot GetReportData emits as ATTRIBUTES_n), and NO_ACTION
            // means the configured list split by the configured delimiter is used instead.
            Vector params = (Vector)attrsList.elementAt(
                    ((QueryItem) queryData).getParent()
                    .getQueryObjectPos());

            String sortByAttr = (String) params.elementAt(0);

            if (sortByAttr.equals("NO_ACTION"))
                qd.order(configEntry.GetAttrsList(ptDS.GetDelimiter()));
            else
                qd.order(sortByAttr);
            
            StringBuilder buffer = new StringBuilder("");

            String templateFileName = configEntry.GetAutoLabelTemplate();
            // A missing template name returns null without an error of its own; doRun's null check
            // then records the generic wslet failure.
            if (templateFileName == null || templateFileName.length() == 0) {
                return null;
            }

            templateFileName = PTUtility.getReportsDir() + templateFileName;
			String templateStr = PTUtility.loadFile(templateFileName, ptDS.GetJavaStringCharSet()); 
			// A template file that loads as null or empty produces no output but is not an error.
			if (templateStr == null || templateStr.length() <= 0) {
                return "";
            }
            
            // The template is parsed once and the parsed form is expanded again for every position
            // in the loop.
            TemplateParser parser = new TemplateParser();
            parser.parse(templateStr);

            // The loop repeats while getAttribute() at the current position is non-null and
            // advances with bumpCurrentPosition after each expansion, starting from position 0.
            qd.setCurrentPosition(0);
            Hashtable hashTable = new Hashtable();

            while (qd.getAttribute() != null) {   
            	// The table is refilled on each pass because it is cleared at the end of the
            	// previous one; unlike LoadReportTemplate it carries no CONTEXT_DATA or
            	// long_request_id.
            	hashTable.put("PT_ERROR",ptError);
            	hashTable.put("QUERY_DATA",queryData);
            	hashTable.put("BUFFER_FILE",rptOutputStream);
            	hashTable.put("role",role);
            	hashTable.put("token", token);            	
            	hashTable.put("user",user);
            	hashTable.put("database", database);
            	hashTable.put("user_cr_transitions", getGlobalParam("user_cr_transitions"));
            	hashTable.put("user_cr_modifications", getGlobalParam("user_cr_modifications"));
            	hashTable.put("user_cr_notes", getGlobalParam("user_cr_notes"));
            	hashTable.put("user_report_link_target", getGlobalParam("user_report_link_target"));
            	hashTable.put("incremental", getGlobalParam("incremental"));
            	hashTable.put("REPORT_LINKS_USE_TOKEN", getGlobalParam("REPORT_LINKS_USE_TOKEN"));

                parser.expand(hashTable, rptOutputStream);
                qd.bumpCurrentPosition();
                
                if (ptError.isFatalError()) {
                    return null;
                }
                hashTable.clear();
            }
            // The returned text is empty on success; the expanded labels were written to the
            // report stream.
            return buffer.toString();
        } catch (java.lang.Exception e) {
            log.info("PTReport: AutoGenerateLabelsReport: " + e.getMessage());
            ptError.setReportError("Failed to Parse Auto Label Template");
            return null;
        }
    }



    /**
     * Auto-Generate the report based on the attributes of the object
     * being viewed and the two specified report templates.
     */
    private String AutoGenerateReport(){
        try{
            QueryItem queryData = (QueryItem)this.queryData;
            Object objectConfig;

            // A null configuration entry or a fatal error from loading it ends generation with
            // null.
            if(((objectConfig = queryData.getParent().getConfigEntry(ptError)) == null) || ptError.isFatalError()){
                return(null);
            }

            ConfigEntry configEntry = (ConfigEntry)objectConfig;

            // put the attributes in the proper order
            Object order = ((Vector)queryData.getParent().getReportParams().elementAt(queryData.getParent().getQueryObjectPos())).elementAt(0);
            String actionValue = (String)order;
            if(actionValue.equals("NO_ACTION")){
                queryData.order(configEntry.GetAttrsList(ptDS.GetDelimiter()));
            }else{
                queryData.order(actionValue);
            }

            StringBuilder buff = new StringBuilder("");
            Object spanAttrTemplate;
            Object autoAttrTemplate;
            String spanAttrTemplateStr = (String)(spanAttrTemplate = null);
            String autoAttrTemplateStr = (String)(autoAttrTemplate = null);
            spanAttrTemplate = configEntry.GetSpanAttrTemplate();
            // Both the span and the auto template names must be configured; if either is empty the
            // method returns null without an error of its own.
            if(spanAttrTemplate == null || ((String)spanAttrTemplate).length() == 0){
                return(null);
            }
            spanAttrTemplateStr = (String)spanAttrTemplate;
            autoAttrTemplate = configEntry.GetAutoAttrTemplate();

            if(autoAttrTemplate == null || ((String)autoAttrTemplate).length() == 0){
                return(null);
            }
            autoAttrTemplateStr = (String)autoAttrTemplate;

            // use the Template parser
            spanAttrTemplate = PTUtility.loadFile(PTUtility.getReportsDir() + spanAttrTemplateStr, ptDS.GetJavaStringCharSet());
            autoAttrTemplate = PTUtility.loadFile(PTUtility.getReportsDir() + autoAttrTemplateStr, ptDS.GetJavaStringCharSet());


            TemplateParser spanTemplateParser = new TemplateParser();
            TemplateParser autoTemplateParser = new TemplateParser();

            spanTemplateParser.parse((String)spanAttrTemplate);
            autoTemplateParser.parse((String)autoAttrTemplate);

            queryData.setCurrentPosition(0);
            QueryAttribute currAttr;
            Hashtable params = new Hashtable();

            // Each attribute at the cursor is expanded with the span template when its span flag
            // is set, otherwise with the auto template. This loop never advances the cursor
            // itself, so it ends only because the expanded templates advance it; reportAttrValue
            // does so when the span flag matches.
            while((currAttr = queryData.getAttribute()) != null){  // loop thru each attrs and expand.
                params.put("PT_ERROR", ptError);
                params.put("QUERY_DATA", queryData);
                params.put("BUFFER_FILE", rptOutputStream);
                params.put("role", role);
                params.put("token", token);
                params.put("user", user);
                params.put("database", database);
                params.put("user_cr_transitions", getGlobalParam("user_cr_transitions"));
                params.put("user_cr_modifications", getGlobalParam("user_cr_modifications"));
                params.put("user_cr_notes", getGlobalParam("user_cr_notes"));
                params.put("user_report_link_target", getGlobalParam("user_report_link_target"));
                params.put("incremental", getGlobalParam("incremental"));
                params.put("REPORT_LINKS_USE_TOKEN", getGlobalParam("REPORT_LINKS_USE_TOKEN"));
                if(currAttr.getSpan()){
                    spanTemplateParser.expand(params, rptOutputStream);
                }else{
                    autoTemplateParser.expand(params, rptOutputStream);
                }
                if(ptError.isFatalError())
                    return(null);
                params.clear();
            }
            return(buff.toString());
        }catch(Exception ex){
            log.info("PTReport: AutoGenerateReport: "+ ex.getMessage());
            ptError.setReportError("Failed to Parse Auto Attribute Template");
            return(null);
        }
    }

    /**
     * Returns the role-specific alias of the current attribute's name.  The
     * alias is only returned when the attribute's span flag matches the
     * requested kind; otherwise the REPORT_NULL_VALUE parameter is returned.
     */
    private String reportAttrName(boolean autoAttr){
        Object reportAttrName = null;
        Object currAttrName = null;
        QueryItem queryData;
        QueryAttribute currAttr;
        // A queryData that is not a QueryItem lands in the catch and yields REPORT_NULL_VALUE, or
        // "" when that is absent, instead of an error.
        try{
            queryData = (QueryItem)this.queryData;
            currAttr = queryData.getAttribute();
        }catch(Exception ex){
            reportAttrName = (String)getLocalParam("REPORT_NULL_VALUE");
            if(reportAttrName == null)
                return("");
            return((String)reportAttrName);
        }
        try{
            try{
                if (currAttr == null){
                reportAttrName = (String)getLocalParam("REPORT_NULL_VALUE");
                if(reportAttrName == null)
                    return("");
                return((String)reportAttrName);
                }
                currAttrName = currAttr.getName();
                // Empty names and the {BLANK} and {LINE} markers have no alias to show.
                if(currAttrName == null || ((String)currAttrName).length() == 0 || ((String)currAttrName).equals("{BLANK}") || ((String)currAttrName).equals("{LINE}")){
                    reportAttrName = (String)getLocalParam("REPORT_NULL_VALUE");
                    if(reportAttrName == null)
                        return("");
                    return((String)reportAttrName);
                }

                // Auto tags (false) accept only non-span attributes and span tags (true) only span
                // attributes; both branches look up the same role alias. The cursor is not moved
                // here, so a name tag must come before the value tag for the same attribute.
                if((!autoAttr && !currAttr.getSpan()) || (autoAttr && currAttr.getSpan())){
                if(!autoAttr){
                      reportAttrName = ptDS.GetAttributeEntry(((String)currAttrName)).GetAlias(role);
                    }
                else{
                    reportAttrName = ptDS.GetAttributeEntry(((String)currAttrName)).GetAlias(role);
                    }
                }else{
                    reportAttrName = (String)getLocalParam("REPORT_NULL_VALUE");
                    if(reportAttrName == null)
                        return("");
                    return((String)reportAttrName);
                }
            }catch(Exception e){
                reportAttrName = null;
            }

            if(reportAttrName == null || ((String)reportAttrName).length() == 0){
                reportAttrName = (String)getLocalParam("REPORT_NULL_VALUE");
                if(reportAttrName == null)
                    return("");
                return((String)reportAttrName);
            }

            if(ptError.isFatalError()){
                ptError.appendMessage("Failed to get the Report Attribute Name");
                return(null);
            }
            return((String)reportAttrName);
        }catch(Exception ex){
            log.info("PTReport: REPORT_(AUTO/SPAN)_ATTR_NAME: "+ ex.getMessage());
            log.error(ex);
            ptError.setReportError("Report Parsing Error: Contact Your Administrator");
            return(null);
        }
    }

    /**
     * Returns the value of the current attribute for the object being viewed
     * and moves to the next attribute when its span flag matches the requested
     * kind.  Signature and subscription values are rendered in the requested
     * format, other values are encoded and may be shown as a text area,
     * preformatted text, a log or a hyperlink.
     */
    private String reportAttrValue(boolean autoAttr){
        Object reportAttrValue = null;
        Object currAttrValue = null;
        Object formattedValue = null;

        QueryItem queryData;
        QueryAttribute currAttr;
        try{
            queryData = (QueryItem)this.queryData;
            currAttr = queryData.getAttribute();
        }catch(Exception ex){
            reportAttrValue = (String)getLocalParam("REPORT_NULL_VALUE");
            if(reportAttrValue == null)
                return("");
            return((String)reportAttrValue);
        }

        try{
            if (currAttr == null){
                reportAttrValue = (String)getLocalParam("REPORT_NULL_VALUE");
                if(reportAttrValue == null)
                    return("");
                return((String)reportAttrValue);
            }else if ((!autoAttr && !currAttr.getSpan()) || (autoAttr && currAttr.getSpan())){
                if(!autoAttr){
                    queryData.bumpCurrentPosition();
                }else{
                    queryData.bumpCurrentPosition();
                }
            }else{
                reportAttrValue = (String)getLocalParam("REPORT_NULL_VALUE");
                if(reportAttrValue == null)
                    return("");
                return((String)reportAttrValue);
            }

            currAttrValue = currAttr.getName();
            // Unlike reportAttrName, {LINE} is not replaced by the null value; it becomes a
            // horizontal rule just below.
            if(currAttrValue == null || ((String)currAttrValue).length() == 0 || ((String)currAttrValue).equals("{BLANK}")){
                reportAttrValue = (String)getLocalParam("REPORT_NULL_VALUE");
                if(reportAttrValue == null)
                    return("");
                return((String)reportAttrValue);
            }

            if(((String)currAttrValue).equals("{LINE}")){
                return("<HR>");
            }else{
                try{
                    formattedValue = currAttr.getReportFormattedValue((String)getLocalParam("REPORT_DATE_FORMAT"));
                }catch(Exception ex){
                    reportAttrValue = (String)getLocalParam("REPORT_NULL_VALUE");
                    if(reportAttrValue == null)
                        return("");
                    return((String)reportAttrValue);
                }
                if(formattedValue == null){
                    reportAttrValue = (String)getLocalParam("REPORT_NULL_VALUE");
                    if(reportAttrValue == null)
                        return("");
                    return((String)reportAttrValue);
                }
                reportAttrValue = formattedValue;
                if(((String)reportAttrValue).length() == 0){
                    reportAttrValue = (String)getLocalParam("REPORT_NULL_VALUE");
                    if(reportAttrValue == null)
                        return("");
                    return((String)reportAttrValue);
                }

                // "&nbsp;" is returned as is, so the encoding step cannot alter it.
                if(((String)reportAttrValue).equals("&nbsp;"))
                    return((String)reportAttrValue);
                // Format precedence: explicit signature parameters, then signature data type 285,
                // then explicit subscription parameters, then subscription data type 296. All of
                // them receive the raw formatted value as the object id, before any encoding.
                if(getLocalParam("REPORT_E_SIGNATURE_HTML") != null)
                    return(displayAsHTMLSignature((String)reportAttrValue));
                if(getLocalParam("REPORT_E_SIGNATURE_RTF") != null)
                    return(displayAsRTFSignature((String)reportAttrValue));
                if(getLocalParam("REPORT_E_SIGNATURE_XML") != null)
                    return(displayAsXMLSignature((String)reportAttrValue));
                if(getLocalParam("REPORT_E_SIGNATURE_CSV") != null)
                    return(displayAsCSVSignature((String)reportAttrValue));
                if(getLocalParam("REPORT_E_SIGNATURE_TXT") != null)
                    return(displayAsTXTSignature((String)reportAttrValue));
                if(ptDS.GetAttributeEntry(((String)currAttrValue)).GetDataType() == 285)
                    return(displayAsHTMLSignature((String)reportAttrValue));
                if(getLocalParam("REPORT_SUBSCRIPTION_HTML") != null)
                    return(displayAsHTMLSubscription((String)reportAttrValue));
                if(getLocalParam("REPORT_SUBSCRIPTION_RTF") != null)
                    return(displayAsRTFSubscription((String)reportAttrValue));
                if(getLocalParam("REPORT_SUBSCRIPTION_XML") != null)
                    return(displayAsXMLSubscription((String)reportAttrValue));
                if(getLocalParam("REPORT_SUBSCRIPTION_CSV") != null)
                    return(displayAsCSVSubscription((String)reportAttrValue));
                if(getLocalParam("REPORT_SUBSCRIPTION_TXT") != null)
                    return(displayAsTXTSubscription((String)reportAttrValue));
                if(ptDS.GetAttributeEntry((String)currAttrValue).GetDataType() == 296)
                    return(displayAsHTMLSubscription((String)reportAttrValue));

                // String encoding
                reportAttrValue = StringUtils.encodeString((String)reportAttrValue, (String)getLocalParam("REPORT_ENCODING"));

                // The text area and preformatted forms receive the value already encoded with
                // REPORT_ENCODING.
                if(getLocalParam("REPORT_TEXTAREA") != null){
                    return(displayAsTextArea((String)reportAttrValue));
                }

                if(getLocalParam("REPORT_PRE") != null){
                    return(displayAsPreformattedText((String)reportAttrValue));
                }

                // attribute of the signature data type
                if(ptDS.GetAttributeEntry(currAttr.getName()).GetDataType() == 285){
                    return(displayAsHTMLSignature((String)reportAttrValue));
                }
                // attribute of the subscription data type
                if(ptDS.GetAttributeEntry(currAttr.getName()).GetDataType() == 296){
                    return(displayAsHTMLSubscription((String)reportAttrValue));
                }

                // Each AUTO_ATTR_* parameter names one attribute that gets special rendering, and
                // the first match wins: log formatting, modify link, transition link, attachment
                // link. The object-source link ignores the parameter's value as a name and applies
                // to any attribute called "source", compared without regard to case.
                String queryJoinAction;
                if((queryJoinAction = (String)getLocalParam("AUTO_ATTR_REPORT_LOG")) != null && queryJoinAction.equals(currAttr.getName())){  // "AUTO_ATTR_REPORT_LOG" returns a String value.
                    // The log is formatted from the raw attribute value, not the encoded one, with
                    // no format given so formatLog decides from RTF_FORMAT.
                    return(formatLog(currAttr.getValue(), null));
                }

                if((queryJoinAction = (String)getLocalParam("AUTO_ATTR_ALLOW_MODIFY")) != null && queryJoinAction.equals(currAttr.getName())){   // "AUTO_ATTR_ALLOW_MODIFY" returns a hyperlink.
                    // The encoded value becomes the link text; the modify and transition links use
                    // their own popup and form-type parameters plus CHOSEN_REPORT, while
                    // attachment and object-source links pass none of these.
                    return(GetALink(queryData, queryJoinAction, (String)reportAttrValue, (String)getLocalParam("AUTO_ATTR_MODIFY_POPUP"), false, false, null, (String)getLocalParam("AUTO_ATTR_MODIFY_FORM_TYPE"), (String)getLocalParam("CHOSEN_REPORT")));
                }

                if((queryJoinAction = (String)getLocalParam("AUTO_ATTR_TRANSITION")) != null && queryJoinAction.equals(currAttr.getName()) ){  // "AUTO_ATTR_TRANSITION" returns a hyperlink.
                    return(GetALink(queryData, queryJoinAction, (String)reportAttrValue, (String)getLocalParam("AUTO_ATTR_TRANSITION_POPUP"), true, false, null, (String)getLocalParam("AUTO_ATTR_TRANSITION_FORM_TYPE"), (String)getLocalParam("CHOSEN_REPORT")));
                }

                if((queryJoinAction = (String)getLocalParam("AUTO_ATTR_VIEW_ATTACHMENT")) != null && queryJoinAction.equals(currAttr.getName())){  // "AUTO_ATTR_VIEW_ATTACHMENT" returns a hyperlink.
                    return(GetALink(queryData, queryJoinAction, (String)reportAttrValue, null, false, true, null, null, null));
                }

                if( (queryJoinAction = (String)getLocalParam("AUTO_ATTR_VIEW_OBJECT_SOURCE")) != null && ((String)currAttrValue).equalsIgnoreCase("source") ) {  // "AUTO_ATTR_VIEW_OBJECT_SOURCE" returns a hyperlink
                    return(GetALink(queryData, queryJoinAction, (String)reportAttrValue, null, false, false, queryJoinAction, null, null));
                }

                if(ptError.isFatalError()){
                    ptError.appendMessage("Failed to Get the Report Attribute Value");
                    return(null);
                }
            }

            return((String)reportAttrValue);
        }catch(Exception ex){
            log.info("PTReport: REPORT_(AUTO/SPAN)_ATTR_VALUE: "+ ex.getMessage());
            log.error(ex);
            ptError.setReportError("Report Parsing Error: Contact Your Administrator");
            return(null);
        }
    }


    /**
     * Returns the value of the attribute named by REPORT_DETAILS for the
     * object being viewed.  A missing attribute is treated as an error and
     * null is returned; an empty value yields REPORT_NULL_VALUE.  Signature
     * and subscription values are rendered in the requested format, other
     * values are encoded and may be shown as a text area, preformatted text
     * or an icon.
     */
    private String getDetails(){
        String details = (String)getLocalParam("REPORT_DETAILS");
        String value = null;

        if(details != null){
            // getAttrValue returns null for attributes the item lacks; that case and a missing
            // REPORT_DETAILS both become an error below.
            value = getAttrValue(details);
        }

        if (value == null){
            log.info("PTReport: REPORT_DETAILS: Invalid or missing attribute: " + details);
            ptError.setReportError("Invalid or missing attribute: " + details);

            return(null);
        }

        if(value.length() == 0){
            value = (String)getLocalParam("REPORT_NULL_VALUE");
            if(value == null)
                return("");
            return(value);
        }

        // The icon flag is read here but applied only at the end, after every other rendering
        // choice has been ruled out.
        boolean isIcon = (getLocalParam("REPORT_AS_ICON") != null);

        if(getLocalParam("REPORT_E_SIGNATURE_HTML") != null){
            return(displayAsHTMLSignature(value));
        }
        if(getLocalParam("REPORT_E_SIGNATURE_RTF") != null){
            return(displayAsRTFSignature(value));
        }
        if(getLocalParam("REPORT_E_SIGNATURE_XML") != null){
            return(displayAsXMLSignature(value));
        }
        if(getLocalParam("REPORT_E_SIGNATURE_CSV") != null){
            return(displayAsCSVSignature(value));
        }
        if(getLocalParam("REPORT_E_SIGNATURE_TXT") != null){
            return(displayAsTXTSignature(value));
        }
        // The data-type checks on the attribute entry run only when no explicit signature or
        // subscription parameter matched.
        if(ptDS.GetAttributeEntry(details).GetDataType() == 285){
            return(displayAsHTMLSignature(value));
        }

        if(getLocalParam("REPORT_SUBSCRIPTION_HTML") != null){
            return(displayAsHTMLSubscription(value));
        }
        if(getLocalParam("REPORT_SUBSCRIPTION_RTF") != null){
            return(displayAsRTFSubscription(value));
        }
        if(getLocalParam("REPORT_SUBSCRIPTION_XML") != null){
            return(displayAsXMLSubscription(value));
        }
        if(getLocalParam("REPORT_SUBSCRIPTION_CSV") != null){
            return(displayAsCSVSubscription(value));
        }
        if(getLocalParam("REPORT_SUBSCRIPTION_TXT") != null){
            return(displayAsTXTSubscription(value));
        }
        if(ptDS.GetAttributeEntry(details).GetDataType() == 296){
            return(displayAsHTMLSubscription(value));
        }

        // encode string so that they will display properly in web browsers
        value = StringUtils.encodeString(value, (String)getLocalParam("REPORT_ENCODING"));

        if(getLocalParam("REPORT_TEXTAREA") != null){
            return(displayAsTextArea(value));
        }
        if(getLocalParam("REPORT_PRE") != null){
            return(displayAsPreformattedText(value));
        }

        // in merged queries, append the alias of the database the object comes from
        if (details.equals("task_number") || details.equals("problem_number")){
            QueryItem query = (QueryItem)this.queryData;
            if (query.getParent().getMerged()){
                String database = query.getOrCreateAttribute(details).getDatabase();
                value += " " + PTUtility.getSystemData().getResourceString("java0608", PTUtility.getSystemData().getCcmDatabase(database).getAlias());
            }
        }
        // Only type and cvtype values are turned into icons; see getIconForAttribute.
        if(isIcon)
        {
            return(getIconForAttribute(details,value));
        }
        return(value);
    }

    /**
     * Maps type and cvtype values to an icon through IconMapper; any other attribute returns the
     * value unchanged.
     */
    private static String getIconForAttribute(String details,String value){
        if(details.equals("type") || details.equals("cvtype")){
            return(IconMapper.instance().getIconForForType(value));
        }

        return(value);
    }

    /**
     * These methods use the SubscriptionMgr or the ESignatureMgr to load the
     * subscription or signature information and return it in the requested
     * format.  An empty string is returned if the data could not be loaded.
     */
    private String displayAsHTMLSubscription(String object_id){
        // The manager shares ptError, so a load failure shows up as a fatal error here. It is
        // cleared so one unreadable subscription does not abort the rest of the report, and an
        // empty string is returned instead.
        SubscriptionMgr subscriptionMgr = new SubscriptionMgr(ptError);
        String subscriptionInfo;
        try{
            subscriptionMgr.LoadSubscriptions(object_id);
            subscriptionInfo = subscriptionMgr.toHTML();
        }catch(Exception ex){
            log.info(ex.getMessage());
            return("");
        }
        if (ptError.isFatalError()){
            ptError.ClearError();
            log.info("Failed to load the subscription data.");
            return "";
        }
        return(subscriptionInfo);
    }
    /**
     * Same as the HTML variant but rendered with toRTF; a fatal error is cleared and "" returned.
     */
    private String displayAsRTFSubscription(String object_id){
        SubscriptionMgr subscriptionMgr = new SubscriptionMgr(ptError);
        String subscriptionInfo;
        try{
            subscriptionMgr.LoadSubscriptions(object_id);
            subscriptionInfo = subscriptionMgr.toRTF();
        }catch(Exception ex){
            log.info(ex.getMessage());
            return("");
        }
        if (ptError.isFatalError()){
            ptError.ClearError();
            log.info("Failed to load the subscription data.");
            return "";
        }
        return(subscriptionInfo);
    }
    /**
     * Same as the HTML variant but rendered with toXML; a fatal error is cleared and "" returned.
     */
    private String displayAsXMLSubscription(String object_id){
        SubscriptionMgr subscriptionMgr = new SubscriptionMgr(ptError);
        String subscriptionInfo;
        try{
            subscriptionMgr.LoadSubscriptions(object_id);
            subscriptionInfo = subscriptionMgr.toXML();
        }catch(Exception ex){
            log.info(ex.getMessage());
            return("");
        }
        if (ptError.isFatalError()){
            ptError.ClearError();
            log.info("Failed to load the subscription data.");
            return "";
        }
        return(subscriptionInfo);
    }
    /**
     * Same as the HTML variant but rendered with toCSV; a fatal error is cleared and "" returned.
     */
    private String displayAsCSVSubscription(String object_id){
        SubscriptionMgr subscriptionMgr = new SubscriptionMgr(ptError);
        String subscriptionInfo;
        try{
            subscriptionMgr.LoadSubscriptions(object_id);
            subscriptionInfo = subscriptionMgr.toCSV();
        }catch(Exception ex){
            log.info(ex.getMessage());
            return("");
        }
        if (ptError.isFatalError()){
            ptError.ClearError();
            log.info("Failed to load the subscription data.");
            return "";
        }
        return(subscriptionInfo);
    }
    /**
     * Same as the HTML variant but rendered with toTXT; a fatal error is cleared and "" returned.
     */
    private String displayAsTXTSubscription(String object_id){
        SubscriptionMgr subscriptionMgr = new SubscriptionMgr(ptError);
        String subscriptionInfo;
        try{
            subscriptionMgr.LoadSubscriptions(object_id);
            subscriptionInfo = subscriptionMgr.toTXT();
        }catch(Exception ex){
            log.info(ex.getMessage());
            return("");
        }
        if (ptError.isFatalError()){
            ptError.ClearError();
            log.info("Failed to load the subscription data.");
            return "";
        }
        return(subscriptionInfo);
    }

    /**
     * Loads the electronic signature for object_id and renders HTML; like the subscription helpers
     * it clears the shared error when it is fatal after loading and returns "", so report
     * rendering continues.
     */
    private String displayAsHTMLSignature(String object_id){
        ESignatureMgr signatureMgr = new ESignatureMgr(ptError);
        String signatureInfo;
        try{
            signatureMgr.LoadESignature(object_id);
            signatureInfo = signatureMgr.toHTML();
        }catch(Exception ex){
            log.info(ex.getMessage());
            return("");
        }
        if (ptError.isFatalError()){
            ptError.ClearError();
            log.info("Failed to load the electronic signature.");
            return "";
        }
        return(signatureInfo);
    }
    /**
     * RTF form of the signature rendering, with the same clearing of a fatal error.
     */
    private String displayAsRTFSignature(String object_id){
        ESignatureMgr signatureMgr = new ESignatureMgr(ptError);
        String signatureInfo;
        try{
            signatureMgr.LoadESignature(object_id);
            signatureInfo = signatureMgr.toRTF();
        }catch(Exception ex){
            log.info(ex.getMessage());
            return("");
        }
        if (ptError.isFatalError()){
            ptError.ClearError();
            log.info("Failed to load the electronic signature.");
            return "";
        }
        return(signatureInfo);
    }
    /**
     * XML form of the signature rendering, with the same clearing of a fatal error.
     */
    private String displayAsXMLSignature(String object_id){
        ESignatureMgr signatureMgr = new ESignatureMgr(ptError);
        String signatureInfo;
        try{
            signatureMgr.LoadESignature(object_id);
            signatureInfo = signatureMgr.toXML();
        }catch(Exception ex){
            log.info(ex.getMessage());
            return("");
        }
        if (ptError.isFatalError()){
            ptError.ClearError();
            log.info("Failed to load the electronic signature.");
            return "";
        }
        return(signatureInfo);
    }
    /**
     * CSV form of the signature rendering, with the same clearing of a fatal error.
     */
    private String displayAsCSVSignature(String object_id){
        ESignatureMgr signatureMgr = new ESignatureMgr(ptError);
        String signatureInfo;
        try{
            signatureMgr.LoadESignature(object_id);
            signatureInfo = signatureMgr.toCSV();
        }catch(Exception ex){
            log.info(ex.getMessage());
            return("");
        }
        if (ptError.isFatalError()){
            ptError.ClearError();
            log.info("Failed to load the electronic signature.");
            return "";
        }
        return(signatureInfo);
    }
    /**
     * Plain-text form of the signature rendering, with the same clearing of a fatal error.
     */
    private String displayAsTXTSignature(String object_id){
        ESignatureMgr signatureMgr = new ESignatureMgr(ptError);
        String signatureInfo;
        try{
            signatureMgr.LoadESignature(object_id);
            signatureInfo = signatureMgr.toTXT();
        }catch(Exception ex){
            log.info(ex.getMessage());
            return("");
        }
        if (ptError.isFatalError()){
            ptError.ClearError();
            log.info("Failed to load the electronic signature.");
            return "";
        }
        return(signatureInfo);
    }

    /**
     * This method displays attribute information as a resizable text area.
     * The dimensions of the text area are determined based on the REPORT_ROWS,
     * REPORT_COLS and REPORT_WRAP parameters, if they exist and are non-null.
     * If they do not exist or are null, sensible default values are used.
     */
    private String displayAsTextArea(String value){
        String row = (String)getLocalParam("REPORT_ROWS");
        String col = (String)getLocalParam("REPORT_COLS");
        String wrap = (String)getLocalParam("REPORT_WRAP");
        // Defaults are 5 rows, 60 columns and virtual wrapping; for example with only
        // REPORT_ROWS=10 the result starts <TEXTAREA ROWS=10 COLS=60 WRAP=virtual>.
        if(row == null){
            row = "5";
        }
        if(col == null){
            col = "60";
        }
        if(wrap == null){
            wrap = "virtual";
        }

        return("<TEXTAREA ROWS=" + row + " COLS=" + col + " WRAP=" + wrap + ">" + value + "</TEXTAREA>");
    }

    /**
     * This method displays attribute information as preformatted text.
     */
    private String displayAsPreformattedText(String value){
        // No escaping is done here; both callers encode the value with REPORT_ENCODING before
        // calling.
        return("<PRE>" + value  + "</PRE>");
    }

    /**
     * Returns the value of the REPORT_LOG attribute for the object being viewed.
     * First the method checks the report parameters to verify that the attribute
     * should be displayed.  If so, the attribute value must be formatted into a
     * report log.
     */
    private String reportLog(){
        Object infoObj;
        String attrName = (String)getLocalParam("REPORT_LOG");
        String charSet = (String)getLocalParam("REPORT_ENCODING");
        if (attrName != null){//verify that the attribute should be displayed
            // getAttrValue also returns markup for {BLANK} and {LINE}; a null result for an absent
            // attribute falls through to the error below.
            infoObj = getAttrValue(attrName);
            // REPORT_ENCODING is passed to formatLog as the output format, and formatLog replaces
            // it with RTF when RTF_FORMAT is present.
            if (infoObj != null)
                return(formatLog((String)infoObj, charSet));
        }
        log.info("PTReport: REPORT_LOG: Invalid or missing attribute: " + attrName);
        ptError.setReportError("Invalid or missing attribute: " + attrName);
        return(null);
    }



    
    
    /**
     * Builds a single-attribute chart from the QueryData in queryData: processGroupChartData or
     * processChartData fills the chart data, which is then read back through getChartDataset.
     * Height and width default to 0, and a non-numeric value throws before the try block, to be
     * caught by reportCharting. Format names are compared case-sensitively, unlike the
     * dual-attribute charts.
     */
    private String parseChartTemplate(String chartLabel, String chartAttr, String height, String width, String format, boolean bGroup)
	{
		QueryData queryResult = (QueryData)queryData;
		
		// Set the chart properties:
		ChartProvider chartProvider = new ChartProvider(userInfo, chartLabel, height == null ? 0 : Integer.parseInt(height), width == null ? 0 : Integer.parseInt(width));		
		
		// Put the query data into chart specific data models:
		if (bGroup) 
			queryResult.processGroupChartData(chartAttr, ptDS.GetChartUndefinedLabel());
		else
			queryResult.processChartData(chartAttr, ptDS.GetChartUndefinedLabel());
		
		ChartDataset dataSet = queryResult.getChartDataset();
		
		try
		{
			// Chart Options:			
			if (format.equals("REPORT_HBAR_CHART")) {		// Chart Format - Bar (Horizontal)
				return chartProvider.createBarChart(dataSet, true, true);				
			} else if (format.equals("REPORT_VBAR_CHART")) { // Chart Format - Bar (Vertical)
				return chartProvider.createBarChart(dataSet, false, true);
			} else if (format.equals("REPORT_PIE_CHART")) {   // Chart Format - Pie
				return chartProvider.createPieChart(dataSet);
			} else if (format.equals("REPORT_LINE_CHART")) {   // Chart Format - Line
				return chartProvider.createLineChart(dataSet, false);
			} else {
				log.info("PTReport: ParseChartTemplate: Could not identify chart style");
				ptError.setReportError("Could not Identify Chart Style");
				return null;
			}			
		}
		catch(Exception e)
		{
			log.info("PTReport: ParseChartTemplate: " + e.getMessage());
			ptError.setReportError("Failed to Process Chart");
			return null;
		}		
	}
	
	/**
	 * Emits one JavaScript declaration per requested parameter, for example with REPORT_TITLE
	 * present: var REPORT_TITLE = unescape("<escape16 of the title>");. An empty or null value is
	 * written as the escaped text NO_ACTION, so the page script always receives a string.
	 */
	private String GetReportData()
	{
		try {
			// initialize the data set:
			QueryData qd = (QueryData)queryData;
		
			StringBuilder retVal = new StringBuilder("");
	
			if ((String)getLocalParam("REPORT_TITLE") != null) {
				retVal.append("var ");
				retVal.append("REPORT_TITLE");
				retVal.append(" = unescape(\"");
				
				String val = qd.getTitle();				
				if (val == null || val.length() == 0)
					retVal.append(PTUtility.escape16("NO_ACTION"));
				else
					retVal.append(PTUtility.escape16(val));

				retVal.append("\");");
				retVal.append(PTUtility.Line_Separator);
			}
			
			if ((String)getLocalParam("INCREMENT_SIZE") != null) {
				retVal.append("var ");
				retVal.append("INCREMENT_SIZE");
				retVal.append(" = unescape(\"");
				
				String val = qd.getIncrementSize();
				if (val == null || val.length() == 0) 
					retVal.append(PTUtility.escape16("NO_ACTION"));
				else
					retVal.append(PTUtility.escape16(val));
				
				retVal.append("\");");
				retVal.append(PTUtility.Line_Separator);
			}
			
			if ((String)getLocalParam("INCREMENT_PAGE_NUMBER") != null) {
				retVal.append("var ");
				retVal.append("INCREMENT_PAGE_NUMBER");
				retVal.append(" = unescape(\"");

				// The page number comes from the incremental global table rather than from the
				// QueryData.
				String val = (String) ((Hashtable) getGlobalParam("incremental")).get("INCREMENT_PAGE_NUMBER");
				if (val == null || val.length() == 0)
					retVal.append(PTUtility.escape16("NO_ACTION"));
				else
					retVal.append(PTUtility.escape16(val));

				retVal.append("\");");
				retVal.append(PTUtility.Line_Separator);
			}
			
			if ((String)getLocalParam("CHOSEN_REPORT") != null) {				
				retVal.append("var ");				
				retVal.append("CHOSEN_REPORT");
				retVal.append(" = unescape(\"");
				
				String val = qd.getReportName();				
				if (val == null || val.length() == 0)
					retVal.append(PTUtility.escape16("NO_ACTION"));
				else
					retVal.append(PTUtility.escape16(val));
				
				retVal.append("\");");
				retVal.append(PTUtility.Line_Separator);
			}
			
			if ((String)getLocalParam("CHOSEN_QUERY") != null) {
				retVal.append("var ");
				retVal.append("CHOSEN_QUERY");
				retVal.append(" = unescape(\"");
				
				String val = qd.getQueryName();
				if (val == null || val.length() == 0)
					retVal.append(PTUtility.escape16("NO_ACTION"));
				else
					retVal.append(PTUtility.escape16(val));
				
				retVal.append("\");");
				retVal.append(PTUtility.Line_Separator);
			}		
			
			if ((String)getLocalParam("QUERY_STRING") != null) {
				retVal.append("var ");
				retVal.append("QUERY_STRING");
				retVal.append(" = unescape(\"");
				
				String val = qd.getOriginalQueryString();
				
				if (val == null || val.length() == 0)
					retVal.append(PTUtility.escape16("NO_ACTION"));
				else
					retVal.append(PTUtility.escape16(val));
				
				retVal.append("\");");
				retVal.append(PTUtility.Line_Separator);
			}
			
			if ((String)getLocalParam("QUERY_DBS") != null) {
				retVal.append("var ");
				retVal.append("QUERY_DBS");
				retVal.append(" = unescape(\"");
				
				String val = qd.getQueriedDatabases();
				if (val == null || val.length() == 0)
					retVal.append(PTUtility.escape16("NO_ACTION"));
				else
					retVal.append(PTUtility.escape16(val));
				
				retVal.append("\");");
				retVal.append(PTUtility.Line_Separator);
			}
				
			// Levels 0 to GetSubReportLevel()-1 are checked; a requested level beyond the
			// available report params throws and is reported as a parameter failure.
			int numReports = ptDS.GetSubReportLevel();
			// Loop through the passed in report params for a specific report xml key:
			for (int i=0; i<numReports; i++) // for all possible subreports
			{			
				// Produces names such as ATTRIBUTES_0; elements 0 to 3 of level n's parameter
				// vector feed ATTRIBUTES_n, SORT_ORDER_n, CUSTOM_WSLET_n and XML_CONTENT_n.
				String value = getReportTag("ATTRIBUTES_", i);
				
				if ((String)getLocalParam(value) != null) {
					retVal.append("var ");
					retVal.append(value);
					retVal.append(" = unescape(\"");					
					retVal.append(PTUtility.escape16((String)((Vector)qd.getReportParams().elementAt(i)).elementAt(0)));
					retVal.append("\");");
					retVal.append(PTUtility.Line_Separator);
				}
					
				value = getReportTag("SORT_ORDER_", i);	
				
				if ((String)getLocalParam(value) != null) {
					retVal.append("var ");
					retVal.append(value);
					retVal.append(" = unescape(\"");					
					retVal.append(PTUtility.escape16((String)((Vector)qd.getReportParams().elementAt(i)).elementAt(1)));
					retVal.append("\");");
					retVal.append(PTUtility.Line_Separator);
				}
					
				value = getReportTag("CUSTOM_WSLET_", i);
				
				if ((String)getLocalParam(value) != null) {
					retVal.append("var ");
					retVal.append(value);
					retVal.append(" = unescape(\"");					
					retVal.append(PTUtility.escape16((String)((Vector)qd.getReportParams().elementAt(i)).elementAt(2)));
					retVal.append("\");");
					retVal.append(PTUtility.Line_Separator);
				}
					
				value = getReportTag("XML_CONTENT_", i);
				
				if ((String)getLocalParam(value) != null) {
					retVal.append("var ");
					retVal.append(value);
					retVal.append(" = unescape(\"");					
					retVal.append(PTUtility.escape16((String)((Vector)qd.getReportParams().elementAt(i)).elementAt(3)));
					retVal.append("\");");
					retVal.append(PTUtility.Line_Separator);
				}						
			}//for loop
			
			return retVal.toString();	
		}
		catch(Exception e) {			
			log.info("PTReport: GetReportData: " + e.getMessage());
			ptError.setReportError("Failed to Get the Report Parameters");
			return null;
		}
	}
		
	/**
	 * Expands the configured header template once for the whole QueryData; a missing header
	 * template is not an error and gives "".
	 */
	private String ParseHeader()
	{
		try
		{
			// initialize the data set:
			QueryData qd = (QueryData)queryData;
			
			String headerTemplate = null;

			ConfigEntry ce = qd.getConfigEntry(ptError);
			if (ce == null || ptError.isFatalError())
				return null;

			// Retrieve the header template name:
			headerTemplate = ce.GetHdrTemplate();

			if (headerTemplate == null || headerTemplate.length() <= 0)
				return "";

			return LoadReportTemplate(headerTemplate, qd);
		}
		catch(Exception e) {			
			log.info("PTReport: ParseHeader: " + e.getMessage());
			ptError.setReportError("Failed to Parse Header Template");
			return null;
		}
	}
	
	/**
	 * Expands the label template once, using only the first item as the data, so labels reflect
	 * item 0; an empty result set gives "".
	 */
	private String ParseLabels(QueryData qd)
	{
		try {
			StringBuilder retVal =  new StringBuilder("");

			String labelTemplate = qd.getConfigEntry(ptError).GetLabelTemplate();

			if (labelTemplate == null || labelTemplate.length() == 0)
				return "";

			QueryItem item = null;

			// Retrieve a valid QueryItem object
			if ((item = qd.getItem(0)) != null) {

				String labelValue = LoadReportTemplate(labelTemplate, item);

				if (ptError.isFatalError())
					return null;

				retVal.append(labelValue);
			}

			return retVal.toString();
		}
		catch(Exception e) {			
			log.info("PTReport: ParseLabels: " + e.getMessage());
			ptError.setReportError("Failed to Parse Label Template");
			return null;
		}
	}

	/**
	 * Walks every item of qd and expands the attribute template once per item into the report
	 * stream. With a group-by attribute configured, a group template is expanded whenever an item
	 * starts a new group and once more after the last item, and each item's associated data is
	 * rendered through ParseAssociated, which calls back into this method. XML reports wrap the
	 * items in start and end elements written directly to the stream.
	 */
	private String ParseAttrs(QueryData qd)
	{
		try {
			boolean xmlType = qd.getReportFormat().equals("XML");

			StringBuilder retVal =  new StringBuilder("");

			ConfigEntry ce = qd.getConfigEntry(ptError);
			if (ce == null || ptError.isFatalError())
				return null;

			String attrTemplate = ce.GetAttrTemplate();
			String groupBy = ce.GetGroupBy();

			// GetGroupBy is expected to return a string; an empty one means no grouping.
			boolean isGrouping = groupBy.length() > 0;

			if (attrTemplate == null || attrTemplate.length() == 0)
				return "";

			// initialize the template form file, and parse, and fill in the report attributes:
			String attrTemplateBuffer = PTUtility.loadFile(PTUtility.getReportsDir() + attrTemplate, ptDS.GetJavaStringCharSet());

			if (attrTemplateBuffer == null || attrTemplateBuffer.length() <= 0)
				return "";

			QueryItem item = null;

			TemplateParser parser = new TemplateParser();

			parser.parse(attrTemplateBuffer);

			// The group state lives in qd: the index starts at item 0, and the first configured
			// sort type is stored for GetGroupBy, which uses it as the unit when printing a date
			// group value.
			if (isGrouping) {
				// Prepare group by values
				qd.setGroupByIndex(0);
				qd.setGroupByAttributeValue(groupBy);
				qd.setGroupBySortType(ce.GetSortTypebyIndex(0));
			}

			Hashtable parameters;

			if (xmlType)
				rptOutputStream.write("<changesynergy_report_attributes>" + PTUtility.Line_Separator);

			int i = 0;
			parameters = new Hashtable();

			while ((item = qd.getItem(i)) != null) {

				// if grouping and something changes, load the group template
				if (isGrouping){
					// When groupByCompare reports a change, the group template for the group that
					// just ended is expanded first and only then does the index move to this item.
					// For example, if a change is reported at item 2 of 3, the group template runs
					// before item 2 and again after the loop.
					if (!qd.groupByCompare(item)) {

						retVal.append(ParseGroupTemplate(qd));

						if (ptError.isFatalError())
							return null;

						// Set the index to the new group:
						qd.setGroupByIndex(i);
					}
				}

				if (xmlType)
					rptOutputStream.write("<changesynergy_report_item>" + PTUtility.Line_Separator);

				// Each pass gives the single item as QUERY_DATA, so tags inside the attribute
				// template see a QueryItem rather than the QueryData.
				parameters.put("PT_ERROR", ptError);
				parameters.put("QUERY_DATA", item);
				parameters.put("BUFFER_FILE", rptOutputStream);						
				parameters.put("role", role);
				parameters.put("token", token);
				parameters.put("user", user);
				parameters.put("database", database);
				parameters.put("user_cr_transitions", getGlobalParam("user_cr_transitions"));
				parameters.put("user_cr_modifications", getGlobalParam("user_cr_modifications"));
				parameters.put("user_cr_notes", getGlobalParam("user_cr_notes"));
				parameters.put("user_report_link_target", getGlobalParam("user_report_link_target"));
				parameters.put("incremental", getGlobalParam("incremental"));
				parameters.put("REPORT_LINKS_USE_TOKEN", getGlobalParam("REPORT_LINKS_USE_TOKEN"));

				// expand the parser template with the environment data:
				parser.expand(parameters, rptOutputStream);
			
				if (ptError.isFatalError())
					return null;

				// Associated data is rendered between the item's XML start and end elements, so
				// nested output stays inside its parent item.
				QueryData subData = item.getAssociated();
				if (subData != null && subData.size() > 0) {
					retVal.append(ParseAssociated(subData));

					if (ptError.isFatalError())
						return null;
				}

				if (xmlType)
					rptOutputStream.write("</changesynergy_report_item>" + PTUtility.Line_Separator);						

				++i;

				parameters.clear();
			}

			if (xmlType)
				rptOutputStream.write("</changesynergy_report_attributes>" + PTUtility.Line_Separator);

			if (isGrouping){
				retVal.append(ParseGroupTemplate(qd));
			}

			return retVal.toString();
		}
		catch(Exception e) {
			log.info("PTReport: ParseAttrs: " + e.getMessage());
			ptError.setReportError("Failed to Parse Attribute Template");
			return null;
		}
	}
	
	/**
	 * Expands the group template against the whole QueryData; GetGroupBy inside it reads the group
	 * index that ParseAttrs has not yet moved on.
	 */
	private String ParseGroupTemplate(QueryData qd)
	{
		try {
			String groupTemplate = null;

			ConfigEntry ce = qd.getConfigEntry(ptError);
			if (ce == null || ptError.isFatalError())
				return null;

			// Retrieve the group template name:
			groupTemplate = ce.GetGroupTemplate();

			if (groupTemplate == null || groupTemplate.length() <= 0)
				return "";

			return LoadReportTemplate(groupTemplate, qd);
		}
		catch(Exception e) {			
			log.info("PTReport: ParseGroupTemplate: " + e.getMessage());
			ptError.setReportError("Failed to Parse Group Template");
			return null;
		}
	}

	/**
	 * Renders one item's associated QueryData as a nested report: header, attributes (which may
	 * recurse further), image and footer templates from the associated data's own configuration
	 * entry, checking for a fatal error after each. Templates with empty names are skipped.
	 */
	private String ParseAssociated(QueryData subData)
	{
		try {
			StringBuilder retVal = new StringBuilder("");

			ConfigEntry ce = subData.getConfigEntry(ptError);
			if (ce == null || ptError.isFatalError())
				return null;

			// Parse and fill in the Associated Header information:
			String headerTemplate = ce.GetHdrTemplate();

			if (headerTemplate != null && headerTemplate.length() > 0) {
				String headerValue = LoadReportTemplate(headerTemplate, subData);				

				retVal.append(headerValue);
			}

			if (ptError.isFatalError())
				return null;

			// Parse and fill in the Associated Attribute table information:
			String attrValue = ParseAttrs(subData);

			if (ptError.isFatalError())
				return null;

			retVal.append(attrValue);

			// Parse and fill in the Associated image information:
			String imgTemplate = ce.GetImgTemplate();

			if (imgTemplate != null && imgTemplate.length() > 0) {
				String chartValue = LoadReportTemplate(imgTemplate, subData);
				retVal.append(chartValue);
			}

			if (ptError.isFatalError())
				return null;

			// Parse and fill in the Associated Footer information:
			String footerTemplate = ce.GetFtrTemplate();

			if (footerTemplate != null && footerTemplate.length() > 0) {
				String footerValue = LoadReportTemplate(footerTemplate, subData);
				retVal.append(footerValue);
			}

			if (ptError.isFatalError())
				return null;

			return retVal.toString();
		}
		catch(Exception e) {
			log.info("PTReport: ParseAssociated: " + e.getMessage());
			ptError.setReportError("Failed to Process Associated Objects");
			return null;
		}
	}

	/**
	 * Expands the configured image template for the whole QueryData, returning "" when none is
	 * configured.
	 */
	private String ParseImage()
	{
		try
		{
			// initialize the data set:
			QueryData qd = (QueryData)queryData;
			
			String imageTemplate = null;

			ConfigEntry ce = qd.getConfigEntry(ptError);
			if (ce == null || ptError.isFatalError())
				return null;

			// Retrieve the image template name:
			imageTemplate = ce.GetImgTemplate();

			if (imageTemplate == null || imageTemplate.length() <= 0)
				return "";

			return LoadReportTemplate(imageTemplate, qd);
		}
		catch(Exception e) {			
			log.info("PTReport: ParseHeader: " + e.getMessage());
			ptError.setReportError("Failed to Parse Header Template");
			return null;
		}
	}

	/**
	 * Expands the configured footer template once for the whole QueryData; a missing footer
	 * template gives "".
	 */
	private String ParseFooter()
	{
		try
		{
			// initialize the data set:
			QueryData qd = (QueryData)queryData;
			
			String footerTemplate = null;

			ConfigEntry ce = qd.getConfigEntry(ptError);
			if (ce == null || ptError.isFatalError())
				return null;

			// Retrieve the footer template name:
			footerTemplate = ce.GetFtrTemplate();

			if (footerTemplate == null || footerTemplate.length() <= 0)
				return "";

			return LoadReportTemplate(footerTemplate, qd);
		}
		catch(Exception e) {			
			log.info("PTReport: ParseFooter: " + e.getMessage());
			ptError.setReportError("Failed to Parse Footer Template");
			return null;
		}
	}	

	/**
	 * Title of the QueryData encoded with REPORT_ENCODING.
	 */
	private String GetTitle()
	{
		String s = ((QueryData)queryData).getTitle();
		
		String encoding = (String)getLocalParam("REPORT_ENCODING");
		
		return StringUtils.encodeString(s, encoding);
		
	}

	/**
	 * Counts top-level items only; GetSubCount counts their associated items.
	 */
	private String GetCount()
	{
		return Integer.toString(((QueryData)queryData).size());
	}

	/**
	 * Items are read by index until getItem returns null; for example three items with 2, none and
	 * 5 associated entries give "7".
	 */
	private String GetSubCount()
	{
		QueryData qd = (QueryData)queryData;
		QueryItem item = null;
		QueryData subData = null;
		int result = 0;
		for (int i=0; (item = qd.getItem(i)) != null; i++)
		if ((subData = item.getAssociated()) != null)
			result += subData.size();
		
		return Integer.toString(result);
	}

	private String GetGroupCount()
	{
		return ((QueryData)queryData).getGroupCountStr();
	}

	/**
	 * Adds the sub-group count of every item's associated data and labels the total:
	 * GROUP_BY=status with counts 2 and 3 gives "status:5", and without GROUP_BY the prefix is
	 * "Not Set:".
	 */
	private String GetSubGroupCount(String subGroupBy)
	{
		QueryData qd = (QueryData)queryData;
		QueryItem item = null;
		QueryData subData = null;
		int result = 0;
		for (int i=0; (item = qd.getItem(i)) != null; i++)
			if ((subData = item.getAssociated()) != null)
				result += subData.getSubGroupCount(subGroupBy);

		if (subGroupBy == null || subGroupBy.length() == 0)
			return "Not Set:"+Integer.toString(result);
		else
			return subGroupBy + ":" + Integer.toString(result);
	}

	/**
	 * Returns the current group's value, read from the group-by attribute of the item at the
	 * stored group index. Dates are formatted at the unit stored as the group sort type, falling
	 * back to the raw value if that fails; other values are encoded with REPORT_ENCODING.
	 */
	private String GetGroupBy()
	{
		int groupByIndex = ((QueryData)queryData).getGroupByIndex();
		String attrName = ((QueryData)queryData).getGroupByAttributeValue();

		QueryAttribute groupByAttribute = ((QueryData)queryData).getItem(groupByIndex).getOrCreateAttribute(attrName);
		if (groupByAttribute.getType().equals("date")) {
			try {
				int val = DateUtils.strDateUnitToInt(((QueryData)queryData).getGroupBySortType());
				return DateUtils.formatDateByUnit(groupByAttribute.getDate(), val);
			}
			catch(Exception e) {
				log.info("PTReport: GetGroupBy: " + e);

				// Return default in case of an error
				return groupByAttribute.getValue();
			}
		}
		else
		{
			String s = groupByAttribute.getValue();
			String encoding = (String)getLocalParam("REPORT_ENCODING");
			
			return StringUtils.encodeString(s, encoding);
			
		}
	}

	/**
	 * Minimum over associated data: REPORT_ROW_METRIC uses the row form and REPORT_COL_METRIC the
	 * column form, and with neither set or with empty results the text is "".
	 */
	private String reportSubMin()
	{
		String retVal = "";

		if (ptError.isEmptyResults())
			return "";

		try {
			String attribute_type = (String)getLocalParam("REPORT_DATATYPE");
			String sm_attribute_name = (String)getLocalParam("REPORT_SUB_MIN");

			if ((String)getLocalParam("REPORT_ROW_METRIC") != null)
				retVal = GetSubRowMin(sm_attribute_name, attribute_type, true, false);
			else if ((String)getLocalParam("REPORT_COL_METRIC") != null)
				retVal = GetSubMin(sm_attribute_name, attribute_type, false);

			if (ptError.isFatalError()) {
				ptError.appendMessage("Failed to get Minimum Attribute Value");
				return null;
			}

			return retVal;
		}
		catch(Exception e) {
			log.info("PTReport: REPORT_SUB_MIN: " + e.getMessage());
			ptError.setReportError("Report Parsing Error: Contact Your Administrator");
			return null;
		}
	}

	/**
	 * Maximum over associated data, with the same row and column selection as reportSubMin.
	 */
	private String reportSubMax()
	{
		String retVal = "";

		if (ptError.isEmptyResults())
			return "";

		try {
			String attribute_type = (String)getLocalParam("REPORT_DATATYPE");
			String bm_attribute_name = (String)getLocalParam("REPORT_SUB_MAX");

			if ((String)getLocalParam("REPORT_ROW_METRIC") != null)
				retVal = GetSubRowMax(bm_attribute_name, attribute_type, true, false);
			else if ((String)getLocalParam("REPORT_COL_METRIC") != null)
				retVal = GetSubMax(bm_attribute_name, attribute_type, false);

			if (ptError.isFatalError()) {
				ptError.appendMessage("Failed to get Maximum Attribute Value");
				return null;
			}

			return retVal;
		}
		catch(Exception e) {
			log.info("PTReport: REPORT_SUB_MAX: " + e.getMessage());
			ptError.setReportError("Report Parsing Error: Contact Your Administrator");
			return null;
		}
	}

	/**
	 * Row and column metrics calculate over the QueryData and may be limited to the current group;
	 * the attribute metric calculates across the listed attributes of the single QueryItem in
	 * queryData and never groups.
	 */
	private String reportMin()
	{
		String retVal = "";

		if (ptError.isEmptyResults())
			return "";

		try {
			//intended for the current group it the calling template is the GRP template
			// otherwise, it is intended to always return the root minimum value calculation
			boolean bForCurrentGroup = (String)getLocalParam("REPORT_GRP_METRIC") != null;
			String attribute_type = (String)getLocalParam("REPORT_DATATYPE");
			String m_attribute_name = (String)getLocalParam("REPORT_MIN");

			if ((String)getLocalParam("REPORT_ROW_METRIC") != null)
				retVal = GetRowMin(m_attribute_name, attribute_type, true, bForCurrentGroup);
			else if ((String)getLocalParam("REPORT_COL_METRIC") != null)
				retVal = GetMin(m_attribute_name, attribute_type, bForCurrentGroup);
			else if ((String)getLocalParam("REPORT_ATTR_METRIC") != null)
				retVal = GetRowMin(m_attribute_name, attribute_type, false, false);

			if (ptError.isFatalError()) {
				ptError.appendMessage("Failed to get Minimum Attribute Value");
				return null;
			}

			return retVal;
		}
		catch(Exception e) {
			log.info("PTReport: REPORT_MIN: " + e.getMessage());
			ptError.setReportError("Report Parsing Error: Contact Your Administrator");
			return null;
		}	
	}

/**
 *
 * This class is responsible for reporting functionality.
 * Properties are read as local parameters. The query results are held in a
 * <code>QueryData</code> object, where each query item may carry an
 * associated <code>QueryData</code> object with the details of the item.
 *
 * Properties used for the metrics include:
 *
 * REPORT_DATATYPE (Optional) - Data type of the attribute ("int", "float", "date"), default is "string"
 * REPORT_DATE_UNITS (Optional) - Date units used for date calculations, default for sub-report date metrics is "hours"
 * REPORT_ENCODING (Optional) - Encoding applied to the query name, query string and report name
 * REPORT_TO_DATE (Optional) - Date to be used as the to date
 * REPORT_MAX (Optional) - Attribute to find the maximum value of
 * REPORT_AVG (Optional) - Attribute to find the average value of
 * REPORT_SUM (Optional) - Attribute to calculate the sum of
 * REPORT_SUB_AVG (Optional) - Attribute to average over the sub-report items
 * REPORT_SUB_SUM (Optional) - Attribute to sum over the sub-report items
 * REPORT_DIFF (Optional) - Attribute pair, delimited by a colon, to find the difference of
 * REPORT_ATTR_VALUE_COUNT (Optional) - Attribute whose values are counted
 * REPORT_SUB_ATTR_VALUE_COUNT (Optional) - Attribute whose values are counted over the sub-report items
 * REPORT_ATTR_VALUE (Optional) - Value to count for REPORT_ATTR_VALUE_COUNT
 * REPORT_METRIC_LABEL (Optional) - Label placed before a value count
 * REPORT_ROW_METRIC, REPORT_COL_METRIC, REPORT_ATTR_METRIC (Optional) - Select how a metric is calculated
 * REPORT_GRP_METRIC (Optional) - If set, metrics are calculated with grouping
 *
 */

    private String reportMax(){
        String ret = "";
        if(this.ptError.isEmptyResults())
            return "";
        try{
            boolean withGroup = this.getLocalParam("REPORT_GRP_METRIC") != null;
            String dataType = (String)this.getLocalParam("REPORT_DATATYPE");
            String maxAttr = (String)this.getLocalParam("REPORT_MAX");
            if (this.getLocalParam("REPORT_ROW_METRIC") != null ) {
                ret = this.GetRowMax(maxAttr,dataType,true,withGroup);
            }
            else if (this.getLocalParam("REPORT_COL_METRIC") != null ){
                ret = this.GetMax(maxAttr,dataType,withGroup);
            }
            else if (this.getLocalParam("REPORT_ATTR_METRIC") != null ) {
                ret = this.GetRowMax(maxAttr,dataType,false,false);
            }
            if(this.ptError.isFatalError()){
                this.ptError.appendMessage("Failed to get Maximum Attribute Value");
                ret = null;
            }
            return ret;
        }
        catch(Exception ee){
            this.log.info("PTReport: REPORT_MAX: " + ee.getMessage());
            this.ptError.setReportError("Report Parsing Error: Contact Your Administrator");
            return null;
        }
    }

    /**
     * Averages over associated data. getFromDate supplies the reference date for date
     * calculations, and a ParseException from REPORT_FROM_DATE is returned as the tag's text
     * instead of being treated as an error.
     */
    private String reportSubAvg(){
        Date fromDate;
        String ret = "";
        if(this.ptError.isEmptyResults())
            return "";
        try{
            String dateUnits = (String)this.getLocalParam("REPORT_DATE_UNITS");
            fromDate = this.getFromDate();
            String dataType = (String)this.getLocalParam("REPORT_DATATYPE");
            String subAvgAttr = (String)this.getLocalParam("REPORT_SUB_AVG");
            if (this.getLocalParam("REPORT_ROW_METRIC") != null ) {
                ret = this.GetSubRowAvg(subAvgAttr,dataType,fromDate,dateUnits,true,false);
            }
            else if (this.getLocalParam("REPORT_COL_METRIC") != null ) {
                ret = this.GetSubAvg(subAvgAttr,dataType,fromDate,dateUnits,false);
            }
            if(this.ptError.isFatalError()){
                this.ptError.appendMessage("Failed to Average Attribute Values");
                ret = null;
            }
        }
        catch(ParseException pe){
            ret = pe.getMessage();
        }
        catch(Exception ee){
            this.log.info("PTReport: REPORT_SUB_AVG: " + ee.getMessage());
            this.ptError.setReportError("Report Parsing Error: Contact Your Administrator");
            return null;
        }
        return ret;
    }

    /**
     * Same three-way selection as reportMax but averaging, with the from date and date units
     * passed to every form.
     */
    private String reportAvg(){
        Date fromDate;
        if(this.ptError.isEmptyResults())
            return "";
        try{
            String ret = "";
            String avgAttr = (String)this.getLocalParam("REPORT_AVG");
            String dataType = (String)this.getLocalParam("REPORT_DATATYPE");
            fromDate = this.getFromDate();
            String dateUnits = (String)this.getLocalParam("REPORT_DATE_UNITS");
            boolean withGroup = this.getLocalParam("REPORT_GRP_METRIC") != null;
            if (this.getLocalParam("REPORT_ROW_METRIC") != null ) {
                ret = this.GetRowAvg(avgAttr,dataType,fromDate,dateUnits,true,withGroup);
            }
            else if (this.getLocalParam("REPORT_COL_METRIC") != null ) {
                ret = this.GetAvg(avgAttr,dataType,fromDate,dateUnits,withGroup);
            }
            else if (this.getLocalParam("REPORT_ATTR_METRIC") != null ) {
                ret = this.GetRowAvg(avgAttr,dataType,fromDate,dateUnits,false,false);
            }
            if(this.ptError.isFatalError()){
                this.ptError.appendMessage("Failed to Average Attribute Values");
                ret = null;
            }
            return ret;
        }
        catch(ParseException pe){
            return pe.getMessage();
        }
        catch(Exception ee){
            this.log.info("PTReport: REPORT_AVG: " + ee.getMessage());
            this.ptError.setReportError("Report Parsing Error: Contact Your Administrator");
            return null;
        }
    }

    /**
     * Counts only under REPORT_COL_METRIC and otherwise returns "". The from date is parsed only
     * when REPORT_DATE_UNITS is given, so a bad REPORT_FROM_DATE matters only then.
     */
    private String reportSubAttrValueCount(){
        Date fromDate = null;
        String ret = "";
        if(this.ptError.isEmptyResults())
            return "";
        try{
            if (this.getLocalParam("REPORT_COL_METRIC") != null ){
                String subCountAttr = (String)this.getLocalParam("REPORT_SUB_ATTR_VALUE_COUNT");
                String dataType = (String)this.getLocalParam("REPORT_DATATYPE");
                String attrValue = (String)this.getLocalParam("REPORT_ATTR_VALUE");
                String metricLabel = (String)this.getLocalParam("REPORT_METRIC_LABEL");
                String dateUnits = (String)this.getLocalParam("REPORT_DATE_UNITS");
                if(dateUnits != null && dateUnits.length() != 0)
                    fromDate = this.getFromDate();
                ret = this.GetSubAttrValueCount(subCountAttr,dataType,attrValue,metricLabel,fromDate,dateUnits,false);
                if(this.ptError.isFatalError()){
                    this.ptError.appendMessage("Failed to Count Attribute Values");
                    ret = null;
                }
            }
        }
        catch(ParseException pe){
            ret = pe.getMessage();
        }
        catch(Exception ee){
            this.log.info("PTReport: REPORT_SUB_ATTR_VALUE_COUNT: " + ee.getMessage());
            this.ptError.setReportError("Report Parsing Error: Contact Your Administrator");
            return null;
        }
        return ret;
    }

    /**
     * Top-level form of reportSubAttrValueCount that also honours REPORT_GRP_METRIC.
     */
    private String reportAttrValueCount(){
        Date fromDate = null;
        String ret = "";
        if(this.ptError.isEmptyResults())
            return "";
        try{
            if (this.getLocalParam("REPORT_COL_METRIC") != null ){
                String countAttr = (String)this.getLocalParam("REPORT_ATTR_VALUE_COUNT");
                String dataType = (String)this.getLocalParam("REPORT_DATATYPE");
                String attrValue = (String)this.getLocalParam("REPORT_ATTR_VALUE");
                String metricLabel = (String)this.getLocalParam("REPORT_METRIC_LABEL");
                String dateUnits = (String)this.getLocalParam("REPORT_DATE_UNITS");
                boolean withGroup = this.getLocalParam("REPORT_GRP_METRIC") != null;
                if(dateUnits != null && dateUnits.length() != 0)
                    fromDate = this.getFromDate();
                ret = this.GetAttrValueCount(countAttr,dataType,attrValue,metricLabel,fromDate,dateUnits,withGroup);
                if(this.ptError.isFatalError()){
                    this.ptError.appendMessage("Failed to Count Attribute Values");
                    ret = null;
                }
            }
        }
        catch(ParseException pe){
            ret = pe.getMessage();
        }
        catch(Exception ee){
            this.log.info("PTReport: REPORT_ATTR_VALUE_COUNT: " + ee.getMessage());
            this.ptError.setReportError("Report Parsing Error: Contact Your Administrator");
            return null;
        }
        return ret;
    }

    /**
     * Sums over associated data with the same row and column selection as reportSubAvg.
     */
    private String reportSubSum(){
        Date fromDate;
        if(this.ptError.isEmptyResults())
            return "";
        try{
            String ret = "";
            String subSumAttr = (String)this.getLocalParam("REPORT_SUB_SUM");
            String dataType = (String)this.getLocalParam("REPORT_DATATYPE");
            fromDate = this.getFromDate();
            String dateUnits = (String)this.getLocalParam("REPORT_DATE_UNITS");
            if (this.getLocalParam("REPORT_ROW_METRIC") != null ) {
                ret = this.GetSubRowSum(subSumAttr,dataType,fromDate,dateUnits,true,false);
            }
            else if (this.getLocalParam("REPORT_COL_METRIC") != null ) {
                ret = this.GetSubSum(subSumAttr,dataType,fromDate,dateUnits,false);
            }
            if(this.ptError.isFatalError()){
                this.ptError.appendMessage("Failed to Sum Attribute Values");
                ret = null;
            }
            return ret;
        }
        catch(ParseException pe){
            return pe.getMessage();
        }
        catch(Exception ee){
            this.log.info("PTReport: REPORT_SUB_SUM: " + ee.getMessage());
            this.ptError.setReportError("Report Parsing Error: Contact Your Administrator");
            return null;
        }
    }

    /**
     * Difference for one item, computed only under REPORT_ATTR_METRIC. REPORT_DIFF is either
     * "a:b", split into both names, or one name whose side depends on REPORT_TO_DATE:
     * "closed:created" gives closed and created, while "created" gives null and created when a to
     * date is set and created and null when it is not.
     */
    private String reportDiff(){
        Date toDate;
        Date fromDate;
        String ret = "";
        if(this.ptError.isEmptyResults())
            return "";
        try{
            if (this.getLocalParam("REPORT_ATTR_METRIC") != null ) {
                String diffAttrs = (String)this.getLocalParam("REPORT_DIFF");
                String dataType = (String)this.getLocalParam("REPORT_DATATYPE");
                String toDateParam = (String)this.getLocalParam("REPORT_TO_DATE");
                String dateUnits = (String)this.getLocalParam("REPORT_DATE_UNITS");
                String[] _diffs = new String[2];
                toDate = this.getToDate();
                fromDate = this.getFromDate();
                if(diffAttrs != null && diffAttrs.length() > 0){
                    if(diffAttrs.indexOf(":") > 0){
                        _diffs = parseAttrPair(diffAttrs);
                    }
                    else {
                        if(toDateParam != null && toDateParam.length() > 0){
                            _diffs[0] = null;
                            _diffs[1] = diffAttrs;
                        }
                        else{
                            _diffs[0] = diffAttrs;
                            _diffs[1] = null;
                        }
                    }
                }
                ret = this.GetDiff(_diffs[0],_diffs[1],dataType,toDate,fromDate,dateUnits);
                if(this.ptError.isFatalError()){
                    this.ptError.appendMessage("Failed to get Difference Between Attribute Values");
                    ret = null;
                }
            }
        }
        catch(ParseException pe){
            ret = pe.getMessage();
        }
        catch(Exception ee){
            this.log.info("PTReport: REPORT_DIFF: " + ee.getMessage());
            this.ptError.setReportError("Report Parsing Error: Contact Your Administrator");
            return null;
        }
        return ret;
    }

    /**
     * Same three-way selection as reportMax but summing, with the from date and date units passed
     * to every form.
     */
    private String reportSum(){
        Date fromDate;
        if(this.ptError.isEmptyResults())
            return "";
        String ret = "";
        try{
            String sumAttr = (String)this.getLocalParam("REPORT_SUM");
            String dataType = (String)this.getLocalParam("REPORT_DATATYPE");
            fromDate = this.getFromDate();
            String dateUnits = (String)this.getLocalParam("REPORT_DATE_UNITS");
            boolean withGroup = this.getLocalParam("REPORT_GRP_METRIC") != null;
            if (this.getLocalParam("REPORT_ROW_METRIC") != null ) {
                ret = this.GetRowSum(sumAttr,dataType,fromDate,dateUnits,true,withGroup);
            }
            else if (this.getLocalParam("REPORT_COL_METRIC") != null ) {
                ret = this.GetSum(sumAttr,dataType,fromDate,dateUnits,withGroup);
            }
            else if (this.getLocalParam("REPORT_ATTR_METRIC") != null ) {
                ret = this.GetRowSum(sumAttr,dataType,fromDate,dateUnits,false,false);
            }
            if(this.ptError.isFatalError()){
                this.ptError.appendMessage("Failed to Sum Attribute Values");
                ret = null;
            }
            return ret;
        }
        catch(ParseException pe){
            ret = pe.getMessage();
        }
        catch(Exception ee){
            this.log.info("PTReport: REPORT_SUM: " + ee.getMessage());
            this.ptError.setReportError("Report Parsing Error: Contact Your Administrator");
            return null;
        }
        return ret;
    }

    /**
     * Shared driver for the eight diff aggregates; only REPORT_ROW_METRIC triggers a calculation,
     * otherwise the text is "". attrPairs names the local parameter holding the pair, which
     * parseAttrPair splits, and grouping is read only when subAttr is true.
     */
    private String reportDiffs(final int report_action, final String attrPairs, final boolean subAttr){
        Date fromDate;
        String ret = "";
        if(this.ptError.isEmptyResults())
            return "";
        try{
            if (this.getLocalParam("REPORT_ROW_METRIC") == null ) {
                return ret;
            }
            String dataType = (String)this.getLocalParam("REPORT_DATATYPE");
            fromDate = this.getFromDate();
            String dateUnits = (String)this.getLocalParam("REPORT_DATE_UNITS");
            String attrPairStr = (String)this.getLocalParam(attrPairs);
            boolean withGroup = false;
            if(subAttr){
                withGroup = this.getLocalParam("REPORT_GRP_METRIC") != null;
            }
            if(attrPairStr == null || attrPairStr.length() == 0){
                this.ptError.setReportError("A Attribute Set is Required for this Operation");
                return null;
            }
            String [] attrPair = parseAttrPair(attrPairStr);
            ret = this.selectReportDiffFunction(report_action,attrPair,dataType,fromDate,dateUnits,withGroup);
            if(this.ptError.isFatalError()){
                this.ptError.appendMessage("Failed to get Difference Between Attribute Values");
                ret = null;
            }
        }
        catch(ParseException pe){
            return pe.getMessage();
        }
        catch(Exception ee){
            this.log.info("PTReport: REPORT_DIFF: " + ee.getMessage());
            this.ptError.setReportError("Report Parsing Error: Contact Your Administrator");
            return null;
        }
        return ret;
    }

    // report_action selects the difference operation: 114-117 for rows, 194-197 for sub-reports
    private String selectReportDiffFunction(final int report_action, final String [] attrPair, final String dataType, final Date fromDate, final String dateUnits, final boolean withGroup){
        String ret = "";
        switch(report_action){
            case 114:
                ret = this.GetDiffSum(attrPair[0],attrPair[1],dataType,fromDate,dateUnits,withGroup);
                break;
            case 115:
                ret = this.GetDiffAvg(attrPair[0],attrPair[1],dataType,fromDate,dateUnits,withGroup);
                break;
            case 116:
                ret = this.GetDiffMax(attrPair[0],attrPair[1],dataType,fromDate,dateUnits,withGroup);
                break;
            case 117:
                ret = this.GetDiffMin(attrPair[0],attrPair[1],dataType,fromDate,dateUnits,withGroup);
                break;
            case 194:
                ret = this.GetSubDiffSum(attrPair[0],attrPair[1],dataType,fromDate,dateUnits,withGroup);
                break;
            case 195:
                ret = this.GetSubDiffAvg(attrPair[0],attrPair[1],dataType,fromDate,dateUnits,withGroup);
                break;
            case 196:
                ret = this.GetSubDiffMax(attrPair[0],attrPair[1],dataType,fromDate,dateUnits,withGroup);
                break;
            case 197:
                ret = this.GetSubDiffMin(attrPair[0],attrPair[1],dataType,fromDate,dateUnits,withGroup);
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * The query name, query string and report name getters each encode their value with
     * REPORT_ENCODING before output.
     */
    private String GetQueryName(){
        return StringUtils.encodeString(((QueryData)queryData).getQueryName(),(String)this.getLocalParam("REPORT_ENCODING"));
    }

    private String GetQueryString(){
        return StringUtils.encodeString(((QueryData)queryData).getOriginalQueryString(),(String)this.getLocalParam("REPORT_ENCODING"));
    }

    private String GetReportName(){
        return StringUtils.encodeString(((QueryData)queryData).getReportName(),(String)this.getLocalParam("REPORT_ENCODING"));
    }

    /**
     * Column sum over the QueryData, with the data type defaulting to "string"; the calculation
     * itself is done by QueryData.getSum.
     */
    private String GetSum(final String attr,String dataType,final Date fromDate,final String dateUnits,final boolean withGroup)
    {
        if(dataType == null || dataType.length() == 0)
            dataType = "string";
        if(attr == null || attr.length() == 0){
            this.log.info("PTReport: GetSum: Invalid Attribute: " + attr);
            this.ptError.setReportError("Invalid Attribute Name");
            return null;
        }
        try{
            return ((QueryData)this.queryData).getSum(attr,dataType,fromDate,dateUnits,withGroup);
        }
        catch(Exception ee){
            this.log.info("PTReport: GetSum: " + ee.getMessage());
            this.ptError.setReportError("Failed to get Attribute Sum");
            return null;
        }
    }

    /**
     * Sums over each item's associated data. A missing data type returns "0" without error and
     * date units default to hours; int totals print as whole numbers, floats through MathUtils,
     * and dates are rounded to three places with the unit, for example "12.5 hours". An
     * unrecognised type also gives "0".
     */
    private String GetSubSum(final String attr,String dataType,final Date fromDate,String dateUnits,final boolean withGroup)
    {
        if(dataType == null || dataType.length() == 0)
            return "0";
        if(attr == null || attr.length() == 0){
            this.log.info("PTReport: GetSubSum: Invalid Attribute: " + attr);
            this.ptError.setReportError("Invalid Attribute Name");
            return null;
        }
        if(dataType.equals("date") && (dateUnits == null || dateUnits.length() == 0))
            dateUnits = "hours";
        try{
            QueryData reportIterator = (QueryData)this.queryData;
            QueryData associated;
            QueryItem item;
            long iSum = 0;
            double dSum = 0.0f;
            int index = 0;
            while((item = reportIterator.getItem(index++)) != null){
                associated = item.getAssociated();
                if(associated != null){
                    if(dataType.equals("int")){
                        iSum+= associated.calInt(attr,withGroup);
                    }
                    if(dataType.equals("float")){
                        dSum+= associated.calFloat(attr,withGroup);
                    }
                    if(dataType.equals("date")){
                        dSum+= associated.calDate(attr,fromDate,dateUnits,withGroup);
                    }
                }
            }
            if(dataType.equals("int")){
                return Long.toString(iSum);
            }
            if(dataType.equals("float")){
                return MathUtils.doubleToString(dSum);
            }
            if(dataType.equals("date")){
                dSum = MathUtils.round(dSum,3);
                return dSum + " " + dateUnits;
            }
        }
        catch(Exception ee){
            this.log.info("PTReport: GetSubSum: " + ee.getMessage());
            this.ptError.setReportError("Failed to get Attribute Sub-Report Sum");
            return null;
        }
        return "0";
    }

    /**
     * Counts matching values across the QueryData through getAttrValueCount, with the data type
     * defaulting to "string".
     */
    private String GetAttrValueCount(final String attr,String dataType,
            final String value,final String label,
            final Date fromDate,final String dateUnits,
            final boolean withGroup)
    {

        if(dataType == null || dataType.length() == 0)
            dataType = "string";
        if(attr == null || attr.length() == 0){
            this.log.info("PTReport: GetAttrValueCount: Invalid Attribute: " + attr);
            this.ptError.setReportError("Invalid Attribute Name");
            return null;
        }
        try{
            QueryData qd = (QueryData)this.queryData;
            return qd.getAttrValueCount(attr,dataType,value,label,fromDate,dateUnits,withGroup);
        }
        catch(Exception ee){
            this.log.info("PTReport: GetAttrValueCount: " + ee.getMessage());
            this.ptError.setReportError("Failed to get Attribute Sum");
            return null;
        }
    }

    /**
     * Counts matching values in each item's associated data; for example label "Open" with counts
     * 2 and 1 gives "Open: 3", and with no label the text is "3".
     */
    private String GetSubAttrValueCount(final String attr,String dataType,
            final String value,final String label,
            final Date fromDate,final String dateUnits,
            final boolean withGroup)
    {

        if(dataType == null || dataType.length() == 0)
            dataType = "string";
        if(attr == null || attr.length() == 0){
            this.log.info("PTReport: GetSubAttrValueCount: Invalid Attribute: " + attr);
            this.ptError.setReportError("Invalid Attribute Name");
            return null;
        }
        try{
            QueryData reportIterator = (QueryData)this.queryData;
            QueryData associated;
            QueryItem item;
            int count = 0;
            int index = 0;
            while((item = reportIterator.getItem(index++)) != null){
                associated = item.getAssociated();
                if(associated != null){
                   count += associated.getSubAttrValueCount(attr,dataType,value,fromDate,dateUnits,withGroup);
                }
            }
            if(label == null || label.length() == 0)
                return Integer.toString(count);
            else
                return label + ": " + Integer.toString(count);
        }
        catch(Exception ee){
            this.log.info("PTReport: GetSubAttrValueCount: " + ee.getMessage());
            this.ptError.setReportError("Failed to get Attribute Sum");
            return null;
        }
    }

    /**
     * Column average over the QueryData, delegated to QueryData.getAvg with the data type
     * defaulting to "string".
     */
    private String GetAvg(final String attr,String dataType,final Date fromDate,final String dateUnits,final boolean withGroup)
    {
        if(dataType == null || dataType.length() == 0)
            dataType = "string";
        if(attr == null || attr.length() == 0){
            this.log.info("PTReport: GetAvg: Invalid Attribute: " + attr);
            this.ptError.setReportError("Invalid Attribute Name");
            return null;
        }
        try{
            return ((QueryData)this.queryData).getAvg(attr,dataType,fromDate,dateUnits,withGroup);
        }
        catch(Exception ee){
            this.log.info("PTReport: GetAvg: " + ee.getMessage());
            this.ptError.setReportError("Failed to get Attribute Avg");
            return null;
        }
    }

    /**
     * Sums are accumulated per table and divided by the total number of rows that have a value for
     * the attribute, not by the number of tables: int sums 10 and 5 over 2 and 3 rows give 15/5,
     * "3". Float values are rounded to three places per table before summing.
     */
    private String GetSubAvg(final String attr,String dataType,final Date fromDate,String dateUnits,final boolean withGroup)
    {
        if(dataType == null || dataType.length() == 0)
            return "0";
        if(attr == null || attr.length() == 0){
            this.log.info("PTReport: GetSubAvg: Invalid Attribute: " + attr);
            this.ptError.setReportError("Invalid Attribute Name");
            return null;
        }
        if(dataType.equals("date") && (dateUnits == null || dateUnits.length() == 0))
            dateUnits = "hours";
        try{
            QueryData reportIterator = (QueryData)this.queryData;
            QueryData associated;
            QueryItem item;
            long iSum = 0;
            double dSum = 0.0f;
            int count = 0;
            int index = 0;
            while((item = reportIterator.getItem(index++)) != null){
                associated = item.getAssociated();
                if(associated != null){
                    count += associated.getWithValueCountSingle(attr);
                    if(dataType.equals("int")){
                        iSum+= associated.calInt(attr,withGroup);
                    }
                    if(dataType.equals("float")){
                        dSum+= MathUtils.round(associated.calFloat(attr,withGroup),3);
                    }
                    if(dataType.equals("date")){
                        dSum+= associated.calDate(attr,fromDate,dateUnits,withGroup);
                    }
                }
            }
            dSum = MathUtils.round(MathUtils.divide(dSum,count),3);
            long lSum = (long)MathUtils.divide(iSum,count);
            if(dataType.equals("int")){
                return Long.toString(lSum);
            }
            if(dataType.equals("float")){
                return MathUtils.doubleToString(dSum);
            }
            if(dataType.equals("date")){
                return dSum + " " + dateUnits;
            }
        }
        catch(Exception ee){
            this.log.info("PTReport: GetSubAvg: " + ee.getMessage());
            this.ptError.setReportError("Failed to get Attribute Avg");
            return null;
        }
        return "0";
    }

    /**
     * Column maximum delegated to QueryData.getMax, with the data type defaulting to "string".
     */
    private String GetMax(final String attr,String dataType,
            final boolean withGroup)
    {
        if(attr == null || attr.length() == 0){
            this.log.info("PTReport: GetMax: Invalid Attribute: " + attr);
            this.ptError.setReportError("Invalid Attribute Name");
            return null;
        }
        if(dataType == null || dataType.length() == 0)
            dataType = "string";
        try{
            return ((QueryData)this.queryData).getMax(attr,dataType,withGroup);
        }
        catch(Exception ee){
            this.log.info("PTReport: GetMax: " + ee.getMessage());
            this.ptError.setReportError("Failed to get Attribute Max");
            return null;
        }
    }


	/**
	 * Log4j logger
	 */


	private String GetSubMax(String attributeName,String datatype, boolean impact)
    {
        // A missing data type returns "0"; unlike GetMax it is not defaulted to "string".
        if(datatype==null || datatype.length()==0)
        {
            return "0";
        }
        if(attributeName==null || attributeName.length()==0)
        {
            log.info("PTReport: GetMax: Invalid Attribute: "+attributeName);
            ptError.setReportError("Invalid Attribute Name");
            return null;
        }
        try {
            // MIN_VALUE, -MAX_VALUE and the epoch act as "no value found" markers
            long maxInt = Long.MIN_VALUE;
            double maxFloat = -Double.MAX_VALUE;
            Date maxDate = new Date(0);
            QueryItem suspect;
            QueryData query = (QueryData)queryData;
            for(int i=0;(suspect=query.getItem(i))!=null;i++)
            {
                QueryData suspectQDs = suspect.getAssociated();
                if(suspectQDs==null){continue;}
                if(datatype.equals("int"))
                {
                    // Tables whose result equals the sentinel are skipped, and the largest
                    // remaining value wins.
                    long num = suspectQDs.subMaxMinInt(attributeName, true,impact);
                    if(num==Long.MIN_VALUE){continue;}
                    if(num>maxInt) {maxInt = num;}
                }
                if(datatype.equals("float"))
                {
                    double num = suspectQDs.subMaxMinFloat(attributeName,true,impact);
                    if(num==Double.MIN_VALUE){continue;}
                    if(num>maxFloat){maxFloat = num;}
                }
                if(datatype.equals("date"))
                {
                    Date date = suspectQDs.subMaxMinDate(attributeName,true,impact);
                    if(date==null){continue;}
                    if(date.after(maxDate)){maxDate = date;}
                }
            }
            // When no table contributed, the starting sentinel is still in place and "0" is
            // returned; dates are formatted with the configured report format.
            if(datatype.equals("int"))
            {
                //just for double check
                if(maxInt==Long.MIN_VALUE)
                {
                    return "0";
                }
                return Long.toString(maxInt);
            }
            if(datatype.equals("float"))
            {
                //just for double check
                if(maxFloat==-Double.MAX_VALUE)
                {
                    return "0";
                }                
                return MathUtils.doubleToString(maxFloat);
            }
            if(datatype.equals("date"))
            {
                //just for double check
                if(maxDate.equals(new Date(0)))
                {
                    return "0";
                }
                CsDateFormat cd = new CsDateFormat(ptDS.GetReportsFormat());
                return cd.format(maxDate);
            }
            return "0";
        } catch (Exception e) {
            log.info("PTReport: GetMax: " + e.getMessage());
            ptError.setReportError("Failed to get Attribute Max");
            return null;
        }
    }
    
	/**
	 * Column minimum delegated to QueryData.getMin; isImpact is passed through unchanged.
	 */
	private String GetMin(String attributeName, String datatype, boolean isImpact)
    {
        if(datatype==null || datatype.length()==0)
        {
            datatype = "string";
        }
        if(attributeName==null || attributeName.length()==0)
        {
            log.info("PTReport: GetMin: Invalid Attribute: "+attributeName);
            ptError.setReportError("Invalid Attribute Name");
            return null;
        }
        try {
            return ((QueryData)queryData).getMin(attributeName,datatype,isImpact);
        } catch (Exception e) {
            log.info("PTReport: GetMin: " + e.getMessage());
            ptError.setReportError("Failed to get Attribute Min");
            return null;
        }    
    }
    
	/**
	 * Mirror of GetSubMax with MAX_VALUE sentinels; an empty float result prints "0.0" while int
	 * and date give "0".
	 */
	private String GetSubMin(String attributeName, String datatype, boolean impact)
    {
        if(datatype==null || datatype.length()==0)
        {
            return "0";
        }
        if(attributeName==null || attributeName.length()==0)
        {
            log.info("PTReport: GetSubMin: Invalid Attribute: "+attributeName);
            ptError.setReportError("Invalid Attribute Name");
            return null;
        }
        try {
            // MAX_VALUE acts as the "no value found" marker
            long minInt = Long.MAX_VALUE;
            double minFloat = Double.MAX_VALUE;
            Date minDate = new Date(Long.MAX_VALUE);
            QueryItem suspect;
            QueryData query = (QueryData)queryData;
            for(int i=0;(suspect=query.getItem(i))!=null;i++)
            {
                QueryData suspectQDs = suspect.getAssociated();
                if(suspectQDs==null){continue;}
                if(datatype.equals("int"))
                {
                    long num = suspectQDs.subMaxMinInt(attributeName, false,impact);
                    if(num==Long.MAX_VALUE){continue;}
                    if(num<minInt) {minInt = num;}
                }
                if(datatype.equals("float"))
                {
                    double num = suspectQDs.subMaxMinFloat(attributeName,false,impact);
                    if(num==Double.MAX_VALUE){continue;}
                    if(num<minFloat){minFloat = num;}
                }
                if(datatype.equals("date"))
                {
                    Date date = suspectQDs.subMaxMinDate(attributeName,false,impact);
                    if(date==null){continue;}
                    if(date.before(minDate)){minDate = date;}
                }
            }
            if(datatype.equals("int"))
            {
                //just for double check
                if(minInt==Long.MAX_VALUE)
                {
                    return "0";
                }
                return Long.toString(minInt);
            }
            if(datatype.equals("float"))
            {
                //just for double check
                if(minFloat==Double.MAX_VALUE)
                {
                    return "0.0";
                }                
                return MathUtils.doubleToString(minFloat);
            }
            if(datatype.equals("date"))
            {
                //just for double check
                if(minDate.equals(new Date(Long.MAX_VALUE)))
                {
                    return "0";
                }
                CsDateFormat cd = new CsDateFormat(ptDS.GetReportsFormat());
                return cd.format(minDate);
            }
            return "0";
        } catch (Exception e) {
            log.info("PTReport: GetSubMin: " + e.getMessage());
            ptError.setReportError("Failed to get Attribute Min");
            return null;
        }
    }
    
    /**
     * inHour chooses the scope, not a unit: true sums the listed attributes across the rows of the
     * QueryData (with showEffort passed on), false sums them within the single QueryItem in
     * queryData.
     */
    private String GetRowSum(String attributeNames,String datatype, Date startDate, String durationType, boolean inHour, boolean showEffort)
    {
        if(datatype==null || datatype.length()==0)
        {
            datatype = "string";

        }
        if(attributeNames==null || attributeNames.length()==0)
        {
            log.info("PTReport: GetRowSum: Invalid Attributes: "+attributeNames);
            ptError.setReportError("Invalid Attribute Names");
            return null;
        }
        if(inHour == true)
        {
        	try
        	{
        		return ((QueryData)queryData).getRowSum(attributeNames,datatype,startDate,durationType,showEffort);
        	} 
        	catch (Exception e) 
        	{
        		log.info("PTReport: GetRowSum: " + e.getMessage());
        		ptError.setReportError("Failed to get Attribute RowSum");
        		return null;	            
        	}
        }
        else
        {
        	try 
        	{
        		return ((QueryItem)queryData).getSum(attributeNames,datatype,startDate,durationType);
        	} 
        	catch (Exception e) 
        	{
        		log.info("PTReport: GetRowSum: " + e.getMessage());
        		ptError.setReportError("Failed to get Attribute RowSum");
        		return null;
        	}
        }
    }

    /**
     * Row sums over each item's associated data; only inHour=true computes anything, false returns
     * "0". Float parts are rounded to three places per table before summing, and date units
     * default to hours.
     */
    private String GetSubRowSum(String attributeNames,String datatype, Date startDate, String durationType, boolean inHour, boolean showEffort)
    {
        if(datatype==null || datatype.length()==0)
        {
            return "0";
        }
        if(attributeNames==null || attributeNames.length()==0)
        {
            log.info("PTReport: GetSubRowSum: Invalid Attributes: "+attributeNames);
            ptError.setReportError("Invalid Attribute Names");
            return null;
        }
        if(datatype.equals("date") && (durationType==null || durationType.length()==0))
        {
            durationType = "hours";
        }
        if(inHour)
        {
            try {
                long suspectInt = 0;
                double suspectFloat = 0.0;
                QueryItem suspect;
                QueryData query = (QueryData)queryData;
                for(int i=0;(suspect=query.getItem(i))!=null;i++)
                {
                    QueryData suspectQDs = suspect.getAssociated();
                    if(suspectQDs==null){continue;}
                    if(datatype.equals("int"))
                    {
                        suspectInt = suspectInt + suspectQDs.rowCalInt(attributeNames,showEffort,true);
                    }
                    if(datatype.equals("float"))
                    {
                        suspectFloat = suspectFloat + MathUtils.round(suspectQDs.rowCalFloat(attributeNames,showEffort,true),3);
                    }
                    if(datatype.equals("date"))
                    {
                        suspectFloat = suspectFloat + suspectQDs.rowCalDate(attributeNames,startDate,durationType,showEffort,true);
                    }
                }
                if(datatype.equals("int"))
                {
                    return Long.toString(suspectInt);
                }
                if(datatype.equals("float"))
                {
                    return MathUtils.doubleToString(suspectFloat);
                }
                if(datatype.equals("date"))
                {
                    suspectFloat = MathUtils.round(suspectFloat,3);
                    return suspectFloat+" "+durationType;
                }
                return "0";
            } catch (Exception e) {
                log.info("PTReport: GetSubRowSum: " + e.getMessage());
                ptError.setReportError("Failed to get Attribute RowSum");
                return null;
            }
        }
        else
        {
            return "0";
        }
    }
    
    /**
     * Same scope split as GetRowSum: true averages over the QueryData, false within the single
     * QueryItem.
     */
    private String GetRowAvg(String attributeNames,String datatype, Date startDate, String durationType, boolean inHour, boolean showEffort)
    {
        if(datatype==null || datatype.length()==0)
        {
            datatype = "string";

        }
        if(attributeNames==null || attributeNames.length()==0)
        {
            log.info("PTReport: GetRowAvg: Invalid Attributes: "+attributeNames);
            ptError.setReportError("Invalid Attribute Names");
            return null;
        }
        if(inHour == true)
        {
        	try
        	{
        		return ((QueryData)queryData).getRowAvg(attributeNames,datatype,startDate,durationType,showEffort);
        	} 
        	catch (Exception e) 
        	{
        		log.info("PTReport: GetRowAvg: " + e.getMessage());
        		ptError.setReportError("Failed to get Attribute RowAvg");
        		return null;	          
        	}
        }
        else
        {
        	try 
        	{
        		return ((QueryItem)queryData).getAvg(attributeNames,datatype,startDate,durationType);
        	} 
        	catch (Exception e) 
        	{
        		log.info("PTReport: GetRowAvg: " + e.getMessage());
        		ptError.setReportError("Failed to get Attribute RowAvg");
        		return null;	          
        	}
        }
    }

    /**
     * Divides the total row sums by the total number of rows with values for the listed
     * attributes; for example float sums 3.0 and 6.0 over 1 and 2 rows give 9.0/3 = 3.0.
     * inHour=false returns "0".
     */
    private String GetSubRowAvg(String attributeNames,String datatype, Date startDate, String durationType, boolean inHour, boolean showEffort)
    {
        if(datatype==null || datatype.length()==0)
        {
            return "0";
        }
        if(attributeNames==null || attributeNames.length()==0)
        {
            log.info("PTReport: GetSubRowAvg: Invalid Attributes: "+attributeNames);
            ptError.setReportError("Invalid Attribute Names");
            return null;
        }
        if(datatype.equals("date") && (durationType==null || durationType.length()==0))
        {
            durationType = "hours";
        }
        if(inHour)
        {
            try {
                int counts = 0;
                long suspectInt = 0;
                double suspectFloat = 0.0;
                QueryItem suspect;
                QueryData query = (QueryData)queryData;
                for(int i=0;(suspect=query.getItem(i))!=null;i++)
                {
                    QueryData suspectQDs = suspect.getAssociated();
                    if(suspectQDs==null){continue;}
                    counts+=suspectQDs.getWithValueCountMultiples(attributeNames);
                    if(datatype.equals("int"))
                    {
                        suspectInt = suspectInt + suspectQDs.rowCalInt(attributeNames,showEffort,false);
                    }
                    if(datatype.equals("float"))
                    {
                        suspectFloat = suspectFloat + suspectQDs.rowCalFloat(attributeNames,showEffort,false);
                    }
                    if(datatype.equals("date"))
                    {
                        suspectFloat = suspectFloat + suspectQDs.rowCalDate(attributeNames,startDate,durationType,showEffort,false);
                    }
                }
                suspectFloat = MathUtils.round(MathUtils.divide(suspectFloat,counts),3);
                suspectInt = (long)MathUtils.divide(suspectInt,counts);
                if(datatype.equals("int"))
                {
                    return Long.toString(suspectInt);
                }
                if(datatype.equals("float"))
                {
                    return MathUtils.doubleToString(suspectFloat);
                }
                if(datatype.equals("date"))
                {
                    return suspectFloat+" "+durationType;
                }
                return "0";
            } catch (Exception e) {
                log.info("PTReport: GetSubRowAvg: " + e.getMessage());
                ptError.setReportError("Failed to get Attribute RowAvg");
                return null;
            }
        }
        else
        {
            return "0";
        }
    }  

    /**
     * Same scope split as GetRowSum: true takes the maximum over the QueryData, false across the
     * listed attributes of one QueryItem.
     */
    private String GetRowMax(String attributeNames,String datatype, boolean inHour, boolean showEffort)
    {
        if(datatype==null || datatype.length()==0)
        {
            datatype = "string";

        }
        if(attributeNames==null || attributeNames.length()==0)
        {
            log.info("PTReport: GetRowMax: Invalid Attributes: "+attributeNames);
            ptError.setReportError("Invalid Attribute Names");
            return null;
        }
        if(inHour == true)
        {
        	try
        	{
        		return ((QueryData)queryData).getRowMax(attributeNames,datatype,showEffort);
        	}
        	catch (Exception e) 
        	{
        		log.info("PTReport: GetRowMax: " + e.getMessage());
        		ptError.setReportError("Failed to get Attribute RowMax");
        		return null;	            
        	}
        }
        else
        {
        	try 
        	{
        		return ((QueryItem)queryData).getMax(attributeNames,datatype);
        	} 
        	catch (Exception e) 
        	{
        		log.info("PTReport: GetRowMax: " + e.getMessage());
        		ptError.setReportError("Failed to get Attribute RowMax");
        		return null;	            
        	}
        }
    }

    /**
     * Largest row value across associated tables; tables returning their sentinel are skipped, and
     * only inHour=true computes anything.
     */
    private String GetSubRowMax(String attributeNames,String datatype, boolean inHour, boolean showEffort)
    {
        if(datatype==null || datatype.length()==0)
        {
            return "0";
        }
        if(attributeNames==null || attributeNames.length()==0)
        {
            log.info("PTReport: GetSubRowMax: Invalid Attributes: "+attributeNames);
            ptError.setReportError("Invalid Attribute Names");
            return null;
        }
        if(inHour)
        {
            try {
                long maxInt = Long.MIN_VALUE;
                double maxFloat = Double.MIN_VALUE;
                Date maxDate = new Date(0);
                QueryItem suspect;
                QueryData query = (QueryData)queryData;
                for(int i=0;(suspect=query.getItem(i))!=null;i++)
                {
                    QueryData suspectQDs = suspect.getAssociated();
                    if(suspectQDs==null){continue;}
                    if(datatype.equals("int"))
                    {
                        long num = suspectQDs.subRowMaxMinInt(attributeNames, true,showEffort);
                        if(num==Long.MIN_VALUE){continue;}
                        if(num>maxInt) {maxInt = num;}
                    }
                    if(datatype.equals("float"))
                    {
                        double num = suspectQDs.subRowMaxMinFloat(attributeNames,true,showEffort);
                        if(num==Double.MIN_VALUE){continue;}
                        if(num>maxFloat){maxFloat = num;}
                    }
                    if(datatype.equals("date"))
                    {
                        Date date = suspectQDs.subRowMaxMinDate(attributeNames,true,showEffort);
                        if(date.equals(new Date(0))){continue;}
                        if(date.after(maxDate)){maxDate = date;}
                    }
                }
                if(datatype.equals("int"))
                {
                    return Long.toString(maxInt);
                }
                if(datatype.equals("float"))
                {
                    return MathUtils.doubleToString(maxFloat);
                }
                if(datatype.equals("date"))
                {
                    //just for double check
                    if(maxDate.equals(new Date(0)))
                    {
                        return "0";
                    }
                    CsDateFormat cd = new CsDateFormat(ptDS.GetReportsFormat());
                    return cd.format(maxDate);
                }
                return "0";
            } catch (Exception e) {
                log.info("PTReport: GetSubRowMax: " + e.getMessage());
                ptError.setReportError("Failed to get Attribute RowMax");
                return null;
            }
        }
        else
        {
            return "0";
        }
    }

    /**
     * Same scope split as GetRowMax but taking the minimum.
     */
    private String GetRowMin(String attributeNames,String datatype, boolean inHour, boolean showEffort)
    {
        if(datatype==null || datatype.length()==0)
        {
            datatype = "string";

        }
        if(attributeNames==null || attributeNames.length()==0)
        {
            log.info("PTReport: GetRowMin: Invalid Attributes: "+attributeNames);
            ptError.setReportError("Invalid Attribute Names");
            return null;
        }
        if(inHour == true)
        {
        	try
        	{
        		return ((QueryData)queryData).getRowMin(attributeNames,datatype,showEffort);
        	}
        	catch (Exception e) 
        	{
        		log.info("PTReport: GetRowMin: " + e.getMessage());
        		ptError.setReportError("Failed to get Attribute RowMin");
        		return null;	            
        	} 
        }
        else
        {
        	try 
        	{
        		return ((QueryItem)queryData).getMin(attributeNames,datatype);
        	} 
        	catch (Exception e) 
        	{
        		log.info("PTReport: GetRowMin: " + e.getMessage());
        		ptError.setReportError("Failed to get Attribute RowMin");
        		return null;
        	}
        }
    }

    /**
     * Smallest row value across associated tables, skipping tables that return the MAX_VALUE
     * sentinels; inHour=false returns "0".
     */
    private String GetSubRowMin(String attributeNames,String datatype, boolean inHour, boolean showEffort)
    {
        if(datatype==null || datatype.length()==0)
        {
            return "0";
        }
        if(attributeNames==null || attributeNames.length()==0)
        {
            log.info("PTReport: GetSubRowMin: Invalid Attributes: "+attributeNames);
            ptError.setReportError("Invalid Attribute Names");
            return null;
        }
        if(inHour)
        {
            try {
                long minInt = Long.MAX_VALUE;
                double minFloat = Double.MAX_VALUE;
                Date minDate = new Date(Long.MAX_VALUE);
                QueryItem suspect;
                QueryData query = (QueryData)queryData;
                for(int i=0;(suspect=query.getItem(i))!=null;i++)
                {
                    QueryData suspectQDs = suspect.getAssociated();
                    if(suspectQDs==null){continue;}
                    if(datatype.equals("int"))
                    {
                        long num = suspectQDs.subRowMaxMinInt(attributeNames, false,showEffort);
                        if(num==Long.MAX_VALUE){continue;}
                        if(num<minInt) {minInt = num;}
                    }
                    if(datatype.equals("float"))
                    {
                        double num = suspectQDs.subRowMaxMinFloat(attributeNames,false,showEffort);
                        if(num==Double.MAX_VALUE){continue;}
                        if(num<minFloat){minFloat = num;}
                    }
                    if(datatype.equals("date"))
                    {
                        Date date = suspectQDs.subRowMaxMinDate(attributeNames,false,showEffort);
                        if(date.equals(new Date(Long.MAX_VALUE))){continue;}
                        if(date.before(minDate)){minDate = date;}
                    }
                }
                if(datatype.equals("int"))
                {
                    return Long.toString(minInt);
                }
                if(datatype.equals("float"))
                {
                    return MathUtils.doubleToString(minFloat);
                }
                if(datatype.equals("date"))
                {
                    //just for double check
                    if(minDate.equals(new Date(Long.MAX_VALUE)))
                    {
                        return "0";
                    }
                    CsDateFormat cd = new CsDateFormat(ptDS.GetReportsFormat());
                    return cd.format(minDate);
                }
                return "0";
            } catch (Exception e) {
                log.info("PTReport: GetSubRowMin: " + e.getMessage());
                ptError.setReportError("Failed to get Attribute RowMin");
                return null;
            }
        }
        else
        {
            return "0";
        }
    }

	/**
	 * Difference for the single QueryItem in queryData, using the first name and the optional
	 * second name with the to and from dates from reportDiff; the last argument carries
	 * REPORT_DATE_UNITS. The result is turned into text by string concatenation.
	 */
	private String GetDiff(String attributeName, String date_fromName, String datatype, Date set_start_end, Date set_query_start_end, String Status)
    {
        if(datatype==null || datatype.length()==0)
        {
            datatype = "string";
        }
        if(date_fromName==null || date_fromName.length()==0)
        {
            date_fromName = null;
        }
        try {
            QueryItem query = (QueryItem)queryData;
            return query.getDiff(attributeName,date_fromName,datatype,set_start_end,set_query_start_end,Status)+"";
        } catch (Exception e) {
            log.info("PTReport: GetDiff: " + e.getMessage());
            ptError.setReportError("Failed to get Attribute Diff");
            return null;
        }
    }

    /**
     * An empty second name is normalised to null before QueryData.getDiffSum is called.
     */
    private String GetDiffSum(String attributeNames,String date_fromName,String datatype, Date type_endDate, String durationType, boolean withGroup)
    {
        if(datatype==null || datatype.length()==0)
        {
            datatype = "string";
        }
        if(attributeNames==null || attributeNames.length()==0)
        {
            log.info("PTReport: GetDiffSum: Invalid Attribute: "+attributeNames);
            ptError.setReportError("Invalid Attribute Name");
            return null;
        }
        if(date_fromName==null || date_fromName.length()==0)
        {
            date_fromName = null;
        }
        try {
            return ((QueryData)queryData).getDiffSum(attributeNames,date_fromName,datatype, type_endDate,durationType,withGroup);
        } catch (Exception e) {
            log.info("PTReport: GetDiffSum: " + e.getMessage());
            ptError.setReportError("Failed to get Attribute Diff Summation");
            return null;
        }
    }

    /**
     * Sums differences over each item's associated data; floats are rounded to three places per
     * table and dates default to hours and are printed with the unit.
     */
    private String GetSubDiffSum(String attributeNames,String date_fromName,String datatype, Date type_endDate, String durationType, boolean withGroup)
    {
        if(datatype==null || datatype.length()==0)
        {
            return "0";
        }
        if(attributeNames==null || attributeNames.length()==0)
        {
            log.info("PTReport: GetSubDiffSum: Invalid Attribute: "+attributeNames);
            ptError.setReportError("Invalid Attribute Name");
            return null;
        }
        if(date_fromName==null || date_fromName.length()==0)
        {
            date_fromName = null;
        }
        if(datatype.equals("date") && (durationType==null || durationType.length()==0))
        {
            durationType = "hours";
        }
        try {
            long suspectInt = 0;
            double suspectFloat = 0.0;
            QueryItem suspect;
            QueryData query = (QueryData)queryData;
            for(int i=0;(suspect=query.getItem(i))!=null;i++)
            {
                QueryData suspectQDs = suspect.getAssociated();
                if(suspectQDs==null){continue;}
                if(datatype.equals("int"))
                {
                    suspectInt = suspectInt + suspectQDs.calDiffInt(attributeNames,date_fromName,withGroup);
                }
                if(datatype.equals("float"))
                {
                    suspectFloat = suspectFloat + MathUtils.round(suspectQDs.calDiffFloat(attributeNames,date_fromName,withGroup),3);
                }
                if(datatype.equals("date"))
                {
                    suspectFloat = suspectFloat + suspectQDs.calDiffDate(attributeNames,date_fromName,type_endDate,durationType,withGroup);
                }
            }
            if(datatype.equals("int"))
            {
                return Long.toString(suspectInt);
            }
            if(datatype.equals("float"))
            {
                return MathUtils.doubleToString(suspectFloat);
            }
            if(datatype.equals("date"))
            {
                suspectFloat = MathUtils.round(suspectFloat,3);
                return suspectFloat+" "+durationType;
            }
            return "0";
        } catch (Exception e) {
            log.info("PTReport: GetSubDiffSum: " + e.getMessage());
            ptError.setReportError("Failed to get Attribute Diff Summation");
            return null;
        }
    }

    /**
     * Column average of differences delegated to QueryData.getDiffAvg, with the same null
     * normalisation as GetDiffSum.
     */
    private String GetDiffAvg(String attributeNames,String date_fromName,String datatype, Date type_endDate, String durationType, boolean withGroup)
    {
        if(datatype==null || datatype.length()==0)
        {
            datatype = "string";
        }
        if(attributeNames==null || attributeNames.length()==0)
        {
            log.info("PTReport: GetDiffAvg: Invalid Attribute: "+attributeNames);
            ptError.setReportError("Invalid Attribute Name");
            return null;
        }
        if(date_fromName==null || date_fromName.length()==0)
        {
            date_fromName = null;
        }
        try {
            return ((QueryData)queryData).getDiffAvg(attributeNames,date_fromName,datatype, type_endDate,durationType,withGroup);
        } catch (Exception e) {
            log.info("PTReport: GetDiffAvg: " + e.getMessage());
            ptError.setReportError("Failed to get Attribute Diff Average");
            return null;
        }
    }





    /**
     * Divides the total of per-table difference sums by the total number of rows holding values
     * for the pair; for example int totals 8 and 4 over 2 and 2 rows give 12/4, "3". Dates default
     * to hours and carry the unit in the result.
     */
    private String GetSubDiffAvg(String attribute, String subAtt, String type, Date date, String dateUnits, boolean withGroup )
	{

		if(type == null || type.length() == 0 )
			return("0");

		if(attribute == null || attribute.length() == 0 )
		{
			log.info("PTReport: GetSubDiffAvg: Invalid Attribute: " + attribute);
			ptError.setReportError("Invalid Attribute Name");
			return(null);
		}

		if(subAtt == null || subAtt.length() == 0 )
			subAtt = null;

		if(type.equals("date"))
			if(dateUnits == null || dateUnits.length() == 0 )
				dateUnits = "hours";

		try{
			QueryData tab = (QueryData) queryData;
			Object elem = null;
			Object table = null;
			long dif_int = 0;
			double dif_float = 0.0;
			int count = 0;
			int i = 0;
			while((elem = tab.getItem(i)) != null)
			{
				table = ((QueryItem)elem).getAssociated();
				if(table != null)
				{

					count += ((QueryData) table).getWithValueCountMultiples(attribute, subAtt);

					if(type.equals("int"))
						dif_int += ((QueryData) table).calDiffInt(attribute, subAtt, withGroup);

					if(type.equals("float"))
						dif_float += MathUtils.round(((QueryData) table).calDiffFloat(attribute, subAtt, withGroup),3);

					if(type.equals("date"))
						dif_float += ((QueryData) table).calDiffDate(attribute, subAtt, date, dateUnits, withGroup);

				}
				i++;
			}

			double avgFloat = MathUtils.round((MathUtils.divide(dif_float,count)),3);
			long avgInt = (long) MathUtils.divide(dif_int,count);


			if(type.equals("int"))
				return(Long.toString(avgInt));

			if(type.equals("float"))
				return(MathUtils.doubleToString(avgFloat));

			if(type.equals("date"))
				return(avgFloat + " " + dateUnits);


		}catch(Exception e)
		{
			log.info("PTReport: GetSubDiffAvg: " + e.getMessage());
			ptError.setReportError("Failed to get Attribute Diff Average");
			return(null);
		}
		return("0");
	}
    /**
     * Column maximum of differences delegated to QueryData.getDiffMax.
     */
    private String GetDiffMax(String attribute, String subAtt, String type, Date date, String dateUnits, boolean withGroup )
	{

		if(type == null || type.length() == 0 )
			type = "string";

		if(attribute == null || attribute.length() == 0 )
		{
			log.info("PTReport: GetDiffMax: Invalid Attribute: " + attribute);
			ptError.setReportError("Invalid Attribute Name");
			return(null);
		}

		if(subAtt == null || subAtt.length() == 0 )
			subAtt = null;

		try{
			QueryData tab = (QueryData) queryData;
			return(tab.getDiffMax(attribute,subAtt, type, date, dateUnits, withGroup));
		}catch(Exception e)
		{
			log.info("PTReport: GetDiffMax: " + e.getMessage());
			ptError.setReportError("Failed to get Attribute Diff Maximum");
			return(null);
		}
	}
    /**
     * Maximum across the associated tables. A table that returns the no-value marker
     * (Long.MIN_VALUE or Double.MIN_VALUE) is skipped.
     */
    private String GetSubDiffMax(String attribute, String subAtt, String type, Date date, String dateUnits, boolean withGroup )
	{

		if(type == null || type.length() == 0 )
			return("0");

		if(attribute == null || attribute.length() == 0 )
		{
			log.info("PTReport: GetSubDiffMax: Invalid Attribute: " + attribute);
			ptError.setReportError("Invalid Attribute Name");
			return(null);
		}

		if(subAtt == null || subAtt.length() == 0 )
			subAtt = null;

		try{
			QueryData tab = (QueryData) queryData;
			Object elem = null;
			Object table = null;
			// max_float starts at -Double.MAX_VALUE so any real value replaces it, and that
			// starting value is what marks "nothing found" below.
			long max_int = Long.MIN_VALUE;
			double max_float = -Double.MAX_VALUE;

			for(int i = 0; (elem = tab.getItem(i)) != null; i++)
			{
				table = ((QueryItem)elem).getAssociated();
				if(table != null)
				{
					if(type.equals("int"))
					{
						long temp_int = ((QueryData)table).subDiffMaxMinInt(attribute,subAtt,true,withGroup);
						if(temp_int == Long.MIN_VALUE)
							continue;

						if(temp_int > max_int)
							max_int = temp_int;
					}

					if(type.equals("float"))
					{
						double temp_float = ((QueryData)table).subDiffMaxMinFloat(attribute,subAtt,true, withGroup);
						if(temp_float == Double.MIN_VALUE)
							continue;

						if(temp_float > max_float)
							max_float = temp_float;
					}

					if(type.equals("date"))
					{
						double temp_float = ((QueryData)table).subDiffMaxMinDate(attribute,subAtt,date,dateUnits,true,withGroup);
						if(temp_float == Double.MIN_VALUE)
							continue;
						else
							if(temp_float > max_float)
								max_float = temp_float;
					}
				}
			}
			// The float result is rounded to three places before formatting, and the date result
			// carries no unit, unlike the sum and average forms.
			if(type.equals("int"))
				return(Long.toString(max_int));

			if(type.equals("float"))
				return(max_float == -Double.MAX_VALUE ? "0" : MathUtils.doubleToString(MathUtils.round(max_float,3)));

			if(type.equals("date"))
			{
				// The float and date paths map "no table contributed" to "0".
				if(max_float == -Double.MAX_VALUE)
					return("0");
				else
					return(MathUtils.doubleToString(MathUtils.round(max_float,3)));
			}

		}catch(Exception e)
		{
			log.info("PTReport: GetSubDiffMax: " + e.getMessage());
			ptError.setReportError("Failed to get Attribute Diff Maximum");
			return(null);
		}
		return("0");
	}
    /**
     * Column minimum of differences delegated to QueryData.getDiffMin.
     */
    private String GetDiffMin(String attribute, String subAtt, String type, Date date, String dateUnits, boolean withGroup )
	{

		if(type == null || type.length() == 0 )
			type = "string";

		if(attribute == null || attribute.length() == 0 )
		{
			log.info("PTReport: GetDiffMin: Invalid Attribute: " + attribute);
			ptError.setReportError("Invalid Attribute Name");
			return(null);
		}
		if(subAtt == null || subAtt.length() == 0 )
			subAtt = null;

		try{
			QueryData tab = (QueryData) queryData;
			return(tab.getDiffMin(attribute,subAtt, type, date, dateUnits, withGroup));
		}catch(Exception e)
		{
			log.info("PTReport: GetDiffMin: " + e.getMessage());
			ptError.setReportError("Failed to get Attribute Diff Minimum");
			return(null);
		}
	}

    /**
     * Mirror of GetSubDiffMax with MAX_VALUE starting values; a float result that stayed at the
     * start prints "0".
     */
    private String GetSubDiffMin(String attribute, String subAtt, String type, Date date, String dateUnits, boolean withGroup )
	{

		if(type == null || type.length() == 0 )
			return("0");

		if(attribute == null || attribute.length() == 0 )
		{
			log.info("PTReport: GetSubDiffMin: Invalid Attribute: " + attribute);
			ptError.setReportError("Invalid Attribute Name");
			return(null);
		}

		if(subAtt == null || subAtt.length() == 0 )
			subAtt = null;

		try{
			QueryData tab = (QueryData) queryData;
			Object elem = null;
			Object table = null;
			long min_int = Long.MAX_VALUE;
			double min_float = Double.MAX_VALUE;

			for(int i = 0; (elem = tab.getItem(i)) != null; i++)
			{
				table = ((QueryItem)elem).getAssociated();
				if(table != null)
				{
					if(type.equals("int"))
					{
						long temp_int = ((QueryData)table).subDiffMaxMinInt(attribute,subAtt,false, withGroup);
						if(temp_int == Long.MAX_VALUE)
							continue;

						if(temp_int < min_int)
							min_int = temp_int;
					}

					if(type.equals("float"))
					{
						double temp_float = ((QueryData)table).subDiffMaxMinFloat(attribute,subAtt,false, withGroup);
						if(temp_float == Double.MAX_VALUE)
							continue;

						if(temp_float < min_float)
							min_float = temp_float;
					}
					if(type.equals("date"))
					{
						double temp_float = ((QueryData)table).subDiffMaxMinDate(attribute,subAtt,date,dateUnits,false, withGroup);
						if(temp_float == Double.MAX_VALUE)
							continue;
						else
							if(temp_float < min_float)
								min_float = temp_float;
					}
				}
			}
			if(type.equals("int"))
				return(Long.toString(min_int));

			if(type.equals("float"))
				return(min_float == Double.MAX_VALUE ? "0" : MathUtils.doubleToString(min_float));

			if(type.equals("date"))
			{
				if(min_float == Double.MAX_VALUE)
					return("0");
				else
					return(MathUtils.doubleToString(MathUtils.round(min_float,3)));
			}

		}catch(Exception e)
		{
			log.info("PTReport: GetSubDiffMin: " + e.getMessage());
			ptError.setReportError("Failed to get Attribute Diff Minimum");
			return(null);
		}
		return("0");
	}

	/**
	 * INTERNAL
	 * 
	 * Checks the attribute passed for embedded colon character
	 * for cases where the canonical or internal name is being used.
	 * 
	 * @param attr The attribute to parse
	 * 
	 * @return	a String [] array of length 2, index 0 is the alias or
	 * 			standard PT attribute name, index 1 is the internal or
	 * 			canonical name.
	 */
	private static String [] parseAttrPair(String attr)
	{
		String [] result = new String[2];
		StringTokenizer tok = new StringTokenizer(attr,":");
		// Anything other than exactly two tokens keeps the whole string as the first name: "a:b"
		// gives a and b, "a" gives a and null, and "a:b:c" gives "a:b:c" and null. StringTokenizer
		// skips empty tokens, so ":b" counts one token and also stays whole.
		if ( tok.countTokens() != 2 )
		{
			result[0] = attr;
			result[1] = null;
		}
		else
		{
			result[0] = tok.nextToken();
			result[1] = tok.nextToken();
		}
		return( result );
	}

	/**
	 * Get the From date of the historical query
	 * @return Date
	 * @throws ParseException
	 */
    private Date getFromDate() throws ParseException
    {
        // Defaults to the current time when REPORT_FROM_DATE is absent; REPORT_FROM_DATE_FORMAT,
        // or the configured submit format, tells DateExpander how to read the value.
        Date fromDate = new Date();
        String fd = (String) getLocalParam("REPORT_FROM_DATE_FORMAT");
        if (fd == null || fd.length()==0)
            fd = ptDS.GetSubmitDateFormat();
        String dateStr = (String) getLocalParam("REPORT_FROM_DATE");
        if (dateStr != null && dateStr.length() > 0) {
            // setDateFormat is called on the DateExpander class, so the format is set again
            // immediately before each conversion.
            DateExpander.setDateFormat(fd);
            fromDate = DateExpander.generateRealDate(dateStr);
        }
        return fromDate;
    }

	/**
	 * Get the To date of the historical query
	 * @return Date
	 * @throws ParseException
	 */
    private Date getToDate() throws ParseException
    {
        // Unlike getFromDate the default is null; it reads REPORT_TO_DATE but parses it with
        // REPORT_FROM_DATE_FORMAT or the submit format.
        Date toDate = null;
        String fd = (String) getLocalParam("REPORT_FROM_DATE_FORMAT");
        if (fd == null || fd.length()==0)
            fd = ptDS.GetSubmitDateFormat();
        String dateStr = (String) getLocalParam("REPORT_TO_DATE");
        if (dateStr != null && dateStr.length() > 0) {
            DateExpander.setDateFormat(fd);
            toDate = DateExpander.generateRealDate(dateStr);
        }
        return toDate;
    }

    /**
     * Decides which kinds of log entry to show: an explicit SHOW_* local parameter wins ("true"
     * shows, any other value hides); without one, the user's global preference applies when set,
     * otherwise the kind is shown. For example no SHOW_NOTES and user_cr_notes "false" hides
     * notes, and RTF_FORMAT forces RTF whatever format was passed.
     */
    private String formatLog(String log, String format)
    {
    	boolean rtf = false;
    	boolean noTran;
    	boolean noMod;
    	boolean noNotes;
    	
        String tranFont = (String) getLocalParam("TRANSITION_FONT");
        String modFont = (String) getLocalParam("MODIFY_FONT");
        String notesFont = (String) getLocalParam("NOTE_FONT");
        Object flag = getLocalParam("RTF_FORMAT");
        String transitionParam = (String)getLocalParam("SHOW_TRANSITION_COMMENTS");
        String modifyParam = (String)getLocalParam("SHOW_MODIFY_EVENTS");
        String notesParam = (String)getLocalParam("SHOW_NOTES");
        if (flag != null)
        	rtf = true;
        noTran = transitionParam == null;
        noMod = modifyParam == null;
        noNotes = notesParam == null;
        boolean showTran = noTran ? true : transitionParam.equals("true");
        boolean showMod = noMod ? true : modifyParam.equals("true");
        boolean showNotes = noNotes ? true : notesParam.equals("true");
        if (noTran) {
        	String logTranParam = (String)getGlobalParam("user_cr_transitions");
        	showTran = (logTranParam == null) ? showTran : logTranParam.equals("true");
        }
        if (noMod) {
        	String logModParam = (String)getGlobalParam("user_cr_modifications");
        	showMod = (logModParam == null) ? showMod : logModParam.equals("true");
        }
        if (noNotes) {
        	String logNotesParam = (String)getGlobalParam("user_cr_notes");
        	showNotes = (logNotesParam == null) ? showNotes : logNotesParam.equals("true");
        }
        //Force the RTF format
        if (rtf) 
        	format = "RTF";
        return DbUtils.formatLog(log,
									         tranFont,
									         modFont,
									         notesFont,
									         showTran,
									         showMod,
									         showNotes,
									         format,
									         false);
    }

    /**
     * This checks to see if someone has simply used the job form name as the
     * relationship name or already specified using "is_" and "_of" to make it
     * a proper function.
     */
    private static final Pattern isXOfPattern;
    private static final Pattern hasXPattern;
    static {
    	// The patterns are compiled once for the class and shared by every
    	// buildRelationshipQueryString call.
    	isXOfPattern = Pattern.compile("^is_.*_of$");
    	hasXPattern = Pattern.compile("^has_.*");
    }
    /**
     * Turns a relationship name and source into a query call: "parent" with source "12" gives
     * is_parent_of('12' followed by a tab and ")", while names already matching is_..._of or
     * has_... are used as given. If either argument is null the result is null, leaving
     * run_immediate_report without a relationship query.
     */
    private static String buildRelationshipQueryString(String relName, String relSrcItem)
    {
    	if (null == relName || null == relSrcItem) {
    		return null;
    	} else {
    		
    		String s;
    		if(isXOfPattern.matcher(relName).matches() || hasXPattern.matcher(relName).matches())
    			s = relName;
    		else
    			s = "is_" + relName + "_of";
    		
    		return s + "('" + relSrcItem + "'\t)";
    	}
    }
    
    /**
     * Links carry the session token unless the user has no application id and
     * REPORT_LINKS_USE_TOKEN is absent or "false"; for example a null appID with
     * REPORT_LINKS_USE_TOKEN "true" still uses the token.
     */
    private boolean canUseTokenInLink() {
    	boolean result = true;
    	String useToken = (String) getGlobalParam("REPORT_LINKS_USE_TOKEN");
        useToken = (useToken == null) ? "false" : useToken;
        if ((this.appID == null) && useToken.equals("false")) {
			result = false;
        }
        return result;
    }
    
    /**
     * Database of the QueryItem in queryData; CONVERT_SLASHES, whatever its value, runs it through
     * StringUtils.convertChar first.
     */
    private String getReportItemLocationDatabase() {
    	String db = ((QueryItem)queryData).getDatabase();
    	if (getLocalParam("CONVERT_SLASHES") != null) {
    		db = StringUtils.convertChar(db, "\\\\", "|");
    	} 
    	return db;
    }
    
    /**
     * Runs a configurable inline report and returns its output.
     * The query is either INLINE_IMMEDIATE_QUERY_STRING or a relationship query
     * built from INLINE_IMMEDIATE_RELATIONSHIP_NAME and
     * INLINE_IMMEDIATE_RELATIONSHIP_SOURCE.
     *
     * This is very similar to "Run Now" and even uses the ReportRunner class.
     *
     * Locals
     *  INLINE_IMMEDIATE_QUERY_STRING
     *  INLINE_IMMEDIATE_RELATIONSHIP_SOURCE
     *  INLINE_IMMEDIATE_RELATIONSHIP_NAME
     *  INLINE_IMMEDIATE_NO_MAIN
     *  INLINE_IMMEDIATE_EMPTY_STRING
     *  INLINE_IMMEDIATE_ERROR_VALUE
     *  INLINE_IMMEDIATE_USE_LOCATION_DATABASE
     *	INLINE_IMMEDIATE_EMPTY_RESULTS_TEMPLATE
     *  REPORT_LINKS_USE_TOKEN
     *
     * @return The contents of the report file written by ReportRunner, or the
     * value of INLINE_IMMEDIATE_ERROR_VALUE on a fatal report error.
     */
    private String run_immediate_report() {
        String fileNamePath = null;
        String reportRC = ""; 
        // INLINE_IMMEDIATE_NO_MAIN is read twice: its presence sets exclude_main, and its value is
        // also passed to ReportRunner as a separate string.
        boolean exclude_main = getLocalParam("INLINE_IMMEDIATE_NO_MAIN") != null;
        String empty_string = (String) getLocalParam("INLINE_IMMEDIATE_EMPTY_STRING");
        String empty_string_no_form = (String) getLocalParam("INLINE_IMMEDIATE_NO_MAIN");
		String error_value = (String) getLocalParam("INLINE_IMMEDIATE_ERROR_VALUE");
		String empty_results_template = (String) getLocalParam("INLINE_IMMEDIATE_EMPTY_RESULTS_TEMPLATE");

        // CVID_LIST is turned into CV objects by RequestParameters.transformCVIDList and handed to
        // ReportRunner.
        String restrictCVIDs = (String)getGlobalParam("CVID_LIST");
        CV restrictCVs[] = RequestParameters.transformCVIDList(restrictCVIDs);
        String inlineQueryString = (String) getLocalParam("INLINE_IMMEDIATE_QUERY_STRING");
        String relationshipQuery = buildRelationshipQueryString((String) getLocalParam("INLINE_IMMEDIATE_RELATIONSHIP_NAME"),
        								(String) getLocalParam("INLINE_IMMEDIATE_RELATIONSHIP_SOURCE"));
        // An explicit query string takes precedence over the relationship query; both may be null,
        // in which case the report's configured query is used.
        String finalQuery = null != inlineQueryString ? inlineQueryString : relationshipQuery;
        
        QueryItem contextItem = null; 
        
        if( queryData != null )
        	contextItem = (QueryItem)queryData;
        
        
        RequestParameters params = new RequestParameters();

        // The nested request is marked as an inline report, so its own templates can tell they are
        // running inline.
        params.addParameter("INLINE_IMMEDIATE_REPORT", Boolean.TRUE.toString());
        
        // Every global parameter whose value is a String is copied into the request, so the token,
        // role, user and database reach the runner; non-string globals such as PT_ERROR and
        // QUERY_DATA are left out.
        Enumeration enGlobals = this.enumGlobalParams();
		while (enGlobals.hasMoreElements()) {
			String key = (String)enGlobals.nextElement();
			Object val = this.getGlobalParam(key);
			if (val instanceof String)
				params.addParameter(key, (String)val);
				
		}
        
        // The key attributes of the surrounding item are passed only when there is a query to run,
        // making them available to that query.
        if (contextItem != null && finalQuery != null) {
        	String pn = contextItem.getOrCreateAttribute("problem_number").getValue();
        	if (pn != null)
        		params.addParameter("problem_number", pn);
        	String tn = contextItem.getOrCreateAttribute("task_number").getValue();
        	if (tn != null)
        		params.addParameter("task_number", tn);
        	String cvid = contextItem.getOrCreateAttribute("cvid").getValue();
        	if (cvid != null)
        		params.addParameter("cvid", cvid);
        	String rel_cvid_str = contextItem.getOrCreateAttribute("instance").getValue();
        	if (null != rel_cvid_str) 
        		params.addParameter("instance", rel_cvid_str);
        }

        // A context instance attribute is added after any instance value taken from the item.
        if (null != contextData) {
        	FormAttribute instance_attr = contextData.getContextDataAttribute("instance");
        	if (null != instance_attr) {
        		params.addParameter("instance", instance_attr.getValue());
        	}
        }

		int queryCfgType;
		// Both the report and the query configuration are looked up at system level through
		// SystemData.ID_SYSTEM.
		queryCfgType = SystemData.ID_SYSTEM;
		params.addParameter("REPORT_CONFIG_TYPE", String.valueOf(queryCfgType));
		params.addParameter("QUERY_CONFIG_TYPE", String.valueOf(queryCfgType));

		// Tell the report whether its links may use the token
		String reportLinksUseToken  = (String)getLocalParam("REPORT_LINKS_USE_TOKEN");
		// Any value of the local flag, even "false", becomes "true" here; only an absent flag
		// gives "false".
		reportLinksUseToken = (null == reportLinksUseToken) ? "false" : "true"; 
		params.addParameter("REPORT_LINKS_USE_TOKEN", reportLinksUseToken);
		String from_db_path = (String) this.getGlobalParam("from_db_path");
        try{
			// The report's configuration supplies the export form, which becomes the extension of
			// the output file.
			ConfigEntry configEntry = PTUtility.getSystemData().GetRelReportItem(reportName, token, queryCfgType, ptError);
			String exportForm = configEntry.GetExportForm();			
			// from_db_path becomes QUERY_DBS when the local flag asks for it, or when the query in
			// use (explicit, relationship, or the report's configured query) contains
			// is_associated_cv_of( or has_associated_cv(.
			if (null != from_db_path) {
				if ((String)getLocalParam("INLINE_IMMEDIATE_USE_LOCATION_DATABASE") != null) {
                    params.addParameter("QUERY_DBS", from_db_path);
				} else {
					if ( finalQuery != null ) {
						if ((finalQuery.indexOf("is_associated_cv_of(") != -1) ||
							(finalQuery.indexOf("has_associated_cv(") != -1)) {
							params.addParameter("QUERY_DBS", from_db_path);
						}
					} else {
						String qryFile = configEntry.GetQuery();
						ConfigEntry qe = PTUtility.getSystemData().GetQueryEntry(qryFile);
						String qry = qe.GetQryString();
						if ((qry.indexOf("is_associated_cv_of(") != -1) ||
							(qry.indexOf("has_associated_cv(") != -1)) {
							params.addParameter("QUERY_DBS", from_db_path);
						}
					}
				}
			}			
						
            ReportRunner rr = null;
            try{
			    // The output name is <user>_<database id>_<MM_dd_yyyy_HH_mm_ss
			    // stamp>_<report>.<export form>, then filtered by DbUtils.FileNameFilter before
			    // use.
			    String oFileName = user + "_" + PTUtility.getSystemData().getDatabaseID(database) + "_" + DateUtils.fileNameDateStamp("MM_dd_yyyy_HH_mm_ss") + "_" + reportName + "." + exportForm;
                oFileName = DbUtils.FileNameFilter(oFileName);
                fileNamePath = oFileName;

                // The runner is registered as a long request, and the finally block ends that
                // request even if construction or run throws.
                LongRequest request = RequestTracker.instance().beginRequest( this.userInfo, "<inline report request>");
                try {
                	rr = new ReportRunner(oFileName, reportName, exportForm, params, finalQuery, exclude_main, empty_string, empty_string_no_form, restrictCVs, false, request);
                	rr.setEmptyResultsTemplate(empty_results_template);
                	rr.run();
                } finally {
                	RequestTracker.instance().endRequest(request);
                }
                
            } 
            catch (Exception e) {
            	log.error("Build Report Failed", e);
                ptError.setReportError("Build Report Failed");
            }  
            
			// On a fatal report error, return INLINE_IMMEDIATE_ERROR_VALUE when it is set.
			if ( (rr != null) && rr.hasFatalError() && (error_value != null) )
			{
				reportRC = error_value;
			}
			else
			{
		        // Otherwise the report file is read from the user's workspace directory with the
		        // configured charset, and then the file and its _lck companion are deleted.
		        String reportFilePath = PTUtility.getWsfilesDir(user) + fileNamePath;
				reportRC = PTUtility.loadFile(reportFilePath,ptDS.GetJavaStringCharSet());
                new File(reportFilePath).delete();
                new File(reportFilePath+"_lck").delete();
			}

		} catch(Exception e){
			log.info("PTReport: Inline Immediate Report: " + e.getMessage());
			// Failures reading configuration or the output file become a general error from
			// resource key java0120 naming the report, and the text gathered so far, usually "",
			// is returned.
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0120", reportName));
		}

		return reportRC;
    }

	/**
	 * This method returns the date to be added to the report. Using the default
	 * reports format, or the format given in REPORT_DATE_FORMAT.
	 * 
	 * @return Current date inside the report file.
	 */
	private String getReportDate() {
		String format = (String) getLocalParam("REPORT_DATE_FORMAT");
		String encoding = (String) getLocalParam("REPORT_ENCODING");

		// Falls back to the configured reports format when REPORT_DATE_FORMAT is missing or empty.
		if (format == null || format.length() == 0)
			format = ptDS.GetReportsFormat();
		try {
			CsDateFormat sdf = new CsDateFormat(format);
			String dateStr = sdf.format(new Date());
			dateStr = StringUtils.encodeString(dateStr, encoding);
			return (dateStr);
		} catch (NullPointerException e) {
			log.info("REPORT_DATE: Unable to format date according to format specifier");
			return (new Date().toString());
		}
	}

	/**
	 * Builds a base string for report tags (typically <A>) from a prefix
	 * and an index.
	 */
	public static String getReportTag(String s, int ii)
	{
	   // For example ("ATTRIBUTES_", 2) gives "ATTRIBUTES_2", the naming GetReportData uses for
	   // per-level parameters.
	   return(s+ii);
	}

	/**
	 * Builds the tooltip from resource strings: with an empty modifiable-in value only the
	 * database label fills searchResultsMouseOverSimple, otherwise the label, the modifiable_in
	 * alias and the value fill ObjectHyperLinkMouseOver. displayedValue must not be null, because
	 * its length is read first.
	 */
	private String createMouseOverText(String databaseName, String displayedValue) {
		String dbDisplayName = ServiceLocator.databaseInfoProvider().getDatabase(databaseName).getLabel();
		String alias="";
		String ext_rc = null;
		ConfigEntry  attribute = PTUtility.getSystemData().GetAttributeEntry("modifiable_in");
		if ( displayedValue.length() == 0 )
		{
			ext_rc = PTUtility.getSystemData().getResourceString("searchResultsMouseOverSimple",dbDisplayName);
		}
		else
		{
			if (attribute != null)
				alias = attribute.GetAlias(null);
			String subs[] = { dbDisplayName, alias, displayedValue };
			ext_rc = PTUtility.getSystemData().getResourceString("ObjectHyperLinkMouseOver", subs);
		}

		return ext_rc;
	}
	

}
