package com.torlavex.cs.wslet;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.report.QueryAttribute;
import com.torlavex.cs.report.QueryData;
import com.torlavex.cs.report.QueryItem;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.ChartDataset;
import com.torlavex.cs.util.ChartProvider;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;
import com.torlavex.cs.util.date.DateUtils;
import java.io.OutputStreamWriter;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

@SuppressWarnings("serial")
public class PTReport extends Wslet
{
	static final Logger log = Logger.getLogger(PTReport.class);

    private Object queryData;
    private String role;
    private String token;
    private String database;
    private String user;
    private UserInfo userInfo;    
    private PTError ptError;
    private OutputStreamWriter rptOutputStream;
    private String reportName;
    
    /**
     * The system data structure is read once per instance, when the field is initialised.
     */
    private ConfigFile ptDS = PTUtility.getSystemData().GetPTDataStruct();
    
    private String parseChartTemplate(String chartLabel, String chartType, String width, String height, String format, boolean bGroup)
	{
		QueryData queryResult = (QueryData)queryData;
		
		// Set the chart properties:
		ChartProvider chartProvider = new ChartProvider(userInfo, chartLabel, Integer.parseInt(width), Integer.parseInt(height));		
		
		// Put the query data into chart specific data models:
		if (bGroup) 
			queryResult.processGroupChartData(chartType, ptDS.GetChartUndefinedLabel());
		else
			queryResult.processChartData(chartType, ptDS.GetChartUndefinedLabel());
		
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
	
	private String GetReportData()
	{
		try {
			// initialize the data set:
			QueryData qd = (QueryData)queryData;
		
			StringBuilder retVal = new StringBuilder("");
	
			// Each block emits one script line, e.g. var REPORT_TITLE = unescape("...");, only
			// when the template asked for that local param. A null or empty value is written as
			// the escaped "NO_ACTION" instead.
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

				// The "incremental" global must be a Hashtable; if it is absent, the exception is
				// caught and the method returns null with a report error.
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
				
			// The number of subreport levels comes from the system configuration, not from the
			// query data.
			int numReports = ptDS.GetSubReportLevel();
			// Loop through the passed in report params for a specific report xml key:
			for (int i=0; i<numReports; i++) // for all possible subreports
			{			
				String value = getReportTag("ATTRIBUTES_", i);
				
				if ((String)getLocalParam(value) != null) {
					retVal.append("var ");
					retVal.append(value);
					retVal.append(" = unescape(\"");					
					// Each entry of getReportParams() is a Vector per subreport level, read by
					// position: 0 attributes, 1 sort order, 2 custom wslet, 3 XML content. There
					// must be at least GetSubReportLevel() entries, each with four elements.
					// Otherwise the index exception is caught below and the whole result becomes
					// null.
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
		
	private String ParseHeader()
	{
		try
		{
			// initialize the data set:
			QueryData qd = (QueryData)queryData;
			
			String headerTemplate = null;

			ConfigEntry ce = qd.getConfigEntry(ptError);
			// Convention shared by the Parse methods: null means a fatal error is already set, ""
			// means nothing is configured to output.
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
	
	private String ParseLabels(QueryData qd)
	{
		try {
			StringBuilder retVal =  new StringBuilder("");

			// The config entry is used without a null check here; a null entry throws and is
			// reported through the catch.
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

	private String ParseAttrs(QueryData qd)
	{
		try {
			// The XML format wraps the streamed rows in report-attribute and report-item tags
			// written around each expansion.
			boolean xmlType = qd.getReportFormat().equals("XML");

			StringBuilder retVal =  new StringBuilder("");

			ConfigEntry ce = qd.getConfigEntry(ptError);
			if (ce == null || ptError.isFatalError())
				return null;

			String attrTemplate = ce.GetAttrTemplate();
			String groupBy = ce.GetGroupBy();

			// groupBy must not be null; a null value throws here and is reported as an attribute
			// template failure.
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

			// Items are read by index until getItem returns null; i is both the row position and
			// the value stored as the new group index.
			while ((item = qd.getItem(i)) != null) {

				// if grouping and something changes, load the group template
				if (isGrouping){
					if (!qd.groupByCompare(item)) {

						// Order matters: the group template is expanded while the group index
						// still points at the previous group, so it closes that group. Only then
						// is the index moved to row i.
						retVal.append(ParseGroupTemplate(qd));

						if (ptError.isFatalError())
							return null;

						// Set the index to the new group:
						qd.setGroupByIndex(i);
					}
				}

				if (xmlType)
					rptOutputStream.write("<changesynergy_report_item>" + PTUtility.Line_Separator);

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

				QueryData subData = item.getAssociated();
				if (subData != null && subData.size() > 0) {
					// ParseAssociated runs ParseAttrs again on the sub-data, so nested items are
					// rendered recursively, with their own XML wrappers and grouping.
					retVal.append(ParseAssociated(subData));

					if (ptError.isFatalError())
						return null;
				}

				if (xmlType)
					rptOutputStream.write("</changesynergy_report_item>" + PTUtility.Line_Separator);						

				++i;

				// The same Hashtable is reused for every item, so every key is put again on the
				// next pass after this clear.
				parameters.clear();
			}

			if (xmlType)
				rptOutputStream.write("</changesynergy_report_attributes>" + PTUtility.Line_Separator);

			if (isGrouping){
				// The last group never meets a changed item inside the loop, so its template is
				// emitted once after all rows.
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

			// The fatal flag is rechecked after every section so a failure in a nested template
			// stops the remaining sections.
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
			// The log and error text name the header template although this method renders the
			// image template.
			log.info("PTReport: ParseHeader: " + e.getMessage());
			ptError.setReportError("Failed to Parse Header Template");
			return null;
		}
	}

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

	private String GetTitle()
	{
		String s = ((QueryData)queryData).getTitle();
		
		String encoding = (String)getLocalParam("REPORT_ENCODING");
		
		return StringUtils.encodeString(s, encoding);
		
	}

	private String GetCount()
	{
		return Integer.toString(((QueryData)queryData).size());
	}

	private String GetSubCount()
	{
		QueryData qd = (QueryData)queryData;
		QueryItem item = null;
		QueryData subData = null;
		int result = 0;
		// Sums the associated row counts over all items; items without associated data add
		// nothing. E.g. items with 2, none and 5 associated rows give "7".
		for (int i=0; (item = qd.getItem(i)) != null; i++)
		if ((subData = item.getAssociated()) != null)
			result += subData.size();
		
		return Integer.toString(result);
	}

	private String GetGroupCount()
	{
		return ((QueryData)queryData).getGroupCountStr();
	}

	private String GetSubGroupCount(String subGroupBy)
	{
		QueryData qd = (QueryData)queryData;
		QueryItem item = null;
		QueryData subData = null;
		int result = 0;
		for (int i=0; (item = qd.getItem(i)) != null; i++)
			if ((subData = item.getAssociated()) != null)
				result += subData.getSubGroupCount(subGroupBy);

		// The prefix is the sub-group attribute, or "Not Set" when it is empty. E.g. 4 sub-groups
		// with no attribute give "Not Set:4".
		if (subGroupBy == null || subGroupBy.length() == 0)
			return "Not Set:"+Integer.toString(result);
		else
			return subGroupBy + ":" + Integer.toString(result);
	}

	private String GetGroupBy()
	{
		int groupByIndex = ((QueryData)queryData).getGroupByIndex();
		String attrName = ((QueryData)queryData).getGroupByAttributeValue();

		// The group value is read from the item at the current group index, i.e. the first row of
		// the group being rendered.
		QueryAttribute groupByAttribute = ((QueryData)queryData).getItem(groupByIndex).getOrCreateAttribute(attrName);
		if (groupByAttribute.getType().equals("date")) {
			try {
				// Date attributes are formatted by the unit taken from the group sort type. On any
				// failure the raw value is returned, without the encoding applied below.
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

	private String reportSubMin()
	{
		String retVal = "";

		// With empty results no metric is computed and "" is returned before any parameter is
		// read.
		if (ptError.isEmptyResults())
			return "";

		try {
			String attribute_type = (String)getLocalParam("REPORT_DATATYPE");
			String sm_attribute_name = (String)getLocalParam("REPORT_SUB_MIN");

			// A row metric takes precedence over a column metric; if neither param is set the
			// result is "".
			if ((String)getLocalParam("REPORT_ROW_METRIC") != null)
				retVal = GetSubRowMin(sm_attribute_name, attribute_type, true, false);
			else if ((String)getLocalParam("REPORT_COL_METRIC") != null)
				retVal = GetSubMin(sm_attribute_name, attribute_type, false);

			// Failures from the metric helpers add to the existing error message rather than
			// replacing it.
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
}
