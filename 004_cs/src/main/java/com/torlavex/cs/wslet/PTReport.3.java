package com.torlavex.cs.wslet;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.report.QueryAttribute;
import com.torlavex.cs.report.QueryData;
import com.torlavex.cs.report.QueryItem;
import com.torlavex.cs.report.builder.ReportMgrRtf;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.ChartDataset;
import com.torlavex.cs.util.ChartProvider;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringUtils;
import java.io.OutputStreamWriter;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Builds report links, report URLs and charts for query results.
 */
public class PTReport extends Wslet {
    
    static final Logger log = Logger.getLogger(PTReport.class);

    private  Object queryData;

    private String role;

    private String token;

    private String database;

    private String user;

    private UserInfo userInfo;

    private PTError ptError;

    private OutputStreamWriter rptOutputStream;

    private ConfigFile ptDS = PTUtility.getSystemData().GetPTDataStruct();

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
        if (rtf) {
            return ReportMgrRtf.convertToRTF(getRTFReportURL(LinkName), getLinkText);
        }
        StringBuilder buffer = new StringBuilder();

        String windowFrame = "NoFrame";
        String newFrame = ((QueryItem) queryData).getDatabase();
        String modifiableIn = ((QueryItem) queryData).getModifiableIn();
        String mouseOver = createMouseOverText(newFrame, modifiableIn);
        mouseOver = new StringBuilder().append("TITLE=\"").append(mouseOver)
                .append("\"").toString();

        String frameVal = ((QueryItem) queryData).getOrCreateAttribute("cvid")
                .getValue();
        String lhrefStr = getReportURL(LinkName);

        if (null == frameVal || "".equals(frameVal))
            frameVal = String.valueOf(((QueryItem) queryData).getCv());

        String db = ((QueryItem) queryData).getDatabase();

        if (frameRef != null) {
            windowFrame = frameRef;
        }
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
            buffer.append(getLinkText);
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
        if (getLocalParams().containsKey("NO_CM_MENU"))
            return "";
        
