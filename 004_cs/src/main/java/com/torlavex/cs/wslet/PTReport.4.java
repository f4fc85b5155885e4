package com.torlavex.cs.wslet;

import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.report.QueryAttribute;
import com.torlavex.cs.report.QueryItem;
import com.torlavex.cs.util.ESignatureMgr;
import com.torlavex.cs.util.IconMapper;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;
import com.torlavex.cs.util.SubscriptionMgr;
import java.io.OutputStreamWriter;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Renders report output for the object being viewed. Fields are shared across the helper methods,
 * and ptError is both read and cleared by them, so one method's error state is seen by the next.
 */
public class PTReport extends Wslet {
    static final Logger log = Logger.getLogger(PTReport.class);
    private Object queryData;   
    private String role;            // User's chosen role
    private String token;           // User's token
    private String database;        // database
    private String user;            // user
    private PTError ptError;
    private OutputStreamWriter rptOutputStream;
    /**
     * Read once when the instance is created; all alias and data-type lookups below go through
     * this structure.
     */
    private ConfigFile ptDS = PTUtility.getSystemData().GetPTDataStruct();


    /**
     * Auto-Generate the report based on the attributes of the object
     * being viewed and the two specified report templates.
     */
    private String AutoGenerateReport(){
        // Output is written to rptOutputStream by the template parsers, not to buff. A successful
        // run therefore returns an empty string, and null always means failure.
        try{
            QueryItem queryData = (QueryItem)this.queryData;
            Object objectConfig;

            // A fatal error already on ptError stops generation, even when a config entry was
            // found.
            if(((objectConfig = queryData.getParent().getConfigEntry(ptError)) == null) || ptError.isFatalError()){
                return(null);
            }

            ConfigEntry configEntry = (ConfigEntry)objectConfig;

            // put the attributes in the proper order
            Object order = ((Vector)queryData.getParent().getReportParams().elementAt(queryData.getParent().getQueryObjectPos())).elementAt(0);
            String actionValue = (String)order;
            if(actionValue.equals("NO_ACTION")){
                queryData.order(configEntry.GetAttrsList((String)ptDS.GetDelimiter()));
            }else{
                queryData.order(actionValue);
            }

            StringBuilder buff = new StringBuilder("");
            String fileContent;
            Object spanAttrTemplate;
            Object autoAttrTemplate;
            String spanAttrTemplateStr = (String)(spanAttrTemplate = null);
            String autoAttrTemplateStr = (String)(autoAttrTemplate = null);
            spanAttrTemplate = configEntry.GetSpanAttrTemplate();
            // Both template names must be non-empty. Otherwise null is returned before either file
            // is read.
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
            fileContent = PTUtility.loadFile(PTUtility.getReportsDir() + spanAttrTemplateStr, (String)ptDS.GetJavaStringCharSet());
            spanAttrTemplate = fileContent;
            Object fileContentAutoAttr;
            fileContentAutoAttr = PTUtility.loadFile(PTUtility.getReportsDir() + autoAttrTemplateStr, (String)ptDS.GetJavaStringCharSet());
            autoAttrTemplate = fileContentAutoAttr;


            TemplateParser spanTemplateParser = new TemplateParser();
            TemplateParser autoTemplateParser = new TemplateParser();

            spanTemplateParser.parse((String)spanAttrTemplate);
            autoTemplateParser.parse((String)autoAttrTemplate);

            // Iteration starts at the first attribute after ordering. In this class the position
            // moves forward only in reportAttrValue, which a template triggers while it expands.
            queryData.setCurrentPosition(0);
            QueryAttribute currAttr;
            Hashtable params = new Hashtable();

            // The table is refilled for every attribute and cleared after each expansion, so each
            // expansion sees only these entries.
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
                // Span attributes use the span template; all others use the auto template.
                if(currAttr.getSpan()){
                    spanTemplateParser.expand(params, rptOutputStream);
                }else{
                    autoTemplateParser.expand(params, rptOutputStream);
                }
                // A fatal error from any expansion abandons the rest of the report.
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
        Object formattedValue = null;
        QueryItem queryData;
        QueryAttribute currAttr;
        try{
            queryData = (QueryItem)this.queryData;
            currAttr = queryData.getAttribute();
        }catch(Exception ex){
            reportAttrName = (Object)(String)getLocalParam("REPORT_NULL_VALUE");
            if(reportAttrName == null)
                return("");
            return((String)reportAttrName);
        }
        try{
            try{
                if (currAttr == null){
                reportAttrName = (Object)(String)getLocalParam("REPORT_NULL_VALUE");
                if(reportAttrName == null)
                    return("");
                return((String)reportAttrName);
                }
                currAttrName = (Object)currAttr.getName();
                // The "{BLANK}" and "{LINE}" placeholders have no alias and always yield the null
                // value here. reportAttrValue renders "{LINE}" as a rule instead.
                if(currAttrName == null || ((String)currAttrName).length() == 0 || ((String)currAttrName).equals("{BLANK}") || ((String)currAttrName).equals("{LINE}")){
                    reportAttrName = (Object)(String)getLocalParam("REPORT_NULL_VALUE");
                    if(reportAttrName == null)
                        return("");
                    return((String)reportAttrName);
                }

                // When autoAttr is true, only attributes with the span flag set match. When it is
                // false, only those without it match. Both branches do the same lookup.
                if((!autoAttr && !currAttr.getSpan()) || (autoAttr && currAttr.getSpan())){
                if(!autoAttr){
                      reportAttrName = (Object)ptDS.GetAttributeEntry(((String)currAttrName)).GetAlias(role);
                    }
                else{
                    reportAttrName = (Object)ptDS.GetAttributeEntry(((String)currAttrName)).GetAlias(role);
                    }
                }else{
                    reportAttrName = (Object)(String)getLocalParam("REPORT_NULL_VALUE");
                    if(reportAttrName == null)
                        return("");
                    return((String)reportAttrName);
                }
            }catch(Exception e){
                // An unknown attribute or a failed alias lookup falls through to REPORT_NULL_VALUE
                // rather than an error.
                reportAttrName = null;
            }

            if(reportAttrName == null || ((String)reportAttrName).length() == 0){
                reportAttrName = (Object)(String)getLocalParam("REPORT_NULL_VALUE");
                if(reportAttrName == null)
                    return("");
                return((String)reportAttrName);
            }

            // The alias is dropped if ptError turned fatal during the lookup.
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
            reportAttrValue = (Object)(String)getLocalParam("REPORT_NULL_VALUE");
            if(reportAttrValue == null)
                return("");
            return((String)reportAttrValue);
        }

        try{
            if (currAttr == null){
                reportAttrValue = (Object)(String)getLocalParam("REPORT_NULL_VALUE");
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
                reportAttrValue = (Object)(String)getLocalParam("REPORT_NULL_VALUE");
                if(reportAttrValue == null)
                    return("");
                return((String)reportAttrValue);
            }

            currAttrValue = (Object)currAttr.getName();
            if(currAttrValue == null || ((String)currAttrValue).length() == 0 || ((String)currAttrValue).equals("{BLANK}")){
                reportAttrValue = (Object)(String)getLocalParam("REPORT_NULL_VALUE");
                if(reportAttrValue == null)
                    return("");
                return((String)reportAttrValue);
            }

            // "{LINE}" becomes a horizontal rule and skips formatting and encoding.
            if(((String)currAttrValue).equals("{LINE}")){
                return("<HR>");
            }else{
                try{
                    // REPORT_DATE_FORMAT may be null. Any exception here is shown as the null
                    // value, not as an error.
                    formattedValue = (Object)currAttr.getReportFormattedValue((String)getLocalParam("REPORT_DATE_FORMAT"));
                }catch(Exception ex){
                    reportAttrValue = (Object)(String)getLocalParam("REPORT_NULL_VALUE");
                    if(reportAttrValue == null)
                        return("");
                    return((String)reportAttrValue);
                }
                if(formattedValue == null){
                    reportAttrValue = (Object)(String)getLocalParam("REPORT_NULL_VALUE");
                    if(reportAttrValue == null)
                        return("");
                    return((String)reportAttrValue);
                }
                reportAttrValue = formattedValue;
                if(((String)reportAttrValue).length() == 0){
                    reportAttrValue = (Object)(String)getLocalParam("REPORT_NULL_VALUE");
                    if(reportAttrValue == null)
                        return("");
                    return((String)reportAttrValue);
                }

                // "&nbsp;" is returned as is, so the encoding step cannot alter it.
                if(((String)reportAttrValue).equals("&nbsp;"))
                    return((String)reportAttrValue);
                // Order matters. Explicit signature format parameters win over the signature data
                // type, and those win over the subscription checks. The value is passed to the
                // managers as an object id.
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
                reportAttrValue = (Object)StringUtils.encodeString((String)reportAttrValue, (String)getLocalParam("REPORT_ENCODING"));

                if(getLocalParam("REPORT_TEXTAREA") != null){
                    return(displayAsTextArea((String)reportAttrValue));
                }

                if(getLocalParam("REPORT_PRE") != null){
                    return(displayAsPreformattedText((String)reportAttrValue));
                }

                // attribute of the signature data type
                if(ptDS.GetAttributeEntry((String)currAttr.getName()).GetDataType() == 285){
                    return(displayAsHTMLSignature((String)reportAttrValue));
                }
                // attribute of the subscription data type
                if(ptDS.GetAttributeEntry((String)currAttr.getName()).GetDataType() == 296){
                    return(displayAsHTMLSubscription((String)reportAttrValue));
                }

                String queryJoinAction;
                // The log uses the attribute's raw value, not the formatted or encoded one, and
                // passes no character set.
                if((queryJoinAction = (String)getLocalParam("AUTO_ATTR_REPORT_LOG")) != null && queryJoinAction.equals(currAttr.getName())){  // "AUTO_ATTR_REPORT_LOG" returns a String value.
                    return(formatLog(currAttr.getValue(), null));
                }

                if((queryJoinAction = (String)getLocalParam("AUTO_ATTR_ALLOW_MODIFY")) != null && queryJoinAction.equals(currAttr.getName())){   // "AUTO_ATTR_ALLOW_MODIFY" returns a hyperlink.
                    return(GetALink(queryData, queryJoinAction, (String)reportAttrValue, (String)getLocalParam("AUTO_ATTR_MODIFY_POPUP"), false, false, null, (String)getLocalParam("AUTO_ATTR_MODIFY_FORM_TYPE"), (String)getLocalParam("CHOSEN_REPORT")));
                }

                if((queryJoinAction = (String)getLocalParam("AUTO_ATTR_TRANSITION")) != null && queryJoinAction.equals(currAttr.getName()) ){  // "AUTO_ATTR_TRANSITION" returns a hyperlink.
                    return(GetALink(queryData, queryJoinAction, (String)reportAttrValue, (String)getLocalParam("AUTO_ATTR_TRANSITION_POPUP"), true, false, null, (String)getLocalParam("AUTO_ATTR_TRANSITION_FORM_TYPE"), (String)getLocalParam("CHOSEN_REPORT")));
                }

                if((queryJoinAction = (String)getLocalParam("AUTO_ATTR_VIEW_ATTACHMENT")) != null && queryJoinAction.equals(currAttr.getName())){  // "AUTO_ATTR_VIEW_ATTACHMENT" returns a hyperlink.
                    return(GetALink(queryData, queryJoinAction, (String)reportAttrValue, null, false, true, null, null, null));
                }

                // This one matches an attribute named "source", ignoring case, not the parameter's
                // value. The parameter's value is passed on as the action.
                if( (queryJoinAction = (String)getLocalParam("AUTO_ATTR_VIEW_OBJECT_SOURCE")) != null && ((String)currAttrValue).equalsIgnoreCase("source") ) {  // "AUTO_ATTR_VIEW_OBJECT_SOURCE" returns a hyperlink
                    return(GetALink(queryData, queryJoinAction, (String)reportAttrValue, null, false, false, queryJoinAction, null, null));
                }

                // Reached only when no special rendering applied; the encoded value is dropped if
                // ptError has turned fatal.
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
        // getAttrValue returning null means the attribute is missing, and that is an error. An
        // empty string means it has no value. When REPORT_DETAILS is unset, the message reads
        // "Invalid or missing attribute: null".
        String details = (String)getLocalParam("REPORT_DETAILS");
        String value = null;

        if(details != null){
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

        // Read here but applied last, after encoding, and only for "type" and "cvtype".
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
        // Same order as in reportAttrValue: explicit format parameters before the data-type
        // fallbacks.
        if(ptDS.GetAttributeEntry((String)details).GetDataType() == 285){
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
        if(ptDS.GetAttributeEntry((String)details).GetDataType() == 296){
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
        if(isIcon)
        {
            return(getIconForAttribute(details,value));
        }
        return(value);
    }

    /**
     * Only "type" and "cvtype" are mapped to an icon tag; every other attribute gets its value
     * back unchanged.
     */
    private static String getIconForAttribute(String details,String value){
        if(details.equals("type") || details.equals("cvtype")){
            String iconTag = IconMapper.instance().getIconForForType(value);
            return(iconTag);
        }

        return(value);
    }

    /**
     * These methods use the SubscriptionMgr or the ESignatureMgr to load the
     * subscription or signature information and return it in the requested
     * format.  An empty string is returned if the data could not be loaded.
     */
    private String displayAsHTMLSubscription(String object_id){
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
        // Defaults are 5 rows, 60 columns and "virtual" wrapping. Values go into the tag unquoted,
        // so they must not contain spaces or ">".
        String row = (String)getLocalParam("REPORT_ROWS");
        String col = (String)getLocalParam("REPORT_COLS");
        String wrap = (String)getLocalParam("REPORT_WRAP");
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
        // Unlike the AUTO_ATTR_REPORT_LOG path in reportAttrValue, this passes REPORT_ENCODING to
        // formatLog. An unset REPORT_LOG and a missing attribute both end in the error below.
        String attrName = (String)getLocalParam("REPORT_LOG");
        String charSet = (String)getLocalParam("REPORT_ENCODING");
        if (attrName != null){//verify that the attribute should be displayed
            infoObj = (Object)getAttrValue(attrName);
            if (infoObj != null)
                return(formatLog((String)infoObj, charSet));
        }
        log.info("PTReport: REPORT_LOG: Invalid or missing attribute: " + attrName);
        ptError.setReportError("Invalid or missing attribute: " + attrName);
        return(null);
    }

}
