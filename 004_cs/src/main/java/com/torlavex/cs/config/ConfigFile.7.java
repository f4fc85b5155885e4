package com.torlavex.cs.config;

import com.torlavex.cs.util.PTUtility;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * <p>
 *
 * The ConfigFile class holds the pt.cfg configuration data in memory.
 * The data is kept for four pt.cfg sections: [ATTRIBUTES], [USER_PROFILE], [LDAP_MAPPING], [PT_SYSTEM].
 * It is the users responsibility to validate all required information is present before using the data.
 * Each section is stored in its own Hashtable.
 *
 */
public class ConfigFile {

    /** Logger used in ConfigFile */
    static final Logger log = Logger.getLogger(ConfigFile.class);

    /**
     * Table containing the [ATTRIBUTES] section data.
     */
    private volatile Hashtable cfgDataAttribute;

    /**
     * Table containing the [USER_PROFILE] section data.
     */
    private volatile Hashtable cfgDataUserProfile;

    /**
     * Table containing the [LDAP_MAPPING] section data.
     */
    private volatile Hashtable cfgDataLdapMapping;

    /**
     * Table containing the "miscellaneous" pt.cfg section data. Index is the pt.cfg key name,
     * object is the Value associated to it.
     */
    private volatile Hashtable cfgSystem;

    /**
     *
     * Retrieves the mail file.
     *
     * @return The value of key [MAIL_FILE] from the pt.cfg.
     */
    public String GetMailFile() {
        // A missing key is logged and null is returned. Callers must handle null themselves.
        String sRet = (String) cfgSystem.get("[MAIL_FILE]");
        if (sRet == null){
            logAsMissing("GetMailFile()");
        }
        return sRet;
    }

    /**
     * Retrieves the mail address.
     *
     * @return The value of the key [MAIL_ADDR] from the pt.cfg
     */
    public String GetMailAddr() {
        String sRet = (String) cfgSystem.get("[MAIL_ADDR]");
        if (sRet == null){
            logAsMissing("GetMailAddr()");
        }
        return sRet;
    }

    /**
     * Retrieves the mail protocol with which to send email.
     *
     * @return The value of the key [MAIL_PROTOCOL] from the pt.cfg.
     */
    public String GetMailProtocol() {
        String sRet = (String) cfgSystem.get("[MAIL_PROTOCOL]");
        if (sRet == null){
            logAsMissing("GetMailProtocol()");
        }
        return sRet;
    }

    /**
     * Retrieves the mail server
     *
     * @return The value of the key [MAIL_SERVER] from the pt.cfg.
     */
    public String GetMailServer() {
        String sRet = (String) cfgSystem.get("[MAIL_SERVER]");
        if (sRet == null){
            logAsMissing("GetMailServer()");
        }
        return sRet;
    }

    /**
     * Retrieves the Host Mail Server.
     *
     * @return The value of key [HOSTMAIL_SERVER] from the pt.cfg.
     */
    public String GetHostMailServer() {
        String sRet = (String) cfgSystem.get("[HOSTMAIL_SERVER]");
        if (sRet == null) {
            logAsMissing("GetHostMailServer()");
        }
        return sRet;
    }

    /**
     * Retrieves the [ATTRIBUTES] section
     *
     * @return The attribute section
     */
    public Hashtable GetAttrSection() {
        // Returns the live table, not a copy. Changes made by the caller are seen by every reader
        // of this object.
        return cfgDataAttribute;
    }

    /**
     * SETs the [ATTRIBUTES] section
     *
     * @param myHash_Attr The attribute section
     */
    public void SetAttrSection(Hashtable myHash_Attr) {
        // Replaces the reference only. Because the field is volatile, other threads see the new
        // table on their next read.
        cfgDataAttribute = myHash_Attr;
    }

    /**
     * Retrieves the [USER_PROFILE] section
     *
     * @return The user profile section
     */
    public Hashtable GetProfileSection() {
        return cfgDataUserProfile;
    }

    /**
     * SETs the [USER_PROFILE] section
     *
     * @param myHash_UserProfile The user profile section
     */
    public void SetProfileSection(Hashtable myHash_UserProfile) {
        cfgDataUserProfile = myHash_UserProfile;
    }

    /**
     * Retrieves the [LDAP_MAPPING] section
     *
     * @return The LDAP mapping section
     */
    public Hashtable GetLdapMappingSection() {
        return cfgDataLdapMapping;
    }

    /**
     * SETs the [LDAP_MAPPING] section
     *
     * @param myHash_LdapMapping The LDAP mapping section
     */
    public void SetLdapMappingSection(Hashtable myHash_LdapMapping) {
        cfgDataLdapMapping = myHash_LdapMapping;
    }

    /**
     * Retrieves the PT_SYSTEM section
     *
     * @return The miscellaneous system section data
     */
    public Hashtable GetSystemSection() {
        return cfgSystem;
    }

    /**
     * Sets the PT_SYSTEM section
     *
     * @param myHash_System The miscellaneous system section data
     */
    public void SetSystemSection(Hashtable myHash_System) {
        // Every system getter reads through this field, so the new table takes effect for all of
        // them at once.
        cfgSystem = myHash_System;
    }