        StringBuilder sb = new StringBuilder();
        if (PTUtility.canDisplayApplet(userInfo)) {
            sb.append("<A HREF='' "
                    + "ONCLICK='return false' "
                    + "ONMOUSEOVER='DropDownMenu(this, event,");
            if (isObject)
                sb.append("objectMenu,");
            else
                sb.append("taskMenu,");
            String item_database = database.replaceAll("\\\\", "\\\\\\\\");
            String user_database = userInfo.getDatabase().replaceAll("\\\\",
                    "\\\\\\\\");
            sb.append("\"" + user_database + "\",");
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
            int h = 0, w = 0;
            if(height != null)
                h = Integer.parseInt(height);
            if(width != null)
                w = Integer.parseInt(width);
            
            // set up the chart provider
            ChartProvider chartProvider = 
                new ChartProvider(userInfo, title, h, w);
            
            ChartDataset dataset = 
                ((QueryData)queryData).processDualAttrChartData(attr1, 
                        attr2, ptDS.GetChartUndefinedLabel(), group);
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

    private String GetModifyLink( String attr_desc, 
            String attr_type,
            String rawattrtarget,
            String rawattrlabels,
            String linkAttr,
            String transaction,
            String attr_value_raw,
            String attr_prefix,
            boolean TRANS,
            boolean ATTACHMENT,
            String OBJECTSOURCE,
            String NO_BLINK,
            String attr_value,
            String rawattrHref )
    /*
     * This routine gets the hypertext and text links for the report
     * 
     *  
     */
    {
        try{
            QueryItem qd= (( QueryItem )queryData );

            String leadstr = GetDetails( attr_desc, attr_type, rawattrtarget, rawattrlabels, linkAttr, transaction,
                    attr_value_raw, attr_prefix, TRANS, ATTACHMENT, OBJECTSOURCE, qd, NO_BLINK, attr_value, rawattrHref );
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

    private String GetDetails( 
            String attr_desc, 
            String attr_type, 
            String rawattrtarget, 
            String rawattrlabels, 
            String linkAttr, 
            String transaction, 
            String attr_value_raw, 
            String attr_prefix, 
            boolean TRANS, 
            boolean ATTACHMENT,
            String OBJECTSOURCE, 
            QueryItem queryDataLocal, 
            String NO_BLINK,
            String attr_value,
            String rawattrHref
    )
    /*
     * This routine generates the attachment details, object source details,
     * transition details or the attribute link for an attribute, passing
     * the rawattrtarget and rawattrlabels attributes along.
     *  
     */
    {
        try{
            String currentLine = attr_value;
            String option = (String) getGlobalParam("user_report_link_target");
            String currentDatabase=queryDataLocal.getOrCreateAttribute(linkAttr).getDatabase();
            try
            {
            	// date attributes are shown in the report date format
            	if( ptDS.GetAttributeEntry( attr_value_raw ).GetDataType() == 122 )
                {                   
                    currentLine = queryDataLocal.getOrCreateAttribute(attr_value_raw).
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
                        rawattrtarget, 
                        rawattrlabels, currentDatabase, rawattrHref );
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
											   rawattrtarget, 
											   rawattrlabels, currentDatabase, rawattrHref );
            }

            if (TRANS==true)
            {
            	String currentCV;
                // when link targets are off, a top-level window opens the link in itself
                if("false".equals(option)){
                    currentCV = "' + (top == self ? '_self' : '" + queryDataLocal.getCv() +"') + '";
                }else{
                    currentCV = queryDataLocal.getCv() +"";
                }
                return GetTransDetails( linkAttr, transaction, currentLine,
                                        queryDataLocal.getOrCreateAttribute( linkAttr ).getValue(),
                                        queryDataLocal.getOrCreateAttribute( transaction ).getValue(),
                                        attr_desc, 
                                        currentCV,
                                        PTUtility.getSystemData().getResourceString("java0249"),
                                        attr_prefix,
                                        rawattrtarget, 
                                        rawattrlabels, NO_BLINK, currentDatabase, rawattrHref );
            }
            
			String cv;
			
            // when link targets are off, a top-level window opens the link in itself
            if("false".equals(option)){
                cv = "' + (top == self ? '_self' : '" + queryDataLocal.getCv() +"') +'";
            }else{
                cv = queryDataLocal.getCv() + "";
            }
                        
            String alt = queryDataLocal.getOrCreateAttribute("cvid").getValue();
            // fall back to the cv when the object id is empty
            if (alt.length() == 0)
                alt = queryDataLocal.getCv() + "";
            String modifiableIn = queryDataLocal.getModifiableIn();
            String mouseOver = createMouseOverText(queryDataLocal.getDatabase(), modifiableIn);
            
            return getAttrDetails( 
            						linkAttr, 
            						currentLine, 
            						queryDataLocal.getOrCreateAttribute( linkAttr ).getValue(), 
            						attr_desc, 
            						cv, 
            						mouseOver, 
            						attr_prefix,
            						rawattrtarget, 
            						rawattrlabels, 
            						NO_BLINK, 
            						currentDatabase, 
            						rawattrHref, 
            						queryDataLocal.getParent().getMerged(), 
            						queryDataLocal.getParent().getQueryObjectType(),
            						alt);
        } catch( java.lang.Exception e ) {
            log.info( "PTReport: GetDetails: " + e.getMessage() );
            ptError.setReportError( "Failed to get Attribute Details" );
            return null;
        }
    }
    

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
        
        return GetALink( queryDataLocal, reportLinkName, queryDataLocal.getOrCreateAttribute(reportLinkName).getReportFormattedValue((String)getLocalParam("REPORT_DATE_FORMAT")) );
    }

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
            ConfigEntry configEntry = qd.getParent()
                    .getConfigEntry(ptError);

            if (configEntry == null || ptError.isFatalError()) {
                return null;

            }

            attrsList = qd.getParent().getReportParams();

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
            if (templateFileName == null || templateFileName.length() == 0) {
                return null;
            }

            templateFileName = PTUtility.getReportsDir() + templateFileName;
			String templateStr = PTUtility.loadFile(templateFileName, ptDS.GetJavaStringCharSet()); 
			if (templateStr == null || templateStr.length() <= 0) {
                return "";
            }
            
            TemplateParser parser = new TemplateParser();
            parser.parse(templateStr);

            qd.setCurrentPosition(0);
            Hashtable hashTable = new Hashtable();

            while (qd.getAttribute() != null) {   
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
            return buffer.toString();
        } catch (java.lang.Exception e) {
            log.info("PTReport: AutoGenerateLabelsReport: " + e.getMessage());
            ptError.setReportError("Failed to Parse Auto Label Template");
            return null;
        }
    }
}
