package com.torlavex.cs.wslet;

import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.report.QueryData;
import com.torlavex.cs.report.QueryItem;
import com.torlavex.cs.report.ReportRunner;
import com.torlavex.cs.request.LongRequest;
import com.torlavex.cs.request.RequestTracker;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.ContextData;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.MathUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringUtils;
import com.torlavex.cs.util.date.CsDateFormat;
import com.torlavex.cs.util.date.DateExpander;
import com.torlavex.cs.util.date.DateUtils;

import java.io.File;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class PTReport extends Wslet {

    static final Logger log = Logger.getLogger(PTReport.class);

	private Object queryData;
	private String token;
	private String database;
	private String user;
	private UserInfo userInfo;
	private String appID;
	private PTError ptError;
	private String reportName;
	private ContextData contextData;

	private ConfigFile ptDS  = PTUtility.getSystemData().GetPTDataStruct();

    /**
     * Averages a difference over the tables associated with each top-level item. An empty type
     * returns "0" without touching the data, an empty attribute returns null and records a report
     * error, and a type other than int, float or date falls through to "0".
     */
    private String GetSubDiffAvg(String attribute, String subAtt, String type, Date date, String dateFormat, boolean NonBlank )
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
			if(dateFormat == null || dateFormat.length() == 0 )
				dateFormat = "hours";

		try{
			QueryData tab = (QueryData) queryData;
			Object elem = null;
			Object table = null;
			long dif_int = 0;
			double dif_float = 0.0;
			int count = 0;
			int i = 0;
			// Items are read by index until getItem returns null, so the list is assumed to have
			// no gaps.
			while((elem = tab.getItem(i)) != null)
			{
				table = (QueryData)((QueryItem)elem).getAssociated();
				if(table != null)
				{

					// The divisor adds up value counts from every associated table, not the number
					// of tables.
					count += ((QueryData) table).getWithValueCountMultiples(attribute, subAtt);

					if(type.equals("int"))
						dif_int += ((QueryData) table).calDiffInt(attribute, subAtt, NonBlank);

					if(type.equals("float"))
						dif_float += MathUtils.round(((QueryData) table).calDiffFloat(attribute, subAtt, NonBlank),3);

					if(type.equals("date"))
						dif_float += ((QueryData) table).calDiffDate(attribute, subAtt, date, dateFormat, NonBlank);

				}
				i++;
			}

			double avgFloat = MathUtils.round((MathUtils.divide(dif_float,count)),3);
			// The cast truncates toward zero, e.g. a sum of 7 over a count of 2 gives 3.
			long avgInt = (long) MathUtils.divide(dif_int,count);


			if(type.equals("int"))
				return(Long.toString(avgInt));

			if(type.equals("float"))
				return(MathUtils.doubleToString(avgFloat));

			if(type.equals("date"))
				return(avgFloat + " " + dateFormat);


		}catch(Exception e)
		{
			log.info("PTReport: GetSubDiffAvg: " + e.getMessage());
			ptError.setReportError("Failed to get Attribute Diff Average");
			return(null);
		}
		return("0");
	}
    private String GetDiffMax(String attribute, String subAtt, String type, Date date, String dateFormat, boolean NonBlank )
	{

		// Unlike the Sub variants, an empty type here falls back to "string" instead of returning
		// "0".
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
			return(tab.getDiffMax(attribute,subAtt, type, date, dateFormat, NonBlank));
		}catch(Exception e)
		{
			log.info("PTReport: GetDiffMax: " + e.getMessage());
			ptError.setReportError("Failed to get Attribute Diff Maximum");
			return(null);
		}
	}
    /**
     * Maximum across the associated tables. A table that returns the starting sentinel
     * (Long.MIN_VALUE or Double.MIN_VALUE) is skipped.
     */
    private String GetSubDiffMax(String attribute, String subAtt, String type, Date date, String dateFormat, boolean NonBlank )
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
			long max_int = Long.MIN_VALUE;
			double max_float = Double.MIN_VALUE;

			for(int i = 0; (elem = tab.getItem(i)) != null; i++)
			{
				table = (QueryData) ((QueryItem)elem).getAssociated();
				if(table != null)
				{
					if(type.equals("int"))
					{
						long temp_int = ((QueryData)table).subDiffMaxMinInt(attribute,subAtt,true,NonBlank);
						// This continue, like the others, skips the remaining type checks; they
						// are exclusive, so nothing is lost.
						if(temp_int == Long.MIN_VALUE)
							continue;

						if(temp_int > max_int)
							max_int = temp_int;
					}

					if(type.equals("float"))
					{
						double temp_float = ((QueryData)table).subDiffMaxMinFloat(attribute,subAtt,true, NonBlank);
						if(temp_float == Double.MIN_VALUE)
							continue;

						if(temp_float > max_float)
							max_float = temp_float;
					}

					if(type.equals("date"))
					{
						double temp_float = ((QueryData)table).subDiffMaxMinDate(attribute,subAtt,date,dateFormat,true,NonBlank);
						if(temp_float == Double.MIN_VALUE)
							continue;
						else
							if(temp_float > max_float)
								max_float = temp_float;
					}
				}
			}
			if(type.equals("int"))
				return(Long.toString(max_int));

			if(type.equals("float"))
				return(MathUtils.doubleToString(MathUtils.round(max_float,3)));

			if(type.equals("date"))
			{
				// Only the date path maps "no table contributed" to "0".
				if(max_float == Double.MIN_VALUE)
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
    private String GetDiffMin(String attribute, String subAtt, String type, Date date, String dateFormat, boolean NonBlank )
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
			return(tab.getDiffMin(attribute,subAtt, type, date, dateFormat, NonBlank));
		}catch(Exception e)
		{
			log.info("PTReport: GetDiffMin: " + e.getMessage());
			ptError.setReportError("Failed to get Attribute Diff Minimum");
			return(null);
		}
	}

    /**
     * Minimum across the associated tables, mirroring GetSubDiffMax with Long.MAX_VALUE and
     * Double.MAX_VALUE as the sentinels.
     */
    private String GetSubDiffMin(String attribute, String subAtt, String type, Date date, String dateFormat, boolean NonBlank )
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
				table = (QueryData) ((QueryItem)elem).getAssociated();
				if(table != null)
				{
					if(type.equals("int"))
					{
						long temp_int = ((QueryData)table).subDiffMaxMinInt(attribute,subAtt,false, NonBlank);
						if(temp_int == Long.MAX_VALUE)
							continue;

						if(temp_int < min_int)
							min_int = temp_int;
					}

					if(type.equals("float"))
					{
						double temp_float = ((QueryData)table).subDiffMaxMinFloat(attribute,subAtt,false, NonBlank);
						if(temp_float == Double.MAX_VALUE)
							continue;

						if(temp_float < min_float)
							min_float = temp_float;
					}
					if(type.equals("date"))
					{
						double temp_float = ((QueryData)table).subDiffMaxMinDate(attribute,subAtt,date,dateFormat,false, NonBlank);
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
				return(MathUtils.doubleToString(min_float));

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
		// Only exactly two tokens split the name. "a:b:c" and ":b" are kept whole with no internal
		// name. StringTokenizer drops empty tokens, so "a::b" still splits into "a" and "b".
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
        // With no REPORT_FROM_DATE the start defaults to now, while getToDate returns null.
        Date fromDate = new Date();
        String fd = (String) getLocalParam("REPORT_FROM_DATE_FORMAT");
        if (fd == null || fd.length()==0)
            fd = ptDS.GetSubmitDateFormat();
        String dateStr = (String) getLocalParam("REPORT_FROM_DATE");
        if (dateStr != null && dateStr.length() > 0) {
            // The parse format is set on DateExpander before each call, so it must come right
            // before generateRealDate.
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
        Date fromDate = null;
        // The to-date is parsed with REPORT_FROM_DATE_FORMAT too; there is no separate to-date
        // format.
        String fd = (String) getLocalParam("REPORT_FROM_DATE_FORMAT");
        if (fd == null || fd.length()==0)
            fd = ptDS.GetSubmitDateFormat();
        String dateStr = (String) getLocalParam("REPORT_TO_DATE");
        if (dateStr != null && dateStr.length() > 0) {
            DateExpander.setDateFormat(fd);
            fromDate = DateExpander.generateRealDate(dateStr);
        }
        return fromDate;
    }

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
        // A local SHOW_* param wins when present, and any value other than "true" hides that
        // section. Only when it is absent is the global user_cr_* setting read, and when both are
        // absent the section is shown. For example, SHOW_NOTES="no" hides notes whatever
        // user_cr_notes says.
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
        String canonical = DbUtils.formatLog(log,
									         tranFont,
									         modFont,
									         notesFont,
									         showTran,
									         showMod,
									         showNotes,
									         format,
									         false);
        return canonical;
    }

    /**
     * This checks to see if someone has simply used the job form name as the
     * relationship name or already specified using "is_" and "_of" to make it
     * a proper function.
     */
    private static final Pattern isXOfPattern;
    private static final Pattern hasXPattern;
    static {
    	isXOfPattern = Pattern.compile("^is_.*_of$");
    	hasXPattern = Pattern.compile("^has_.*");
    }
    /**
     * Returns null if either part is null. Names already shaped "is_..._of" or "has_..." are used
     * as they are. Otherwise the name is wrapped: "parent" with source "123" gives
     * is_parent_of('123'\t).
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
    
    private boolean canUseTokenInLink() {
    	boolean result = true;
    	String useToken = (String) getGlobalParam("REPORT_LINKS_USE_TOKEN");
        useToken = (useToken == null) ? "false" : useToken;
        // Token links are refused only when there is no appID and the global flag is absent or
        // exactly "false"; any other value allows them.
        if ((this.appID == null) && useToken.equals("false")) {
			result = false;
        }
        return result;
    }
    
    private String getReportItemLocationDatabase() {
    	// Assumes queryData holds a QueryItem here; any other type throws ClassCastException.
    	String db = ((QueryItem)queryData).getDatabase();
    	// Presence of CONVERT_SLASHES is enough; its value is not read.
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
        PTError RepPTError = null;  
        String reportRC = ""; 
        // INLINE_IMMEDIATE_NO_MAIN is read twice: its presence sets exclude_main, and its value is
        // passed on as the no-form empty string.
        boolean exclude_main = getLocalParam("INLINE_IMMEDIATE_NO_MAIN") != null;
        String empty_string = (String) getLocalParam("INLINE_IMMEDIATE_EMPTY_STRING");
        String empty_string_no_form = (String) getLocalParam("INLINE_IMMEDIATE_NO_MAIN");
		String error_value = (String) getLocalParam("INLINE_IMMEDIATE_ERROR_VALUE");
		String empty_results_template = (String) getLocalParam("INLINE_IMMEDIATE_EMPTY_RESULTS_TEMPLATE");

        String restrictCVIDs = (String)getGlobalParam("CVID_LIST");
        CV restrictCVs[] = RequestParameters.transformCVIDList(restrictCVIDs);
        String queryRelName = (String) getLocalParam("INLINE_IMMEDIATE_QUERY_STRING");
        String queryRelSource = buildRelationshipQueryString((String) getLocalParam("INLINE_IMMEDIATE_RELATIONSHIP_NAME"),
        								(String) getLocalParam("INLINE_IMMEDIATE_RELATIONSHIP_SOURCE"));
        // An explicit query string takes precedence over the relationship query.
        String finalQuery = null != queryRelName ? queryRelName : queryRelSource;
        
        QueryItem contextItem = null; 
        
        if( queryData != null )
        	contextItem = (QueryItem)queryData;
        
        
        RequestParameters params = new RequestParameters();

        boolean tqj = true;
        params.addParameter("INLINE_IMMEDIATE_REPORT", Boolean.valueOf(tqj).toString());
        
        Enumeration enGlobals = this.enumGlobalParams();
		while (enGlobals.hasMoreElements()) {
			String key = (String)enGlobals.nextElement();
			Object val = this.getGlobalParam(key);
			// Only String-valued globals are forwarded to the report; other types are dropped.
			if (val instanceof String)
				params.addParameter(key, (String)val);
				
		}
        
        // Context attributes are passed only when there is both a context item and a query, since
        // they feed that query.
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

        if (null != contextData) {
        	FormAttribute instance_attr = contextData.getContextDataAttribute("instance");
        	if (null != instance_attr) {
        		// Added after the item's own instance, so context data supplies a second instance
        		// value.
        		params.addParameter("instance", instance_attr.getValue());
        	}
        }

		int queryCfgType;
		// The same configuration type is used both for the parameters and for the GetRelReportItem
		// lookup below.
		queryCfgType = 3;
		params.addParameter("REPORT_CONFIG_TYPE", String.valueOf(queryCfgType));
		params.addParameter("QUERY_CONFIG_TYPE", String.valueOf(queryCfgType));

		// Tell the report whether its links may use the token
		String reportLinksUseToken  = (String)getLocalParam("REPORT_LINKS_USE_TOKEN");
		// Any local value counts as enabling, so even REPORT_LINKS_USE_TOKEN="false" is sent as
		// "true".
		reportLinksUseToken = (null == reportLinksUseToken) ? "false" : "true"; 
		params.addParameter("REPORT_LINKS_USE_TOKEN", reportLinksUseToken);
		String from_db_path = (String) this.getGlobalParam("from_db_path");
        try{
			ConfigEntry configEntry = PTUtility.getSystemData().GetRelReportItem(reportName, token, queryCfgType, ptError);
			String exportForm = configEntry.GetExportForm();			
			// QUERY_DBS is set only when from_db_path exists, and then either because the location
			// database is requested or because the query uses the associated-cv functions. Without
			// an inline query, the configured query file is checked instead.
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
			    // File name is user_dbID_timestamp_report.exportForm, passed through
			    // FileNameFilter before use.
			    String oFileName = user + "_" + PTUtility.getSystemData().getDatabaseID(database) + "_" + DateUtils.fileNameDateStamp("MM_dd_yyyy_HH_mm_ss") + "_" + reportName + "." + exportForm;
                oFileName = DbUtils.FileNameFilter(oFileName);
                fileNamePath = oFileName;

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
		        String temp = PTUtility.getWsfilesDir(user) + fileNamePath;
				// A load failure is caught below, and the method then returns the empty string it
				// started with.
				reportRC = PTUtility.loadFile(temp,ptDS.GetJavaStringCharSet());
                // Both the report file and its "_lck" companion are removed once the contents are
                // in memory.
                new File(temp).delete();
                new File(temp+"_lck").delete();
			}

		} catch(Exception e){
			log.info("PTReport: Inline Immediate Report: " + e.getMessage());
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
	   // Prefix and index are concatenated, e.g. ("A", 3) gives "A3".
	   return(s+ii);
	}

	private String createMouseOverText(String databaseName, String displayedValue) {
		String dbDisplayName = ServiceLocator.databaseInfoProvider().getDatabase(databaseName).getLabel();
		String alias="";
		String ext_rc = null;
		ConfigEntry  attribute = PTUtility.getSystemData().GetAttributeEntry("modifiable_in");
		// displayedValue must not be null. An empty value gets the simple text with only the
		// database label. Otherwise the alias of modifiable_in is added, and it stays "" when that
		// entry is missing.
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
