package com.torlavex.cs.config;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class ConfigFile
{
    static final Logger log;
    static 
    {
        log = Logger.getLogger(com.torlavex.cs.config.ConfigFile.class);
    }

    private volatile boolean isLoadingConfig;
    //  Beginning of the SYSTEM section entries
    private volatile Hashtable cfgSystem;
    private void SystemBeginWeekDay(String fileName)
    {
        cfgSystem.put("[BEGIN_DAY_OF_WEEK]", fileName);
    }
    private void SystemEndWeekDay(String fileName)
    {
        cfgSystem.put("[END_DAY_OF_WEEK]", fileName);
    }
    private void SystemListboxDefault(String fileName)
    {
        cfgSystem.put("[LISTBOX_DEFAULT]", fileName);
    }
    private void SystemSubReportLevel(String fileName)
    {
        cfgSystem.put("[SUBREPORT_LEVELS]", fileName);
    }
    private void SystemReportProfilingLevel(String fileName)
    {
        int level;
        level = getProfilingLevel(fileName);
        cfgSystem.put("[REPORT_PROFILING_LEVEL]", new Integer(level));
    }

    /**
     * The match is case-insensitive: "LOW" gives 1, "HIGH" gives 2 and anything else gives 0.
     * fileName must not be null, since equalsIgnoreCase is called on it.
     */
    private int getProfilingLevel(String fileName)
    {
        if(fileName.equalsIgnoreCase("LOW"))
            return 1;
        if(fileName.equalsIgnoreCase("HIGH"))
            return 2;
        else
            return 0;
    }

    /**
     * Builds the user-scope prefix list. When a value is given, the prefix list ends up holding
     * both the all-users and other-users labels. Example: PREFIXES "A|B", ALL_USERS empty and
     * OTHER_USERS "Z" give [A, B, Other, All], because "Z" is not a prefix and falls back to
     * "Other".
     */
    private void SystemUserScope(String fileName)
    {
        String resultDefault = null;
        String resultAll = null;
        String resultOther = null;
        Vector result = null;
        if(fileName == null || fileName.length() == 0)
        {
            String defUserScopeElem = "All|A|B|C|D|E|F|G|H|I|J|K|L|M|N|O|P|Q|R|S|T|U|V|W|X|Y|Z|Other";
            result = PTUtility.parseValues(defUserScopeElem, PTUtility.getSystemData().GetDelimiter());
        } else
        {
            result = PTUtility.parseValues(StringUtils.extract(fileName, "[PREFIXES]", "[/PREFIXES]"), GetDelimiter());
            resultAll = StringUtils.extract(fileName, "[ALL_USERS]", "[/ALL_USERS]");
            // A custom all-users label is kept only if it is already one of the prefixes.
            // Otherwise "All" is used and appended below.
            if(resultAll.length() == 0 || !result.contains(resultAll))
                resultAll = "All";
            resultOther = StringUtils.extract(fileName, "[OTHER_USERS]", "[/OTHER_USERS]");
            if(resultOther.length() == 0 || !result.contains(resultOther))
                resultOther = "Other";
            // Other is appended before All, so a list that lacks both ends with "Other", "All".
            if(!result.contains(resultOther))
                result.addElement(resultOther);
            if(!result.contains(resultAll))
                result.addElement(resultAll);
        }
        resultDefault = StringUtils.extract(fileName, "[DEFAULT]", "[/DEFAULT]");
        // The default must name an entry of the prefix list, or it falls back to "All".
        if(resultDefault.length() == 0 || !result.contains(resultDefault))
            resultDefault = "All";
        cfgSystem.put("[USER_SCOPE][PREFIXES]", result);
        cfgSystem.put("[USER_SCOPE][DEFAULT]", resultDefault);
        cfgSystem.put("[USER_SCOPE][ALL_USERS]", resultAll);
        cfgSystem.put("[USER_SCOPE][OTHER_USERS]", resultOther);
    }

    private void SystemCSJavaApplet(String fileName)
    {
        cfgSystem.put("[CS_JAVA_APPLET]", fileName);
    }
    private void SystemJavaAppletRoles(String fileName)
    {
        cfgSystem.put("[JAVA_APPLET_ROLES]", fileName);
    }
    private void SystemHomePageAdminRole(String fileName)
    {
        cfgSystem.put("[HOME_PAGE_ADMIN_ROLE]", fileName);
    }
    private void SystemSubmitDateFormat(String fileName)
    {
        cfgSystem.put("[SUBMIT_DATE_FORMAT]", fileName);
    }
    private void SystemShowDateFormat(String fileName)
    {
        cfgSystem.put("[SHOW_DATE_FORMAT]", fileName);
    }
    private void SystemApiDateFormat(String fileName)
    {
        cfgSystem.put("[API_DATE_FORMAT]", fileName);
    }
    private void SystemQueryDateFormat(String fileName)
    {
        cfgSystem.put("[QUERY_DATE_FORMAT]", fileName);
    }
    private void SystemAccentJavaFormat(String fileName)
    {
        cfgSystem.put("[ACCENT_JAVA_DATE_FORMAT]", fileName);
    }
    private void SystemAccentFormat(String fileName)
    {
        cfgSystem.put("[ACCENT_ORIG_DATE_FORMAT]", fileName);
    }
    private void SystemReportsFormat(String fileName)
    {
        cfgSystem.put("[REPORTS_DATE_FORMAT]", fileName);
    }
    private void SystemAdminWindowOptions(String fileName)
    {
        cfgSystem.put("[ADMIN_WINDOW_OPTIONS]", fileName);
    }
    private void SystemUserWindowOptions(String fileName)
    {
        cfgSystem.put("[USER_WINDOW_OPTIONS]", fileName);
    }
    private void SystemReportWindowOptions(String fileName)
    {
        cfgSystem.put("[REPORT_WINDOW_OPTIONS]", fileName);
    }
    private void SystemUtilityWindowOptions(String fileName)
    {
        cfgSystem.put("[UTILITY_WINDOW_OPTIONS]", fileName);
    }
    private void SystemUtilitySmallWindowOptions(String fileName)
    {
        cfgSystem.put("[UTILITY_SMALL_WINDOW_OPTIONS]", fileName);
    }
    private void SystemFileDownloadWindowOptions(String fileName)
    {
        cfgSystem.put("[FILE_DOWNLOAD_WINDOW_OPTIONS]", fileName);
    }
    private void SystemCacheHeaders(String fileName)
    {
        cfgSystem.put("[CACHE_HEADERS]", fileName);
    }
    /**
     * Boolean.valueOf(String) maps null and any text other than a case-insensitive "true" to
     * false.
     */
    private void SystemEsd(String value)
    {
        cfgSystem.put("[ENGINE_DAEMON]", Boolean.valueOf(value));
    }
    private void SystemSupportTasks(String fileName)
    {
        cfgSystem.put("[SUPPORT_TASKS]", fileName);
    }
    private void SystemAdminInTriggers(String value)
    {
        cfgSystem.put("[INCLUDE_ADMIN_IN_TRIGGERS]", Boolean.valueOf(value));
    }
    private void SystemTriggerOutputIsUtf8(String value)
    {
        cfgSystem.put("[TRIGGER_OUTPUT_IS_UTF8]", Boolean.valueOf(value));
    }
    private void SystemDoorsServerId(String fileName)
    {
        cfgSystem.put("[DOORS_SERVER_ID]", fileName);
    }
    /**
     * Each message is the text between its tag pair. All nine are kept together as one nested map
     * under [CM_STARTUP_MESSAGES].
     */
    private void systemStartupMessages(String fileName)
    {
        Map messages = new HashMap();
        messages.put("[DB_SESSION_NOT_ALLOWED]", new String(StringUtils.extract(fileName, "[DB_SESSION_NOT_ALLOWED]", "[/DB_SESSION_NOT_ALLOWED]")));
        messages.put("[DB_PROTECTED]", new String(StringUtils.extract(fileName, "[DB_PROTECTED]", "[/DB_PROTECTED]")));
        messages.put("[DB_OBJ_REGISTRAR_NOT_LOCATED]", new String(StringUtils.extract(fileName, "[DB_OBJ_REGISTRAR_NOT_LOCATED]", "[/DB_OBJ_REGISTRAR_NOT_LOCATED]")));
        messages.put("[DB_ENGINE_CONNECTION_LOST]", new String(StringUtils.extract(fileName, "[DB_ENGINE_CONNECTION_LOST]", "[/DB_ENGINE_CONNECTION_LOST]")));
        messages.put("[DB_SECURITY_LEVEL_NOT_OBTAINED]", new String(StringUtils.extract(fileName, "[DB_SECURITY_LEVEL_NOT_OBTAINED]", "[/DB_SECURITY_LEVEL_NOT_OBTAINED]")));
        messages.put("[DB_LICENSE_MANAGER_DOWN]", new String(StringUtils.extract(fileName, "[DB_LICENSE_MANAGER_DOWN]", "[/DB_LICENSE_MANAGER_DOWN]")));
        messages.put("[DB_INVALID_ROLE]", new String(StringUtils.extract(fileName, "[DB_INVALID_ROLE]", "[/DB_INVALID_ROLE]")));
        messages.put("[DB_ILLEGAL_USER_OR_ROLE]", new String(StringUtils.extract(fileName, "[DB_ILLEGAL_USER_OR_ROLE]", "[/DB_ILLEGAL_USER_OR_ROLE]")));
        messages.put("[DB_DOES_NOT_EXIST]", new String(StringUtils.extract(fileName, "[DB_DOES_NOT_EXIST]", "[/DB_DOES_NOT_EXIST]")));
        cfgSystem.put("[CM_STARTUP_MESSAGES]", messages);
    }

    private void SystemMailFile(String fileName)
    {
        cfgSystem.put("[MAIL_FILE]", fileName);
    }
    private void SystemMailAddr(String fileName)
    {
        cfgSystem.put("[MAIL_ADDR]", fileName);
    }
    private void SystemSendMail(String fileName)
    {
        cfgSystem.put("[SEND_MAIL]", fileName);
    }
    private void SystemMailProtocol(String fileName)
    {
        cfgSystem.put("[MAIL_PROTOCOL]", fileName);
    }
    private void SystemMailServer(String fileName)
    {
        cfgSystem.put("[MAIL_SERVER]", fileName);
    }
    private void SystemHostMailServer(String fileName)
    {
        cfgSystem.put("[HOSTMAIL_SERVER]", fileName);
    }
    /**
     * Stored as a parsed list split on the configured delimiter, not as the raw string.
     */
    private void SystemCfgMerges(String fileName)
    {
        cfgSystem.put("[CFG_MERGE]", PTUtility.parseValues(fileName, GetDelimiter()));
    }
    private void SystemChartColors(String fileName)
    {
        cfgSystem.put("[CHART_COLORS]", fileName);
    }
    private void SystemChartUndefinedLabel(String fileName)
    {
        cfgSystem.put("[CHART_UNDEFINED_LABEL]", fileName);
    }
    private void SystemUserNameFormat(String fileName)
    {
        cfgSystem.put("[USERNAME_FORMAT]", fileName);
    }
    private void AllUsersThreshold(String fileName)
    {
        cfgSystem.put("[ALL_USERS_THRESHOLD]", fileName);
    }
    private void AllUsersAbsoluteLimit(String fileName)
    {
        cfgSystem.put("[ALL_USERS_ABS_LIMIT]", fileName);
    }
    private void SystemSMTPServer(String smtpServer)
    {
        cfgSystem.put("[SMTP_SERVER]", smtpServer);
    }

    private void SystemFromEmailAddr(String fromEmailAddress)
    {
        cfgSystem.put("[FROM_EMAIL_ADDRESS]", fromEmailAddress);
    }

    /**
     * Public entry point so the SMTP server can be replaced after loading. The new value
     * overwrites any value already stored.
     */
    public void setSMTPServer(String smtpServer)
    {
        SystemSMTPServer(smtpServer);
    }

    public void setFromEmailAddr(String fromEmailAddress)
    {
        SystemFromEmailAddr(fromEmailAddress);
    }

    /**
     * Turning auditing off also deletes any existing audit_log.xml. The path is the log directory
     * string with the file name appended directly, with no separator added. The delete result is
     * ignored.
     */
    private void systemAdminAuditEnable(String admin)
    {
        cfgSystem.put("[ADMIN_AUDIT_ENABLE]", Boolean.valueOf(admin));
        if(!Boolean.valueOf(admin).booleanValue())
        {
            File file = new File((new StringBuilder(String.valueOf(PTUtility.getLogDir()))).append("audit_log.xml").toString());
            if(file.exists())
                file.delete();
        }
    }

    /**
     * Boolean.valueOf is true only for a case-insensitive "true". A missing key yields false.
     */
    public boolean getHandleDcmExtendedText()
    {
        return Boolean.valueOf((String)cfgSystem.get(createBeginConfigEntry("HANDLE_DCM_EXTENDED_TEXT"))).booleanValue();
    }

    public String getSearchIndexDirectory()
    {
        return (String)cfgSystem.get("SEARCH_INDEX_DIRECTORY");
    }

    public void setCrSearchDisplayAttributes(String attrs)
    {
        cfgSystem.put(createBeginConfigEntry("CR_SEARCH_DISPLAY_ATTRIBUTES"), attrs);
    }

    public List getCrSearchDisplayAttribtues()
    {
        return getSearchAttributes("CR_SEARCH_DISPLAY_ATTRIBUTES");
    }

    public boolean getBrowseViewDisplayStatusAttrs()
    {
        return Boolean.valueOf((String)cfgSystem.get("BROWSE_VIEW_DISPLAY_STATUS_ATTRS")).booleanValue();
    }

    /**
     * A missing key also ends up here, because parseInt(null) throws NumberFormatException. In
     * both cases 0 is returned, which the log message treats as no limit.
     */
    public int getSearchMaxResults()
    {
        String value = (String)cfgSystem.get("SEARCH_MAX_RESULTS");
        try
        {
            return Integer.parseInt(value);
        }
        catch(NumberFormatException e)
        {
            log.error("Invalid value for 'SEARCH_MAX_RESULTS', search max results will not be enforced.");
        }
        return 0;
    }

    /**
     * Returns a read-only view of the live map. Later filters added through
     * systemSetBrowseRelationFilter show through it. unmodifiableMap throws NullPointerException
     * if no map was stored under this key.
     */
    public Map<String,String> getBrowseRelationFilters()
    {
        return Collections.unmodifiableMap((Map<String,String>)cfgSystem.get("BROWSE_RELATION_FILTER"));
    }

    /**
     * Adds to the map already stored under BROWSE_RELATION_FILTER rather than creating one. A
     * repeated relation name replaces the earlier query.
     */
    private void systemSetBrowseRelationFilter(String fileName)
    {
        String relationName = StringUtils.extract(fileName, createBeginConfigEntry("RELATION_NAME"), createEndConfigEntry("RELATION_NAME"));
        String queryName = StringUtils.extract(fileName, "[QRY_STRING]", "[/QRY_STRING]");
        Map <String,String> relationFilters = (Map<String,String>)cfgSystem.get("BROWSE_RELATION_FILTER");
        relationFilters.put(relationName, queryName);
    }

    public boolean getAttachmentDownloadUseCachePath()
    {
        return Boolean.valueOf((String)cfgSystem.get("ATTACHMENT_DOWNLOAD_USE_CACHE_PATH")).booleanValue();
    }
    public String getCrSearchDisplayAttribtuesAsString()
    {
        return listToDelimitedString(getCrSearchDisplayAttribtues(), "|");
    }

    /**
     * The separator goes only between items. Example: [a, b] with "|" gives "a|b", and an empty
     * list gives "".
     */
    private String listToDelimitedString(List<String> list, String delim)
    {
        StringBuilder sb = new StringBuilder();
        for(String attr : list)
        {
            if(sb.length() > 0)
                sb.append(delim);
            sb.append(attr);
        }

        return sb.toString();
    }

    public void setTaskSearchDisplayAttributes(String attrs)
    {
        cfgSystem.put(createBeginConfigEntry("TASK_SEARCH_DISPLAY_ATTRIBUTES"), attrs);
    }

    public List getTaskSearchDisplayAttribtues()
    {
        return getSearchAttributes("TASK_SEARCH_DISPLAY_ATTRIBUTES");
    }

    public String getTaskSearchDisplayAttribtuesAsString()
    {
        return listToDelimitedString(getTaskSearchDisplayAttribtues(), "|");
    }

    private void setAdminSessionRatio(String val)
    {
        cfgSystem.put("[MAX_ADMIN_SESSIONS_PERCENT]", val);
    }

    /**
     * Accepts 1 to 100 inclusive. Out-of-range values give 30 with an info log. A missing value
     * makes parseInt(null) throw NumberFormatException, so it also gives 30, logged as an error.
     */
    public int getAdminSessionRatio()
    {
        String ratioStr = (String)cfgSystem.get("[MAX_ADMIN_SESSIONS_PERCENT]");
        try
        {
            int percentage = Integer.parseInt(ratioStr);
            if(percentage >= 1 && percentage <= 100)
                return percentage;
            log.info("pt.cfg setting [ADMIN_SESSION_RATIO] is invalid, ratio must be between 1 and 100. Using default of 30.");
            return 30;
        }
        catch(NumberFormatException e)
        {
            log.error("pt.cfg setting [ADMIN_SESSION_RATIO] was not a number. Using default of 30.");
        }
        return 30;
    }

    public boolean getRunSubscriptionTriggerWithBsf()
    {
        return Boolean.valueOf((String)cfgSystem.get("[RUN_SUBSCRIPTION_TRIGGERS_WITH_BSF]")).booleanValue();
    }

    /**
     * The regex "[|]" matches a literal pipe, since a bare | would be alternation. Example:
     * "a||b|" gives [a, "", b], because split drops trailing empty strings.
     */
    private List getSearchAttributes(String key)
    {
        String attrs = (String)cfgSystem.get(createBeginConfigEntry(key));
        if(attrs != null && attrs.length() > 0)
            return Arrays.asList(attrs.split("[|]"));
        else
            return new ArrayList();
    }

    private volatile Hashtable cfgDataAttribute;
    /**
     * Each name maps to one entry, so a repeated name replaces the earlier one. Hashtable rejects
     * a null name or entry with NullPointerException.
     */
    private void NewAttribute(String name, int i, Hashtable hIn)
    {
        cfgDataAttribute.put(name, new ConfigEntry(21, name, i, hIn));
    }

    public void NewAttribute(String name, String type, Hashtable hIn)
    {
        NewAttribute(name, PTUtility.getControlType(type), hIn);
    }

    private volatile Hashtable cfgDataUserProfile;
    private void NewUserProfile(String name, int controlType, boolean isRequired, String defaultValue)
    {
        cfgDataUserProfile.put(name, new ConfigEntry(56, name, controlType, isRequired, defaultValue));
    }

    /**
     * Same as the private overload, but the control type is given by name and converted through
     * PTUtility.getControlType.
     */
    public void NewUserProfile(String name, String controlType, boolean isRequired, String defaultValue)
    {
        cfgDataUserProfile.put(name, new ConfigEntry(56, name, PTUtility.getControlType(controlType), isRequired, defaultValue));
    }

    private volatile Hashtable cfgDataLdapMapping;
    private void NewLdapMapping(String name, String mapping, String group)
    {
        cfgDataLdapMapping.put(name, new ConfigEntry(273, name, mapping, group));
    }

    private volatile Hashtable cfgDataList;
    public void NewList(String name, int i, String sIn)
    {
        cfgDataList.put(name, new ConfigEntry(15, name, i, sIn, GetDelimiter()));
    }

    private volatile Hashtable cfgDataQuery;
    /**
     * Shorthand that stores an empty date format and an empty version.
     */
    public void NewQuery(String name, String sCR, String sTDB, String sSQL)
    {
        NewQuery(name, sCR, sTDB, sSQL, "", "");
    }
    public void NewQuery(String name, String sCR, String sTDB, String sSQL, String dateFormat, String version)
    {
        cfgDataQuery.put(name, new ConfigEntry(16, name, sCR, sTDB, sSQL, dateFormat, version));
    }

    private volatile Hashtable cfgDataRelReport;
    /**
     * Copies everything except the display lists, sort order and flags from e. The entry is keyed
     * by the user-facing name, not by e's configuration name.
     */
    public void NewRelReport(String name, String delimAttList, String delimAttListIDs, Vector sortByList, boolean bCreateWordIndex,  int renameOnImport, ConfigEntry e)
    {
        NewRelReport(e.GetName(), name, delimAttList, delimAttListIDs, sortByList, e.GetMaxString(), e.GetMaxQuery(), e.GetExportForm(), e.GetRptTemplate(), Boolean.toString(bCreateWordIndex), Integer.toString(renameOnImport), e.getStyle(), e.getCustomDisplayOrder(), e.getImagePath());
    }

    /**
     * Keyed by userName, so a second report with the same user name replaces the first.
     */
    public void NewRelReport(String cfgName, String userName, String delimAttList, String delimAttListIDs, Vector sortByList, String maxString,  String maxQuery, String exportForm, String rptTemplate, String autoIndex, String renameOnImport, String style, String customDispOrder, String imagePath)
    {
        cfgDataRelReport.put(userName, new ConfigEntry(105, cfgName, userName, delimAttList, delimAttListIDs, sortByList, maxString, maxQuery, exportForm, rptTemplate, autoIndex, renameOnImport, style, customDispOrder, imagePath));
    }

    private volatile Hashtable cfgDataTask;
    private volatile Hashtable cfgDataProblem;
    private volatile Hashtable cfgDataObject;
    /**
     * vReportData must hold at least four entries: attributes, sort order, custom wslet and XML
     * content. Any null entry falls back to the value from e.
     */
    public void NewSubreport(int type, String reportName, Vector vReportData, ConfigEntry e)
    {
        String sAttrsList = (String)vReportData.get(0);
        String sSortOrderList = (String)vReportData.get(1);
        String sCustomWslet = (String)vReportData.get(2);
        String sXmlContent = (String)vReportData.get(3);
        String sDelim = PTUtility.getSystemData().GetDelimiter();
        if(sAttrsList == null)
            sAttrsList = e.GetAttrsList(sDelim);
        if(sSortOrderList == null)
            sSortOrderList = e.GetSortOrderList(sDelim);
        if(sCustomWslet == null)
            sCustomWslet = e.GetCustomWslet();
        if(sXmlContent == null)
            sXmlContent = e.GetXmlContent();
        NewSubreport(type, reportName, e.GetMainTemplate(), e.GetHdrTemplate(), e.GetAttrTemplate(), e.GetImgTemplate(), e.GetGroupTemplate(), e.GetAutoAttrTemplate(), e.GetSpanAttrTemplate(), e.GetFtrTemplate(), e.GetLabelTemplate(), e.GetAutoLabelTemplate(), sAttrsList, e.GetGroupBy(), sSortOrderList, sCustomWslet, sXmlContent);
    }

    /**
     * Same as the overload above, except that mainTemplateOverride replaces e's main template.
     */
    public void NewSubreport(int type, String reportName, Vector vReportData, ConfigEntry e, String mainTemplateOverride)
    {
        String sAttrsList = (String)vReportData.get(0);
        String sSortOrderList = (String)vReportData.get(1);
        String sCustomWslet = (String)vReportData.get(2);
        String sXmlContent = (String)vReportData.get(3);
        String sDelim = PTUtility.getSystemData().GetDelimiter();
        if(sAttrsList == null)
            sAttrsList = e.GetAttrsList(sDelim);
        if(sSortOrderList == null)
            sSortOrderList = e.GetSortOrderList(sDelim);
        if(sCustomWslet == null)
            sCustomWslet = e.GetCustomWslet();
        if(sXmlContent == null)
            sXmlContent = e.GetXmlContent();
        NewSubreport(type, reportName, mainTemplateOverride, e.GetHdrTemplate(), e.GetAttrTemplate(), e.GetImgTemplate(), e.GetGroupTemplate(), e.GetAutoAttrTemplate(), e.GetSpanAttrTemplate(), e.GetFtrTemplate(), e.GetLabelTemplate(), e.GetAutoLabelTemplate(), sAttrsList, e.GetGroupBy(), sSortOrderList, sCustomWslet, sXmlContent);
    }

    private void NewSubreport(int type, String reportName, String mainTemplate, String hdrTemplate, String attrTemplate, String imgTemplate, String groupTemplate, String autoAttrTemplate, String spanAttrTemplate, String ftrTemplate, String labelTemplate, String autoLabelTemplate, String attrsList, String groupBy, String sortOrderList, String customWslet, String xmlContent)
    {
        ConfigEntry ng = new ConfigEntry(type, reportName, mainTemplate, hdrTemplate, attrTemplate, imgTemplate, groupTemplate, autoAttrTemplate, spanAttrTemplate, ftrTemplate, labelTemplate, autoLabelTemplate, attrsList, groupBy, sortOrderList, customWslet, xmlContent, GetDelimiter());
        // Only types 17, 18 and 19 have a table. Any other type throws before anything is stored.
        switch(type)
        {
        case 17:
            cfgDataProblem.put(reportName, ng);
            break;

        case 18:
            cfgDataTask.put(reportName, ng);
            break;

        case 19:
            cfgDataObject.put(reportName, ng);
            break;

        default:
            throw new IllegalArgumentException((new StringBuilder("Invalid Type: ")).append(type).toString());
        }
    }

    private volatile Hashtable cfgDataListBox;
    /**
     * The public form always marks the list box as not database specific.
     */
    public void NewListBox(String name, String sCR, String sTDB, String sType, String sSQL, String sOrder, String sDateFormat, String sVersion, String sIDs)
    {
        NewListBox(name, sCR, sTDB, sType, sSQL, sOrder, sDateFormat, sVersion, sIDs, "NOT_DATABASE_SPECIFIC");
    }
    private void NewListBox(String name, String sCR, String sTDB, String sType, String sSQL, String sOrder, String sDateFormat, String sVersion, String sIDs, String sDbSpecificKey)
    {
        cfgDataListBox.put(name, new ConfigEntry(11, name, sCR, sTDB, sType, sSQL, GetDelimiter(), sOrder, sDateFormat, sVersion, sIDs, GetJavaStringCharSet(), sDbSpecificKey));
    }

    private volatile Hashtable cfgDataValueListBox;
    /**
     * Keyed by sTDB. The fixed "STANDARD" type and the etc directory are supplied here rather than
     * by the caller.
     */
    public void NewValueListBox(String sTDB, String sOrder, String sVersion)
    {
        cfgDataValueListBox.put(sTDB, new ConfigEntry(71, sTDB, sOrder, sVersion, "", PTUtility.getEtcDir(), GetDelimiter(), "", "", "", "STANDARD", GetJavaStringCharSet(), "NOT_DATABASE_SPECIFIC"));
    }

    private volatile Hashtable cfgDataDataListBox;
    private void NewDataListBox(String name, Hashtable hIn)
    {
        cfgDataDataListBox.put(name, new ConfigEntry(10, name, hIn));
    }
    public void NewDataListBox(String name, String sValue)
    {
        cfgDataDataListBox.put(name, new ConfigEntry(10, name, sValue));
    }

    private volatile Hashtable cfgDataTemplate;
    public void NewTemplate(String name, Hashtable hIn, String sType, String sViewType)
    {
        cfgDataTemplate.put(name, new ConfigEntry(14, name, hIn, sType, sViewType, GetDelimiter()));
    }

    /**
     * Suppressed while a configuration is being loaded, so only lookups made after loading are
     * reported.
     */
    private void logAsMissing(String x)
    {
        if(!isLoadingConfig)
            log.info((new StringBuilder("Missing configuration entry: ")).append(x).toString());
    }

    /**
     * This is the inverse of the String overload below. Unknown codes give "" here and -1 there.
     */
    public static String getSectionType(int type)
    {
        switch(type)
        {
        case 16:
            return "CCM_QUERY";

        case 13:
            return "CCM_REPORT";

        case 11:
            return "CCM_LISTBOX";

        case 15:
            return "CCM_LIST";

        case 71:
            return "CCM_VALUELISTBOX";
        }
        return "";
    }

    /**
     * compareTo(...) == 0 is an exact, case-sensitive match, so "ccm_query" gives -1.
     */
    private static int getSectionType(String p_sType)
    {
        if(p_sType.compareTo("CCM_QUERY") == 0)
            return 16;
        if(p_sType.compareTo("CCM_REPORT") == 0)
            return 13;
        if(p_sType.compareTo("CCM_LISTBOX") == 0)
            return 11;
        if(p_sType.compareTo("CCM_LIST") == 0)
            return 15;
        if(p_sType.compareTo("CCM_VALUELISTBOX") == 0)
            return 71;
        else
            return -1;
    }

    /**
     * Example: "SEARCH" gives "[SEARCH]". A null s throws NullPointerException at s.length().
     */
    public static String createBeginConfigEntry(String s)
    {
        StringBuilder sb = new StringBuilder(s.length() + 2);
        sb.append("[");
        sb.append(s);
        sb.append("]");
        return sb.toString();
    }
}