    /**
     * Creates a copy of the values in cfgSystem.
     *
     * @return Hashtable containing a copy of cfgSystem values.
     */
    public Hashtable CopySystemSection() {

        // Builds a new table rather than cloning cfgSystem. The [CCM_ROLE], [ROLES], [/ROLES] and
        // [CM_STARTUP_MESSAGES] entries start empty. Most other values pass through their getters,
        // so the copy holds defaults and normalized forms rather than the raw stored text.
        Hashtable cfgClone = new Hashtable();

        cfgClone.put("[CCM_ROLE]", new Hashtable());
        cfgClone.put("[ROLES]", new Vector());
        cfgClone.put("[/ROLES]", new Vector());

        // Hashtable rejects null values. If any getter used here returns null, such as a logged
        // missing string key, put throws NullPointerException and no copy is returned.
        cfgClone.put("[MAX_STRING]", GetMaxString());
        cfgClone.put("[MAX_QUERY]", GetMaxQuery());
        cfgClone.put("[MAIL_FILE]", GetMailFile());
        cfgClone.put("[MAIL_ADDR]", GetMailAddr());
        // String flags are written back as "True" or "False", which the equalsIgnoreCase checks in
        // the getters accept when the copy is read.
        cfgClone.put("[SEND_MAIL]", SendMail() ? "True" : "False");
        cfgClone.put("[MAIL_PROTOCOL]", GetMailProtocol());
        cfgClone.put("[MAIL_SERVER]", GetMailServer());
        cfgClone.put("[HOSTMAIL_SERVER]", GetHostMailServer());
        cfgClone.put("[DELIMITER]", GetDelimiter());
        cfgClone.put("[CHART_COLORS]", GetChartColors());
        cfgClone.put("[CHART_UNDEFINED_LABEL]", GetChartUndefinedLabel());
        cfgClone.put("[CACHE_HEADERS]", CacheHeaders() ? "True" : "False");
        cfgClone.put("[PTLISTBOXDIR]", GetPTListboxDir());
        // These flags are stored as Boolean objects, not strings, to match the Boolean casts in
        // useEsd, adminAuditEnabled and AdminInTriggers.
        cfgClone.put("[ENGINE_DAEMON]", useEsd());
        cfgClone.put("[ADMIN_AUDIT_ENABLE]", adminAuditEnabled());
        cfgClone.put("[SUPPORT_TASKS]", SupportTasks() ? "True" : "False");
        cfgClone.put("[INCLUDE_ADMIN_IN_TRIGGERS]", AdminInTriggers());
        // On the first call this can also store a derived flag in cfgSystem itself, so copying is
        // not free of side effects.
        cfgClone.put("[TRIGGER_OUTPUT_IS_UTF8]", TriggerOutputIsUtf8());
        cfgClone.put("[CM_STARTUP_MESSAGES]", new HashMap());
        cfgClone.put("[DOORS_SERVER_ID]", DoorsServerId());
        // Numeric settings are parsed and then turned back into strings. A non-numeric or missing
        // value throws NumberFormatException here instead of being copied as is.
        cfgClone.put("[MAX_TRANSITION_USERS]", Integer.toString(MaxTransitionUsers()));
        cfgClone.put("[MAX_TRIGGER_THREADS]", Integer.toString(MaxTriggerThreads()));
        cfgClone.put("[BUSY_SESSION_DELAY]", Long.toString(BusySessionDelay()));
        cfgClone.put("[CONFIG_FILES_DELAY]", Long.toString(ConfigFilesDelay()));
        cfgClone.put("[USER_SECURITY_DELAY]", Long.toString(UserSecurityDelay()));
        cfgClone.put("[BEGIN_DAY_OF_WEEK]", BeginWeekDay());
        cfgClone.put("[END_DAY_OF_WEEK]", EndWeekDay());
        cfgClone.put("[DEFAULT_HOST_TYPE]", GetDefaultHostType());

        cfgClone.put("[GENERATED_LINKS]", GetGeneratedLinks());
        // These are fixed values, not copies. The report save limit is "0", the session timeout is
        // Long 0, and the index timer is "2", which GetSearchIndexTimer reads as 2 minutes, or
        // 120,000 ms.
        cfgClone.put("[REPORT_SAVE_LIMIT]", "0");
        cfgClone.put("[ENABLE_CRSTATUS_HYPERLINKS]", getCrstatusHyperlinkString());
        // This must stay a Long, because GetUserSessionTimeout casts the stored value to Long.
        cfgClone.put("[USER_SESSION_TIMEOUT]", new Long(0));
        cfgClone.put("[SEARCH_INDEX_TIMER]", "2");
        cfgClone.put("[SEARCH_ANALYZER]", GetSearchAnalyzer());
        cfgClone.put("[SEARCH_NON_INDEXED_WEBTYPES]", GetSearchNonIndexedWebtypes());

        cfgClone.put("[HTML_CONTENT]", GetContentType());
        cfgClone.put("[JAVA_STRING_CHARSET]", GetJavaStringCharSet());
        cfgClone.put("[EOL_DEFAULT]", GetEolDefault());
        cfgClone.put("[CS_JAVA_APPLET]", getCSJavaApplet() ? "True" : "False");
        cfgClone.put("[JAVA_APPLET_ROLES]", getJavaAppletRolesString());
        cfgClone.put("[HOME_PAGE_ADMIN_ROLE]", getHomePageAdminRole());
        cfgClone.put("[CM_RELEASE]", getCMRelease());
        cfgClone.put("[SUBMIT_DATE_FORMAT]", GetSubmitDateFormat());
        cfgClone.put("[ALL_USERS_THRESHOLD]", String.valueOf(getAllUsersThreshold()));
        cfgClone.put("[ALL_USERS_ABS_LIMIT]", String.valueOf(getAllUsersAbsoluteLimit()));
        cfgClone.put("[SHOW_DATE_FORMAT]", GetShowDateFormat());
        cfgClone.put("[API_DATE_FORMAT]", GetApiDateFormat());
        cfgClone.put("[QUERY_DATE_FORMAT]", GetQueryDateFormat());
        cfgClone.put("[ACCENT_JAVA_DATE_FORMAT]", GetAccentJavaFormat());
        cfgClone.put("[ACCENT_ORIG_DATE_FORMAT]", GetAccentFormat());
        cfgClone.put("[REPORTS_DATE_FORMAT]", GetReportsFormat());
        // GetSubReportLevel gives -1 when the key is unset, so the copy then holds "-1".
        cfgClone.put("[SUBREPORT_LEVELS]", Integer.toString(GetSubReportLevel()));
        // This must stay an Integer, because GetReportProfilingLevel casts the stored value to
        // Integer.
        cfgClone.put("[REPORT_PROFILING_LEVEL]", new Integer(GetReportProfilingLevel()));

        cfgClone.put("[LISTBOX_DEFAULT]", GetListboxDefault());
        cfgClone.put("[CCM_DATABASE]", getCcmDatabases());

        cfgClone.put(createBeginConfigEntry(
                "GENERAL_CR_TRIGGER"), getGeneralCrTrigger());

        cfgClone.put("[ADMIN_WINDOW_OPTIONS]", GetAdminWindowOptions());
        cfgClone.put("[USER_WINDOW_OPTIONS]", GetUserWindowOptions());
        cfgClone.put("[REPORT_WINDOW_OPTIONS]", GetReportWindowOptions());
        cfgClone.put("[UTILITY_WINDOW_OPTIONS]", GetUtilityWindowOptions());
        cfgClone.put("[UTILITY_SMALL_WINDOW_OPTIONS]", GetUtilitySmallWindowOptions());
        cfgClone.put("[FILE_DOWNLOAD_WINDOW_OPTIONS]", GetFileDownloadWindowOptions());

        cfgClone.put("[USERNAME_FORMAT]", getUserNameFormat());

        cfgClone.put("[CR_ACL]", getCrAclSecuritySetting() ? "True" : "false");
        cfgClone.put("[TASK_ACL]", getTaskAclSecuritySetting() ? "True" : "false");
        cfgClone.put("[OBJECT_ACL]", getObjectAclSecuritySetting() ? "True" : "false");

        // These classname entries use plain keys without brackets. Lookups against the copy must
        // use the same form.
        cfgClone.put("CR_ACL_CLASSNAME", getCrAclClassname());
        cfgClone.put("TASK_ACL_CLASSNAME", getTaskAclClassname());
        cfgClone.put("OBJECT_ACL_CLASSNAME", getObjectAclClassname());

        cfgClone.put("[MAX_ADMIN_SESSIONS_PERCENT]", getAdminSessionRatio());

        cfgClone.put(
                "[RUN_SUBSCRIPTION_TRIGGERS_WITH_BSF]",
                getRunSubscriptionTriggerWithBsf() ? "true" : "false");
        cfgClone.put("[SMTP_SERVER]", getSMTPServer());
        cfgClone.put("[FROM_EMAIL_ADDRESS]", getFromEmailAddr());
        cfgClone.put(
                createBeginConfigEntry("CR_SEARCH_DISPLAY_ATTRIBUTES"),
                getCrSearchDisplayAttribtuesAsString());
        cfgClone.put(
                createBeginConfigEntry("CR_SEARCH_DISPLAY_ATTRIBUTES"),
                getTaskSearchDisplayAttribtuesAsString());
        cfgClone.put("SEARCH_INDEX_DIRECTORY", getSearchIndexDirectory());
        cfgClone.put("BROWSE_VIEW_DISPLAY_STATUS_ATTRS",
                String.valueOf(getBrowseViewDisplayStatusAttrs()));
        cfgClone.put("SEARCH_MAX_RESULTS", String.valueOf(getSearchMaxResults()));
        cfgClone.put("BROWSE_RELATION_FILTER", getBrowseRelationFilters());
        cfgClone.put("ATTACHMENT_DOWNLOAD_USE_CACHE_PATH",
                getAttachmentDownloadUseCachePath() ? "true" : "false");
        // These values are copied straight from cfgSystem with no getter. If the key is absent,
        // the null value makes put throw.
        cfgClone.put(createBeginConfigEntry("ENABLE_BULK_RELATE"),
                cfgSystem.get(createBeginConfigEntry("ENABLE_BULK_RELATE")));
        cfgClone.put(createBeginConfigEntry("BULK_RELATE_RELATION_LIST"),
                cfgSystem.get(createBeginConfigEntry("BULK_RELATE_RELATION_LIST")));
        cfgClone.put(createBeginConfigEntry("HANDLE_DCM_EXTENDED_TEXT"),
                    getHandleDcmExtendedText());

        return cfgClone;
    }

