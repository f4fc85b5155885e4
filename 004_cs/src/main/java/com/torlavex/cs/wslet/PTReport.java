package com.torlavex.cs.wslet;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.ConfigFile;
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
	private final String REPORT_ITEM_LOCATION_DATABASE				= "REPORT_ITEM_LOCATION_DATABASE";
	
	private final String INLINE_IMMEDIATE_USE_LOCATION_DATABASE		= "INLINE_IMMEDIATE_USE_LOCATION_DATABASE";

////***********************************************************************************
//// All Privately Defined Member Variables
////***********************************************************************************
	private Object queryData;
	private String role;
	private String token;
	private String database;
	private String user;
	private UserInfo userInfo;
	private String appID;

	private PTError ptError;
	private OutputStreamWriter rptOutputStream;
	private String reportName;
	
	private ContextData contextData;
	
	/**
	 * The attribute configuration is taken from system data when the object is constructed.
	 */
	private ConfigFile ptDS = PTUtility.getSystemData().GetPTDataStruct();

//***********************************************************************************
// Parse Method
//***********************************************************************************
	@Override
	protected String 
		doRun()
	{
		// Branches that return early bypass this default.
		String output = "";

		//****************************************************************
		// Check for Fatal Errors
		ptError = (PTError)getGlobalParam("PT_ERROR");
		role	= (String)getGlobalParam("role");
		token	= (String)getGlobalParam("token");
		user	= (String)getGlobalParam("user");
		database= (String)getGlobalParam("database");
		try{
			userInfo = (new CcmApi()).GetActiveUserInfo(token);
			appID = userInfo.getAppID();
		}
		catch(CcmApiException e){
			// A failed user lookup leaves appID null and does not stop the render.
			appID = null;
			log.info("GetActiveUserInfo Exception: "+e.getMessage());
		}	
		// The user lookup above runs before this check. Without an error holder nothing can be
		// reported, so rendering stops.
		if (null==ptError) return null;
		
		int ctrlType = getControlType(); 
		// Report Control Checking Block
		if (ctrlType == 350) {
			// The offline branch is chosen before the input checks below, so it runs even with no
			// query data or output stream; it passes whatever the queryData field holds at this
			// point, since the field is only reassigned further down.
			return OfflineWarning.renderWslet(ptError.getOfflineDatabases(), (QueryData) queryData, getLocalParams());
		}
		
		queryData = getGlobalParam("QUERY_DATA");						// Raw Data to TemplateParser into Report
		reportName = (String)getLocalParam("INLINE_IMMEDIATE_REPORT");
		rptOutputStream = (OutputStreamWriter)getGlobalParam("BUFFER_FILE");	// FileStream to Report
		
		// Without query data or an inline report name there is nothing to render. A non-empty name
		// with no query data continues, for the inline immediate report.
		if (queryData==null && reportName == null) return null;		// Nothing to Process
		if (queryData==null && reportName != null && reportName.length()==0) {
			log.info("PTReport: Undefined Report");
			ptError.setReportError("Undefined Report");
			return null;
		}
				
		if (ptError.isFatalError()) return null;							// Severe Failure
		// An output stream is required only when there is query data to write.
		if (queryData != null && rptOutputStream == null) return null;		// Output not Specified

		contextData 		= (ContextData) getGlobalParam("CONTEXT_DATA");
		// An empty context counts as absent, so LoadReportTemplate creates a new one.
		if (contextData != null && contextData.size()==0) contextData = null;

		//****************************************************************
		// Perform the Given Task
		switch(ctrlType)
		{
			case 22:
				output = ParseHeader(); 	
				if (ptError.isFatalError())
				{
					ptError.appendMessage("Failed to Parse the Report Header");
					output = null;
				}
				break;
				
			case 23:
				// With empty results the stored message is returned directly and skips the null
				// check at the end. Debug logging returns the whole message; otherwise only the
				// first one is returned.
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
				// With empty results the count is "0" and nothing is computed.
				if(ptError.isEmptyResults()) {
					output = "0";
					break;
				}
				// The range text is used only when all three incremental values are present, for
				// example "(1-50) of 200". Otherwise the full count is computed.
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
				output = GetSubGroupCount((String)getLocalParam("GROUP_BY"));		
				if (ptError.isFatalError())
				{
					ptError.appendMessage("Failed to get the Sub-Report Group Count");
					output = null;
				}
				break;
			
			case 30:
                // Exceptions from GetGroupBy are caught and turned into a report error instead of
                // propagating.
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
				
			// The date has no fatal-error check, so it is returned as produced.
			case 121:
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
					// Any exception, such as a missing attribute entry, is reported as an alias
					// failure.
					output = ptDS.GetAttributeEntry((String)(String)getLocalParam("REPORT_ATTR_ALIAS")).GetAlias(role);
				}
				catch (Exception PE) {
					log.info("PTReport: REPORT_ATTR_ALIAS: "+PE.getMessage());
					ptError.setReportError("Failed to get the Attribute Alias");
					output = null;
				}				
				break;

			// A final int field with a constant initializer is a compile-time constant, so it can
			// serve as a case label here.
			case id_REPORT_ITEM_LOCATION_DATABASE:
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
				
			// With empty results the image area renders as an empty string rather than as an
			// error.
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
				output = reportCharting(false);
				break;
		
			case 27:
				output = reportCharting(true);
				break;
				
			case 249:
				output = reportDualAttrChart(false);
				break;
		
			case 250:
				output = reportDualAttrChart(true);
				break;

			case 235:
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
				
			// This case also handles -1, which getControlType returns when no known key is set.
			default:											// Nothing Defined
				log.info("PTReport: Invalid Report Option");
				ptError.setReportError("Invalid Report Identifier");
				output = null;
				break;
		}
				
		// Every branch that ends with null also records this generic failure, after any
		// branch-specific message.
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
		if (queryData==null)									// Bad Query Data
		{
			log.info("LoadReportTemplate: No Query Data");
			ptError.setReportError("No Query Data");
			return null;
		}
		
		if (reportName==null || reportName.length() == 0)		// No Filename Passed
		{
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
			// Hashtable rejects null values, so a null role, token, database, user or global
			// parameter makes put throw. That lands in the catch below as "Failed to Load the
			// Template". Only long_request_id is guarded against this.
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
			if (null != request_id) {
				runTimeData.put("long_request_id", request_id);
			}
			runTimeData.put("REPORT_LINKS_USE_TOKEN", getGlobalParam("REPORT_LINKS_USE_TOKEN"));
			
			
			TemplateParser tp = new TemplateParser();
			// The template path is the reports directory string with the name appended as is; no
			// separator is added.
			tp.evaluate(runTimeData, new File(PTUtility.getReportsDir()+reportName), rptOutputStream);
				
			if (ptError.isFatalError())
			{
				ptError.appendMessage("Failed to Parse the Template");
				return null;
			}
			
			// An empty string tells doRun the template was written to the output stream; null
			// means failure.
			return "";									// Template Parsed
		}
		catch (Exception E)
		{
			log.error("LoadReportTemplate Exception: ", E);
			ptError.setReportError("Failed to Load the Template");
			return null;
		}
	}

	// Return the control type identification number
	private int getControlType() {
		// The first local parameter that is present decides the control type, so the order of this
		// chain matters. REPORT_DETAILS wins over every other key, and INLINE_IMMEDIATE_REPORT
		// only counts when none of the keys above it are set. Returns -1 when no key matches,
		// which doRun reports as an invalid identifier.
		if ((String)(String)getLocalParam("REPORT_DETAILS") != null) {					// Return Report Details
			return 108;
		} else if ((String)(String)getLocalParam("REPORT_AUTO_ATTR_VALUE") != null) {	// Auto Report
        	return 93;
		} else if ((String)(String)getLocalParam("REPORT_AUTO_ATTR_NAME") != null) {	// Auto Report_Attrs
        	return 92;
		} else if ((String)(String)getLocalParam("REPORT_SPAN_ATTR_VALUE") != null) {	// Report_Attrs
        	return 174;
		} else if ((String)(String)getLocalParam("REPORT_SPAN_ATTR_NAME") != null) {	// Report_Attrs
			return 175;
		} else if ((String)(String)getLocalParam("REPORT_ALLOW_MODIFY") != null) {//if Report Modify Links and Units are allow to display
			return 25;
		} else if ((String)(String)getLocalParam("REPORT_CHECKBOX") != null) {	// Bulk transition checkbox
			return 239;
		} else if ((String)(String)getLocalParam("REPORT_AUTO_GENERATE") != null) {	// Auto Report
        	return 91;
		} else if ((String)(String)getLocalParam("REPORT_LOG") != null) {		// User Info Log Struct
			return 163;
		} else if (getLocalParam("OFFLINE_DATABASES") != null) {
			return 350;
		} else if ((String)(String)getLocalParam("GET_REPORT_DATA") != null) {	// Return Report Parameters
			return 136;
        } else if ((String)(String)getLocalParam("REPORT_TITLE") != null) {		// Return Report Title
			return 120;
		} else if ((String)(String)getLocalParam("REPORT_HEADER") != null) {	// Parse Header and return
			return 22;
		} else if ((String)(String)getLocalParam("REPORT_ATTRS") != null) {	// Parse Attrs & loop
			return 23;	
		} else if ((String)(String)getLocalParam("REPORT_FOOTER") != null) {	// Parse Footer and return
			return 97;
        } else if ((String)(String)getLocalParam("REPORT_DATE") != null) {		// Return Report Date && Time
			return 121;
		} else if ((String)(String)getLocalParam("REPORT_COUNT") != null) {	// Return Record Count
			return 28;
		} else if ((String)(String)getLocalParam("REPORT_REPORTNAME") != null) {		// Return Report Name
			return 94;
		} else if ((String)(String)getLocalParam("REPORT_QUERYNAME") != null) {	// Return Query Name
			return 73;
		} else if ((String)(String)getLocalParam(REPORT_ITEM_LOCATION_DATABASE) != null) {	// Return Item Location Database
			return id_REPORT_ITEM_LOCATION_DATABASE;
		} else if((String)(String)getLocalParam("INLINE_IMMEDIATE_REPORT") != null) {
			return 235;
		} else if ((String)(String)getLocalParam("REPORT_ATTR_ALIAS") != null) {	// Attribute Name for User alias
			return 135;
        } else if ((String)(String)getLocalParam("REPORT_LABELS") != null) {		// Parse Labels
			return 176;
		} else if ((String)(String)getLocalParam("REPORT_IMAGE") != null) {	// Parse Image
			return 24;
		} else if ((String)(String)getLocalParam("REPORT_GROUP_COUNT") != null) {	// Get Number of Groups
			return 29;
		} else if ((String)(String)getLocalParam("REPORT_CHART") != null) {	// 1D Charting
			return 26;
		} else if ((String)(String)getLocalParam("REPORT_GROUP_CHART") != null) {	// Multi 1D Charting
			return 27;
		} else if ((String)(String)getLocalParam("REPORT_DUAL_ATTR_CHART") != null) {	// 2D Charting
			return 249;
		} else if ((String)(String)getLocalParam("REPORT_GROUP_DUAL_ATTR_CHART") != null) {	// Multi 2D Charting
			return 250;
		} else if ((String)(String)getLocalParam("REPORT_GROUP_BY") != null) {	// Get Top Group Attr Name
			return 30;
		} else if ((String)(String)getLocalParam("REPORT_QUERYSTRING") != null) {	// Get Query String
			return 74;
		} else if ((String)(String)getLocalParam("REPORT_AUTO_GENERATE_LABELS") != null) {	// Auto Labels Report
        	return 177;
		} else if ((String)(String)getLocalParam("REPORT_SUM") != null) {
			return 187;
		} else if ((String)(String)getLocalParam("REPORT_ATTR_VALUE_COUNT") != null) {
			return 188;
		} else if ((String)(String)getLocalParam("REPORT_AVG") != null) {
			return 189;
		} else if ((String)(String)getLocalParam("REPORT_MAX") != null) {
			return 190;
		} else if ((String)(String)getLocalParam("REPORT_MIN") != null) {
			return 191;
		} else if ((String)(String)getLocalParam("REPORT_DIFF") != null) {
			return 192;
		} else if ((String)(String)getLocalParam("REPORT_DIFF_SUM") != null) {
			return 114;
		} else if ((String)(String)getLocalParam("REPORT_DIFF_AVG") != null) {
			return 115;
		} else if ((String)(String)getLocalParam("REPORT_DIFF_MAX") != null) {
			return 116;
		} else if ((String)(String)getLocalParam("REPORT_DIFF_MIN") != null) {
			return 117;
		} else if ((String)(String)getLocalParam("REPORT_SUB_DIFF_SUM") != null) {
			return 194;
		} else if ((String)(String)getLocalParam("REPORT_SUB_DIFF_AVG") != null) {
			return 195;
		} else if ((String)(String)getLocalParam("REPORT_SUB_DIFF_MAX") != null) {
			return 196;
		} else if ((String)(String)getLocalParam("REPORT_SUB_DIFF_MIN") != null) {
			return 197;
		} else if ((String)(String)getLocalParam("REPORT_SUB_SUM") != null) {
			return 109;
		} else if ((String)(String)getLocalParam("REPORT_SUB_ATTR_VALUE_COUNT") != null) {
			return 186;
		} else if ((String)(String)getLocalParam("REPORT_SUB_AVG") != null) {
			return 110;
		} else if ((String)(String)getLocalParam("REPORT_SUB_MAX") != null) {
			return 111;
		} else if ((String)(String)getLocalParam("REPORT_SUB_MIN") != null) {
			return 112;
		} else if ((String)(String)getLocalParam("REPORT_SUB_COUNT") != null) {	// Get Sub Report Record Count
			return 113;
		} else if ((String)(String)getLocalParam("REPORT_SUB_GROUP_COUNT") != null) {	// Get Sub Report Group Count
			return 193;
		}
		return -1;
	}
	
	private String reportCheckBox(){
		
		Object localObject = null;
		StringBuilder returnStr = new StringBuilder("");
		
        String checkBoxType = (String)(String)getLocalParam("REPORT_CHECKBOX");
        String objectType;
        QueryItem reportData = (QueryItem)queryData;
		
		// CR tables keep the status in "crstatus", other objects in "status"
		switch(reportData.getParent().getQueryObjectType()){
			case 17:
				objectType = "crstatus";
				break;
			default:
				objectType = "status";
		}		
		String crStatus = reportData.getOrCreateAttribute(objectType).getValue();
		
		// The checkbox value is "status|cv", for example "open|42". Both parts are escaped because
		// the attribute is single-quoted.
		returnStr.append("<INPUT TYPE=CHECKBOX NAME='bulkTrans' VALUE='");
		returnStr.append(escapeHtml(crStatus));
		returnStr.append("|");
		returnStr.append(escapeHtml(String.valueOf(reportData.getCv())));             
		returnStr.append("' OnClick='checkbox_onClick(this)'>");
		
        // a label may follow the check box: "%status" shows the status value,
        // any other value is shown as given
        if (checkBoxType != null) {
        	// The match is case-insensitive, so "%Status" also shows the escaped status value.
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
		String relativeUrl = web ? PTUtility.getPTweb() : PTUtility.getPTaction();
		
		// relative links configured
		if ("relative".equalsIgnoreCase(PTUtility.getSystemData().GetGeneratedLinks())) {
			QueryItem qi = (QueryItem) queryData;
			// only HTML reports can use relative paths
			if (!"HTML".equalsIgnoreCase(qi.getParent().getReportFormat()))
				relativeUrl = PTUtility.getBaseUrl()+relativeUrl;
		}
		
		return relativeUrl;
	}
}