    /**
     *
     * Retrieves the delimiter.
     * The default value for the delimiter is set to "|".
     *
     * @return The value of the key [DELIMITER] from pt.cfg
     */
    public String GetDelimiter() {

        // A missing key silently defaults to "|" and, unlike the other getters, is not logged.
        String sRet = (String) cfgSystem.get("[DELIMITER]");
        if (sRet == null){
          sRet = "|";
        }
        return sRet;
    }

    /**
     * Retrieves the default end of line setting from the pt.cfg.
     *
     * @return The value of key [EOL_DEFAULT] from the pt.cfg.
     */
    public String GetEolDefault() {

        String sRet = (String) cfgSystem.get("[EOL_DEFAULT]");
        if (sRet == null){
            logAsMissing("GetEolDefault()");
        }
        return sRet;
    }

    /**
     * Retrieves the browser/OS combinations specified in the PT_SYSTEM section.
     *
     * @return The browser/OS data from the [BROWSER_OS] key
     */
    public Hashtable GetBOS() {

        // The [BROWSER_OS] value is expected to be a nested Hashtable, not a string.
        Hashtable objectRef = (Hashtable) cfgSystem.get("[BROWSER_OS]");
        if (objectRef == null){
            logAsMissing("GetBOS()");
        }
        return objectRef;
    }

    /**
     * If the value of key [REPORT_SAVE_LIMIT] from pt.cfg is not blank, then convert to long by
     * multiplying by MilliSeconds in day.
     *
     * @return The [REPORT_SAVE_LIMIT] value in milliseconds, or 0 if it is blank or not a number.
     */
    public long GetReportSaveLimit() {
        long lRet = 0;
        String tempString = (String) cfgSystem.get("[REPORT_SAVE_LIMIT]");
        // A blank value counts as zero days. This check sits outside the try, so a missing key
        // throws NullPointerException here.
        if (tempString.length() == 0) {
            tempString = "0";
        }
        try {
            // Converts days to milliseconds, one day being 86,400,000 ms. For example, "7" gives 7
            // × 86,400,000 = 604,800,000.
            lRet = Long.parseLong(tempString) * 1000 * 60 * 60 * 24;
        } catch (Exception e) {
            // A non-numeric value leaves lRet at 0, so 0 is returned.
            return lRet;
        }

        return lRet;
    }

    /**
     *
     * Retrieves whether to make certain crstatus fields a hyperlink.
     *
     * @return The value of key [ENABLE_CRSTATUS_HYPERLINKS] from the pt.cfg
     */
    public String getCrstatusHyperlinkString() {
        return (String) cfgSystem.get("[ENABLE_CRSTATUS_HYPERLINKS]");
    }

    /**
     * Returns a boolean based on whether to make certain crstatus fields a hyperlink.
     *
     * @return True if the pt.cfg [ENABLE_CRSTATUS_HYPERLINKS] is "true".
     */
    public boolean getCrstatusHyperlink() {
        String sTemp = (String) cfgSystem.get("[ENABLE_CRSTATUS_HYPERLINKS]");
        // Matches "true" in any case. A missing key throws NullPointerException.
        return (sTemp.equalsIgnoreCase("true"));
    }

    /**
     * Retrieves the [USER_SESSION_TIMEOUT] from the pt.cfg
     *
     * @return The user session timeout value.
     */
    public long GetUserSessionTimeout() {

        // Unboxing the stored Long throws NullPointerException when the key is missing.
        return (Long) cfgSystem.get("[USER_SESSION_TIMEOUT]");
    }

    /**
     * Retrieves the list of non-indexable web types from the PT_SYSTEM.
     *
     * @return A HashMap whose keys are the non-indexable webtypes.
     */
    public HashMap GetSearchNonIndexedWebtypes() {
        // Splits on a fixed "|", not on the configured [DELIMITER]. The map serves as a set:
        // values are empty strings, and duplicate webtypes collapse to one key.
        Vector v = PTUtility.parseString((String) cfgSystem
                .get("[SEARCH_NON_INDEXED_WEBTYPES]"), "|");

        HashMap rv = new HashMap();

        for (int i = 0; i < v.size(); i++) {
            rv.put(v.elementAt(i), "");
        }

        return rv;
    }

    /**
     * Retrieves the search analyzer class that should be used when creating the index.
     *
     * @return A String representation of the search analyzer class that will be
     * used when indexing.
     */
    public String GetSearchAnalyzer() {

        String rv = (String) cfgSystem.get("[SEARCH_ANALYZER]");

        // An empty value selects the default analyzer. A missing key throws at length().
        if (rv.length() == 0) {
            rv = "lucene.analysis.cn.ChineseAnalyzer";
        }
        // Only names other than the default are checked. An unknown class is logged and replaced
        // by the default, so the result is always a name that either resolved or is the default.
        if (!rv.equals("lucene.analysis.cn.ChineseAnalyzer")) {
            try {
                // Class.forName loads and initializes the class. The Class object is discarded;
                // only whether it exists matters.
                Class.forName(rv);
            } catch (ClassNotFoundException e) {
                log.info("The Search Analyzer specified in pt.cfg could not be found: "
                        + e.getMessage() + "\nUsing the DEFAULT Search Analyzer: "
                        + "lucene.analysis.cn.ChineseAnalyzer" + "\n");
                rv = "lucene.analysis.cn.ChineseAnalyzer";
            }
        }
        return rv;
    }

    /**
     * Retrieves the index directory timer setting. The timer settings are used to run the
     * index modification on a regular basis.  The default is once every 2 hours.
     *
     * @return A long representation of the index manager timer value in miliseconds
     */
    public long GetSearchIndexTimer() {

        // The value is in minutes. A blank value means 120 minutes, or two hours. A missing key
        // throws at length().
        String gsit = (String) cfgSystem.get("[SEARCH_INDEX_TIMER]");

        long rv = 0;

        if (gsit.length() == 0) {
            gsit = "120";
        }

        // Minutes need to be converted to miliseconds
        try {
            rv = Long.parseLong(gsit);
            // Zero or negative minutes are replaced by 120 rather than being rejected.
            if (rv <= 0) {
                log.info("Index Manager Timer value must be greater than '0': Defaulting to '2' hours");
                rv = 120;
            }
        } catch (Exception e) {
            log.info("Index Manager Timer value must be greater than '0': Defaulting to '2' hours");
            // 120 × 1000 × 60 = 7,200,000 ms, the two-hour default.
            return (120 * 1000 * 60);
        }
        // Minutes to milliseconds. For example, "2" gives 2 × 60,000 = 120,000 ms.
        return rv * 1000 * 60;
    }

    /**
     * Retrieves the user name format.
     *
     * @return the user name format string.
     */
    public String getUserNameFormat() {

        return (String) cfgSystem.get("[USERNAME_FORMAT]");
    }

    /**
     * SETs the user name format.
     *
     * @param s the format of the user name
     */
    public void setUserNameFormat(String s) {
        // Writes into the shared system table, so the change is visible to every holder of this
        // ConfigFile.
        cfgSystem.put("[USERNAME_FORMAT]", s);
    }

    /**
     * Returns the default host type for a ccm database.
     *
     * @return String representing the host type
     */
    public String GetDefaultHostType() {

        return (String) cfgSystem.get("[DEFAULT_HOST_TYPE]");
    }

    /**
     * Returns the generated links setting.
     *
     * @return The value of the [GENERATED_LINKS] key from the pt.cfg.
     */
    public String GetGeneratedLinks() {

        return (String) cfgSystem.get("[GENERATED_LINKS]");
    }

    /**
     * Retrieves the value of the [HTML_CONTENT] key from the pt.cfg.
     *
     * @return The value of the [HTML_CONTENT] key from the pt.cfg.
     */
    public String GetContentType() {

        String sRet = (String) cfgSystem.get("[HTML_CONTENT]");
        if (sRet == null){
            logAsMissing("GetContentType()");
        }
        return sRet;
    }

    /**
     * Retrieves the value from the the [JAVA_STRING_CHARSET] key from the pt.cfg.
     *
     * @return The value of the pt.cfg [JAVA_STRING_CHARSET] key.
     */
    public String GetJavaStringCharSet() {

        String sRet = (String) cfgSystem.get("[JAVA_STRING_CHARSET]");
        if (sRet == null){
            logAsMissing("GetJavaStringCharSet()");
        }
        return sRet;
    }

    /**
     * Retrieves a Vector of pt.cfg files that are merged with the pt.cfg
     * @return A Vector of pt.cfg files that are merged with the pt.cfg
     */
    public Vector GetCfgMerges() {

        Vector v = (Vector) cfgSystem.get("[CFG_MERGE]");
        if (v == null) {
            logAsMissing("GetCfgMerges()");
        }
        return v;
    }

    /**
     * Retrieves the Map of startup messages.
     *
     * @return Map of startup messages
     */
    public Map<String,String> getStartupMessages() {
        // Unchecked cast. The entries are assumed to be String keys and values.
        return (Map) cfgSystem.get("[CM_STARTUP_MESSAGES]");
    }

    /**
     * Retrieves the [CACHE_HEADERS] setting.
     *
     * @return True if the value is "TRUE", false otherwise.
     */
    public boolean CacheHeaders() {

        // Matches "TRUE" in any case. A missing key throws NullPointerException.
        if (((String) cfgSystem.get("[CACHE_HEADERS]")).equalsIgnoreCase("TRUE")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the listbox directory.
     *
     * @return String representing the listbox directory, ending with the file separator, or the
     *          wsconfig directory if none is configured
     */
    public String GetPTListboxDir() {
        String sTemp = (String) cfgSystem.get("[PTLISTBOXDIR]");

        // An empty value returns the wsconfig directory unchanged. Only a configured path gets the
        // separator appended, so "logs" becomes "logs" plus File_Separator. A missing key throws
        // at equals.
        if (sTemp.equals("")) {
            return PTUtility.getWsconfigDir();
        } else if (!sTemp.endsWith(PTUtility.File_Separator)) {
            sTemp += PTUtility.File_Separator;
        }

        return sTemp;
    }

    /**
     * Returns whether the engine daemon should be used.
     *
     * @return True if the engine daemon should be used.
     */
    public boolean useEsd() {

        // The stored value must be a Boolean. A string or a missing key fails here.
        return ((Boolean) cfgSystem.get("[ENGINE_DAEMON]")).booleanValue();
    }

    /**
     * Returns whether auditing is enabled for admin users
     *
     * @return True if enabled.
     */
    public boolean adminAuditEnabled() {
        return ((Boolean) cfgSystem.get("[ADMIN_AUDIT_ENABLE]")).booleanValue();
    }

    /**
     * Retrieves the value for [SUPPORT_TASKS] key from the pt.cfg
     *
     * @return True if the pt.cfg [SUPPORT_TASKS] is "TRUE".
     */
    public boolean SupportTasks() {
        // Matches "TRUE" in any case. A missing key throws NullPointerException.
        if (((String) cfgSystem.get("[SUPPORT_TASKS]")).equalsIgnoreCase("TRUE")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns whether administrators are included in triggers.
     *
     * @return The value of the [INCLUDE_ADMIN_IN_TRIGGERS] key.
     */
    public boolean AdminInTriggers() {
        return ((Boolean) cfgSystem.get("[INCLUDE_ADMIN_IN_TRIGGERS]")).booleanValue();
    }

    /**
     * Returns whether trigger output is UTF-8. If not set, this is derived from the
     * Java string charset and stored for later calls.
     *
     * @return whether trigger output is UTF-8
     */
    public boolean TriggerOutputIsUtf8() {
        // Derived once, then cached in cfgSystem. The first call compares the charset to "UTF-8"
        // exactly, case-sensitively. Later calls ignore any change to [JAVA_STRING_CHARSET]. A
        // missing charset is logged and gives false.
        Boolean isUtf8 = (Boolean) cfgSystem.get("[TRIGGER_OUTPUT_IS_UTF8]");
        if (isUtf8 == null) {
            isUtf8 = "UTF-8".equals(GetJavaStringCharSet());
            cfgSystem.put("[TRIGGER_OUTPUT_IS_UTF8]", isUtf8);
        }
        return isUtf8.booleanValue();
    }

    /**
     * Retrives the DOORS server ID from [DOORS_SERVER_ID] in the pt.cfg
     *
     * @return DOORS server ID.
     */
    public String DoorsServerId() {
        return (String) cfgSystem.get("[DOORS_SERVER_ID]");
    }

    /**
     * Retrieves the maximum number of transition users.
     *
     * @return Integer.parseInt value from pt.cfg [MAX_TRANSITION_USERS].
     */
    public int MaxTransitionUsers() {

        // A non-numeric or missing value throws NumberFormatException. No default is applied.
        return Integer.parseInt((String) cfgSystem.get("[MAX_TRANSITION_USERS]"));
    }

    /**
     * Retrieves the maximum number of trigger threads.
     *
     * @return The [MAX_TRIGGER_THREADS] key of pt.cfg.
     */
    public int MaxTriggerThreads() {

        return Integer.parseInt((String) cfgSystem.get("[MAX_TRIGGER_THREADS]"));
    }

    /**
     * Retrieves the busy session delay.
     *
     * @return The [BUSY_SESSION_DELAY] key of pt.cfg.
     */
    public long BusySessionDelay() {

        // The unit is whatever the caller assumes; this only parses. A non-numeric or missing
        // value throws NumberFormatException.
        return Long.parseLong((String) cfgSystem.get("[BUSY_SESSION_DELAY]"));
    }

    /**
     * Retrieves the configuration files delay.
     *
     * @return The [CONFIG_FILES_DELAY] key of pt.cfg.
     */
    public long ConfigFilesDelay() {

        return Long.parseLong((String) cfgSystem.get("[CONFIG_FILES_DELAY]"));
    }

    /**
     * Retrieves the user security delay.
     *
     * @return The [USER_SECURITY_DELAY] key of pt.cfg.
     */
    public long UserSecurityDelay() {

        return Long.parseLong((String) cfgSystem.get("[USER_SECURITY_DELAY]"));
    }

    /**
     * Retrieves the first day of the week value.
     *
     * @return A string representing the first day of the week.
     */
    public String BeginWeekDay() {
        // PT_SYSTEM/BEGIN_DAY_OF_WEEK
        return (String) cfgSystem.get("[BEGIN_DAY_OF_WEEK]");
    }

    /**
     * Retrieves the last/end day of the week.
     *
     * @return The end day of the week.
     */
    public String EndWeekDay() {
        // PT_SYSTEM/END_DAY_OF_WEEK
        return (String) cfgSystem.get("[END_DAY_OF_WEEK]");
    }

    /**
     * Retrieves day value for the beginning of the week.
     * This uses the java.util.Calendar value for day
     *
     * @return The beginning day of the week (Sunday = 1, Monday=2, ... Saturday = 7)
     */
    public int getBeginWeekDay() {
        // Matches only exact uppercase day names, so "monday" falls through to the MONDAY default
        // as well. A null value throws at the first equals. The key is read again for each branch.
        if (BeginWeekDay().equals("SATURDAY")) {
            return java.util.Calendar.SATURDAY;
        } else if (BeginWeekDay().equals("SUNDAY")) {
            return java.util.Calendar.SUNDAY;
        } else if (BeginWeekDay().equals("MONDAY")) {
            return java.util.Calendar.MONDAY;
        } else if (BeginWeekDay().equals("TUESDAY")) {
            return java.util.Calendar.TUESDAY;
        } else if (BeginWeekDay().equals("WEDNESDAY")) {
            return java.util.Calendar.WEDNESDAY;
        } else if (BeginWeekDay().equals("THURSDAY")) {
            return java.util.Calendar.THURSDAY;
        } else if (BeginWeekDay().equals("FRIDAY")) {
            return java.util.Calendar.FRIDAY;
        } else {
            return java.util.Calendar.MONDAY;
        }
    }

    /**
     * Retrieves the day of the week used for the end of the week.
     * This used the java.util.Calendar value for day
     *
     * @return The ending day of the week (Sunday = 1, Monday=2, ... Saturday = 7)
     */
    public int getEndWeekDay() {
        String endDay = EndWeekDay();
        // The constant-first equals lets a null day fall through to the default. Any unrecognized
        // value gives SUNDAY.
        if ("FRIDAY".equals(endDay)) {
            return java.util.Calendar.FRIDAY;
        } else if ("SATURDAY".equals(endDay)) {
            return java.util.Calendar.SATURDAY;
        } else if ("SUNDAY".equals(endDay)) {
            return java.util.Calendar.SUNDAY;
        } else if ("MONDAY".equals(endDay)) {
            return java.util.Calendar.MONDAY;
        } else if ("TUESDAY".equals(endDay)) {
            return java.util.Calendar.TUESDAY;
        } else if ("WEDNESDAY".equals(endDay)) {
            return java.util.Calendar.WEDNESDAY;
        } else if ("THURSDAY".equals(endDay)) {
            return java.util.Calendar.THURSDAY;
        } else {
            return java.util.Calendar.SUNDAY;
        }
    }

    /**
     * Retrieves whether mail should be sent.
     *
     * @return True is the value for key [SEND_MAIL] of the pt.cfg is TRUE.
     */
    public boolean SendMail() {
        // Matches "TRUE" in any case. A missing key throws NullPointerException.
        if (((String) cfgSystem.get("[SEND_MAIL]")).equalsIgnoreCase("TRUE")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Retrieves the maximum number of queried reported on
     *
     * @return The value of the "MAX_QUERY" key from the pt.cfg.
     */
    public String GetMaxQuery() {

        String sRet = (String) cfgSystem.get("[MAX_QUERY]");
        if (sRet == null){
            logAsMissing("GetMaxQuery()");
        }
        return sRet;
    }

    /**
     * Retrieves the default settings for listboxes.
     *
     * @return The value of the "[LISTBOX_DEFAULT]" key from the pt.cfg.
     */
    public String GetListboxDefault() {

        String sRet = (String) cfgSystem.get("[LISTBOX_DEFAULT]");
        if (sRet == null){
            logAsMissing("GetListboxDefault()");
        }
        return sRet;
    }

    /**
     * Retrieves the number of levels for sub-reports reported on
     *
     * @return The value of the [SUBREPORT_LEVELS] key from the pt.cfg, or -1 if not set.
     */
    public int GetSubReportLevel() {

        String sRet = (String) cfgSystem.get("[SUBREPORT_LEVELS]");
        // An unset key gives -1. A value that is set but not numeric throws NumberFormatException.
        return sRet != null ? Integer.parseInt(sRet) : -1;
    }

    /**
     * Retrieves the report profiling level from the pt.cfg
     *
     * @return The value of the [REPORT_PROFILING_LEVEL] key from the pt.cfg, or 0 if not set.
     */
    public int GetReportProfilingLevel() {
        // An unset key gives 0. The stored value must be an Integer, not a string.
        Integer iRet = (Integer) cfgSystem.get("[REPORT_PROFILING_LEVEL]");
        return iRet == null ? 0 : iRet.intValue();
    }

    /**
     * Retrieves the [PREFIXES] key from user scope in the pt.cfg
     *
     * @return The value of the [PREFIXES] key from user scope in the pt.cfg
     */
    public Vector GetUserScopePrefixes() {

        // The key joins the section and the entry into one string, as "[USER_SCOPE][PREFIXES]".
        return (Vector) cfgSystem.get("[USER_SCOPE][PREFIXES]");
    }

    /**
     * Retrieves the [DEFAULT] key from user scope in pt.cfg
     *
     * @return The value of the [DEFAULT] key from user scope in the pt.cfg
     */
    public String GetUserScopeDefault() {

        return (String) cfgSystem.get("[USER_SCOPE][DEFAULT]");
    }

    /**
     * Retrieves the ALL_USERS key from user scope in the pt.cfg.
     *
     * @return The [ALL_USERS] key from the pt.cfg
     */
    public String getUserAllValue() {

        return (String) cfgSystem.get("[USER_SCOPE][ALL_USERS]");
    }

    /**
     * Retrieves the OTHER_USERS key from user scope in the pt.cfg.
     *
     * @return The [OTHER_USERS] key from the pt.cfg
     */
    public String getUserOtherValue() {

        return (String) cfgSystem.get("[USER_SCOPE][OTHER_USERS]");
    }

    /**
     * SETS the User Scope for the configuration file
     *
     * @param userScope Scope of the user
     */
    public void SetUserScope(String userScope) {
        SystemUserScope(userScope);
    }

    /**
     * Retrieves the [CS_JAVA_APPLET] key from the pt.cfg
     *
     * @return True if "TRUE" value is in the pt.cfg.
     */
    public boolean getCSJavaApplet() {

        // Boolean.valueOf is true only for "true" in any case. A missing key gives false rather
        // than throwing.
        return Boolean.valueOf((String) cfgSystem.get("[CS_JAVA_APPLET]"))
                .booleanValue();
    }

    /**
     * Gets an Array of the roles listed for users to be able to access Java Applets
     *
     * @return String array of roles
     */
    public String[] getJavaAppletRoles() {
        // Splits on the delimiter from PTUtility.getSystemData(), not on this object's
        // GetDelimiter().
        return PTUtility.parseValuesMultiDelim(
                (String) cfgSystem.get("[JAVA_APPLET_ROLES]"),
                PTUtility.getSystemData().GetDelimiter());
    }

    /** Retrieves the [JAVA_APPLET_ROLES] key from the pt.cfg */
    private String getJavaAppletRolesString() {
        return (String) cfgSystem.get("[JAVA_APPLET_ROLES]");
    }

    /**
     * Returns a String representing the home page role from the pt.cfg based on
     * [HOME_PAGE_ADMIN_ROLE].
     *
     * @return String representing the home page role for administrators from the pt.cfg
     */
    public String getHomePageAdminRole() {
        return (String) cfgSystem.get("[HOME_PAGE_ADMIN_ROLE]");
    }

    /**
     * Gets the CM release
     * @return cm-release
     */
    public String getCMRelease() {

        return (String) cfgSystem.get("[CM_RELEASE]");
    }

    /**
     * SETs the CM release
     * @param release - release number
     */
    public void setCMRelease(String release) {
        // Writes into the shared system table, so the change is visible to every holder of this
        // ConfigFile.
        cfgSystem.put("[CM_RELEASE]", release);
    }

    /**
     * Retrives the [SUBMIT_DATE_FORMAT] from pt.cfg
     *
     * @return String representation of the submit date format
     */
    public String GetSubmitDateFormat() {

        String sRet = (String) cfgSystem.get("[SUBMIT_DATE_FORMAT]");
        if (sRet == null){
            logAsMissing("GetSubmitDateFormat()");
        }
        return sRet;
    }

    /**
     * Retrieves the Show Date Format from the pt.cfg
     *
     * @return The value of pt.cfg [SHOW_DATE_FORMAT] key.
     */
    public String GetShowDateFormat() {

        String sRet = (String) cfgSystem.get("[SHOW_DATE_FORMAT]");
        if (sRet == null){
            logAsMissing("GetShowDateFormat()");
        }
        return sRet;
    }

    /**
     * Retrieves the API date format.
     *
     * @return The value of the pt.cfg[API_DATE_FORMAT].
     */
    public String GetApiDateFormat() {

        String sRet = (String) cfgSystem.get("[API_DATE_FORMAT]");
        if (sRet == null){
            logAsMissing("GetApiDateFormat()");
        }
        return sRet;
    }

    /**
     * Retrieves the pt.cfg configuration parameter [QUERY_DATE_FORMAT].
     *
     * @return String listing the valid query date formats.
     */
    public String GetQueryDateFormat() {

        String sRet = (String) cfgSystem.get("[QUERY_DATE_FORMAT]");
        if (sRet == null){
            logAsMissing("GetQueryDateFormat()");
        }
        return sRet;
    }

    /**
     * Retrieves the Accent Java format setting.
     *
     * @return A String representation of the accent java format from pt.cfg
     */
    public String GetAccentJavaFormat() {

        String sRet = (String) cfgSystem.get("[ACCENT_JAVA_DATE_FORMAT]");
        if (sRet == null){
            logAsMissing("GetAccentJavaFormat()");
        }
        return sRet;
    }

    /**
     * Retrieves the default Accent Format setting.
     *
     * @return A String representation of the [ACCENT_ORIG_DATE_FORMAT] from pt.cfg
     */
    public String GetAccentFormat() {

        String sRet = (String) cfgSystem.get("[ACCENT_ORIG_DATE_FORMAT]");
        if (sRet == null){
            logAsMissing("GetAccentFormat()");
        }
        return sRet;
    }
}
