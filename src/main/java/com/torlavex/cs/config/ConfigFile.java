/*
 * Holds the tagged configuration in Hashtables of ConfigEntry objects, one per entry kind
 * (attributes, profiles, LDAP mappings, listboxes, lists, templates, queries, reports,
 * subreports), plus mirrored attributes and the cfgSystem settings table. The file constructor
 * seeds cfgSystem with defaults, then passes each non-empty line of init.cfg, pt.cfg, the
 * framework files, pt_listbox.cfg and the [CFG_MERGE] files to AddConfiguration. AddConfiguration
 * classifies each line with getConfigEntryType and calls the matching New* or System* routine. The
 * *2String methods write the tables back as delimited tagged blocks, and CheckData cross-checks
 * names and template files. Getters cast cfgSystem values and rely on those defaults being
 * present, while isLoadingConfig keeps logAsMissing quiet during loading.
 */
package com.torlavex.cs.config;
import com.torlavex.cs.user.CmSessionUser;
import com.torlavex.cs.util.PTUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;
import com.torlavex.cs.lifecycle.AttributeDefinition;
import com.torlavex.cs.process.CrProcessSecurity;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import org.w3c.dom.Node;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.StringUtils;
import java.util.regex.Pattern;
import com.torlavex.cs.util.DbUtils;
import java.util.regex.Matcher;
import java.util.Map;
import java.util.Set;
import com.torlavex.cs.errors.DatabaseError;
import com.torlavex.cs.errors.ErrorConstants;
import com.torlavex.cs.errors.ErrorUtils;
import com.torlavex.cs.session.HostSettings;
import com.torlavex.cs.util.date.DateUtils;
import java.util.Arrays;

public class ConfigFile {

	static final Logger log = Logger.getLogger(ConfigFile.class);
	
    /**
     * Read from the wsconfig directory before pt.cfg when it exists, so pt.cfg and the files after
     * it can replace or amend whatever entries it defines; its lines are parsed under the name
     * pt.cfg, exactly like pt.cfg's own lines.
     */
    public static final String INIT_CONFIG_FILE = "init.cfg";

    //	Configuration file entry delimiters

	private static final String cfg_b_home_page_admin_role="[HOME_PAGE_ADMIN_ROLE]";
	private static final String cfg_e_home_page_admin_role="[/HOME_PAGE_ADMIN_ROLE]";

    /**
     * Bare names without brackets; the system-entry parser and the search-attribute getters wrap
     * them with createBeginConfigEntry to form tags such as [CR_SEARCH_DISPLAY_ATTRIBUTES] and
     * [GENERAL_CR_TRIGGER].
     */
    public static final String cfg_cr_search_display_attributes = "CR_SEARCH_DISPLAY_ATTRIBUTES";
    public static final String cfg_task_search_display_attributes = "TASK_SEARCH_DISPLAY_ATTRIBUTES";
    public static final String cfg_general_cr_trigger = "GENERAL_CR_TRIGGER";
    private static final String CFG_BROWSE_VIEW_DISPLAY_STATUS_ATTRS = "BROWSE_VIEW_DISPLAY_STATUS_ATTRS";
	private static final String CFG_SEARCH_MAX_RESULTS = "SEARCH_MAX_RESULTS";
	private static final String CFG_BROWSE_RELATION_FILTER = "BROWSE_RELATION_FILTER";
	private static final String CFG_RELATION_NAME = "RELATION_NAME";
	/**
	 * The three ACL class names are stored in cfgSystem under these bare keys, without brackets.
	 * The constructor defaults, the [CCM_SYSTEM] parser, the getters and CopySystemSection all use
	 * the same bare form, so the bracket style must match wherever one of them is touched.
	 */
	private static final String CFG_CR_ACL_CLASSNAME = "CR_ACL_CLASSNAME";
	private static final String CFG_TASK_ACL_CLASSNAME = "TASK_ACL_CLASSNAME";
	private static final String CFG_OBJECT_ACL_CLASSNAME = "OBJECT_ACL_CLASSNAME";

	/**
	 * Also stored unbracketed; getAttachmentDownloadUseCachePath reads it with Boolean.valueOf, so
	 * any text other than a case-insensitive "true" means false.
	 */
	private static final String CFG_ATTACHMENT_DOWNLOAD_USE_CACHE_PATH = "ATTACHMENT_DOWNLOAD_USE_CACHE_PATH";

	/**
	 * Unlike the ACL class names, the bulk-relate settings live in cfgSystem under bracketed keys
	 * built by createBeginConfigEntry, such as "[ENABLE_BULK_RELATE]".
	 */
	private static final String CFG_ENABLE_BULK_RELATE = "ENABLE_BULK_RELATE";
	private static final String CFG_BULK_RELATE_RELATION_LIST = "BULK_RELATE_RELATION_LIST";
	
	/**
	 * Tag that getConfigEntryType looks for at the very start of an entry;
	 * cfgDataCopyMirroredAttributes opens each exported block with the same tag, so exported
	 * blocks are recognised when they are read back.
	 */
	private static final String CFG_MIRRORED_ATTRIBUTE = "MIRRORED_ATTRIBUTE";
	/**
	 * Entry-type code returned by getConfigEntryType for mirrored attributes and used as a case
	 * label in AddConfiguration; it only has to differ from the other type codes handled in that
	 * switch.
	 */
	private static final int id_MIRRORED_ATTRIBUTE = 0x7530;
	
	/**
	 * Stored unbracketed; getSearchIndexDirectory and CopySystemSection read the bare key, while
	 * the parser reads it from the bracketed tag.
	 */
	private static final String CFG_SEARCH_INDEX_DIRECTORY = "SEARCH_INDEX_DIRECTORY";	

	/**
	 * Stored under the bracketed key and read by getHandleDcmExtendedText with Boolean.valueOf, so
	 * an unset value reads as false.
	 */
	private static final String CFG_HANDLE_DCM_EXTENDED_TEXT = "HANDLE_DCM_EXTENDED_TEXT";
	
	
	/**
	 * Set once: 3 by the no-argument and file constructors, or the caller's value between 1 and 7
	 * in the string constructor, which rejects anything else; only getConfigFileType reads it.
	 */
	private final int configFileType;
	
	/**
	 * Milliseconds per minute, the base of every minute, hour and day conversion in this class; a
	 * day is 60000 * 60 * 24 = 86,400,000 ms.
	 */
	private static final int MS_PER_MINUTE = 60000;

	/**
	 * Attribute entries keyed by name. The string constructor points this field and the profile,
	 * LDAP and system fields at the system data's own tables instead of new ones, so entries
	 * parsed there land in shared tables. The fields are volatile so a table swapped in by a
	 * Set*Section call is seen by other threads.
	 */
	private volatile Hashtable cfgDataAttribute;
	private volatile Hashtable cfgDataUserProfile;
	private volatile Hashtable cfgDataLdapMapping;
	/**
	 * Listboxes keyed by name; AddConfiguration lets a file other than pt.cfg replace an existing
	 * entry only when that entry's stored type is SYSTEM.
	 */
	private volatile Hashtable cfgDataListBox;
	private volatile Hashtable cfgDataValueListBox;
	private volatile Hashtable cfgDataDataListBox;
	/**
	 * Lists keyed by name; each entry keeps a section code, for example 11 for listboxes or 16 for
	 * queries, telling what its values name, which checkLists uses to validate each value.
	 */
	private volatile Hashtable cfgDataList;
	private volatile Hashtable cfgDataTemplate;
	private volatile Hashtable cfgDataQuery;		
	private volatile Hashtable cfgDataRelReport;
	/**
	 * System settings keyed mostly by bracketed tag names. Values are not all Strings: some are
	 * Boolean, Long, Integer, Vector, HashMap or nested Hashtable, and each getter casts to the
	 * type its setter or default stores.
	 */
	private volatile Hashtable cfgSystem;	
	/**
	 * Problem, task and object subreport definitions, selected by the type codes 17, 18 and 19 in
	 * NewSubreport, GetSubreportEntry and the exporters.
	 */
	private volatile Hashtable cfgDataProblem;
	private volatile Hashtable cfgDataTask;
	private volatile Hashtable cfgDataObject;
	/**
	 * Reference to the same Hashtable that is stored under [ROLE] in cfgSystem; SystemRole
	 * refreshes it on every call.
	 */
	private volatile Hashtable roleTable;
	/**
	 * Mirrored attributes keyed by name; each one is also registered in cfgDataAttribute so
	 * ordinary attribute lookups find it.
	 */
	private volatile Hashtable<String, MirroredAttribute> mirroredAttributes;

	/**
	 * True while a constructor, Load or MergeLoad is filling the tables; logAsMissing stays silent
	 * then, since getters are expected to find some keys unset during loading.
	 */
	private volatile boolean isLoadingConfig = false;

	/**
	 * Creates an empty configuration that starts from a copy of the
	 * system section of the current system data.
	 */
	public ConfigFile() {
		isLoadingConfig = false;
		configFileType = 3;
		cfgDataListBox = new Hashtable();
		cfgDataValueListBox = new Hashtable();
		cfgDataDataListBox = new Hashtable();
		cfgDataList = new Hashtable();
		cfgDataTemplate = new Hashtable();
		cfgDataQuery = new Hashtable();
		cfgDataRelReport = new Hashtable();
		cfgDataProblem = new Hashtable();
		cfgDataTask = new Hashtable();
		cfgDataObject = new Hashtable();
		cfgDataAttribute = new Hashtable();
		cfgDataUserProfile = new Hashtable();
		cfgDataLdapMapping = new Hashtable();
		// cfgSystem is the new Hashtable built by CopySystemSection from the current system data,
		// while every other table starts empty. Nested values such as the [CCM_DATABASE] table are
		// the same objects as in the system data, and keys that CopySystemSection does not set,
		// such as [CFG_MERGE], [CCM_HOST] or [ROLE], are absent here.
		cfgSystem = PTUtility.getSystemData().CopySystemSection();
		mirroredAttributes = new Hashtable<String, MirroredAttribute>();
	}

	/**
	 * Configuration loading method - loads pt.cfg and the related configuration files.
	 * 
	 * @param fileWSConfig The filehandle of the configuration file pt.cfg.
	 */
	ConfigFile(File fileWSConfig) {
		// Set before anything else so that getters called while loading, such as
		// GetJavaStringCharSet or GetCfgMerges, do not log missing entries.
		isLoadingConfig = true;
		configFileType = 3;
		cfgDataListBox = new Hashtable();
		cfgDataValueListBox = new Hashtable();
		cfgDataDataListBox = new Hashtable();
		cfgDataList = new Hashtable();
		cfgDataTemplate = new Hashtable();
		cfgDataQuery = new Hashtable();
		cfgDataRelReport = new Hashtable();
		cfgDataProblem = new Hashtable();
		cfgDataTask = new Hashtable();
		cfgDataObject = new Hashtable();
		cfgDataAttribute = new Hashtable();
		cfgDataUserProfile = new Hashtable();
		cfgDataLdapMapping = new Hashtable();
		// Starts empty; the defaults below fill it before any file is read, so every file can
		// override them.
		cfgSystem = new Hashtable();
		mirroredAttributes = new Hashtable<String, MirroredAttribute>();
		BufferedReader reader = null;
		
		/* Load default values */
		try {
			log.info("Setting default values...");
			// The role tag lists must exist before any template, attribute or data listbox entry
			// is parsed, because those cases walk GetBeginRoles and GetEndRoles. With ""
			// parseRoles returns empty vectors, which AddRole then grows as [ROLE] sections are
			// read.
			SetRoles("");

	       	// Every reader below decodes with GetJavaStringCharSet, so the charset default has to
	       	// be in place first; a [JAVA_STRING_CHARSET] set in init.cfg then applies to pt.cfg
	       	// and all later files.
	       	if (Charset.isSupported("windows-1252")) {
	         cfgSystem.put("[JAVA_STRING_CHARSET]","windows-1252");
	       	} else {
	       		log.info("The charset 'windows-1252' is not supported; using "
						+ "'ISO-8859-1' instead.");
	         cfgSystem.put("[JAVA_STRING_CHARSET]","ISO-8859-1");
	       	}
	        
			// Empty nested tables that SystemCcmDatabase and SystemCcmHost add to, and that
			// systemCcmRoles merges web roles into, as [CCM_SYSTEM] entries arrive.
			cfgSystem.put("[CCM_ROLE]", new Hashtable());
			cfgSystem.put("[CCM_DATABASE]", new Hashtable());
			cfgSystem.put("[CCM_HOST]", new Hashtable());
			cfgSystem.put("[START_OFFLOAD]","true");
			cfgSystem.put("[START_OFFLOAD_WAIT]","180");
			// Timer and age defaults are kept as strings in minutes or hours and converted by
			// their Get* readers: [SESSION_MANAGER_TIMER] "5" gives 5 * 60000 = 300,000 ms, and
			// [MAX_SESSION_AGE] "24" goes through DateUtils.hoursToMs.
			cfgSystem.put("[SESSION_MANAGER_TIMER]","5");
			cfgSystem.put("[ACTIVE_USER_TIMEOUT]","30");
			cfgSystem.put("[MAX_SESSION_AGE]","24");
			cfgSystem.put("[REQUEST_RETRY_COUNT]","5");
			cfgSystem.put("[CCM_OPTIONAL_START_ARGS]","");
			cfgSystem.put("[DEFAULT_DATABASE]","");
			// createBeginConfigEntry makes the key "[GENERAL_CR_TRIGGER]", the same key
			// setGeneralCrTrigger and getGeneralCrTrigger use.
			cfgSystem.put(createBeginConfigEntry(cfg_general_cr_trigger),"");
			cfgSystem.put("[MAX_STRING]","");
			// [MAX_QUERY] and [MAX_STRING] also serve as fallbacks: report entries that give no
			// limits of their own take these values at parse time.
			cfgSystem.put("[MAX_QUERY]","5000");
			cfgSystem.put("[MAIL_FILE]","");
			cfgSystem.put("[MAIL_ADDR]","");
			cfgSystem.put("[SEND_MAIL]","");
			cfgSystem.put("[MAIL_PROTOCOL]","");
			cfgSystem.put("[MAIL_SERVER]","");
			cfgSystem.put("[HOSTMAIL_SERVER]","");
			cfgSystem.put("[DELIMITER]","|");
		    // Stored as the Vector parseValues builds, which GetCfgMerges casts back. The merge
		    // files are read only after pt.cfg and the framework files, so the [CFG_MERGE] value
		    // left by those files decides which files are merged.
		    cfgSystem.put("[CFG_MERGE]", PTUtility.parseValues("",GetDelimiter()));
			cfgSystem.put("[CHART_COLORS]","");
			cfgSystem.put("[CHART_UNDEFINED_LABEL]","");
			cfgSystem.put("[CACHE_HEADERS]","True");
		    cfgSystem.put("[PTLISTBOXDIR]","");
		    // Stored as a Boolean rather than a string, like [INCLUDE_ADMIN_IN_TRIGGERS] and
		    // [ADMIN_AUDIT_ENABLE]; useEsd and its siblings cast to Boolean, and the matching
		    // System* setters store Boolean.valueOf, so a String value here would fail those
		    // casts.
		    cfgSystem.put("[ENGINE_DAEMON]", Boolean.FALSE);
			cfgSystem.put("[SUPPORT_TASKS]","True");
			cfgSystem.put("[INCLUDE_ADMIN_IN_TRIGGERS]",Boolean.TRUE);
			cfgSystem.put("[ADMIN_AUDIT_ENABLE]",Boolean.TRUE);
			// systemStartupMessages replaces this map as a whole rather than adding entries to it.
			cfgSystem.put("[CM_STARTUP_MESSAGES]", new HashMap());
			cfgSystem.put("[DOORS_SERVER_ID]", "");
			cfgSystem.put("[MAX_TRANSITION_USERS]", "250");
			cfgSystem.put("[MAX_TRIGGER_THREADS]", "0");
			cfgSystem.put("[BUSY_SESSION_DELAY]", "200");
			cfgSystem.put("[CONFIG_FILES_DELAY]", "2000");
			cfgSystem.put("[USER_SECURITY_DELAY]", "3000");
			cfgSystem.put("[BEGIN_DAY_OF_WEEK]", "MONDAY");
			cfgSystem.put("[END_DAY_OF_WEEK]", "SUNDAY");			
			// parseBOS("") returns an empty Hashtable, so GetBOS finds a table even when no
			// [BROWSER_OS] is configured.
			cfgSystem.put("[BROWSER_OS]",parseBOS(""));
			cfgSystem.put("[DEFAULT_HOST_TYPE]","hostname");
			cfgSystem.put("[GENERATED_LINKS]","absolute");
			cfgSystem.put("[REPORT_SAVE_LIMIT]","0");
			cfgSystem.put("[ENABLE_CRSTATUS_HYPERLINKS]","false");
			
			// A Long, because GetUserSessionTimeout casts to Long; SystemUserSessionTimeout
			// converts configured minutes to milliseconds before storing.
			cfgSystem.put("[USER_SESSION_TIMEOUT]",new Long(0));
			// Minutes, read by GetSearchIndexTimer: "2" becomes 2 * 60000 = 120,000 ms.
			cfgSystem.put("[SEARCH_INDEX_TIMER]","2");			
			cfgSystem.put("[SEARCH_ANALYZER]","lucene.analysis.cn.ChineseAnalyzer");			
			cfgSystem.put("[SEARCH_NON_INDEXED_WEBTYPES]","");
			cfgSystem.put("[EOL_DEFAULT]","");	
			cfgSystem.put("[CS_JAVA_APPLET]","true");
			cfgSystem.put("[JAVA_APPLET_ROLES]","developer");
			cfgSystem.put("[HOME_PAGE_ADMIN_ROLE]","report_builder");			
			cfgSystem.put("[CMIntegration_status]", "false");
			cfgSystem.put("[CM_RELEASE]", "");
			cfgSystem.put("[SUBMIT_DATE_FORMAT]", "MM/dd/yyyy");
			cfgSystem.put("[SHOW_DATE_FORMAT]", "MM/dd/yyyy H:mm:s");
			cfgSystem.put("[QUERY_DATE_FORMAT]", "MM/dd/yyyy H:mm:s");
			cfgSystem.put("[REPORTS_DATE_FORMAT]", "MM/dd/yyyy H:mm:s");
			cfgSystem.put("[API_DATE_FORMAT]", "LONG");
			cfgSystem.put("[ACCENT_JAVA_DATE_FORMAT]", "yyyy/MM/dd H:mm:s");
			cfgSystem.put("[ACCENT_ORIG_DATE_FORMAT]", "%Y/%m/%d %H:%M:%S");
			cfgSystem.put("[SUBREPORT_LEVELS]","3");
			cfgSystem.put("[HTML_CONTENT]","text/html;");
			// An Integer, not a string: SystemReportProfilingLevel maps LOW to 1 and HIGH to 2 and
			// stores the number.
			cfgSystem.put("[REPORT_PROFILING_LEVEL]", new Integer(0));
			cfgSystem.put("[LISTBOX_DEFAULT]","Any");
			cfgSystem.put("[ADMIN_WINDOW_OPTIONS]","resizable,width=800,height=600");
			cfgSystem.put("[USER_WINDOW_OPTIONS]","resizable,width=800,height=600");
			cfgSystem.put("[REPORT_WINDOW_OPTIONS]","resizable,width=800,height=600");
			cfgSystem.put("[UTILITY_WINDOW_OPTIONS]","resizable,width=800,height=600");
			cfgSystem.put("[UTILITY_SMALL_WINDOW_OPTIONS]","resizable,width=300,height=200");
			cfgSystem.put("[FILE_DOWNLOAD_WINDOW_OPTIONS]", "menubar,scrollbars,resizable,width=500,height=175");
			cfgSystem.put("[USERNAME_FORMAT]", "FIRSTLAST");
			cfgSystem.put("[SMTP_SERVER]", "");
			cfgSystem.put("[FROM_EMAIL_ADDRESS]", "");
			// ACL switches are compared case-insensitively with "ON" by the get*AclSecuritySetting
			// methods; the setters write back "ON" or "OFF".
			cfgSystem.put("[CR_ACL]", "OFF");
			cfgSystem.put("[TASK_ACL]", "OFF");
			cfgSystem.put("[OBJECT_ACL]", "OFF");
			cfgSystem.put(CFG_CR_ACL_CLASSNAME, "");
			cfgSystem.put(CFG_TASK_ACL_CLASSNAME, "");
			cfgSystem.put(CFG_OBJECT_ACL_CLASSNAME, "");
			cfgSystem.put(cfg_cr_search_display_attributes, "problem_number|problem_synopsis|cvtype|crstatus");
			cfgSystem.put(cfg_task_search_display_attributes, "task_number|task_synopsis|cvtype|status");
			cfgSystem.put(CFG_BROWSE_VIEW_DISPLAY_STATUS_ATTRS, "false");
			cfgSystem.put(CFG_SEARCH_MAX_RESULTS, "0");
			// Filled by systemSetBrowseRelationFilter with relation-name to query-string pairs;
			// getBrowseRelationFilters hands out a read-only view of this same map.
			cfgSystem.put(CFG_BROWSE_RELATION_FILTER, new HashMap());

			cfgSystem.put(CFG_SEARCH_INDEX_DIRECTORY, "");

			cfgSystem.put(CFG_ATTACHMENT_DOWNLOAD_USE_CACHE_PATH, "false");
			cfgSystem.put("[LDAP_ENABLED]", "false");
			cfgSystem.put("[PROJECT_SECURITY_ENABLED]", "false");
			cfgSystem.put("[GROUPS_LIST]", "");
			cfgSystem.put("[HELP_SERVER_URL]", "");
			cfgSystem.put("[RQM_URL]", "");
			cfgSystem.put("[USER_NAME_CACHE_TIMER]", "60");
			// Bracketed keys built with createBeginConfigEntry, matching the keys the [CCM_SYSTEM]
			// parser writes and CopySystemSection reads.
			cfgSystem.put(createBeginConfigEntry(CFG_ENABLE_BULK_RELATE), "false");
			cfgSystem.put(createBeginConfigEntry(CFG_BULK_RELATE_RELATION_LIST), "");			
			cfgSystem.put(createBeginConfigEntry(CFG_HANDLE_DCM_EXTENDED_TEXT), "false");
			
			// Percentage of sessions for admin use; getAdminSessionRatio accepts 1 to 100 and
			// falls back to 30 otherwise.
			cfgSystem.put("[MAX_ADMIN_SESSIONS_PERCENT]", "30");
			cfgSystem.put("[RUN_SUBSCRIPTION_TRIGGERS_WITH_BSF]", "false");
			
			// SystemUserScope pulls the [PREFIXES], [DEFAULT], [ALL_USERS] and [OTHER_USERS] parts
			// out of this whole entry, leaving prefixes All, A to Z and Other, default All,
			// all-users value All and other-users value Other.
			SystemUserScope("[CCM_SYSTEM][USER_SCOPE][PREFIXES]All|A|B|C|D|E|F|G|H|I|J|K|L|M|N|O|P|Q|R|S|T|U|V|W|X|Y|Z|Other[/PREFIXES][DEFAULT]All[/DEFAULT][ALL_USERS]All[/ALL_USERS][OTHER_USERS]Other[/OTHER_USERS][/USER_SCOPE][/CCM_SYSTEM]");

			// Hardcode some sections
			Hashtable entry = new Hashtable();
			// Pseudo-attributes registered as CCM_STRING attributes whose alias is their own name,
			// so attribute lookups and the attribute checks succeed for these names even though no
			// file defines them.
			entry.put("[ALIAS]", "{BLANK}");
			NewAttribute("{BLANK}", "CCM_STRING", entry);

			entry = new Hashtable();
			entry.put("[ALIAS]", "{LINE}");
			NewAttribute("{LINE}", "CCM_STRING", entry);

			entry = new Hashtable();
			entry.put("[ALIAS]", "{HTML_TEXT}");
			NewAttribute("{HTML_TEXT}", "CCM_STRING", entry);

			entry = new Hashtable();
			entry.put("[ALIAS]", "{BEGIN_SECTION}");
			NewAttribute("{BEGIN_SECTION}", "CCM_STRING", entry);

			entry = new Hashtable();
			entry.put("[ALIAS]", "{END_SECTION}");
			NewAttribute("{END_SECTION}", "CCM_STRING", entry);
			
			entry = new Hashtable();
			entry.put("[ALIAS]", "{BASELINES}");
			NewAttribute("{BASELINES}", "CCM_STRING", entry);
		} catch (Exception e) {
			log.info("Load Configuration Data Error: " + e.getMessage());
		}
		
		/* Read the CM session user's username and password */
		try {
			log.info("Loading the username and password of the CM session user...");
			// On IOException any value not yet read stays unset here, leaving it to a [CCM_SYSTEM]
			// entry with [ROOT_USER] or [ROOT_PASSWORD]; the log line holds only the exception
			// message.
			CmSessionUser cmsu = new CmSessionUser();
			SystemRootUser(cmsu.readUsername());
			SystemRootPassword(cmsu.readPassword());
			cmsu = null;
		} catch (IOException e) {
			log.info("Failed to read the username and/or password of the CM session user: " + e.getMessage());
		}
		
		/* Read the [WSCONFIG]/init.cfg file */
		File initCfgFile = new File(PTUtility.getWsconfigDir() + INIT_CONFIG_FILE);
		
		// init.cfg is optional and read only if it exists; its lines go through ParseConfiguration
		// and are treated exactly like pt.cfg lines.
		if (initCfgFile.exists()) {
			log.info("Loading " + INIT_CONFIG_FILE + "...");
			try {
				reader = new BufferedReader(new InputStreamReader(
						new FileInputStream(PTUtility.getWsconfigDir() + INIT_CONFIG_FILE),
						GetJavaStringCharSet()));
				String s1;
				
				// Empty lines are skipped because ParseConfiguration reads charAt(0), which would
				// throw on an empty string.
				while ((s1 = reader.readLine()) != null) {
					if (s1.length() > 0) {
						ParseConfiguration(s1);
					}
				}
				reader.close();
			} catch (Exception e) {
				// A missing or unreadable file is reported only in debug mode; loading continues
				// with the next file.
				if (PTUtility.getDebug()) {
					log.info(INIT_CONFIG_FILE + ": configuration file failed to load");
				}
			}
		}
		
		/* Read the fileWSConfig file */
		log.info("Loading pt.cfg...");
		// pt.cfg, the file handed in by the caller, is read after init.cfg, so its system settings
		// overwrite init.cfg's; its listboxes always replace earlier ones because entries parsed
		// through ParseConfiguration carry the file name pt.cfg.
		try {
			reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(fileWSConfig), GetJavaStringCharSet()));
			String s1;
			while ((s1 = reader.readLine()) != null) {
				if (s1.length() > 0) {
					ParseConfiguration(s1);
				}
			}
			reader.close();
		} catch (Exception e) {
			if (PTUtility.getDebug()) {
				log.info("pt.cfg: configuration file failed to load");
			}
		}

		// The framework files also go through ParseConfiguration, so AddConfiguration treats their
		// entries as if they came from pt.cfg, including the rule that pt.cfg listboxes always
		// replace existing ones.
		log.info("Loading admin_framework.cfg...");
		try {
			reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(PTUtility.getWsconfigDir() + "admin_framework.cfg"), 
					GetJavaStringCharSet()));
			String s1;
			while ((s1 = reader.readLine()) != null) {
				if (s1.length() > 0) {
					ParseConfiguration(s1);
				}
			}
			reader.close();
		} catch (Exception e) {
			if (PTUtility.getDebug()) {
				log.info("admin_framework.cfg: configuration file does not exist yet");
			}
		}

		log.info("Loading user_framework.cfg...");
		try {
			reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(PTUtility.getWsconfigDir() + "user_framework.cfg"), 
					GetJavaStringCharSet()));
			String s1;
			while ((s1 = reader.readLine()) != null) {
				if (s1.length() > 0) {
					ParseConfiguration(s1);
				}
			}
			reader.close();
		} catch (Exception e) {
			if (PTUtility.getDebug()) {
				log.info("user_framework.cfg: configuration file does not exist yet");
			}
		}

		// SupportTasks reads [SUPPORT_TASKS] as left by the default "True" and every file read so
		// far, so a value set in an earlier file decides whether task_framework.cfg is loaded.
		if (SupportTasks()) {
			log.info("Loading task_framework.cfg...");
			try {
				reader = new BufferedReader(new InputStreamReader(
						new FileInputStream(PTUtility.getWsconfigDir() + "task_framework.cfg"), 
						GetJavaStringCharSet()));
				String s1;
				while ((s1 = reader.readLine()) != null) {
					if (s1.length() > 0) {
						ParseConfiguration(s1);
					}
				}
				reader.close();
			} catch (Exception e) {
				if (PTUtility.getDebug()) {
					log.info("task_framework.cfg: configuration file does not exist yet");
				}
			}
		} else {
			log.info("Tasks are not supported: Not loading task_framework.cfg...");
		}
		
		/* Read pt_listbox.cfg from the PTListboxDir */
		log.info("Loading pt_listbox.cfg...");
		// GetPTListboxDir falls back to the wsconfig directory when [PTLISTBOXDIR] is empty, and
		// otherwise ensures a trailing separator before the file name is appended.
		try {
			reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(GetPTListboxDir() + "pt_listbox.cfg"), 
					GetJavaStringCharSet()));
			String s1;
			while ((s1 = reader.readLine()) != null) {
				if (s1.length() > 0) {
					ParseConfiguration(s1);
				}
			}
			reader.close();
		} catch (Exception e) {
			if (PTUtility.getDebug()) {
				log.info("pt_listbox.cfg: Listbox configuration file does not exist yet");
			}
		}

		/* Read custom configuration files that are specified in the CFG_MERGE
		 * setting
		 */
		log.info("Merging custom configuration files...");	
		try {
            // Merge files are listed in [CFG_MERGE] and read relative to the wsconfig directory
            // after all other files. They go through MergeConfiguration with their own name, so
            // for listboxes AddConfiguration only adds new ones or replaces those typed SYSTEM.
            Vector cfg_merges = GetCfgMerges();
            
            if(cfg_merges != null) {
                Enumeration enum1 = cfg_merges.elements();
                
                if(enum1.hasMoreElements()) {
                    while(enum1.hasMoreElements()) {
                        String fileName = (String)enum1.nextElement();
                        // A file that cannot be opened is logged and skipped; the remaining files
                        // are still merged.
                        try {
                            reader = new BufferedReader(
        					new InputStreamReader(
        						new FileInputStream(PTUtility.getWsconfigDir() + fileName),
        						GetJavaStringCharSet()));
                        } catch(Exception e) {
    						log.info("Merge Custom Configuration File Failure: " + fileName);
    						log.error(e);
    						continue;
                        }

						log.info("Merging custom configuration file: "
								+ fileName + "...");

						// A read error stops only the current file; entries already merged from it
						// stay in the tables.
						try {
                            String s1;
                            while ((s1 = reader.readLine())!= null) {
								if (s1.length() > 0) {
									MergeConfiguration(s1, fileName);
								}
							}
                        } catch(Exception e) {
    						log.info("Merge Custom Configuration File Failure: " + fileName);
    						log.error(e);
                        }
                        
                        reader.close();
                    }
                }
            }
		} catch (Exception e) {
			log.info("Merge Configuration Data Error: " + e.getMessage());
		}

		/* Default list of ROLES */
		if (GetListBoxEntry("ROLES") == null) {
			// ROLES is built only when no file defined it. It is typed SYSTEM, so a later merge
			// may still replace it, and its values are the role names from GetRoles with the
			// brackets stripped, so "[developer]" gives "developer".
			NewListBox("ROLES", "", "", "", PTUtility.getEtcDir(), "", "", "", "SYSTEM");
			GetListBoxEntry("ROLES").SetValues(GetRoles());
		}

		/* We are finished loading all config files. Set isLoadingConfig = false. */
		isLoadingConfig = false;
	}
	
	/**
	 * Builds a configuration of the given type from text received as one string. Unlike the other
	 * constructors, the attribute, profile, LDAP and system tables are the system data's own, so
	 * entries parsed here change the shared system configuration directly; the remaining tables
	 * are new and empty.
	 */
	public ConfigFile(int configType, String cfgFromServer) {
		switch (configType) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			configFileType = configType;
			break;
		default:
			throw new IllegalArgumentException("Invalid configuration file type");
		}
		
		/* init cfg data members */
		isLoadingConfig = true;
		cfgDataListBox = new Hashtable();
		cfgDataValueListBox = new Hashtable();
		cfgDataDataListBox = new Hashtable();
		cfgDataList = new Hashtable();
		cfgDataTemplate = new Hashtable();
		cfgDataQuery = new Hashtable();
		cfgDataRelReport = new Hashtable();
		cfgDataProblem = new Hashtable();
		cfgDataTask = new Hashtable();
		cfgDataObject = new Hashtable();
		mirroredAttributes = new Hashtable<String, MirroredAttribute>();

		cfgDataAttribute = PTUtility.getSystemData().GetAttrSection();
		cfgDataUserProfile = PTUtility.getSystemData().GetProfileSection();
		cfgDataLdapMapping = PTUtility.getSystemData().GetLdapMappingSection();
		cfgSystem = PTUtility.getSystemData().GetSystemSection();
		
		try {
			/* nothing to load */
			if (cfgFromServer == null || cfgFromServer.length() == 0) {
				// Nothing to parse: the tables stay as set up above and loading ends at once.
				isLoadingConfig = false;
				return;
			}
			
			/* parse each piece separated by [CONTINUUS_CFG_DELIMITER] */
			String s = "[CONTINUUS_CFG_DELIMITER]";
			String cfg = null;
			int i = 0;
			int delimiterIndex;
			
			// Splits on the marker and parses each non-empty piece. Example:
			// "A[CONTINUUS_CFG_DELIMITER]B" finds the marker at 1, parses "A", moves i past the
			// 25-character marker to 26, finds no more, and parses the tail "B"; adjacent markers
			// yield empty pieces, which are skipped.
			while ((delimiterIndex = cfgFromServer.indexOf(s, i)) != -1) {
				cfg = cfgFromServer.substring(i, delimiterIndex);
				if (cfg.length() > 0) {
					ParseConfiguration(cfg);
				}
				i = delimiterIndex + s.length();
			}
			cfg = cfgFromServer.substring(i);
			if (cfg.length() > 0) {
				ParseConfiguration(cfg);
			}
		} catch (Exception e) {
			// An exception stops the remaining pieces; entries already parsed stay in place and
			// isLoadingConfig is still reset afterwards.
			log.info("Load Configuration Data Error: " + e.getMessage());
		}
		isLoadingConfig = false;
	}

	
	
	/**
	 * Builds listboxes from the CR process security definition: value listboxes of source,
	 * queriable, reportable and searchable attributes, then for each life cycle its transitions,
	 * states and attribute subsets, and finally the crstatus and LIFECYCLES listboxes. It is
	 * synchronized like Load and MergeLoad, so these calls do not interleave on one instance.
	 */
	public synchronized void loadSecurityData() {
		try {
			CrProcessSecurity crps = PTUtility.getCRProcessSecurity();
			// If the process data is not loaded yet nothing is built and existing listboxes are
			// left unchanged; a later call rebuilds them all.
			if (crps.isCRProcessLoaded()) {
				// A sorted copy, so every delimited list below is in the same attribute order;
				// Collections.sort relies on the elements' natural ordering.
				List sourceAttributeList = new ArrayList(crps.getSourceAttributes());
				Collections.sort(sourceAttributeList);
				Iterator iter = sourceAttributeList.iterator();
				String Source_Attributes = "";
				String source_attribute_aliases = "";
				String source_attribute_types = "";
				String queriable_attributes = "";
				String queriable_attribute_aliases = "";
				String reportable_attributes = "";
				String reportable_attribute_aliases = "";
				String searchable_attributes = "";
				String searchable_attribute_aliases = "";

				// Each attribute adds its name and alias at the same position in paired strings,
				// so position n of a name list matches position n of its alias list. Example with
				// attributes a (queryable) and b (reportable), aliases A and B, and delimiter "|":
				// SOURCE_ATTRIBUTES gets "a|b" with labels "A|B", QUERIABLE_ATTRIBUTES "a" with
				// "A", and REPORTABLE_ATTRIBUTES "b" with "B".
				while (iter.hasNext()) {
					AttributeDefinition attribute = (AttributeDefinition) iter.next();
					String attribute_name = attribute.getName();
					String attribute_type = crps.getBaseWebType(attribute.getWebType());
					String attribute_alias = attribute.getAlias();
					boolean queryable = false;
					// An attribute whose flag lookup throws is treated as not queryable, and
					// likewise below as not reportable, so one bad attribute does not abort the
					// build.
					try {
						queryable = attribute.isQueryAttribute();
					} catch (Exception e) {
						queryable = false;
					}
					boolean reportable = false;
					try {
						reportable = attribute.isReportAttribute();
					} catch (Exception e) {
						reportable = false;
					}
					if (queryable) {
						// The delimiter is added only before the second and later items, so no
						// list starts with a delimiter; names and aliases get it together and so
						// stay aligned.
						if (queriable_attributes.length() > 0) {
							queriable_attributes += GetDelimiter();
							queriable_attribute_aliases += GetDelimiter();
						}
						queriable_attributes += attribute_name;
						queriable_attribute_aliases += attribute_alias;
					}
					if (reportable) {
						if (reportable_attributes.length() > 0) {
							reportable_attributes += GetDelimiter();
							reportable_attribute_aliases += GetDelimiter();
						}
						reportable_attributes += attribute_name;
						reportable_attribute_aliases += attribute_alias;
					}
					// Searchable means the attribute's base web type, resolved through
					// getBaseWebType, is CCM_SUBSCRIPTION, compared case-insensitively.
					if (attribute_type.equalsIgnoreCase("CCM_SUBSCRIPTION")) {
						if (searchable_attributes.length() > 0) {
							searchable_attributes += GetDelimiter();
							searchable_attribute_aliases += GetDelimiter();
						}
						searchable_attributes += attribute_name;
						searchable_attribute_aliases += attribute_alias;
					}
					if (Source_Attributes.length() > 0) {
						Source_Attributes += GetDelimiter();
						source_attribute_aliases += GetDelimiter();
					}
					Source_Attributes += attribute_name;
					source_attribute_aliases += attribute_alias;
					if (source_attribute_types.length() > 0) {
						source_attribute_types += GetDelimiter();
					}
					source_attribute_types += attribute_type;
				}
				// attribute lists
				NewValueListBox("SOURCE_ATTRIBUTES", Source_Attributes, source_attribute_aliases);
				// The same names paired with base web types instead of aliases, so a lookup by
				// attribute name gives its type.
				NewValueListBox("SOURCE_ATTRIBUTE_WEBTYPES", Source_Attributes, source_attribute_types);
				NewValueListBox("QUERIABLE_ATTRIBUTES", queriable_attributes, queriable_attribute_aliases);
				NewValueListBox("REPORTABLE_ATTRIBUTES", reportable_attributes, reportable_attribute_aliases);
				NewValueListBox("SEARCHABLE_ATTRIBUTES", searchable_attributes, searchable_attribute_aliases);
				// now the life cycles
				String Reportable_attribute_lists = "";
				String lifecycles = "";
				// Starts with the [LISTBOX_DEFAULT] value, "Any" by default, so the crstatus
				// listbox lists it first. Example: states open and closed give "Any|open|closed".
				String local_crstatus = GetListboxDefault();
				Node[] life_cycles = crps.getLifeCycles();
				for (int k = 0, n = life_cycles.length; k < n; k++) {
					String LFC = crps.getNodeAttribute(life_cycles[k], "NAME", "LIFE_CYCLE");
					if (lifecycles.length() > 0) {
						lifecycles += GetDelimiter();
					}
					lifecycles += LFC;
					if (Reportable_attribute_lists.length() > 0) {
						Reportable_attribute_lists += GetDelimiter();
					}
					Reportable_attribute_lists += "REPORTABLE_ATTRIBUTES_" + LFC;
					// Each transition is written as name:label:from:to; two transitions t1 and t2
					// give a value such as "t1:L1:a:b|t2:L2:b:c".
					Node[] LFC_transitions = crps.getTransitions(life_cycles[k]);
					String LFC_transition_string = "";
					for (int x = 0, y = LFC_transitions.length; x < y; x++) {
						Node transtion = LFC_transitions[x];
						String name = crps.getNodeAttribute(transtion, "NAME", "TRANSITION");
						String from = crps.getNodeAttribute(transtion, "FROM_STATE", "TRANSITION");
						String to = crps.getNodeAttribute(transtion, "TO_STATE", "TRANSITION");
						String label = crps.getNodeAttribute(transtion, "LABEL", "TRANSITION");
						if (LFC_transition_string.length() > 0) {
							LFC_transition_string += GetDelimiter();
						}
						LFC_transition_string += name + ":" + label + ":" + from + ":" + to;
					}
					NewListBox("LIFECYCLE_TRANSITIONS_" + LFC, LFC_transition_string, "", "", PTUtility.getEtcDir(),
							"", "", "", "SYSTEM");
					// Reused for the states of the same life cycle.
					LFC_transition_string = "";
					Node[] LFC_states = crps.getStates(life_cycles[k]);
					for (int m = 0, u = LFC_states.length; m < u; m++) {
						Node stat = LFC_states[m];
						String name = crps.getNodeAttribute(stat, "NAME", "STATE");
						String label = crps.getNodeAttribute(stat, "LABEL", "STATE");
						String ptdateattr = crps.getNodeAttribute(stat, "PT_DATE_ATTR", "STATE");
						String metastate = crps.getNodeAttribute(stat, "META_STATE", "STATE");
						// START_HERE and COPY states are left out of both the crstatus list and
						// the life cycle's state listbox.
						if ((name.compareTo("START_HERE") == 0) || (name.compareTo("COPY") == 0)) {
							continue;
						}
						if (local_crstatus.length() > 0) {
							local_crstatus += GetDelimiter();
						}
						local_crstatus += name;
						if (LFC_transition_string.length() > 0) {
							LFC_transition_string += GetDelimiter();
						}
						// Each state is written as name:label:PT_DATE_ATTR:META_STATE, in the same
						// colon form as the transitions.
						LFC_transition_string += name + ":" + label + ":" + ptdateattr + ":" + metastate;
					}
					NewListBox("LIFECYCLE_STATES_" + LFC, LFC_transition_string, "", "", PTUtility.getEtcDir(), "", "",
							"", "SYSTEM");
					// The selector passed to GetLFCValues and GetLFCLabels is 0 for the source, 1
					// for the queriable and 2 for the reportable lists, each narrowed to this life
					// cycle.
					NewValueListBox("SOURCE_ATTRIBUTES_" + LFC,
							crps.GetLFCValues(0,life_cycles[k], Source_Attributes),
							crps.GetLFCLabels(0,life_cycles[k], source_attribute_aliases));
					NewValueListBox("QUERIABLE_ATTRIBUTES_" + LFC,
							crps.GetLFCValues(1,life_cycles[k], queriable_attributes),
							crps.GetLFCLabels(1,life_cycles[k], queriable_attribute_aliases));
					NewValueListBox("REPORTABLE_ATTRIBUTES_" + LFC,
							crps.GetLFCValues(2,life_cycles[k], reportable_attributes),
							crps.GetLFCLabels(2,life_cycles[k], reportable_attribute_aliases));
					// A list in the CCM_VALUELISTBOX section naming three value listboxes: this
					// life cycle's reportable attributes plus the shared task and object ones.
					NewList("PROBLEMTASKOBJECTATTRS_" + LFC, getSectionType("CCM_VALUELISTBOX"),
							"REPORTABLE_ATTRIBUTES_" + LFC + "|REPORTABLE_TASK_ATTRIBUTES|REPORTABLE_OBJECT_ATTRIBUTES");
				}
				// crstatus gathers the states of every life cycle in life-cycle order; a state
				// name used in several life cycles appears once per life cycle.
				NewListBox("crstatus", local_crstatus, "", "", PTUtility.getEtcDir(), "", "", "", "SYSTEM");
				NewListBox("LIFECYCLES", lifecycles, "", "", PTUtility.getEtcDir(), "", "", "", "SYSTEM");
				// LIFECYCLE_CR_ATTRS names each REPORTABLE_ATTRIBUTES_<life cycle> value listbox;
				// the data listbox of the same name points at that list as its default.
				NewList("LIFECYCLE_CR_ATTRS", getSectionType("CCM_VALUELISTBOX"), Reportable_attribute_lists);
				NewDataListBox("LIFECYCLE_CR_ATTRS", "LIFECYCLE_CR_ATTRS");
			} else {
				log.info("CR Process security data is not loaded yet.");
			}

		} catch (Exception e) {
			// A failure partway leaves in place the listboxes created before it; they are rebuilt
			// on the next successful call.
			log.info("CR Process security data is not loaded yet.");
			log.error(e);
		}

	}

	/*
	 * Returns the type of this configuration file.
	 */

	public int getConfigFileType() {
		// 3 unless the string constructor was given another type from 1 to 7.
		return configFileType;
	}

	/**
	 * Load configuration parameters
	 */
	public synchronized void Load(String filename) {
		// The flag is reset on every return path below, so missing-entry logging resumes after the
		// call.
		isLoadingConfig = true;
		BufferedReader buffreader = null;
		// pt.cfg and the three framework files are read only by the file constructor; asking for
		// them here logs and changes nothing.
		if (filename.equals("pt.cfg")) {
			// cannot load pt.cfg
			log.info("Cannot load pt.cfg...");
			isLoadingConfig = false;
			return;
		}
		if (filename.equals("admin_framework.cfg")) {
			log.info("Cannot load admin_framework.cfg...");
			isLoadingConfig = false;
			return;
		}
		if (filename.equals("user_framework.cfg")) {
			log.info("Cannot load user_framework.cfg...");
			isLoadingConfig = false;
			return;
		}
		if (filename.equals("task_framework.cfg")) {
			log.info("Cannot load task_framework.cfg...");
			isLoadingConfig = false;
			return;
		}
		// pt_listbox.cfg is reread from GetPTListboxDir through ParseConfiguration, so its
		// listboxes replace existing ones as if they came from pt.cfg.
		if (filename.equals("pt_listbox.cfg")) {
			log.info("Loading pt_listbox.cfg...");
			try {
				buffreader = new BufferedReader(new InputStreamReader(new FileInputStream(GetPTListboxDir() + "pt_listbox.cfg"), GetJavaStringCharSet()));
				String inputLine;
				while ((inputLine = buffreader.readLine()) != null) {
					if (inputLine.length() <= 0) {
						continue;
					}
					ParseConfiguration(inputLine);
				}
				buffreader.close();
			} catch (Exception ecmlistboxcfg) {
				if (PTUtility.getDebug()) {
					log.info("pt_listbox.cfg: Listbox configuration file does not exist yet");
				}
			}
			isLoadingConfig = false;
			return;
		}
		log.info("Loading Custom Configuration File: " + filename + "...");

		try {
			// Any other name is read from the wsconfig directory through MergeConfiguration under
			// its own name, so for listboxes it may only add new ones or replace SYSTEM ones.
			// Entries are merged over the current tables; nothing is cleared first.
			buffreader = new BufferedReader(new InputStreamReader(new FileInputStream(PTUtility.getWsconfigDir() + filename), GetJavaStringCharSet()));
			String inputLine;
			while ((inputLine = buffreader.readLine()) != null) {
				if (inputLine.length() <= 0) {
					continue;
				}
				MergeConfiguration(inputLine, filename);
			}
			buffreader.close();
		} catch (Exception eccmletc) {
			log.info("Load Custom Configuration File Failure: " + filename);
			log.error(eccmletc);
		}
		isLoadingConfig = false;
	}

	/**
	 * Merge configuration data on top of existing config data
	 */
	public synchronized void MergeLoad() {
		// Rereads every file listed in [CFG_MERGE] on top of the current tables, with the same
		// open, skip and error handling as the merge step in the file constructor.
		isLoadingConfig = true;
		BufferedReader buffreader = null;
		log.info("Merging custom configuration files...");

		try {
			// GetCfgMerges returns null when [CFG_MERGE] is absent, as on an instance built by the
			// no-argument constructor, and then nothing is merged.
			Vector FileVector = GetCfgMerges();
			if (FileVector != null) {
				Enumeration fenum = FileVector.elements();
				if (fenum.hasMoreElements()) {
					String element;
					while (fenum.hasMoreElements()) {
						// Open a new reader for each merge file
						element = (String) fenum.nextElement();
						try {
							// Files are opened relative to the wsconfig directory; a file that
							// cannot be opened is logged and skipped.
							buffreader = new BufferedReader(new InputStreamReader(new FileInputStream(PTUtility.getWsconfigDir() + element), GetJavaStringCharSet()));
						} catch (Exception ecmergefiles) {
							log.info("Merge Custom Configuration File Failure: " + element);
							log.error(ecmergefiles);
							continue;
						}
						log.info("Merging custom configuration file: " + element + "...");
						try {
							String inputLine;
							while ((inputLine = buffreader.readLine()) != null) {
								// Ignore blank lines
								if (inputLine.length() <= 0) {
									continue;
								}
								// Parse Input Line
								MergeConfiguration(inputLine, element);
							}
						} catch (Exception eloop2) {
							// A read error ends only the current file; lines merged before it
							// stay.
							log.info("Merge Custom Configuration File Failure: " + element);
							log.error(eloop2);
						}
						buffreader.close();
					}
				}
			}
		} catch (Exception e) {
			log.info("Merge Configuration Data Error: " + e.getMessage());
		}
		isLoadingConfig = false;
	}

	/**
	 * Export Configuration Data - default sections
	 */

	public String CfgData2DelimitedString(String delimiter) {
		try {
			// Defaults: subreports, queries, reports, templates, listboxes, value listboxes, lists
			// and data listboxes are exported; user profiles, attributes, LDAP mappings and
			// mirrored attributes are not.
			return CfgData2DelimitedString(delimiter, false, false, true, true, true, true, true, true, true, true, true,
					true, false, false);
		} catch (Exception e) {
			log.info("ConfigFile: CfgData2DelimitedString: Export Configuration Data Error: " + e.getMessage());
			return "";
		}
	}

	/**
	 * Sections are written in a fixed order: user profiles, LDAP mappings, attributes, problem,
	 * task and object subreports, queries, reports, templates, listboxes, value listboxes, lists,
	 * data listboxes, mirrored attributes. Each non-empty section before the data listboxes is
	 * followed by the delimiter, so with the data listbox section off the text can end with a
	 * delimiter; empty sections add nothing.
	 */
	public String CfgData2DelimitedString(String delimiter, boolean exportUserProfile, boolean exportAttribute,
			boolean exportProblem, boolean exportTask, boolean exportObject, boolean exportQuery, boolean exportRelReport,
			boolean exportTemplate, boolean exportListBox, boolean exportValueListBox, boolean exportList,
			boolean exportDataListBox, boolean exportLdapMapping, boolean exportMirroredAttributes) {
		try {
			StringBuilder dataString = new StringBuilder("");
			String appendString = null;
			if (exportUserProfile) {
				appendString = CfgDataUserProfile2String(delimiter);
				dataString.append(appendString);
				if (appendString.length() > 0) {
					dataString.append(delimiter);
				}
			}
			if (exportLdapMapping) {
				appendString = CfgDataLDAPMapping2String(delimiter);
				dataString.append(appendString);
				if (appendString.length() > 0) {
					dataString.append(delimiter);
				}
			}
			if (exportAttribute) {
				appendString = CfgDataAttribute2String(delimiter);
				dataString.append(appendString);
				if (appendString.length() > 0) {
					dataString.append(delimiter);
				}
			}
			if (exportProblem) {
				appendString = CfgDataProblem2String(delimiter);
				dataString.append(appendString);
				if (appendString.length() > 0) {
					dataString.append(delimiter);
				}
			}
			if (exportTask) {
				appendString = CfgDataTask2String(delimiter);
				dataString.append(appendString);
				if (appendString.length() > 0) {
					dataString.append(delimiter);
				}
			}
			if (exportObject) {
				appendString = CfgDataObject2String(delimiter);
				dataString.append(appendString);
				if (appendString.length() > 0) {
					dataString.append(delimiter);
				}
			}
			if (exportQuery) {
				appendString = CfgDataQuery2String(delimiter);
				dataString.append(appendString);
				if (appendString.length() > 0) {
					dataString.append(delimiter);
				}
			}
			if (exportRelReport) {
				appendString = CfgDataRelReport2String(delimiter);
				dataString.append(appendString);
				if (appendString.length() > 0) {
					dataString.append(delimiter);
				}
			}
			if (exportTemplate) {
				appendString = CfgDataTemplate2String(delimiter);
				dataString.append(appendString);
				if (appendString.length() > 0) {
					dataString.append(delimiter);
				}
			}
			if (exportListBox) {
				appendString = CfgDataListBox2String(delimiter);
				dataString.append(appendString);
				if (appendString.length() > 0) {
					dataString.append(delimiter);
				}
			}
			if (exportValueListBox) {
				appendString = CfgDataValueListBox2String(delimiter);
				dataString.append(appendString);
				if (appendString.length() > 0) {
					dataString.append(delimiter);
				}
			}
			if (exportList) {
				appendString = CfgDataList2String(delimiter);
				dataString.append(appendString);
				if (appendString.length() > 0) {
					dataString.append(delimiter);
				}
			}
			// The data listbox section gets no trailing delimiter; the mirrored block below adds
			// one only when both it and a non-empty data listbox section were written.
			if (exportDataListBox) {
				appendString = CfgDataDataListBox2String(delimiter);
				dataString.append(appendString);
			}
			if (exportMirroredAttributes) {
				String mirrored = cfgDataCopyMirroredAttributes(delimiter);
				// exportDataListBox is tested first, so appendString here is the data listbox text
				// rather than a section exported earlier.
				if (exportDataListBox && appendString.length() > 0 && mirrored.length() > 0) {
					dataString.append(delimiter);
				}
				dataString.append(mirrored);
			}
			return dataString.toString();
		} catch (Exception e) {
			log.info("ConfigFile: CfgData2DelimitedString: Export Configuration Data Error: " + e.getMessage());
			return "";
		}
	}

	/**
	 * Writes one [CCM_ATTRIBUTE] block per attribute, in the Hashtable's key order, which is
	 * unspecified; the delimiter separates blocks but never follows the last one.
	 */
	public String CfgDataAttribute2String(String delimiter) {
		StringBuilder dataString = new StringBuilder("");
		Enumeration erecordnames = null;
		String key = null;
		ConfigEntry ce = null;
		try {
			erecordnames = this.cfgDataAttribute.keys();
			while (erecordnames.hasMoreElements()) {
				key = (String) erecordnames.nextElement();
				dataString.append("[CCM_ATTRIBUTE]");
				dataString.append("[NAME]");
				dataString.append(key);
				dataString.append("[/NAME]");
				ce = GetAttributeEntry(key);
				// GetAlias(null) supplies the default alias; an empty alias or an empty
				// control-type name leaves that section out of the block.
				String alias = ce.GetAlias(null);
				if (alias.length() > 0) {
					dataString.append("[ALIAS]");
					dataString.append(alias);
					dataString.append("[/ALIAS]");
				}
				// getControlType turns the stored numeric data type back into its name for the
				// [TYPE] section.
				String type = PTUtility.getControlType(ce.GetDataType());
				if (type.length() > 0) {
					dataString.append("[TYPE]");
					dataString.append(type);
					dataString.append("[/TYPE]");
				}
				dataString.append("[/CCM_ATTRIBUTE]");
				if (erecordnames.hasMoreElements()) {
					dataString.append(delimiter);
				}
			}
			return dataString.toString();
		} catch (Exception aerr) {
			// Any exception, such as an attribute whose type has no name, discards the whole
			// section and returns ""; the log names the key being written when it happened.
			log.info("Invalid webtype seleceted for attribute: " + key);
			log.info("ConfigFile: CfgDataAttribute2String: Export Configuration Data Error: " + aerr.getMessage());
			return "";
		}
	}

	/**
	 * Writes one [CCM_USER_PROFILE] block per profile with [TYPE], [ATTRIBUTE] and
	 * [DATABASE_SPECIFIC]; blocks are separated by the delimiter and any exception yields "".
	 */
	public String CfgDataUserProfile2String(String delimiter) {
		try {
			StringBuilder dataString = new StringBuilder("");
			Enumeration erecordnames = null;
			String key = null;
			ConfigEntry ce = null;
			erecordnames = cfgDataUserProfile.keys();
			while (erecordnames.hasMoreElements()) {
				key = (String) erecordnames.nextElement();
				dataString.append("[CCM_USER_PROFILE]");
				dataString.append("[NAME]");
				dataString.append(key);
				dataString.append("[/NAME]");
				ce = GetUserProfileEntry(key);
				String type = PTUtility.getControlType(ce.GetDataType());
				if (type.length() > 0) {
					dataString.append("[TYPE]");
					dataString.append(type);
					dataString.append("[/TYPE]");
				}
				String attribute = ce.GetBaseName();
				if (attribute.length() > 0) {
					dataString.append("[ATTRIBUTE]");
					dataString.append(attribute);
					dataString.append("[/ATTRIBUTE]");
				}
				// Always "True" or "False", so [DATABASE_SPECIFIC] is always written; when read
				// back, Boolean.valueOf turns "True" into true.
				String db_specific = ce.GetUseDB() ? "True" : "False";
				if (db_specific.length() > 0) {
					dataString.append("[DATABASE_SPECIFIC]");
					dataString.append(db_specific);
					dataString.append("[/DATABASE_SPECIFIC]");
				}
				dataString.append("[/CCM_USER_PROFILE]");
				if (erecordnames.hasMoreElements()) {
					dataString.append(delimiter);
				}
			}
			return dataString.toString();
		} catch (Exception eded2s) {
			log.info("ConfigFile: CfgDataUserProfile2String: Export Configuration Data Error: " + eded2s.getMessage());
			return "";
		}
	}

	/**
	 * Writes one [MIRRORED_ATTRIBUTE] block per mirrored attribute, with all five sections always
	 * present even when empty, and the delimiter before every block but the first. Each block
	 * starts with the tag getConfigEntryType tests with startsWith, so it parses back as a
	 * mirrored attribute.
	 */
	private String cfgDataCopyMirroredAttributes(String delimiter) {
		StringBuilder dataString = new StringBuilder();

		for (MirroredAttribute mirroredAttribute : mirroredAttributes.values()) {
			if (dataString.length() > 0) {
				dataString.append(delimiter);
			}
			dataString.append(createBeginConfigEntry("MIRRORED_ATTRIBUTE"));
			{
				dataString.append("[NAME]");
				dataString.append(mirroredAttribute.getName());
				dataString.append("[/NAME]");
				dataString.append("[ATTRIBUTE]");
				dataString.append(mirroredAttribute.getAttribute());
				dataString.append("[/ATTRIBUTE]");
				dataString.append("[TYPE]");
				dataString.append(mirroredAttribute.getType());
				dataString.append("[/TYPE]");
				dataString.append("[DELIMITER]");
				dataString.append(mirroredAttribute.getDelimiter());
				dataString.append("[/DELIMITER]");
				dataString.append("[QRY_STRING]");
				dataString.append(mirroredAttribute.getQueryString());
				dataString.append("[/QRY_STRING]");
			}
			dataString.append(createEndConfigEntry("MIRRORED_ATTRIBUTE"));
		}

		return dataString.toString();
	}

	/**
	 * Writes one [CCM_LDAP_MAPPING] block per mapping, omitting an empty [LDAP_ATTRIBUTE] or
	 * [ALIAS]; the parser reads both back into NewLdapMapping.
	 */
	public String CfgDataLDAPMapping2String(String delimiter) {
		try {
			StringBuilder dataString = new StringBuilder("");
			Enumeration erecordnames = null;
			String key = null;
			ConfigEntry ce = null;
			erecordnames = cfgDataLdapMapping.keys();
			while (erecordnames.hasMoreElements()) {
				key = (String) erecordnames.nextElement();
				dataString.append("[CCM_LDAP_MAPPING]");
				dataString.append("[NAME]");
				dataString.append(key);
				dataString.append("[/NAME]");
				ce = GetLdapMappingEntry(key);
				String ldapAttr = ce.GetLDAPAttr();
				if (ldapAttr.length() > 0) {
					dataString.append("[LDAP_ATTRIBUTE]");
					dataString.append(ldapAttr);
					dataString.append("[/LDAP_ATTRIBUTE]");
				}
				String alias = ce.GetLDAPAlias();
				if (alias.length() > 0) {
					dataString.append("[ALIAS]");
					dataString.append(alias);
					dataString.append("[/ALIAS]");
				}
				dataString.append("[/CCM_LDAP_MAPPING]");
				if (erecordnames.hasMoreElements()) {
					dataString.append(delimiter);
				}
			}
			return dataString.toString();
		} catch (Exception ecldm2s) {
			log.info("ConfigFile: CfgDataLDAPMapping2String: Export Configuration Data Error: " + ecldm2s.getMessage());
			return "";
		}
	}

    // type: 17 = problem, 18 = task, 19 = object subreports
    private String cfgSubreport2String(int type, String delimiter)
    {
        // Shared writer for problem, task and object subreports; the type picks the wrapper tag
        // and the table. An unknown type throws inside the try, so the caller gets "" and a log
        // line.
        try
        {
            StringBuilder cfgString = new StringBuilder("");
            String start = "";
            String end = "";
            ConfigEntry entry = null;
            Enumeration cfgKeys = null;

            switch(type)
            {
                case 17:

                    start = "[CCM_PROBLEM]";
                    end = "[/CCM_PROBLEM]";
                    cfgKeys = this.cfgDataProblem.keys();
                    break;

                case 18:

                    start = "[CCM_TASK]";
                    end = "[/CCM_TASK]";
                    cfgKeys = this.cfgDataTask.keys();
                    break;

                case 19:

                    start = "[CCM_OBJECT]";
                    end = "[/CCM_OBJECT]";
                    cfgKeys = this.cfgDataObject.keys();
                    break;

                default:

                    throw new IllegalArgumentException ("Invalid Type: " + type);

            }

            String name = "";
            while (cfgKeys.hasMoreElements())
            {
                name = (String)cfgKeys.nextElement();
                // GetSubreportEntry takes the same type code, so it reads from the table whose
                // keys are being walked.
                entry = GetSubreportEntry(name, type);

                cfgString.append(start);

                cfgString.append("[NAME]"+name+"[/NAME]");
                String mainTemplate = entry.GetMainTemplate();
                if(mainTemplate.length() > 0) cfgString.append("[MAIN_TEMPLATE]"+mainTemplate+"[/MAIN_TEMPLATE]");
                String hdrTemplate = entry.GetHdrTemplate();
                if(hdrTemplate.length() > 0) cfgString.append("[HDR_TEMPLATE]"+hdrTemplate+"[/HDR_TEMPLATE]");
                String attrTemplate = entry.GetAttrTemplate();
                if(attrTemplate.length() > 0) cfgString.append("[ATTR_TEMPLATE]"+attrTemplate+"[/ATTR_TEMPLATE]");
                String labelTemplate = entry.GetLabelTemplate();
                if(labelTemplate.length() > 0) cfgString.append("[LABEL_TEMPLATE]"+labelTemplate+"[/LABEL_TEMPLATE]");
                String imgTemplate = entry.GetImgTemplate();
                if(imgTemplate.length() > 0) cfgString.append("[IMG_TEMPLATE]"+imgTemplate+"[/IMG_TEMPLATE]");
                String groupTemplate = entry.GetGroupTemplate();
                if(groupTemplate.length() > 0) cfgString.append("[GROUP_TEMPLATE]"+groupTemplate+"[/GROUP_TEMPLATE]");
                String autoLabelTemplate = entry.GetAutoLabelTemplate();
                if(autoLabelTemplate.length() > 0) cfgString.append("[AUTO_LABEL_TEMPLATE]"+autoLabelTemplate+"[/AUTO_LABEL_TEMPLATE]");
                String autoAttrTemplate = entry.GetAutoAttrTemplate();
                if(autoAttrTemplate.length() > 0) cfgString.append("[AUTO_ATTR_TEMPLATE]"+autoAttrTemplate+"[/AUTO_ATTR_TEMPLATE]");
                String spanAttrTemplate = entry.GetSpanAttrTemplate();
                if(spanAttrTemplate.length() > 0) cfgString.append("[SPAN_ATTR_TEMPLATE]"+spanAttrTemplate+"[/SPAN_ATTR_TEMPLATE]");
                String ftrTemplate = entry.GetFtrTemplate();
                if(ftrTemplate.length() > 0) cfgString.append("[FTR_TEMPLATE]"+ftrTemplate+"[/FTR_TEMPLATE]");
                // Lists are joined with this instance's delimiter; on reading back, addSubreport
                // hands the text to NewSubreport, which splits it with GetDelimiter again.
                String attrs = entry.GetAttrsList(GetDelimiter());
                if(attrs.length() > 0) cfgString.append("[ATTRS]"+attrs+"[/ATTRS]");
                String groupBy = entry.GetGroupBy();
                if(groupBy.length() > 0) cfgString.append("[GROUP_BY]"+groupBy+"[/GROUP_BY]");
                String sortOrder = entry.GetSortOrderList(GetDelimiter());
                if(sortOrder.length() > 0) cfgString.append("[SORT_ORDER]"+sortOrder+"[/SORT_ORDER]");
                String customWslet = entry.GetCustomWslet();
                if(customWslet.length() > 0) cfgString.append("[CUSTOM_WSLET]"+customWslet+"[/CUSTOM_WSLET]");
                String xmlContent = entry.GetXmlContent();
                // XML content is escaped with escape16 here and restored with unescape16 in
                // addSubreport, so the two must stay paired.
                if(xmlContent.length() > 0) cfgString.append("[XML_CONTENT]" + PTUtility.escape16(xmlContent) + "[/XML_CONTENT]");

                cfgString.append(end);
                // The delimiter separates blocks only and never trails the last one.
                if(cfgKeys.hasMoreElements()) cfgString.append(delimiter);
            } //while

            return cfgString.toString();
        }
        catch (Exception e)
        {
            log.info("ConfigFile: CfgSubreport2String: Export Configuration Data Error: " + e);
            return "";
        }
    }

    public String CfgDataProblem2String(String delimiter)
    {
        // 17, 18 and 19 select the problem, task and object tables in cfgSubreport2String.
        return cfgSubreport2String(17, delimiter);
    }


    public String CfgDataTask2String(String delimiter)
    {
        return cfgSubreport2String(18, delimiter);
    }

    public String CfgDataObject2String(String delimiter)
    {
        return cfgSubreport2String(19, delimiter);
    }

    /**
     * Writes one [CCM_QUERY] block per query, leaving out empty sections; NewQuery rebuilds the
     * entry from the same five sections when the text is read back.
     */
    public String CfgDataQuery2String (String delimiter)
    {
        try
        {
            ConfigEntry entry = null;
            StringBuilder cfgString = new StringBuilder("");
            Enumeration cfgKeys = null;
            String name = "";

            cfgKeys = this.cfgDataQuery.keys();
            while (cfgKeys.hasMoreElements())
            {
                name = (String)cfgKeys.nextElement();

                cfgString.append("[CCM_QUERY]");

                cfgString.append("[NAME]");
                cfgString.append(name);
                cfgString.append("[/NAME]");

                entry = GetQueryEntry(name);

                String qryString = entry.GetQryString();
                if(qryString.length() > 0)
                {
                    cfgString.append("[QRY_STRING]");
                    cfgString.append(qryString);
                    cfgString.append("[/QRY_STRING]");
                }
                String qryTemplate = entry.GetQryTemplate();
                if(qryTemplate.length() > 0)
                {
                    cfgString.append("[QRY_TEMPLATE]");
                    cfgString.append(qryTemplate);
                    cfgString.append("[/QRY_TEMPLATE]");
                }
                String description = entry.GetDescription();
                if(description.length() > 0)
                {
                    cfgString.append("[DESCRIPTION]");
                    cfgString.append(description);
                    cfgString.append("[/DESCRIPTION]");
                }
                // The last-run date is written as the text from GetDateLastRunAsStr, and the
                // parser passes the [DATE_LAST_RUN] text back to NewQuery.
                String dateLastRun = entry.GetDateLastRunAsStr();
                if(dateLastRun.length() > 0)
                {
                    cfgString.append("[DATE_LAST_RUN]");
                    cfgString.append(dateLastRun);
                    cfgString.append("[/DATE_LAST_RUN]");
                }
                String promptingQueryXml = entry.GetPromptingQueryXml();
                if(promptingQueryXml.length() > 0)
                {
                    cfgString.append("[PROMPTING_QUERY_XML]");
                    cfgString.append(promptingQueryXml);
                    cfgString.append("[/PROMPTING_QUERY_XML]");
                }

                cfgString.append("[/CCM_QUERY]");
                if(cfgKeys.hasMoreElements()) cfgString.append(delimiter);
            } //while

            return cfgString.toString();
        }
        catch (Exception e)
        {
            log.info("ConfigFile: CfgDataQuery2String: Export Configuration Data Error: " + e.getMessage());
            return "";
        }
    }

    /**
     * Writes one [CCM_REPORT] block per report. The order matters for reading back: [BASE_NAME],
     * [RPT_TEMPLATE] and [QUERY] first, then the base definition tag, then [RELATION] name and
     * definition pairs, because parseReportData expects a definition tag directly after [/QUERY]
     * and after each [/RELATION].
     */
    public String CfgDataRelReport2String (String delimiter)
    {
        try
        {
            ConfigEntry entry = null;
            StringBuilder cfgString = new StringBuilder("");
            Enumeration cfgKeys = null;
            String name = "";

            cfgKeys = this.cfgDataRelReport.keys();
            while (cfgKeys.hasMoreElements())
            {
                name = (String)cfgKeys.nextElement();

                cfgString.append("[CCM_REPORT]");

                cfgString.append("[NAME]");
                cfgString.append(name);
                cfgString.append("[/NAME]");

                entry = GetRelReportEntry(name);

                String baseName = entry.GetBaseName();
                if(baseName.length() > 0)
                {
                    cfgString.append("[BASE_NAME]");
                    cfgString.append(baseName);
                    cfgString.append("[/BASE_NAME]");
                }
                String rptTemplate = entry.GetRptTemplate();
                if(rptTemplate.length() > 0)
                {
                    cfgString.append("[RPT_TEMPLATE]");
                    cfgString.append(rptTemplate);
                    cfgString.append("[/RPT_TEMPLATE]");
                }
                String query = entry.GetQuery();
                if(query.length() > 0)
                {
                    cfgString.append("[QUERY]");
                    cfgString.append(query);
                    cfgString.append("[/QUERY]");
                }

                // The base definition uses the tag for its type: [PROBLEM_DEF] for 17, [TASK_DEF]
                // for 18, [OBJECT_DEF] for 19; any other base type writes no definition.
                switch(entry.GetRelReportBaseType())
                 {
                     case 17:
                     {
                         cfgString.append("[PROBLEM_DEF]");
                         cfgString.append(entry.GetRelReportBaseDef());
                         cfgString.append("[/PROBLEM_DEF]");
                         break;
                     }

                     case 18:
                     {
                         cfgString.append("[TASK_DEF]");
                         cfgString.append(entry.GetRelReportBaseDef());
                         cfgString.append("[/TASK_DEF]");
                         break;
                     }

                     case 19:
                     {
                         cfgString.append("[OBJECT_DEF]");
                         cfgString.append(entry.GetRelReportBaseDef());
                         cfgString.append("[/OBJECT_DEF]");
                         break;
                     }

                     default:
                     {
                         break;
                     }
                 }//switch

               // relations are numbered from 1 until GetRelationType returns no type
               int i = 1;
               int relType;
               // Example: with relations at 1 and 2 the loop writes both and stops at 3, where
               // GetRelationType returns no positive type; a relation of an unknown type writes
               // nothing but does not stop the loop.
               while ((relType = entry.GetRelationType(i)) > 0)
               {
                    switch(relType)
                    {
                           case 17:
                           {
                               cfgString.append("[RELATION]");
                               cfgString.append(entry.GetRelationName(i));
                               cfgString.append("[/RELATION]");
                               cfgString.append("[PROBLEM_DEF]");
                               cfgString.append(entry.GetRelationDef(i));
                               cfgString.append("[/PROBLEM_DEF]");
                               break;
                           }

                           case 18:
                           {
                               cfgString.append("[RELATION]");
                               cfgString.append(entry.GetRelationName(i));
                               cfgString.append("[/RELATION]");
                               cfgString.append("[TASK_DEF]");
                               cfgString.append(entry.GetRelationDef(i));
                               cfgString.append("[/TASK_DEF]");
                               break;
                           }

                           case 19:
                           {
                               cfgString.append("[RELATION]");
                               cfgString.append(entry.GetRelationName(i));
                               cfgString.append("[/RELATION]");
                               cfgString.append("[OBJECT_DEF]");
                               cfgString.append(entry.GetRelationDef(i));
                               cfgString.append("[/OBJECT_DEF]");

                               break;
                           }

                           default:
                           {
                               break;
                           }

                    }//switch

                  i++;

               }//while

              String exportForm = entry.GetExportForm();
              if(exportForm.length() > 0)
              {
                  cfgString.append("[EXPORT_FORMAT]");
                  cfgString.append(exportForm);
                  cfgString.append("[/EXPORT_FORMAT]");
              }
              String maxQuery = entry.GetMaxQuery();
              if(maxQuery.length() > 0)
              {
                  cfgString.append("[MAX_QUERY]");
                  cfgString.append(maxQuery);
                  cfgString.append("[/MAX_QUERY]");
              }
              String maxString = entry.GetMaxString();
              if(maxString.length() > 0)
              {
                  cfgString.append("[MAX_STRING]");
                  cfgString.append(maxString);
                  cfgString.append("[/MAX_STRING]");
              }
              // Boolean.toString always gives "true" or "false", so [INCREMENTAL] is always
              // written.
              String incremental = Boolean.toString(entry.getIncremental());
              if(incremental.length() > 0)
              {
                  cfgString.append("[INCREMENTAL]");
                  cfgString.append(incremental);
                  cfgString.append("[/INCREMENTAL]");
              }
              String incrementSize = entry.getIncrementSize();
              if(incrementSize.length() > 0)
              {
                  cfgString.append("[INCREMENT_SIZE]");
                  cfgString.append(incrementSize);
                  cfgString.append("[/INCREMENT_SIZE]");
              }
              String style = entry.getStyle();
              if(style.length() > 0)
              {
                  cfgString.append("[STYLE]");
                  cfgString.append(style);
                  cfgString.append("[/STYLE]");
              }
              String customDisplayOrder = entry.getCustomDisplayOrder();
              if(customDisplayOrder.length() > 0)
              {
                  // createBeginConfigEntry and createEndConfigEntry give "[CUSTOM_DISPLAY_ORDER]"
                  // and "[/CUSTOM_DISPLAY_ORDER]", the tags the report parser extracts.
                  cfgString.append(createBeginConfigEntry("CUSTOM_DISPLAY_ORDER"));
                  cfgString.append(customDisplayOrder);
                  cfgString.append(createEndConfigEntry("CUSTOM_DISPLAY_ORDER"));
              }
              String imagePath = entry.getImagePath();
              if(imagePath.length() > 0)
              {
                  cfgString.append(createBeginConfigEntry("IMAGE_PATH"));
                  cfgString.append(imagePath);
                  cfgString.append(createEndConfigEntry("IMAGE_PATH"));
              }
              String description = entry.GetDescription();
              if(description.length() > 0)
              {
                  cfgString.append("[DESCRIPTION]");
                  cfgString.append(description);
                  cfgString.append("[/DESCRIPTION]");
              }

              cfgString.append("[/CCM_REPORT]");
              if(cfgKeys.hasMoreElements()) cfgString.append(delimiter);
            } //while

            return cfgString.toString();
        }
        catch (Exception e)
        {
            log.info("ConfigFile: CfgDataRelReport2String: Export Configuration Data Error: " + e.getMessage());
            return "";
        }
    }

    /**
     * Writes one [CCM_TEMPLATE] block per template: [ONLOAD_ACTION], [ATTRS], then every file tag
     * the entry holds, the default [FILE] and any role tags.
     */
    public String CfgDataTemplate2String (String delimiter)
    {
        try
        {
            StringBuilder cfgString = new StringBuilder("");
            ConfigEntry entry = null;
            Enumeration cfgKeys = null;
            Enumeration cfgListKeys = null;
            String name = "";
            String key = "";

            cfgKeys = this.cfgDataTemplate.keys();
            while (cfgKeys.hasMoreElements())
            {
                name = (String)cfgKeys.nextElement();

                cfgString.append("[CCM_TEMPLATE]");

                cfgString.append("[NAME]");
                cfgString.append(name);
                cfgString.append("[/NAME]");

                entry = GetTemplateEntry(name);

                String loadAction = entry.GetLoadAction();
                if(loadAction.length() > 0)
                {
                    cfgString.append("[ONLOAD_ACTION]");
                    cfgString.append(loadAction);
                    cfgString.append("[/ONLOAD_ACTION]");
                }
                // This list is joined with the system data's delimiter, not with this instance's
                // GetDelimiter.
                String attrs = entry.GetAttrsList(PTUtility.getSystemData().GetDelimiter());
                if(attrs.length() > 0)
                {
                    cfgString.append("[ATTRS]");
                    cfgString.append(attrs);
                    cfgString.append("[/ATTRS]");
                }

                cfgListKeys = entry.FileKeys();
                while (cfgListKeys.hasMoreElements())
                {
                    key = (String)cfgListKeys.nextElement();
                    cfgString.append(key);
                    cfgString.append(entry.GetFileFromTag(key));
                    // Each key is already a bracketed tag, so the closing tag is built by dropping
                    // its "[": "[developer]" becomes "[/" + "developer]" = "[/developer]".
                    cfgString.append("[/" + key.substring(1,key.length()));
                }

                cfgString.append("[/CCM_TEMPLATE]");
                if(cfgKeys.hasMoreElements()) cfgString.append(delimiter);
            } //while

            return cfgString.toString();
        }
        catch (Exception e)
        {
            log.info("ConfigFile: CfgDataTemplate2String: Export Configuration Data Error: " + e.getMessage());
            return "";
        }
    }

    /**
     * Writes one [CCM_LISTBOX] block per listbox. [DATABASE_SPECIFIC] comes before the
     * per-database sections because the parser collects those sections from the text between
     * [/DATABASE_SPECIFIC] and [/CCM_LISTBOX].
     */
    public String CfgDataListBox2String (String delimiter)
    {
        try
        {
            StringBuilder cfgString = new StringBuilder("");
            ConfigEntry entry = null;
            Enumeration cfgKeys = null;
            String name = "";

            cfgKeys = this.cfgDataListBox.keys();
            while (cfgKeys.hasMoreElements())
            {
                name = (String)cfgKeys.nextElement();

                cfgString.append("[CCM_LISTBOX]");

                cfgString.append("[NAME]");
                cfgString.append(name);
                cfgString.append("[/NAME]");

                entry = GetListBoxEntry(name);

                String lbType = entry.GetLBType();
                if(lbType.length() > 0)
                {
                    cfgString.append("[TYPE]");
                    cfgString.append(lbType);
                    cfgString.append("[/TYPE]");
                }
                String loadFile = entry.GetLoadFile();
                if(loadFile.length() > 0)
                {
                    cfgString.append("[FILE]");
                    cfgString.append(loadFile);
                    cfgString.append("[/FILE]");
                }
                String external = entry.getExternal();
                if(external.length() > 0)
                {
                    cfgString.append("[EXTERNAL]");
                    cfgString.append(external);
                    cfgString.append("[/EXTERNAL]");
                }
                // Values, dependent attributes and sublistbox values are joined with this
                // instance's delimiter, the one the parser splits them with.
                String values = entry.GetValuesList(GetDelimiter());
                if(values.length() > 0)
                {
                    cfgString.append("[VALUES]");
                    cfgString.append(values);
                    cfgString.append("[/VALUES]");
                }
                String depAttrs = entry.GetDepAttrList(GetDelimiter());
                if(depAttrs.length() > 0)
                {
                    cfgString.append("[DEPENDENT_ATTR]");
                    cfgString.append(depAttrs);
                    cfgString.append("[/DEPENDENT_ATTR]");
                }
                String depValues = entry.GetDepValuesList(GetDelimiter());
                if(depValues.length() > 0)
                {
                    cfgString.append("[SUBLISTBOX]");
                    cfgString.append(depValues);
                    cfgString.append("[/SUBLISTBOX]");
                }
                String list = entry.GetList();
                if(list.length() > 0)
                {
                    cfgString.append("[FROM_DATABASE]");
                    cfgString.append(list);
                    cfgString.append("[/FROM_DATABASE]");
                }
                String dbListboxType = entry.GetDatabaseListboxType();
                if(dbListboxType.length() > 0)
                {
                    cfgString.append("[DATABASE_SPECIFIC]");
                    cfgString.append(dbListboxType);
                    cfgString.append("[/DATABASE_SPECIFIC]");
                }
                // For database-specific listboxes each local database with a stored value gets its
                // own [<database>]value[/<database>] section; null database names and databases
                // without a value are skipped.
                if(dbListboxType.equals("FROM_DATABASE_FILE"))
                {
                    // ... then we need to write all of the individual databases it applies to
                    for (String dbName : ServiceLocator.databaseInfoProvider().getAllLocalDatabaseNames())
                    {
                       if (dbName == null)
                       {
                          continue;
                       }

                       String val = entry.GetDBFileName(dbName);
                       if ((val != null) && (val.length() > 0))
                       {
                          cfgString.append("[" + dbName + "]");
                          cfgString.append(val);
                          cfgString.append("[/" + dbName + "]");
                       }
                    }//for
                }
              else
              if(dbListboxType.equals("FROM_DATABASE_VALUES"))
                {
                    // ... then we need to write all of the individual databases it applies to
                    for (String dbName : ServiceLocator.databaseInfoProvider().getAllLocalDatabaseNames())
                    {
                       if (dbName == null)
                       {
                          continue;
                       }

                       // FROM_DATABASE_VALUES stores a value list per database, joined here with
                       // the system data's delimiter; the other three database-specific types
                       // write the name read with GetDBFileName.
                       String val = entry.GetDBValuesList(dbName, PTUtility.getSystemData().GetDelimiter());
                       if ((val != null) && (val.length() > 0))
                       {
                          cfgString.append("[" + dbName + "]");
                          cfgString.append(val);
                          cfgString.append("[/" + dbName + "]");
                       }
                    }//for
                }
                else
                if(dbListboxType.equals("FROM_DATABASE_ATTRIBUTE"))
                {
                    // ... then we need to write all of the individual databases it applies to
                    for (String dbName : ServiceLocator.databaseInfoProvider().getAllLocalDatabaseNames())
                    {
                       if (dbName == null)
                       {
                          continue;
                       }
                       String val = entry.GetDBFileName(dbName);
                       if ((val != null) && (val.length() > 0))
                       {
                          cfgString.append("[" + dbName + "]");
                          cfgString.append(val);
                          cfgString.append("[/" + dbName + "]");
                       }
                    }//for
                }
              else
              if(dbListboxType.equals("FROM_EXTERNAL_SOURCE"))
                {
                    // ... then we need to write all of the individual databases it applies to
                    for (String dbName : ServiceLocator.databaseInfoProvider().getAllLocalDatabaseNames())
                    {
                       if (dbName == null)
                       {
                          continue;
                       }

                       String val = entry.GetDBFileName(dbName);
                       if ((val != null) && (val.length() > 0))
                       {
                          cfgString.append("[" + dbName + "]");
                          cfgString.append(val);
                          cfgString.append("[/" + dbName + "]");
                       }
                    }//for
                }

                // Per-database dependent values are written as [<database>_SUBLISTBOX] sections,
                // which the parser splits with the delimiter and stores back through
                // SetDatabaseDepValues.
                if(entry.SizeDatabaseDepValues() > 0)
                {
                    // ... then we need to write all of the individual databases
                    for (String dbName : ServiceLocator.databaseInfoProvider().getAllLocalDatabaseNames())
                    {
                       if (dbName == null)
                       {
                          continue;
                       }

                       Vector val = entry.GetDatabaseDepValues(dbName);
                       if ((val != null) && (val.size() > 0))
                       {
                          cfgString.append("[" + dbName + "_SUBLISTBOX]");
                          cfgString.append(entry.GetDatabaseDepValuesList(dbName, PTUtility.getSystemData().GetDelimiter()));
                          cfgString.append("[/" + dbName + "_SUBLISTBOX]");
                       }
                    }//for
                }

                cfgString.append("[/CCM_LISTBOX]");
                if(cfgKeys.hasMoreElements()) cfgString.append(delimiter);

            } //while

            return cfgString.toString();
        }
        catch (Exception e)
        {
            log.info("ConfigFile: CfgDataListBox2String: Export Configuration Data Error: " + e.getMessage());
            return "";
        }

    }

    /**
     * Writes one [CCM_VALUELISTBOX] block per value listbox with [LABELS] and [VALUES]; labels and
     * values are paired by position, which checkValueListBoxes verifies by comparing their counts.
     */
    public String CfgDataValueListBox2String (String delimiter)
    {
        try
        {
            StringBuilder cfgString = new StringBuilder("");
            ConfigEntry entry = null;
            Enumeration cfgKeys = null;
            String name = "";

            cfgKeys = this.cfgDataValueListBox.keys();
            while (cfgKeys.hasMoreElements())
            {
                name = (String)cfgKeys.nextElement();

                cfgString.append("[CCM_VALUELISTBOX]");

                cfgString.append("[NAME]");
                cfgString.append(name);
                cfgString.append("[/NAME]");

                entry = GetValueListBoxEntry(name);

                String labels = entry.GetLabelsList(GetDelimiter());
                if(labels.length() > 0)
                {
                    cfgString.append("[LABELS]");
                    cfgString.append(labels);
                    cfgString.append("[/LABELS]");
                }
                String values = entry.GetValuesList(GetDelimiter());
                if(values.length() > 0)
                {
                    cfgString.append("[VALUES]");
                    cfgString.append(values);
                    cfgString.append("[/VALUES]");
                }

                cfgString.append("[/CCM_VALUELISTBOX]");
                if(cfgKeys.hasMoreElements()) cfgString.append(delimiter);
            } //while

            return cfgString.toString();
        }
        catch (Exception e)
        {
            log.info("ConfigFile: CfgDataValueListBox2String: Export Configuration Data Error: " + e.getMessage());
            return "";
        }

    }

    /**
     * Writes one [CCM_DATALISTBOX] block per data listbox: for each list key, the default [LIST]
     * or a role tag, the list name followed by the matching closing tag.
     */
    public String CfgDataDataListBox2String (String delimiter)
    {
    try
        {
            ConfigEntry entry = null;
            StringBuilder cfgString = new StringBuilder("");
            Enumeration cfgKeys = null;
            Enumeration cfgListKeys = null;
            String name = "";
            String key = "";

            cfgKeys = this.cfgDataDataListBox.keys();
            while (cfgKeys.hasMoreElements())
            {
                name = (String)cfgKeys.nextElement();

                cfgString.append("[CCM_DATALISTBOX]");

                cfgString.append("[NAME]");
                cfgString.append(name);
                cfgString.append("[/NAME]");

                entry = GetDataListBoxEntry(name);

                cfgListKeys = entry.ListKeys();
                while (cfgListKeys.hasMoreElements())
                {
                    key = (String)cfgListKeys.nextElement();
                    cfgString.append(key);
                    cfgString.append(entry.GetListFromTag(key));
                    // The closing tag is built by dropping the key's leading "[": "[LIST]" gives
                    // "[/LIST]".
                    cfgString.append("[/" + key.substring(1,key.length()));
                }

                cfgString.append("[/CCM_DATALISTBOX]");
                if(cfgKeys.hasMoreElements()) cfgString.append(delimiter);
            } //while

            return cfgString.toString();
        }
        catch (Exception e)
        {
            log.info("ConfigFile: CfgDataDataListBox2String: Export Configuration Data Error: " + e.getMessage());
            return "";
        }


    } // Place to hold the configuration data
	

	
	/**
	 * Writes one tagged [CCM_LIST] block per list entry, separated by delimiter. Any exception discards
	 * the partial text and returns "".
	 */
	public String CfgDataList2String(String delimiter)
	{
		try {
			
		StringBuilder CfgString = new StringBuilder("");
		String key;
		
		
		for (Enumeration e = cfgDataList.keys() ; e.hasMoreElements() ;) 
		{
			key = (String)e.nextElement();
			CfgString.append("[CCM_LIST]");
			CfgString.append("[NAME]");
			CfgString.append(key);
			CfgString.append("[/NAME]");
			
			ConfigEntry currEntry = GetListEntry(key);
				
			// The numeric section code is written back as its name, so 11 becomes CCM_LISTBOX; an
			// unknown code gives "" and the section is left out.
			String sect = getSectionType(currEntry.GetSection());
			if(sect.length() > 0){
				CfgString.append("[SECTION]");
				CfgString.append(sect);
				CfgString.append("[/SECTION]");
			}
		
			String vals = currEntry.GetValuesList(GetDelimiter());
			if(vals.length() > 0){
				CfgString.append("[VALUES]");
				CfgString.append(vals);
				CfgString.append("[/VALUES]");
			}
			
			// [APPEND]true is always written, so when this text is parsed over a list of the same
			// name and section, the values are added to the existing list instead of replacing it.
			CfgString.append("[APPEND]");
			CfgString.append("true");
			CfgString.append("[/APPEND]");
			      
			CfgString.append("[/CCM_LIST]");
			// The delimiter goes only between blocks, never after the last one.
			if(e.hasMoreElements())CfgString.append(delimiter);
		}  

		return CfgString.toString();
		
		}
		catch (Exception ex)
		{
			log.info("ConfigFile: CfgDataList2String: Export Configuration Data Error: " + ex.getMessage());
		}
		return "";
	}
	
	/**
	 * Runs every check even after one fails, each in its own try, so all problems are logged in
	 * one pass; the result is false if any check returned false. A check that throws is logged but
	 * does not by itself turn the result false.
	 */
	public boolean CheckData()
	{
		boolean ok = true;
		
		String roles;
		
		// Role names from [ROLE], joined with commas, for checkRoles to split again.
		roles = GetSystemRolesInStringFormat();
    	
		try {
			    			
			if(!checkRoles(roles))ok = false;
			
		}catch (Exception e) {
			log.info("CheckData(): CheckRoles(): Data Consistency Check Error: " + e.getMessage());
		}	
		
		try {
			
    		if(!checkMailSetup())ok = false;
    			
		}catch (Exception e) {
			log.info("CheckData(): CheckMailSetup(): Data Consistency Check Error: " + e.getMessage());
		}
		
		try {
			    			
			if(!checkProfileAttrs())ok = false;
			
		}catch (Exception e) {
			log.info("CheckData(): CheckProfileAttrs(): Data Consistency Check Error: " + e.getMessage());
		}	
				
		try {
			    			
			if(!checkCcmAttrs())ok = false;
			
		}catch (Exception e) {
			log.info("CheckData(): CheckCcmAttrs(): Data Consistency Check Error: " + e.getMessage());
		}		
				
		try {
			    			
			if(!checkObjectReports())ok = false;
			
		}catch (Exception e) {
			log.info("CheckData(): CheckObjectReports(): Data Consistency Check Error: " + e.getMessage());
		}		
				
		try {
			    			
			if(!checkTaskReports())ok = false;
			
		}catch (Exception e) {
			log.info("CheckData(): CheckTaskReports(): Data Consistency Check Error: " + e.getMessage());
		}		
				
		try {
			    			
			if(!checkProblemReports())ok = false;
			
		}catch (Exception e) {
			log.info("CheckData(): CheckProblemReports(): Data Consistency Check Error: " + e.getMessage());
		}		
				
		try {
			    			
			if(!checkReports())ok = false;
			
		}catch (Exception e) {
			log.info("CheckData(): CheckReports(): Data Consistency Check Error: " + e.getMessage());
		}		
	
		try {
			    			
			if(!CheckQueries())ok = false;
			
		}catch (Exception e) {
			log.info("CheckData(): CheckQueries(): Data Consistency Check Error: " + e.getMessage());
		}		
	
		try {
			    			
			if(!checkListBoxes())ok = false;
			
		}catch (Exception e) {
			log.info("CheckData(): CheckListBoxes(): Data Consistency Check Error: " + e.getMessage());
		}		
				
    	try {
			    			
			if(!checkValueListBoxes())ok = false;
			
		}catch (Exception e) {
			log.info("CheckData(): CheckValueListBoxes(): Data Consistency Check Error: " + e.getMessage());
		}		
		
    	try {
			    			
			if(!checkLists())ok = false;
			
		}catch (Exception e) {
			log.info("CheckData(): CheckLists(): Data Consistency Check Error: " + e.getMessage());
		}		
		
    	
    	try {
			    			
			if(!checkDataListBoxes())ok = false;
			
		}catch (Exception e) {
			log.info("CheckData(): CheckDataListBoxes(): Data Consistency Check Error: " + e.getMessage());
		}		
		
    	try {
			    			
			if(!checkTemplates())ok = false;
			
		}catch (Exception e) {
			log.info("CheckData(): CheckTemplates(): Data Consistency Check Error: " + e.getMessage());
		}		
								
		// The overall outcome is logged once, after all checks.
		if(ok) log.info("Passed configuration file check");
		else log.info("Failed configuration file check");
		
		return ok;
	}
	
	
	/**
	 * A template passes when it has an OnLoad action, a [FILE] that exists in the forms directory,
	 * only file tags that are known begin roles, role files that exist, and only defined
	 * attributes in its attribute list.
	 */
	private boolean checkTemplates()
	{
		try {
			
		boolean ok = true;
		Enumeration e = EnumTemplate();
		ConfigEntry templ;
		String key, val;
		String str = null;
		String dir = null;
		
    	int nbrRoleCheck = 0;
    	int i = 0;
    	// Begin role tags such as "[developer]", compared by exact, case-sensitive match with the
    	// template's file keys.
    	Vector changeRoleList = GetBeginRoles();
    	nbrRoleCheck = changeRoleList.size();

		
		while(e.hasMoreElements()){
			val = (String)e.nextElement();
			
			templ = GetTemplateEntry(val);
			
			str = templ.GetLoadAction();
			if((str == null )||(str.length() == 0)){
				log.info("Template: " + val + ": does not have a OnLoad action defined");
				ok = false;
			}	
			
			str = templ.GetFile(null);
			if((str != null )&&(str.length() > 0)){
				
				dir = PTUtility.getFormsDir();
				if(!doesFileExist(dir, str)){
					log.info("Template File: " + str + ": does not exist for Template: " + val);
					ok = false;
				}								
			}else{
				log.info("Template: " + val + ": Must have a entry for [FILE][/FILE]");
				ok = false;
			}	
			
			boolean found = false;
			for(Enumeration e2 = templ.FileKeys() ; e2.hasMoreElements() ;){
				
				key = (String)e2.nextElement();
				
				// The default [FILE] key is not a role, so it is skipped in the role test.
				if(key.compareTo("[FILE]") == 0)continue;
				
				found = false;
				for(i=0;i < nbrRoleCheck; i++){
					 
					if(key.compareTo((String)changeRoleList.elementAt(i)) == 0){
						found = true;
						break;
					}							
				}
				
				if(!found){
					log.info("Role: " + key + ": is not a valid Torlavex Change Role for Template: " + val);
					ok = false;
				}							
			}
			
			// Each element FileElements yields is used as a file name that must exist under the
			// forms directory.
			for(Enumeration e3 = templ.FileElements() ; e3.hasMoreElements() ;){
				
				str = (String)e3.nextElement();
				
				dir = PTUtility.getFormsDir();
				
				if(!doesFileExist(dir, str)){
					log.info("Template File: " + str + ": does not exist for Template: " + val);
					ok = false;
				}			
			}
			
			// Each name in the template's attribute list must have an attribute entry.
			int nbrAttrs = templ.SizeAttrs();
			for(i=0;i<nbrAttrs;i++){
				ReportingAttr attrib = templ.GetAttrbyIndex(i);
				String attrName = attrib.getName();
				
				ConfigEntry attr = GetAttributeEntry(attrName);
				
				if(attr == null){
					log.info("Attribute: " + attrName + ": is Undefined for Report Definition: " + val );
					ok = false;
				}
			}
		}
		
		return ok;
		
		
		}
		catch (Exception ex)
		{
			log.info("Failed Configuration File Check: CheckTemplates");
			return false;
		}
	}
	
	/**
	 * Each list named by a data listbox, its default [LIST] and every role list, must exist as a
	 * list entry.
	 */
	private boolean checkDataListBoxes()
	{
		try {
		boolean ok = true;
		Enumeration e = EnumDataListBox();
		ConfigEntry box;
		String val, top, listName;
		Object obj = null;
		
		while(e.hasMoreElements()){
			val = (String)e.nextElement();
			box = GetDataListBoxEntry(val);
		
			for(Enumeration e2 = box.ListKeys() ; e2.hasMoreElements() ;){
				top = (String)e2.nextElement();
								
				// GetLists(top) gives the list name stored under that key; a name with no list
				// entry fails the check.
				listName = box.GetLists(top);
				
				obj = GetListEntry(listName);
			
				if(obj == null){
					log.info("List: " + listName + ": is not a valid List for DataListBox: " + val);
					ok = false;
				}			
		
			}
		}	
		return ok;
		}
		catch (Exception ex)
		{
			log.info("Failed Configuration File Check: CheckDataListBoxes");
			return false;
		}	
		
	}
	
	
	/**
	 * A list passes when its section code names one of five kinds and each value names an existing
	 * entry of that kind.
	 */
	private boolean checkLists()
	{
		try {
		boolean ok = true;
		Enumeration e = EnumList();
		ConfigEntry list;
		String key, val;
		Object obj = null;
		int section = 0;
		String sect = "";
		
    	// Tested with indexOf, so a section name passes if it appears in this string;
    	// getSectionType(int) only returns these five names or "".
    	final String VALID_SECTIONS = "CCM_QUERY|CCM_REPORT|CCM_LISTBOX|CCM_LIST|CCM_VALUELISTBOX";
    	
		while(e.hasMoreElements()){
			key = (String)e.nextElement();
			list = GetListEntry(key);
			
			section = list.GetSection();
			sect = getSectionType(section);
			
			// An empty name means the code was not one of the five, such as the -1 stored for an
			// unknown [SECTION]; the list's values are then not checked.
			if(sect.length() == 0 || VALID_SECTIONS.indexOf(sect) < 0)
			{
				log.info("List: " + key + ": has a Invalid Section: " + sect);
				ok = false;
				continue;
			}
			
			int nbrVals = list.SizeValues();
			for(int i=0;i<nbrVals;i++){
				val = list.GetValuebyIndex(i);
				// The section code tells which kind of entry each value must name
				switch(section)
				{
					// 15 is CCM_LIST, 11 CCM_LISTBOX, 71 CCM_VALUELISTBOX, 16 CCM_QUERY and 13
					// CCM_REPORT, as mapped by getSectionType.
					case 15: 
						obj = GetListEntry(val);
						if(obj == null){
							log.info("List Value: " + val + ": is not a valid List for List: " + key);
							ok = false;
						}
						break;
					case 11: 
						obj = GetListBoxEntry(val);
						if(obj == null){
							log.info("List Value: " + val + ": is not a valid ListBox for List: " + key);
							ok = false;
						}
						break;
					case 71: 
						obj = GetValueListBoxEntry(val);
						if(obj == null){
							log.info("List Value: " + val + ": is not a valid ValueListBox for List: " + key);
							ok = false;
						}
						break;
					case 16: 
						obj = GetQueryEntry(val);
						if(obj == null){
							log.info("List Value: " + val + ": is not a valid Query for List: " + key);
							ok = false;
						}
						break;
					case 13: 
						obj = GetRelReportEntry(val);
						if(obj == null){
							log.info("List Value: " + val + ": is not a valid Report for List: " + key);
							ok = false;
						}
						break;					
				}				
			}
			
		}
		return ok;
		}
		catch (Exception ex)
		{
			log.info("Failed Configuration File Check: CheckLists");
			return false;
		}
	}
	
	/**
	 * A listbox with a [FILE] passes only if that file exists under the etc directory; listboxes
	 * without a file are not checked.
	 */
	private boolean checkListBoxes()
	{
		try {
		boolean ok = true;
		Enumeration e = EnumListBox();
		ConfigEntry box;
		String key, val;
		
		while(e.hasMoreElements()){
			key = (String)e.nextElement();
			box = GetListBoxEntry(key);
			
			val = box.GetLoadFile();
			if((val != null )&&(val.length() > 0)){
				
				String dir = PTUtility.getEtcDir();
				if(!doesFileExist(dir, val)){
					
					log.info("Load ListBox File: " + val + ": does not exist for ListBox: " + key);
					ok = false;
				}			
			}
			
		}
		
		return ok;
		
		
	}
	catch (Exception ex)
	{
		log.info("Failed Configuration File Check: CheckListBoxes");
		return false;
	}
	}
	
	
	private boolean checkValueListBoxes()
	{
		try {
		boolean ok = true;
		Enumeration e = EnumValueListBox();
		ConfigEntry box;
		String key;
		
		while(e.hasMoreElements()){
			key = (String)e.nextElement();
			box = GetValueListBoxEntry(key);
			
			// Labels and values are paired by position, so the counts must match: values "a|b"
			// with labels "A" gives 2 against 1 and fails.
			if(box.SizeLabels() != box.SizeValues()){
					
					log.info("Value List Box: " + key + ": does not contain the correct number of Labels versus Values");
					ok = false;			
			}
			
		}
		return ok;
		}
		catch (Exception ex)
		{
			log.info("Failed Configuration File Check: CheckValueListBoxes");
			return false;
		}
	}

	/**
	 * A named query template must exist as a template entry; the template is checked the same way
	 * whether or not the query has a query string.
	 */
	private boolean CheckQueries()
	{
		try {
		boolean ok = true;
		Enumeration e = EnumQuery();
		ConfigEntry qry;
		String key, val;
		Object obj = null;
		
		while(e.hasMoreElements()){
			key = (String)e.nextElement();
			qry = GetQueryEntry(key);
			
			val = qry.GetQryString();
			if((val != null)&&(val.length() != 0)){
				
				val = qry.GetQryTemplate();
				if((val != null )&&(val.length() > 0)){
				
					obj = GetTemplateEntry(val);
					if(obj == null){
						log.info("Template: " + val + ": is not a valid Query Template for Query: " + key);
						ok = false;
					}							
				}
				continue;
			}
			
			val = qry.GetQryTemplate();
			if((val != null )&&(val.length() > 0)){
			
				obj = GetTemplateEntry(val);
				if(obj == null){
					log.info("Template: " + val + ": is not a valid Query Template for Query: " + key);
					ok = false;
				}				
			}
					
		}		
		return ok;
		}
		catch (Exception ex)
		{
			log.info("Failed Configuration File Check: CheckQueries");
			return false;
		}
	}
	
	
	/**
	 * Checks each report's template and query by name, then every relation from index 0: the
	 * definition must exist in the problem, task or object table chosen by its type.
	 */
	private boolean checkReports()
	{
	
		try {
		int relType = 0;
		boolean ok = true;
		Enumeration e = EnumRelReport();
		ConfigEntry rel;
		String val, key, mainTemplate;
		Object obj = null;
		
		while(e.hasMoreElements()){
			key = (String)e.nextElement();
			rel = GetRelReportEntry(key);
						
			val = rel.GetRptTemplate();
			if((val != null )&&(val.length() > 0)){
			
				obj = GetTemplateEntry(val);
				if(obj == null){
					log.info("Report Template: " + val + ": is Invalid for Report: " + key);
					ok = false;
				}								
			}
					
			val = rel.GetQuery();
			if((val != null )&&(val.length() > 0)){
			
				obj = GetQueryEntry(val);
				if(obj == null){
					log.info("Report Query: " + val + ": is Invalid for Report: " + key);
					ok = false;
				}				
			}
					
			for(int i=0;rel.GetRelationType(i) > 0;i++){
				
				val = rel.GetRelationDef(i);
				relType = rel.GetRelationType(i);
				
				switch(relType)
				{
					case 17: // problem
				
						obj = GetProblemEntry(val);
						if(obj == null){
							log.info("Problem Report Definition: " + val + ": is Invalid for Report: " + key);
							ok = false;
						}else{
							// The definition at index 0 must also have a main template, unless its
							// name starts with "data_report".
							if(i == 0 && !val.startsWith("data_report")){
								mainTemplate = GetProblemEntry(val).GetMainTemplate();
								if(mainTemplate == null || mainTemplate.length() == 0){
									log.info("Problem Report Definition: " + val + ": must have a Main Template: Used in Report: " + key);
									ok = false;
								}
							}
						}
						break;						
												
					case 18: // task
				
						obj = GetTaskEntry(val);
						if(obj == null){
							log.info("Task Report Definition: " + val + ": is Invalid for Report: " + key);
							ok = false;
						}
						else{
							if(i == 0 && !val.startsWith("data_report")){
								mainTemplate = GetTaskEntry(val).GetMainTemplate();
								if(mainTemplate == null || mainTemplate.length() == 0){
									log.info("Task Report Definition: " + val + ": must have a Main Template: Used in Report: " + key);
									ok = false;
								}
							}
						}
						
						break;
						
					case 19: // object
						obj = GetObjectEntry(val);
						if(obj == null){
							log.info("Object Report Definition: " + val + ": is Invalid for Report: " + key);
							ok = false;
						}
						else{
							if(i == 0 && !val.startsWith("data_report")){
								mainTemplate = GetObjectEntry(val).GetMainTemplate();
								if(mainTemplate == null || mainTemplate.length() == 0){
									log.info("Object Report Definition: " + val + ": must have a Main Template: Used in Report: " + key);
									ok = false;
								}
							}
						}
						break;							
						
				}
				
			}
			
		}	
			
		return ok;
		}
		catch (Exception ex)
		{
			log.info("Failed Configuration File Check: CheckReports");
			return false;
		}		
	}	
	
	/**
	 * Checks one report for use at run time. The query may also be a system query found through
	 * the system data for ccmAddr, and each relation's definition must exist and pass
	 * checkReportDef; the report template is not checked here.
	 */
	public boolean verifyReport(String key, String ccmAddr, PTError err)
	{
		try {
		int relType = 0;
		boolean ok = true;
		String val;
		Object obj = null;
		
		obj = null;
		ConfigEntry rel = GetRelReportEntry(key);
						
		// A named query is looked up among this configuration's queries first.
		val = rel.GetQuery();
		if((val != null )&&(val.length() > 0)){
			
			obj = GetQueryEntry(val);
			
			if(obj == null)
			{
				// Not in the configuration file, so look for a system query
				obj = PTUtility.getSystemData().GetQueryItem(val, ccmAddr, err);
			}
			
			// Reached with obj null only when neither the configuration nor the system data knows
			// the query.
			if(obj == null)
			{
				log.info("Report Query: " + val + ": is Invalid for Report: " + key);
				ok = false;
			}				
		}
				
		for(int i=0;rel.GetRelationType(i) > 0;i++)
		{
			val = rel.GetRelationDef(i);
			relType = rel.GetRelationType(i);
			
			switch(relType)
			{
				case 17: // problem
			
					obj = GetProblemEntry(val);
					if(obj == null){
						log.info("Problem Report Definition: " + val + ": is Invalid for Report: " + key);
						ok = false;
					}
					else
					{
						// Template files and fields are checked by checkReportDef, which logs
						// details only in debug mode; this method adds its own summary line for
						// the report.
						if(!checkReportDef(17, val))
						{
							log.info("Problem Report Definition: " + val + ": is Invalid for Report: " + key);
							ok = false;
						}
					}
					break;						
											
				case 18: // task
			
					obj = GetTaskEntry(val);
					if(obj == null){
						log.info("Task Report Definition: " + val + ": is Invalid for Report: " + key);
						ok = false;
					}
					else
					{
						if(!checkReportDef(18, val))
						{
							log.info("Task Report Definition: " + val + ": is Invalid for Report: " + key);
							ok = false;
						}
					}
					break;
					
				case 19: // object
					obj = GetObjectEntry(val);
					if(obj == null){
						log.info("Object Report Definition: " + val + ": is Invalid for Report: " + key);
						ok = false;
					}
					else
					{
						if(!checkReportDef(19, val))
						{
							log.info("Object Report Definition: " + val + ": is Invalid for Report: " + key);
							ok = false;
						}
					}
					break;							

				default:
					// Ignore any other types
					break;
			}				
		}	
			
		return ok;
		}
		catch (Exception ex)
		{
			log.info("Failed Report Check: VerifyReport");
			return false;
		}		
	}
	
	/**
	 * The three wrappers run checkReportDefs with 19, 18 or 17 and add a summary log line on
	 * failure.
	 */
	private boolean checkObjectReports()
	{
		try 
		{
			boolean ok = checkReportDefs(19);
			if(!ok)log.info("Failed Configuration File Check: CheckObjectReports");
			return ok;
		}
		catch (Exception ex)
		{
			log.info("Failed Configuration File Check: CheckObjectReports");
			return false;
		}
	}
		
	
	private boolean checkTaskReports()
	{
		try 
		{
			boolean ok = checkReportDefs(18);
			if(!ok)log.info("Failed Configuration File Check: CheckTaskReports");
			return ok;
		}
		catch (Exception ex)
		{
			log.info("Failed Configuration File Check: CheckTaskReports");
			return false;
		}
	}
	
	
	private boolean checkProblemReports()
	{
		try 
		{
			boolean ok = checkReportDefs(17);
			if(!ok)log.info("Failed Configuration File Check: CheckProblemReports");
			return ok;
		}
		catch (Exception ex)
		{
			log.info("Failed Configuration File Check: CheckProblemReports");
			return false;
		}
	}

	/**
	 * Checks every definition of one kind (17 problem, 18 task, 19 object): each named template
	 * file must exist in the reports directory, each attribute must be defined, each sort field
	 * must be a report attribute with a known sort type and direction, and a group-by field must
	 * be an attribute and the first sort field.
	 */
	private boolean checkReportDefs(int choice)
	{
		String reportName = null;
		boolean rc = true;
		try
		{
			Enumeration myEnum = null;
			ConfigEntry myData = null;

			// 17 = problem, 18 = task, 19 = object report definitions
			switch(choice)
			{
				case 17 :
					myEnum = EnumProblem();
					break;
				case 18 :
					myEnum = EnumTask();
					break;
				case 19 :
					myEnum = EnumObject();
					break;
			}

			while (myEnum.hasMoreElements()) 
			{
				reportName = (String)myEnum.nextElement();
				switch(choice)
				{
					case 17 :
						myData = GetProblemEntry(reportName);
						break;
					case 18 :
						myData = GetTaskEntry(reportName);
						break;
					case 19 :
						myData = GetObjectEntry(reportName);
						break;
				}

				// Only templates that are named are checked; an empty template name is allowed.
				String file = myData.GetMainTemplate();
				if (file != null && file.length() > 0)
					if (! doesFileExist(PTUtility.getReportsDir(), file))
					{
						log.info("Configuration Error for Report Definition: " + reportName + ": Template does not exist: " + file);
						rc = false;
					}
	
				file = myData.GetHdrTemplate();
				if (file != null && file.length() > 0)
					if (! doesFileExist(PTUtility.getReportsDir(), file))
					{
						log.info("Configuration Error for Report Definition: " + reportName + ": Template does not exist: " + file);
						rc = false;
					}
				file = myData.GetAttrTemplate();
				if (file != null && file.length() > 0)
					if (! doesFileExist(PTUtility.getReportsDir(), file))
					{
						log.info("Configuration Error for Report Definition: " + reportName + ": Template does not exist: " + file);
						rc = false;
					}
				file = myData.GetLabelTemplate();
				if (file != null && file.length() > 0)
					if (! doesFileExist(PTUtility.getReportsDir(), file))
					{
						log.info("Configuration Error for Report Definition: " + reportName + ": Template does not exist: " + file);
						rc = false;
					}
				file = myData.GetAutoAttrTemplate();
				if (file != null && file.length() > 0)
					if (! doesFileExist(PTUtility.getReportsDir(), file))
					{
						log.info("Configuration Error for Report Definition: " + reportName + ": Template does not exist: " + file);
						rc = false;
					}
				file = myData.GetAutoLabelTemplate();
				if (file != null && file.length() > 0)
					if (! doesFileExist(PTUtility.getReportsDir(), file))
					{
						log.info("Configuration Error for Report Definition: " + reportName + ": Template does not exist: " + file);
						rc = false;
					}
				file = myData.GetSpanAttrTemplate();
				if (file != null && file.length() > 0)
					if (! doesFileExist(PTUtility.getReportsDir(), file))
					{
						log.info("Configuration Error for Report Definition: " + reportName + ": Template does not exist: " + file);
						rc = false;
					}
				file = myData.GetFtrTemplate();
				if (file != null && file.length() > 0)
					if (! doesFileExist(PTUtility.getReportsDir(), file))
					{
						log.info("Configuration Error for Report Definition: " + reportName + ": Template does not exist: " + file);
						rc = false;
					}
	
				file = myData.GetGroupTemplate();
				if (file != null && file.length() > 0)
					if (! doesFileExist(PTUtility.getReportsDir(), file))
					{
						log.info("Configuration Error for Report Definition: " + reportName + ": Template does not exist: " + file);
						rc = false;
					}
	
				file = myData.GetImgTemplate();
				if (file != null && file.length() > 0)
					if (! doesFileExist(PTUtility.getReportsDir(), file))
					{
						log.info("Configuration Error for Report Definition: " + reportName + ": Template does not exist: " + file);
						rc = false;
					}
	
	
				// Attribute names come from the definition's attribute list and must each have an
				// attribute entry.
				int numAttrs = myData.SizeAttrs();
				for (int i=0; i< numAttrs; i++)
				{
					ConfigEntry reportAttrDefs = GetAttributeEntry(myData.GetAttrbyIndex(i).getName());

					if (reportAttrDefs == null)
					{
						log.info("Attribute: " + myData.GetAttrbyIndex(i).getName() + ": is Undefined for Report Definition: " + reportName);
						rc = false;
					}
				}

				// Each sort field must be one of the definition's own report attributes, found by
				// name with GetAttrbyString.
				int numSortFields = myData.SizeSortOrder();
				for (int i=0; i< numSortFields; i++)
				{
					if (myData.GetAttrbyString(myData.GetSortOrderbyIndex(i)) < 0)
					{
						log.info("Sorting Attribute: " + myData.GetSortOrderbyIndex(i) + ": is Undefined " + "for Report Definition: " + reportName);
						rc = false;
					}
					// The type is wrapped in pipes before the lookup so only whole names match:
					// "int" is found as "|int|", while "in" is not found as "|in|".
					if ("|float|int|intb|intf|intbm|intfm|string|listbox|date|years|quarters|months|weeks|days|hours|minutes|seconds|".indexOf("|"+myData.GetSortTypebyIndex(i)+"|") < 0)
					{
						log.info(
							"Invalid Sorting Data Type: " + myData.GetSortTypebyIndex(i) + ": " + 
							"Valid Types: " + "|float|int|intb|intf|intbm|intfm|string|listbox|date|years|quarters|months|weeks|days|hours|minutes|seconds|" + " : " + 
							"for Report Definition: " + reportName);
						rc = false;
					}
					if ("A|D".indexOf(myData.GetSortDirbyIndex(i)) < 0)
					{
						log.info("Invalid Sort Direction Value: " + myData.GetSortDirbyIndex(i) + ": " + "Valid Values: " + "A|D" + " : " + "for Report Definition: " + reportName);
						rc = false;
					}
				}
				// A group-by field must be one of the report attributes and, if any sort order
				// exists, equal to the first sort field. Example: group by owner with sort order
				// owner, date passes; sort order date, owner fails.
				String groupByField = myData.GetGroupBy();
				if (groupByField != null && groupByField.length() > 0)
				{
					if (myData.GetAttrbyString(groupByField) < 0)
					{
						log.info("Grouping Attribute: " + groupByField + ": is Undefined for Report Definition: " + reportName);
						rc = false;
					}
					if (myData.SizeSortOrder() > 0)
					{
						if (myData.GetSortOrderbyIndex(0).compareTo(groupByField) != 0)
						{
							log.info("Grouping Attribute: " + groupByField + ": is in Error for Report Definition: " + reportName);
							rc = false;
						}
					}
				}
			}
		}
		catch (Exception e)
		{ 	
			log.info("Failed Configuration File Check: CheckReportDefs");
			return false;
		}
		return rc;
	}

	/**
	 * The same rules as checkReportDefs for a single definition, but failures are logged only in
	 * debug mode; used by verifyReport.
	 */
	private boolean checkReportDef(int choice, String reportName)
	{
		boolean rc = true;
		try
		{
			ConfigEntry myData = null;

			switch(choice)
			{
				case 17 :
					myData = GetProblemEntry(reportName);
					break;
				case 18 :
					myData = GetTaskEntry(reportName);
					break;
				case 19 :
					myData = GetObjectEntry(reportName);
					break;
			}

			String file = myData.GetMainTemplate();
			if (file != null && file.length() > 0)
				if (! doesFileExist(PTUtility.getReportsDir(), file))
				{
					if (PTUtility.getDebug())
						log.info("Configuration Error for Report Definition: " + reportName + ": Template does not exist: " + file);
					rc = false;
				}
	
			file = myData.GetHdrTemplate();
			if (file != null && file.length() > 0)
				if (! doesFileExist(PTUtility.getReportsDir(), file))
				{
					if (PTUtility.getDebug())
						log.info("Configuration Error for Report Definition: " + reportName + ": Template does not exist: " + file);
					rc = false;
				}
			file = myData.GetAttrTemplate();
			if (file != null && file.length() > 0)
				if (! doesFileExist(PTUtility.getReportsDir(), file))
				{
					if (PTUtility.getDebug())
						log.info("Configuration Error for Report Definition: " + reportName + ": Template does not exist: " + file);
					rc = false;
				}
			file = myData.GetLabelTemplate();
			if (file != null && file.length() > 0)
				if (! doesFileExist(PTUtility.getReportsDir(), file))
				{
					if (PTUtility.getDebug())
						log.info("Configuration Error for Report Definition: " + reportName + ": Template does not exist: " + file);
					rc = false;
				}
			file = myData.GetAutoAttrTemplate();
			if (file != null && file.length() > 0)
				if (! doesFileExist(PTUtility.getReportsDir(), file))
				{
					if (PTUtility.getDebug())
						log.info("Configuration Error for Report Definition: " + reportName + ": Template does not exist: " + file);
					rc = false;
				}
			file = myData.GetAutoLabelTemplate();
			if (file != null && file.length() > 0)
				if (! doesFileExist(PTUtility.getReportsDir(), file))
				{
					if (PTUtility.getDebug())
						log.info("Configuration Error for Report Definition: " + reportName + ": Template does not exist: " + file);
					rc = false;
				}
			file = myData.GetSpanAttrTemplate();
			if (file != null && file.length() > 0)
				if (! doesFileExist(PTUtility.getReportsDir(), file))
				{
					if (PTUtility.getDebug())
						log.info("Configuration Error for Report Definition: " + reportName + ": Template does not exist: " + file);
					rc = false;
				}
			file = myData.GetFtrTemplate();
			if (file != null && file.length() > 0)
				if (! doesFileExist(PTUtility.getReportsDir(), file))
				{
					if (PTUtility.getDebug())
						log.info("Configuration Error for Report Definition: " + reportName + ": Template does not exist: " + file);
					rc = false;
				}
	
			file = myData.GetGroupTemplate();
			if (file != null && file.length() > 0)
				if (! doesFileExist(PTUtility.getReportsDir(), file))
				{
					if (PTUtility.getDebug())
						log.info("Configuration Error for Report Definition: " + reportName + ": Template does not exist: " + file);
					rc = false;
				}
	
			file = myData.GetImgTemplate();
			if (file != null && file.length() > 0)
				if (! doesFileExist(PTUtility.getReportsDir(), file))
				{
					if (PTUtility.getDebug())
						log.info("Configuration Error for Report Definition: " + reportName + ": Template does not exist: " + file);
					rc = false;
				}
	
			int numAttrs = myData.SizeAttrs();
			for (int i=0; i< numAttrs; i++)
			{
				ConfigEntry reportAttrDefs = GetAttributeEntry(myData.GetAttrbyIndex(i).getName());

				if (reportAttrDefs == null)
				{
					if (PTUtility.getDebug())
						log.info("Attribute: " + myData.GetAttrbyIndex(i).getName() + ": is Undefined for Report Definition: " + reportName);
					rc = false;
				}
			}

			int numSortFields = myData.SizeSortOrder();
			for (int i=0; i< numSortFields; i++)
			{
				if (myData.GetAttrbyString(myData.GetSortOrderbyIndex(i)) < 0)
				{
					if (PTUtility.getDebug())
						log.info("Sorting Attribute: " + myData.GetSortOrderbyIndex(i) + ": is Undefined " + "for Report Definition: " + reportName);
					rc = false;
				}
				if ("|float|int|intb|intf|intbm|intfm|string|listbox|date|years|quarters|months|weeks|days|hours|minutes|seconds|".indexOf("|"+myData.GetSortTypebyIndex(i)+"|") < 0)
				{
					if (PTUtility.getDebug())
						log.info(
							"Invalid Sorting Data Type: " + myData.GetSortTypebyIndex(i) + ": " +
							"Valid Types: " + "|float|int|intb|intf|intbm|intfm|string|listbox|date|years|quarters|months|weeks|days|hours|minutes|seconds|" + " : " + 
							"for Report Definition: " + reportName);
					rc = false;
				}
				if ("A|D".indexOf(myData.GetSortDirbyIndex(i)) < 0)
				{
					if (PTUtility.getDebug())
						log.info("Invalid Sort Direction Value: " + myData.GetSortDirbyIndex(i) + ": " + "Valid Values: " + "A|D" + " : " + "for Report Definition: " + reportName);
					rc = false;
				}
			}
			String groupByField = myData.GetGroupBy();
			if (groupByField != null && groupByField.length() > 0)
			{
				if (myData.GetAttrbyString(groupByField) < 0)
				{
					if (PTUtility.getDebug())
						log.info("Grouping Attribute: " + groupByField + ": is Undefined for Report Definition: " + reportName);
					rc = false;
				}
				if (myData.SizeSortOrder() > 0)
				{
					if (myData.GetSortOrderbyIndex(0).compareTo(groupByField) != 0)
					{
						if (PTUtility.getDebug())
							log.info("Grouping Attribute: " + groupByField + ": is in Error for Report Definition: " + reportName);
						rc = false;
					}
				}
			}
		}
		catch (Exception e)
		{ 	
			log.info("Failed Report Check: CheckReportDef");
			return false;
		}
		return rc;
	}

	/**
	 * Each attribute's numeric data type is turned back into its name and checked against the
	 * accepted type names.
	 */
	private boolean checkCcmAttrs()
	{
		boolean rc = true;
		try
		{
			String attribute = null;
			Enumeration myEnum = EnumAttribute();
			while (myEnum.hasMoreElements()) 
			{
				attribute = (String)myEnum.nextElement();

				// A failing name does not stop the loop, so every bad attribute is logged in one
				// pass.
				String dataType = PTUtility.getControlType(GetAttributeEntry(attribute).GetDataType());
				if (! checkDataType(attribute, dataType))
					rc = false;
			}
		}
		catch (Exception e)
		{ 	
			log.info("Failed Configuration File Check: CheckCcmAttrs");
			return false;
		}
		return rc;
	}

	/**
	 * A profile passes when its type name is accepted and, if it names a base attribute, that
	 * attribute is defined; listbox and value listbox profiles also need a listbox of that base
	 * name.
	 */
	private boolean checkProfileAttrs()
	{
		boolean rc = true;
		try
		{
			String profileAttribute = null;
			Enumeration myEnum = EnumUserProfile();
			while(myEnum.hasMoreElements())
			{
				profileAttribute = (String)myEnum.nextElement();
				ConfigEntry eData = GetUserProfileEntry(profileAttribute);
				String dataType = PTUtility.getControlType(eData.GetDataType());
				String baseAttribute = eData.GetBaseName();

				if (! checkDataType(profileAttribute, dataType))
					rc = false;

				if (baseAttribute.length() > 0)
				{
					if (GetAttributeEntry( baseAttribute) == null )
					{
						log.info("CCM_USER_PROFILE entry: [" + profileAttribute + "]: The attribute: [" + baseAttribute + "] is not defined.");
						rc = false;
					}
				}
				if (dataType == "CCM_LISTBOX" || dataType == "CCM_VALUELISTBOX")
				{
					if (dataType == "CCM_LISTBOX")
					{
						if (GetListBoxEntry(baseAttribute) == null)
						{
							log.info("Listbox Value: " + baseAttribute + ": is not a valid ListBox for : " + profileAttribute);
							rc = false;
						}
					}
					else
					{
						if (GetValueListBoxEntry(baseAttribute) == null)
						{
							log.info("ValueListBox Value: " + baseAttribute + ": is not a valid ValueListBox for : " + profileAttribute);
							rc = false;
						}
					}
				}
			}
		}
		catch (Exception e)
		{ 	
			log.info("Failed Configuration File Check: CheckProfileAttrs"); 
			return false;
		}
		return rc;
	}

	/**
	 * The type name is searched in a pipe-joined string of the accepted names with indexOf.
	 */
	private boolean checkDataType(String attribute, String dataType)
	{
		boolean rc = true;
		try
		{
			if (
				"|CCM_CFG|CCM_USER|CCM_VALUELISTBOX|CCM_TOGGLE|CCM_LISTBOX|CCM_TEXT|CCM_STRING|CCM_DATE|CCM_READONLY|CCM_NUMBER|CCM_RELATION|CCM_HIDDEN|CCM_E_SIGNATURE|CCM_SUBSCRIPTION|CCM_LOG|CCM_ANNOTATED_TEXT|".indexOf(dataType) == -1)
			{
				log.info("Invalid Data Type: " + "Attribute: " + attribute + " DataType: " + dataType);
				rc = false;
			}
		}
		catch (Exception e)
		{ 	
			log.info("Failed Configuration File Check: CheckDataType" + ": " + "Attribute: " + attribute + " DataType: " + dataType);
			return false;
		}
		return rc;
	}

	/**
	 * dir and file are joined with no separator added, so dir has to end with one.
	 */
	private boolean doesFileExist(String dir, String file)
	{
		try
		{
			boolean doesExist = new File(dir + file).exists();

			if (! doesExist)		
			{
				if (PTUtility.getDebug())			
					log.info("File Does Not Exist: " + dir + file);
			}

			return doesExist;
		}
		catch (Exception e)
		{
			log.info("Failed Configuration File Check: DoesFileExist: " + dir + file);
			return false;
		}
	}

	/**
	 * With [SEND_MAIL] true, protocol, address and server must be set; otherwise a mail file must
	 * be. The first missing value ends the check. With only the defaults, [SEND_MAIL] and
	 * [MAIL_FILE] are both "", so the check fails.
	 */
	private boolean checkMailSetup()
	{
		boolean rc = true;
		try
		{
			if (SendMail())
			{
				if (GetMailProtocol() == null || GetMailProtocol().length() == 0)
				{
					log.info("Failed Configuration File Check: GetMailProtocol is Invalid");
					return false;
				}
				if (GetMailAddr() == null || GetMailAddr().length() == 0)
				{
					log.info("Failed Configuration File Check: GetMailAddr is Invalid");
					return false;
				}
				if (GetMailServer() == null || GetMailServer().length() == 0)
				{
					log.info("Failed Configuration File Check: GetMailServer is Invalid");
					return false;
				}
			}
			else
			{
				if (GetMailFile() == null || GetMailFile().length() == 0)
				{
					log.info("Failed Configuration File Check: GetMailFile is Invalid");
					return false;
				}
			}
		}
		catch (Exception e)
		{ 	
			log.info("Failed Configuration File Check: CheckMailSetup");
			return false;
		}
		return rc;
	}

	/**
	 * Each begin role must appear, by exact case-sensitive match, in the comma-separated
	 * systemRoles list. With no begin roles, the result is true.
	 */
	private boolean checkRoles(String systemRoles)
	{
		boolean rc = true;
		try
		{
			// parseRoles with a true flag wraps each name in brackets, so "dev,qa" becomes "[dev]"
			// and "[qa]", the same form as the begin roles.
			Vector systemRoleTags = parseRoles(systemRoles, true, "," );
			Vector begin = GetBeginRoles();
	
			for (int i=0; i<begin.size(); i++)
			{
				String beginTag = (String)begin.elementAt(i);
				boolean isValid = false;
	
				for (int j=0; j<systemRoleTags.size(); j++)
				{
					String systemRoleTag = (String)systemRoleTags.elementAt(j);
					if (beginTag.compareTo(systemRoleTag) == 0)
					{
						isValid = true;
						break;
					}
	
				}
	
				if (! isValid)
				{
					log.info("CheckRoles: This role is invalid: " + beginTag);
					rc = false;
				}
			}
		}
		catch (Exception e)
		{ 	
			log.info("Failed Configuration File Check: CheckRoles");
			return false;
		}
		return rc;
	}

	/**
	 * Parse configuration entries
	 */
	public void ParseConfiguration(String Report)
	{
		/*
		*  Ignore Comments
		*/
		if ( Report.charAt(0) == PTUtility.Comment_ID.charValue() )
			return;
        
		// Entries parsed here are labelled pt.cfg, which lets listbox entries replace existing
		// ones unconditionally and keeps them out of the NEW-entry debug messages. The line must
		// not be empty, since charAt(0) is read first.
		AddConfiguration(Report, "pt.cfg");
	}

	public void MergeConfiguration(String Report, String fileName)
	{
		/*
		*  Ignore Comments
		*/
		if ( Report.charAt(0) == PTUtility.Comment_ID.charValue() )
			return;
        
		// Keeps the real file name, which AddConfiguration uses for the listbox replacement rule
		// and the debug messages.
		AddConfiguration(Report, fileName);
	}

	/**
	 * Captures the text inside one bracket pair: in "[db1]x[/db1]" the matches are "db1" and
	 * "/db1".
	 */
	private static final Pattern CONFIG_TAG_REX = Pattern.compile("\\[([^]]+)\\]");
	/**
	 * Returns true when every bracketed tag in the entry is either a template tag or a known begin
	 * or end role tag; an empty entry or an exception gives false. AddConfiguration only logs a
	 * false result and still stores the template.
	 */
	private boolean validateTemplateEntry(String Report)
	{
		try
		{
			// every [TAG] in the entry must be a template tag or a known role tag
			boolean contained = false;
			int fromIndex = 0;
			int beginIdx = 0;
			int endIdx = 0;
			String strTag = "";

			if( Report.length() == 0 )
				return false;

			Vector <String> beginRoles = GetBeginRoles();
			Vector <String> endRoles = GetEndRoles();

		    // Each pass takes the next "[...]" pair from fromIndex on; text between tags is
		    // ignored. Example: with role dev known,
		    // "[CCM_TEMPLATE][NAME]t[/NAME][dev]f.html[/dev]" passes, while an unknown "[qa]"
		    // fails.
		    while( (beginIdx = Report.indexOf("[", fromIndex)) >= 0 && (endIdx = Report.indexOf("]", beginIdx)) >= 0)
			{
				endIdx++;		// include the closing ']'
		        strTag = Report.substring(beginIdx, endIdx);

				// Verify Local Statements
				if ("[CCM_TEMPLATE][NAME][/NAME][ONLOAD_ACTION][/ONLOAD_ACTION][FILE][/FILE][ATTRS][/ATTRS][/CCM_TEMPLATE]".indexOf(strTag) < 0)
				{
					contained = false;

					// Verify Beginning Roles
					int sizeRoles = beginRoles.size();
					int i = 0;
					for (i=0; i<sizeRoles; i++)
					{
						String roleString = beginRoles.elementAt(i);

						if (strTag.compareTo(roleString) == 0)
						{
							contained = true;
							break;
						}
					}

					// Verify Ending Roles
					sizeRoles = endRoles.size();
					for (i=0; i<sizeRoles; i++)
					{
						String roleString = endRoles.elementAt(i);

						if (strTag.compareTo(roleString) == 0)
						{
							contained = true;
							break;
						}
					}

					if (contained == false)
						return false;
				}
				// The search resumes after the closing bracket just found.
				fromIndex = endIdx;
			}
		}
		catch (Exception ex)
		{
			return false;
		}

		return true;
	}

	/**
	 * Extracts every subreport section from the entry and stores a new definition under [NAME] in
	 * the table for choice (17, 18 or 19), replacing any earlier definition of that name as a
	 * whole.
	 */
	private void addSubreport(int choice, String Report, String fileName)
	{
		//beginning tags
		String name = StringUtils.extract(Report,"[NAME]", "[/NAME]");
		String mainTemplate = StringUtils.extract(Report,"[MAIN_TEMPLATE]", "[/MAIN_TEMPLATE]");
		String hdrTemplate = StringUtils.extract(Report,"[HDR_TEMPLATE]", "[/HDR_TEMPLATE]");
		String attrTemplate = StringUtils.extract(Report,"[ATTR_TEMPLATE]", "[/ATTR_TEMPLATE]");
		String labelTemplate = StringUtils.extract(Report,"[LABEL_TEMPLATE]", "[/LABEL_TEMPLATE]");
		String imgTemplate = StringUtils.extract(Report,"[IMG_TEMPLATE]", "[/IMG_TEMPLATE]");
		String groupTemplate = StringUtils.extract(Report,"[GROUP_TEMPLATE]", "[/GROUP_TEMPLATE]");
		String autoLabelTemplate = StringUtils.extract(Report,"[AUTO_LABEL_TEMPLATE]", "[/AUTO_LABEL_TEMPLATE]");
		String autoAttrTemplate = StringUtils.extract(Report,"[AUTO_ATTR_TEMPLATE]", "[/AUTO_ATTR_TEMPLATE]");
		String spanAttrTemplate = StringUtils.extract(Report,"[SPAN_ATTR_TEMPLATE]", "[/SPAN_ATTR_TEMPLATE]");
		String ftrTemplate = StringUtils.extract(Report,"[FTR_TEMPLATE]", "[/FTR_TEMPLATE]");
		String attrsList = StringUtils.extract(Report,"[ATTRS]", "[/ATTRS]");
		String groupBy = StringUtils.extract(Report,"[GROUP_BY]", "[/GROUP_BY]");
		String sortOrderList = StringUtils.extract(Report,"[SORT_ORDER]", "[/SORT_ORDER]");
		String customWslet = StringUtils.extract(Report,"[CUSTOM_WSLET]", "[/CUSTOM_WSLET]");
		String xmlContent = StringUtils.extract(Report,"[XML_CONTENT]", "[/XML_CONTENT]");
		// XML content is stored unescaped; cfgSubreport2String escapes it again on export.
		xmlContent = PTUtility.unescape16(xmlContent);

		switch(choice)
		{
			case 17 : 
				if(PTUtility.getDebug())
				{
					if (cfgDataProblem.get(name) != null)
					{
						// Existing Report
						log.info("CR REPORT REPLACEMENT: " + name);
					}
					else
						if (fileName.equals("pt.cfg") == false)
							log.info("NEW CR REPORT: " + name);
				}

				// The old entry is only looked up for the debug message; NewSubreport always
				// stores the new definition.
				NewSubreport(choice, name, mainTemplate, hdrTemplate, attrTemplate, imgTemplate, groupTemplate, autoAttrTemplate, spanAttrTemplate, ftrTemplate, labelTemplate, autoLabelTemplate, attrsList, groupBy, sortOrderList, customWslet, xmlContent);
				break;
			case 18 : 
				if(PTUtility.getDebug())
				{
					if (cfgDataTask.get(name) != null)
					{
						// Existing Report
						log.info("TASK REPORT REPLACEMENT: " + name);
					}
					else
						if (fileName.equals("pt.cfg") == false)
							log.info("NEW TASK REPORT: " + name);
				}

				NewSubreport(choice, name, mainTemplate, hdrTemplate, attrTemplate, imgTemplate, groupTemplate, autoAttrTemplate, spanAttrTemplate, ftrTemplate, labelTemplate, autoLabelTemplate, attrsList, groupBy, sortOrderList, customWslet, xmlContent);
				break;
			case 19 : 
				if(PTUtility.getDebug())
				{
					if (cfgDataObject.get(name) != null)
					{
						// Existing Report
						log.info("OBJECT REPORT REPLACEMENT: " + name);
					}
					else
						if (fileName.equals("pt.cfg") == false)
							log.info("NEW OBJECT REPORT: " + name);
				}

				NewSubreport(choice, name, mainTemplate, hdrTemplate, attrTemplate, imgTemplate, groupTemplate, autoAttrTemplate, spanAttrTemplate, ftrTemplate, labelTemplate, autoLabelTemplate, attrsList, groupBy, sortOrderList, customWslet, xmlContent);
				break;
			default:
				log.info("ConfigFile: addSubreport: Invalid Type");
		}
	}

	/*
	 * Takes one configuration entry, picks its type and routes the parsed tag values
	 * to the routine that creates or updates the matching list, report, template,
	 * attribute or system setting.
	 */
	public void AddConfiguration(String cfgBuffer, String fileName) {

		// Kept outside the try so the catch can tell a system entry, which is never echoed to the
		// log, from other kinds.
		int cfgId = 0;

		// Strip out any comments
		if (cfgBuffer.charAt(0) == PTUtility.Comment_ID.charValue())
			return;

		// Skip Begin and End tags
		if (cfgBuffer.startsWith("[TRANS_SERVER_CONFIG]") ||
				cfgBuffer.startsWith("[/TRANS_SERVER_CONFIG]")) 
			return;

		try {
			// getConfigEntryType tests tags in a fixed order and returns the first one found
			// anywhere in the entry, so the case chosen does not depend on where the tag appears.
			cfgId = getConfigEntryType(cfgBuffer);
			switch (cfgId) {
			case 14:
				/*
				 * Template entry:
				 * [NAME] myGroup [/NAME]
				 * [FILE] myGroup.txt [/FILE]
				 * optional [ONLOAD_ACTION] and [ATTRS] sections,
				 * followed by one file per role tag.
				 * [ATTRS] gives the order in which the template formats the attributes.
				 */
				/*
				 * Make sure under roles, TEMPLATE info is specified properly
				 */
			{
                // Template entry. Role tags come from the role lists built by [ROLE] sections, so
                // a template read before its roles are defined does not pick up those role files.
                ConfigEntry ce = null;
				Vector beginRoles = GetBeginRoles();
				Vector endRoles = GetEndRoles();
				// A template with unknown tags is only logged; it is still stored.
				if (validateTemplateEntry(cfgBuffer) == false) {
					log.info("ConfigFile: Configuration Buffer has Invalid Role Tags: " + cfgBuffer);
				}
				String name = StringUtils.extract(cfgBuffer,"[NAME]","[/NAME]");
				// New template: the default [FILE] is always stored, even when empty, plus one
				// file per role section that is present.
				if (!((ce = GetTemplateEntry(name)) != null)) {
					Hashtable ht = new Hashtable();
                    /*
                     *  Default Tag
                     */
					String onloadAction = 
						StringUtils.extract(cfgBuffer,"[ONLOAD_ACTION]","[/ONLOAD_ACTION]");
                    String file = StringUtils.extract(cfgBuffer,"[FILE]","[/FILE]");
                    String attrs = StringUtils.extract(cfgBuffer,"[ATTRS]", "[/ATTRS]");
					ht.put("[FILE]", file);
					if (PTUtility.getDebug()) {
						log.info("New Template: " + name);
						log.info(name + " Template Default: " + file);
					}
                    /*
                     *  Role Tags
                     */
                    String start;
                    String end;
                    String roleFile;
					int i = 0;
					int size = beginRoles.size();
					// Begin and end role lists are walked in step, which holds because SetRoles
					// and AddRole add to both lists together.
					while (i < size) {
						start = (String) beginRoles.elementAt(i);
						end = (String) endRoles.elementAt(i++);
						roleFile = StringUtils.extract(cfgBuffer,start,end);
						if (roleFile.length() > 0) {
							ht.put(start,roleFile);
	                           if (PTUtility.getDebug())
	                                log.info(name + " Template Role: " + start + ": File: " + roleFile);
						}
					}
					NewTemplate(name, ht, onloadAction, attrs);
				}
                else {
                    /*
                     *  Default Tag
                     */
					String file = StringUtils.extract(cfgBuffer,"[FILE]","[/FILE]");
					// Existing template: only non-empty [ATTRS], [FILE] and role values replace
					// the stored ones; [ONLOAD_ACTION] is not updated on this path.
					String attrs = StringUtils.extract(cfgBuffer,"[ATTRS]", "[/ATTRS]");
					if (attrs.length() > 0)
						ce.SetAttrs(attrs, GetDelimiter());
					if (file.length() > 0) {
						ce.SetFile("[FILE]", file);
						if (PTUtility.getDebug())
							log.info("REPLACEMENT: " + name + " Template Default: " + file);
					}
                    /*
                     *  Role Tags
                     */
		            String roleFile;
		            String start;
		            String end;
					int i = 0;
					int size = beginRoles.size();
					while (i < size) {
						start = (String) beginRoles.elementAt(i);
						end = (String) endRoles.elementAt(i++);
						roleFile = StringUtils.extract(cfgBuffer,start,end);
						if (roleFile.length() > 0) {
							ce.SetFile(start, roleFile);
	                           if (PTUtility.getDebug())
	                                log.info("REPLACEMENT: " + name + " Template Role: " + start + ": File: " + roleFile);
						}
					}
                }
				break;
			}

			case 16:
			{
				// Query entry: NewQuery replaces any query of the same name as a whole with the
				// five extracted sections.
				String name = StringUtils.extract(cfgBuffer,"[NAME]","[/NAME]");
				String qry_string = StringUtils.extract(cfgBuffer,"[QRY_STRING]","[/QRY_STRING]");
				String template = StringUtils.extract(cfgBuffer,"[QRY_TEMPLATE]","[/QRY_TEMPLATE]");
				String description = StringUtils.extract(cfgBuffer, "[DESCRIPTION]", "[/DESCRIPTION]");
				String time = StringUtils.extract(cfgBuffer, "[DATE_LAST_RUN]", "[/DATE_LAST_RUN]");

				String promptingQueryXml = 
						StringUtils.extract(cfgBuffer, "[PROMPTING_QUERY_XML]", "[/PROMPTING_QUERY_XML]");

				// The debug messages tell a replacement, when the name already exists, from a new
				// entry; entries from pt.cfg are not reported as new. The other entry kinds below
				// log the same way.
				if (PTUtility.getDebug()) {
					if (cfgDataQuery.get(name) != null)
						log.info("QUERY REPLACEMENT: " + name);
					else if (fileName.compareTo("pt.cfg") != 0)
						log.info("NEW QUERY: " + name);
				}
				// time is the last time you run the query
				NewQuery(name, qry_string, template, description, time, promptingQueryXml);
				break;
			}

			case 13:
				// A [RELATION] section marks a report with subreport structure
				String relations = StringUtils.extract(cfgBuffer,"[RELATION]","[/RELATION]");
				Object rptData = null;
				// A [RELATION] section selects the subreport form, handled as 105; otherwise the
				// report's data comes from the [PROBLEM_DEF], [TASK_DEF] and [OBJECT_DEF]
				// sections.
				int subType = ((relations.length()==0) ? 13 : 105);

				// Check for the type first...
				switch (subType) {
				case 13:
				{	
					/*
					 * Report whose data is defined by the [PROBLEM_DEF],
					 * [TASK_DEF] and [OBJECT_DEF] sections.
					 */
					String name = StringUtils.extract(cfgBuffer,"[NAME]","[/NAME]");
					String query = StringUtils.extract(cfgBuffer,"[QUERY]","[/QUERY]");
					String problem_def = StringUtils.extract(cfgBuffer,"[PROBLEM_DEF]","[/PROBLEM_DEF]");
					String task_def = StringUtils.extract(cfgBuffer,"[TASK_DEF]","[/TASK_DEF]");
					String object_def = StringUtils.extract(cfgBuffer,"[OBJECT_DEF]","[/OBJECT_DEF]");
					String description = StringUtils.extract(cfgBuffer,"[DESCRIPTION]","[/DESCRIPTION]");
					String max_string = StringUtils.extract(cfgBuffer,"[MAX_STRING]","[/MAX_STRING]");
					String max_query = StringUtils.extract(cfgBuffer,"[MAX_QUERY]","[/MAX_QUERY]");
					String exportFormat = StringUtils.extract(cfgBuffer,"[EXPORT_FORMAT]","[/EXPORT_FORMAT]");
					String rptTemplate = StringUtils.extract(cfgBuffer,"[RPT_TEMPLATE]","[/RPT_TEMPLATE]");
					String incremental = StringUtils.extract(cfgBuffer,"[INCREMENTAL]","[/INCREMENTAL]");
					String incrementSize = StringUtils.extract(cfgBuffer,"[INCREMENT_SIZE]","[/INCREMENT_SIZE]");
					String style = StringUtils.extract(cfgBuffer,"[STYLE]","[/STYLE]");
					/*
					 * Optional CUSTOM_DISPLAY_ORDER section, and IMAGE_PATH
					 * holding the path to the chart image.
					 */
					String custom_display_order = 
							StringUtils.extract(cfgBuffer, createBeginConfigEntry("CUSTOM_DISPLAY_ORDER"),
									createEndConfigEntry("CUSTOM_DISPLAY_ORDER"));
					
					String chart_image_path = 
						StringUtils.extract(cfgBuffer, createBeginConfigEntry("IMAGE_PATH"),
								createEndConfigEntry("IMAGE_PATH"));

					// Fall back to the system limits
					if (max_query == null || max_query.length() == 0) 
						max_query = GetMaxQuery();
					// Empty limits fall back to the system [MAX_QUERY] and [MAX_STRING] values
					// current at parse time.
					if (max_string == null || max_string.length() == 0)
						max_string = GetMaxString();

					// Parse the data section. Sections are composed of:
					// [PROBLEM_DEF]
					// [TASK_DEF]
					// [OBJECT_DEF]
					rptData = ConvertReportData(problem_def, task_def, object_def);
					if (rptData == null) {
						log.info("ConfigFile: ParseReportData: " + cfgBuffer);
						break;
					}
					if (PTUtility.getDebug()) {
						if (cfgDataRelReport.get(name) != null)
							log.info("REPORT REPLACEMENT: " + name);
						else if (fileName.compareTo("pt.cfg") != 0)
							log.info("NEW REPORT: " + name);
					}
					// The configuration name passed is "", since this form has no [BASE_NAME]; the
					// report is keyed by [NAME].
					NewRelReport("", name, query, description, (Vector)rptData, 
							max_string, max_query, exportFormat, rptTemplate, incremental, incrementSize, style, custom_display_order, chart_image_path);
					break;
				}
				// RelationReport with SubReport structure
				case 105:	
				{
					// Subreport form: the whole entry goes to parseReportData, which needs the
					// definition tags directly after [/QUERY] and after each [/RELATION].
					String name = StringUtils.extract(cfgBuffer,"[NAME]","[/NAME]");
					String base_name = StringUtils.extract(cfgBuffer,"[BASE_NAME]","[/BASE_NAME]");
					String query = StringUtils.extract(cfgBuffer,"[QUERY]","[/QUERY]");
					String description = StringUtils.extract(cfgBuffer,"[DESCRIPTION]","[/DESCRIPTION]");
					String max_string = StringUtils.extract(cfgBuffer,"[MAX_STRING]","[/MAX_STRING]");
					String max_query = StringUtils.extract(cfgBuffer,"[MAX_QUERY]","[/MAX_QUERY]");
					String exportFormat = StringUtils.extract(cfgBuffer,"[EXPORT_FORMAT]","[/EXPORT_FORMAT]");
					String rptTemplate = StringUtils.extract(cfgBuffer,"[RPT_TEMPLATE]","[/RPT_TEMPLATE]");
					String incremental = StringUtils.extract(cfgBuffer,"[INCREMENTAL]","[/INCREMENTAL]");
					String incrementSize = StringUtils.extract(cfgBuffer,"[INCREMENT_SIZE]","[/INCREMENT_SIZE]");
					String style = StringUtils.extract(cfgBuffer,"[STYLE]","[/STYLE]");
					/*
					 * Optional CUSTOM_DISPLAY_ORDER section, and IMAGE_PATH
					 * holding the path to the chart image.
					 */
					String custom_display_order = 
							StringUtils.extract(cfgBuffer, createBeginConfigEntry("CUSTOM_DISPLAY_ORDER"),
									createEndConfigEntry("CUSTOM_DISPLAY_ORDER"));
					
					String chart_image_path = 
						StringUtils.extract(cfgBuffer, createBeginConfigEntry("IMAGE_PATH"),
								createEndConfigEntry("IMAGE_PATH"));

					// Fall back to the system limits
					if (max_query == null || max_query.length() == 0) 
						max_query = GetMaxQuery();
					if (max_string == null || max_string.length() == 0)
						max_string = GetMaxString();

					// Parse the data section from the whole buffer
					rptData = parseReportData(cfgBuffer);
					// null means the layout did not match, such as a missing or empty definition
					// or a [RELATION] not followed by a definition tag; the entry is logged and
					// skipped, keeping any earlier report of that name.
					if (rptData == null) {
						log.info("ConfigFile: ParseReportData: " + cfgBuffer);
						break;
					}
					if (PTUtility.getDebug()) {
						if (cfgDataRelReport.get(name) != null)
							log.info("REPORT REPLACEMENT: " + name);
						else if (fileName.compareTo("pt.cfg") != 0)
							log.info("NEW REPORT: " + name);
					}
					/*
					 * A subreport buffer has a base report
					 */
					NewRelReport(base_name, name, query, description, (Vector)rptData, 
							max_string, max_query, exportFormat, rptTemplate, incremental, incrementSize, style, custom_display_order, chart_image_path);
					break;
				}
				default:
					log.info("ConfigFile: Invalid Report Definition: " + cfgBuffer);
					break;
				}
				// end case 13
				break;

			// Problem, task and object subreports share one parser; the entry type code doubles as
			// the table selector.
			case 17:
			case 18:
			case 19:
				addSubreport(cfgId, cfgBuffer, fileName);
				break;

			// Value listbox: replaced as a whole by NewValueListBox, whichever file defines it.
			case 71:
				String valueName = StringUtils.extract(cfgBuffer,"[NAME]","[/NAME]");
				String valueValues = StringUtils.extract(cfgBuffer,"[VALUES]","[/VALUES]");
				String valueLabels = StringUtils.extract(cfgBuffer,"[LABELS]","[/LABELS]");
				if (PTUtility.getDebug()) {
					if (cfgDataValueListBox.get(valueName) != null)
						log.info("VALUELISTBOX REPLACEMENT: " + valueName);
					else if (fileName.compareTo("pt.cfg") != 0)
						log.info("NEW VALUELISTBOX: " + valueName);
				}
				NewValueListBox(valueName, valueValues, valueLabels);
				break;

			// LDAP mapping: replaced as a whole under its [NAME].
			case 273:
				String ldapName = StringUtils.extract(cfgBuffer,"[NAME]","[/NAME]");
				String ldapAttribute = StringUtils.extract(cfgBuffer,"[LDAP_ATTRIBUTE]","[/LDAP_ATTRIBUTE]");
				String ldapAlias  = StringUtils.extract(cfgBuffer,"[ALIAS]","[/ALIAS]");
				if (PTUtility.getDebug()) {
					if (cfgDataLdapMapping.get(ldapName) != null)
						log.info("Ldap MAPPING REPLACEMENT: " + ldapName);
					else if (fileName.compareTo("pt.cfg") != 0)
						log.info("NEW Ldap MAPPING: " + ldapName);
				}
				NewLdapMapping(ldapName, ldapAttribute, ldapAlias);
				break;

			// Text and annotated text entries are recognised but only logged.
			case 12:
				log.info("ConfigFile: Config Type not supported yet");
				break;

			case 336:
				log.info("ConfigFile: Config Type not supported yet");
				break;

			// Data listbox: a new one needs a non-empty default [LIST] and takes any role lists
			// present; an existing one keeps its lists except where this entry gives a non-empty
			// default or role list.
			case 10:
			{
				/*	
				 *  [NAME]
				 * <name> 
				 * [/NAME]
				 * [LIST]
				 * <default_data_list>
				 * [/LIST]
				 * [<role_name>]
				 * <role_name_data_list>
				 * [/<role_name>]
				 */
                ConfigEntry ce = null;
				Vector beginRoles = GetBeginRoles();
				Vector endRoles = GetEndRoles();
				String name = StringUtils.extract(cfgBuffer,"[NAME]","[/NAME]");
				if ((ce = GetDataListBoxEntry(name)) == null) {
					// First, create each List
					Hashtable htList = new Hashtable();
					String list = StringUtils.extract(cfgBuffer,"[LIST]","[/LIST]");
					//   Make sure default list is available
					if (list == null || list.length() == 0) {
						// No default list: the data listbox is not created and the entry is
						// dropped.
						log.info("DataListBox: " + name + " does not have a valid default list");
						break;
					}
					htList.put("[LIST]", list);
					if (PTUtility.getDebug()) {
						log.info("New DataListBox: " + name);	
						log.info(name + " List Default: " + list);
					}
                    /*
                     *  Role Tags
                     */
                    String start;
                    String end;
		            String roleList;
					int i = 0;
					int size = beginRoles.size();
					while (i < size) {
						start = (String) beginRoles.elementAt(i);
						end = (String) endRoles.elementAt(i++);
						roleList = StringUtils.extract(cfgBuffer,start,end);
						if (roleList.length() > 0) {
							htList.put(start,roleList);
	                           if (PTUtility.getDebug())
									log.info(name + " DataListBox Role: " + start + ": List: " + roleList);
						}
					}
					if (PTUtility.getDebug() && fileName.compareTo("pt.cfg") != 0)
						log.info("NEW DATALISTBOX: " + name);

					NewDataListBox(name, htList);
				}
				else {
					if (PTUtility.getDebug())
						log.info("DATALISTBOX REPLACEMENT: " + name);
                    /*
                     *  Default Tag
                     */
					String list = StringUtils.extract(cfgBuffer,"[LIST]","[/LIST]");
					//   Only replace the default list when one is given
					if (list.length() > 0) {
						ce.SetLists("[LIST]", list);
						if (PTUtility.getDebug())
							log.info("REPLACEMENT: " + name + " List Default: " + list);
					}
                    /*
                     *  Role Tags
                     */
                    String start;
                    String end;
		            String roleList;
					int i = 0;
					int size = beginRoles.size();
					while (i < size) {
						start = (String) beginRoles.elementAt(i);
						end = (String) endRoles.elementAt(i++);
						roleList = StringUtils.extract(cfgBuffer,start,end);
						if (roleList.length() > 0) {
							ce.SetLists(start, roleList);
	                        if (PTUtility.getDebug())
								log.info("REPLACEMENT: " + name + " DataListBox Role: " + start + ": List: " + roleList);
						}
					}
				}
				break;
			}

			// Listbox: [DATABASE_SPECIFIC] defaults to NOT_DATABASE_SPECIFIC and an empty or
			// unknown [TYPE] becomes STANDARD before the replacement rule below is applied.
			case 11: //Individual Listbox definitions
			{
				String name = StringUtils.extract(cfgBuffer,"[NAME]","[/NAME]");
				String list = StringUtils.extract(cfgBuffer,"[VALUES]","[/VALUES]");
				String file = StringUtils.extract(cfgBuffer,"[FILE]","[/FILE]");
				String external = StringUtils.extract(cfgBuffer,"[EXTERNAL]","[/EXTERNAL]");
				String fromDatabase = StringUtils.extract(cfgBuffer,"[FROM_DATABASE]","[/FROM_DATABASE]");
				String sublistbox = StringUtils.extract(cfgBuffer,"[SUBLISTBOX]","[/SUBLISTBOX]");
				String dependentAttr = 
						StringUtils.extract(cfgBuffer,"[DEPENDENT_ATTR]","[/DEPENDENT_ATTR]");
				String lbType = 
						StringUtils.extract(cfgBuffer,"[TYPE]", "[/TYPE]");
				String databaseSpecific = 
					StringUtils.extract(cfgBuffer,"[DATABASE_SPECIFIC]", "[/DATABASE_SPECIFIC]");
				if (databaseSpecific.length() == 0) {
					databaseSpecific = "NOT_DATABASE_SPECIFIC";
				}

				/*
				 * A missing or unknown type defaults to STANDARD.
				 * Known types: STANDARD, SUBLISTBOX, ATTRIBUTE, SYSTEM
				 */
				if (lbType.length() == 0) {
					lbType = "STANDARD";
				} else if (lbType.compareTo("STANDARD") != 0 && 
						lbType.compareTo("SUBLISTBOX") != 0 && 
						lbType.compareTo("ATTRIBUTE") != 0 && 
						lbType.compareTo("SYSTEM") != 0) {
					log.info("Invalid Listbox Type: " + name + ": " + lbType + ": Defaulting to " + "STANDARD");
					lbType = "STANDARD";
				}

				/*
				 * Listboxes from pt.cfg and new listboxes are always taken; an already
				 * defined listbox from another file is only replaced when it is a SYSTEM listbox.
				 */
				if (PTUtility.getDebug()) {
					if ((ConfigEntry) cfgDataListBox.get(name) != null)
						log.info("LISTBOX REPLACEMENT: " + name);
					else if (fileName.compareTo("pt.cfg") != 0)
						log.info("NEW LISTBOX: " + name);
				}
				// The SYSTEM test reads the stored entry's type, so once a SYSTEM listbox is
				// replaced by one typed STANDARD, later files other than pt.cfg can no longer
				// replace it.
				if (fileName.compareTo("pt.cfg") == 0) { // override Listbox
					NewListBox(name,list,file,external,PTUtility.getEtcDir(),fromDatabase, 
							dependentAttr, sublistbox, lbType, databaseSpecific);
				} else if ((ConfigEntry) cfgDataListBox.get(name) == null) { // new Listbox
					NewListBox(name,list,file,external,PTUtility.getEtcDir(),fromDatabase, 
							dependentAttr, sublistbox, lbType, databaseSpecific);
				} else if (((ConfigEntry) cfgDataListBox.get(name)).GetLBType().equals("SYSTEM")) { 
					// override Listbox that is already marked as SYSTEM Listbox
					NewListBox(name,list,file,external,PTUtility.getEtcDir(),fromDatabase, 
							dependentAttr, sublistbox, lbType, databaseSpecific);
				} else {
					// An ignored entry also skips the per-database sections below.
					if (PTUtility.getDebug())
						log.info("LISTBOX ENTRY: " + name + " Must be configured in the pt_listbox.cfg file");
					break;
				}
				
				/*
				 * Sections after [/DATABASE_SPECIFIC] up to [/CCM_LISTBOX]:
				 * [SUPERLISTBOX][SUPERLISTBOX_SUBLISTBOX][/SUPERLISTBOX][/SUPERLISTBOX_SUBLISTBOX]
				 * ...
				 * Every second tag found is the name of a field section.
				 */
				String bulkParse = 
					StringUtils.extract(cfgBuffer, "[/DATABASE_SPECIFIC]", "[/CCM_LISTBOX]");
				// After [/DATABASE_SPECIFIC] tags alternate opening and closing, so every
				// even-numbered match is a section name. Example:
				// "[db1]f.txt[/db1][db1_SUBLISTBOX]a|b[/db1_SUBLISTBOX]" matches db1, /db1,
				// db1_SUBLISTBOX and /db1_SUBLISTBOX and collects db1 and db1_SUBLISTBOX.
				Matcher m = CONFIG_TAG_REX.matcher(bulkParse);
				List ids = new ArrayList();
				int cntr = 0;
				while (m.find()) {
					if (cntr % 2 == 0) {
						ids.add(m.group(1));
					}
					cntr++;
				}
				// Looked up again because NewListBox above stored a new entry; the per-database
				// values are applied to that fresh entry.
				ConfigEntry ce = (ConfigEntry) cfgDataListBox.get(name);
				if (ce != null) {
					for (Iterator iter = ids.iterator(); iter.hasNext();) {
						String field = (String) iter.next();
						if (field == null) {
							continue;
						}
						String fields = "["+field+"]";
						String sublist = 
							StringUtils.extract(cfgBuffer, fields, "[/"+field+"]");
						if (sublist.length() > 0) {
							// What a section holds depends on [DATABASE_SPECIFIC]: for
							// FROM_DATABASE_FILE a file name, which is stored and also passed to
							// DbUtils.LoadDBListbox for that database; for FROM_DATABASE_VALUES a
							// value list; for the attribute and external-source types a name that
							// is stored.
							if (databaseSpecific.equals("FROM_DATABASE_FILE")) {
								ce.SetDBFileName(field, sublist); // Need to update db filename so it can be added to the refresh
								DbUtils.LoadDBListbox(ce, field, GetDelimiter(), GetJavaStringCharSet());
							} else if (databaseSpecific.equals("FROM_DATABASE_VALUES")) {
								DbUtils.LoadDBListboxValues(ce, field, GetDelimiter(), sublist);
							} else if (databaseSpecific.equals("FROM_DATABASE_ATTRIBUTE")) {
								ce.SetDBFileName(field, sublist); // Need to update db filename so it can be added to the refresh
							} else if (databaseSpecific.equals("FROM_EXTERNAL_SOURCE")) {
								ce.SetDBFileName(field, sublist); // Need to update db filename so it can be added to the refresh
							}
						}
                    
						/*
						 * The values of [<FIELDNAME>_SUBLISTBOX] are separated by the
						 * delimiter and stored as the dependent values of the field.
						 */
						fields = "["+field+"_SUBLISTBOX]";
						// [<field>_SUBLISTBOX] values are split with the current delimiter, so
						// "a|b" gives a and b as the field's dependent values.
						String dbAttribute = 
							StringUtils.extract(cfgBuffer, fields, 
								"[/"+field+"_SUBLISTBOX]");
						if (dbAttribute.length() > 0) {
							ce.SetDatabaseDepValues(PTUtility.parseValues(dbAttribute, GetDelimiter()),
								field);
						}
					}
				}
				break;
			}

			case 15:
			{
				// List: [APPEND] equal to TRUE in any case adds the values to an existing list of
				// the same section; anything else, or no list yet, creates or replaces it through
				// NewList.
				int isAppend = 0;

				String name = StringUtils.extract(cfgBuffer,"[NAME]","[/NAME]");
				String list_type = StringUtils.extract(cfgBuffer,"[SECTION]","[/SECTION]");
				String values = StringUtils.extract(cfgBuffer,"[VALUES]","[/VALUES]");
				String append  = StringUtils.extract(cfgBuffer,"[APPEND]","[/APPEND]");
				if (append.equalsIgnoreCase("TRUE"))
					isAppend = 1;

				if (PTUtility.getDebug()) {
					if (cfgDataList.get(name) != null) {
						if (isAppend==1)
							log.info("LIST APPEND: " + name);
						else
							log.info("LIST REPLACEMENT: " + name);
					}
					else if (fileName.compareTo("pt.cfg") != 0)
						log.info("NEW LIST: " + name);
				}

				/*
				 * Appending needs an existing list with the same section identifier.
				 */
				ConfigEntry ce;
				// Appending is refused when the sections differ, so a CCM_LISTBOX list cannot take
				// values meant for a CCM_QUERY list; the entry is then dropped.
				if (isAppend==1 && (ce = GetListEntry(name))!=null) {
					if (getSectionType(list_type) != ce.GetSection()) {
						log.info("Cannot Append to: " + name + ": Lists have different section identifiers");
						break;
					}
					// Values are split with the current delimiter and added one by one, in order.
					Vector vals = PTUtility.parseValues(values, GetDelimiter());
					int size = vals.size();
					for (int i=0; i < size; i++) {
						ce.AddToValues((String)vals.elementAt(i));
					}
				} else
					NewList(name, getSectionType(list_type), values);
				break;
			}

			// System entry: each setting is applied only when its section is non-empty, so an
			// empty or absent section leaves the current value; several settings are validated or
			// converted by their System* setter.
			case 20: 
			{
                String s1;
				s1 = StringUtils.extract(cfgBuffer,"[ROOT_USER]","[/ROOT_USER]");
				if (s1.length() > 0) SystemRootUser(s1);
				s1 = StringUtils.extract(cfgBuffer,"[ROOT_PASSWORD]","[/ROOT_PASSWORD]");
				if (s1.length() > 0) SystemRootPassword(s1);
				// A [ROLE] section also registers the role's begin and end tags through AddRole,
				// so it must come before templates, attributes or data listboxes that use that
				// role.
				s1 = StringUtils.extract(cfgBuffer,"[ROLE]","[/ROLE]");
				if (s1.length() > 0) SystemRole(s1);
				s1 = StringUtils.extract(cfgBuffer,"[START_OFFLOAD]","[/START_OFFLOAD]");
				if (s1.length() > 0) SystemStartOffload(s1);
				s1 = StringUtils.extract(cfgBuffer,"[START_OFFLOAD_WAIT]","[/START_OFFLOAD_WAIT]");
				if (s1.length() > 0) SystemOffloadWait(s1);
				s1 = StringUtils.extract(cfgBuffer,"[ACTIVE_USER_TIMEOUT]","[/ACTIVE_USER_TIMEOUT]");
				if (s1.length() > 0) SystemActiveUserTimeout(s1);
				s1 = 
				StringUtils.extract(cfgBuffer,"[MAX_SESSION_AGE]", "[/MAX_SESSION_AGE]");
				if (s1.length() > 0) SystemMaxSessionAge(s1);
				s1 =
					StringUtils.extract(cfgBuffer,"[SESSION_MANAGER_TIMER]", "[/SESSION_MANAGER_TIMER]");
				if (s1.length() > 0) SystemSessionManagerTimer(s1);
				s1 = 
				StringUtils.extract(cfgBuffer,"[DEFAULT_DATABASE]", "[/DEFAULT_DATABASE]");
				if (s1.length() > 0) SystemDefaultDatabase(s1); 
				s1 =
					StringUtils.extract(cfgBuffer,"[CENTRAL_CR_DATABASE]", "[/CENTRAL_CR_DATABASE]");
				if (s1.length() > 0) systemCentralCrDatabase(s1);
				s1 = 
				StringUtils.extract(cfgBuffer,"[CCM_OPTIONAL_START_ARGS]", "[/CCM_OPTIONAL_START_ARGS]");
				if (s1.length() > 0) SystemOptionalStartArgs(s1); 
				s1 = 
				StringUtils.extract(cfgBuffer,"[REQUEST_RETRY_COUNT]", "[/REQUEST_RETRY_COUNT]");
				if (s1.length() > 0) SystemRequestRetry(s1);
				s1 = 
				StringUtils.extract(cfgBuffer,"[CCM_DATABASE]", "[/CCM_DATABASE]");
				// Each [CCM_DATABASE] section adds or replaces one database in the [CCM_DATABASE]
				// table; [CCM_HOST] does the same in the host table.
				if (s1.length() > 0) SystemCcmDatabase(s1); 
				s1 =
				StringUtils.extract(cfgBuffer,"[CCM_HOST]", "[/CCM_HOST]");
				if (s1.length() > 0) SystemCcmHost(s1); 
				s1 = StringUtils.extract(cfgBuffer,
						createBeginConfigEntry("GENERAL_CR_TRIGGER"),
						createEndConfigEntry("GENERAL_CR_TRIGGER"));
				if (s1.length() > 0) 
					setGeneralCrTrigger(s1);
				// ACLs
				s1 = StringUtils.extract(cfgBuffer,"[CR_ACL]","[/CR_ACL]");
				if (s1.length() > 0)
					cfgSystem.put("[CR_ACL]", s1);
				s1 = StringUtils.extract(cfgBuffer,"[TASK_ACL]","[/TASK_ACL]");
				if (s1.length() > 0)
					cfgSystem.put("[TASK_ACL]", s1);
				s1 = StringUtils.extract(cfgBuffer,"[OBJECT_ACL]","[/OBJECT_ACL]");
				if (s1.length() > 0)
					cfgSystem.put("[OBJECT_ACL]", s1);
				s1 = StringUtils.extract(cfgBuffer,
						createBeginConfigEntry("CR_ACL_CLASSNAME"),
						createEndConfigEntry("CR_ACL_CLASSNAME"));
				if (s1.length() > 0)
					cfgSystem.put("CR_ACL_CLASSNAME", s1);
				s1 = StringUtils.extract(cfgBuffer,
						createBeginConfigEntry("TASK_ACL_CLASSNAME"),
						createEndConfigEntry("TASK_ACL_CLASSNAME"));
				if (s1.length() > 0)
					cfgSystem.put("TASK_ACL_CLASSNAME", s1);
				s1 = StringUtils.extract(cfgBuffer,
						createBeginConfigEntry("OBJECT_ACL_CLASSNAME"),
						createEndConfigEntry("OBJECT_ACL_CLASSNAME"));
				if (s1.length() > 0)
					cfgSystem.put("OBJECT_ACL_CLASSNAME", s1);
				s1 = StringUtils.extract(cfgBuffer,"[REPORT_ENCODING]", "[/REPORT_ENCODING]");
				if (s1.length() > 0) SystemReportEncode(s1);
				s1 = StringUtils.extract(cfgBuffer,"[MIME_TYPE]", "[/MIME_TYPE]");
				if (s1.length() > 0) SystemMimeType(s1);
				// Role mapping, only taken when both parts are given
				String ccmRole =
					StringUtils.extract(cfgBuffer,"[CCM_ROLE]", "[/CCM_ROLE]");
				// The role mapping is taken only when both the CM role and its web roles are
				// given; the web roles are merged into any already listed for that role.
				String webRoles =
					StringUtils.extract(cfgBuffer,"[WEB_ROLES]", "[/WEB_ROLES]");
				if (ccmRole.length() > 0 && webRoles.length() > 0)
					systemCcmRoles(ccmRole, webRoles);
				s1 = StringUtils.extract(cfgBuffer,"[BROWSER_OS]", "[/BROWSER_OS]");
				if (s1.length() > 0) SystemBOS(s1);
				s1 =
					StringUtils.extract(cfgBuffer,"[GENERATED_LINKS]", "[/GENERATED_LINKS]");
				if (s1.length() > 0) SystemGeneratedLinks(s1);
				s1 =
					StringUtils.extract(cfgBuffer,"[DEFAULT_HOST_TYPE]", "[/DEFAULT_HOST_TYPE]");
				if (s1.length() > 0) SystemDefaultHostType(s1);
				s1 =
					StringUtils.extract(cfgBuffer,"[REPORT_SAVE_LIMIT]", "[/REPORT_SAVE_LIMIT]");
				if (s1.length() > 0) SystemReportSaveLimit(s1);
				s1 =
					StringUtils.extract(cfgBuffer,"[ENABLE_CRSTATUS_HYPERLINKS]", "[/ENABLE_CRSTATUS_HYPERLINKS]");
				if (s1.length() > 0) systemCrstatusHyperlink(s1);
				s1 =
					StringUtils.extract(cfgBuffer,"[USER_SESSION_TIMEOUT]", "[/USER_SESSION_TIMEOUT]");
				if (s1.length() > 0) SystemUserSessionTimeout(s1);
				s1 = 
					StringUtils.extract(cfgBuffer,"[SEARCH_INDEX_TIMER]", "[/SEARCH_INDEX_TIMER]");
				if (s1.length() > 0) SystemSearchIndexTimer(s1);
				s1 = 
					StringUtils.extract(cfgBuffer,"[SEARCH_ANALYZER]", "[/SEARCH_ANALYZER]");
				if (s1.length() > 0) SystemSearchAnalyzer(s1);
				s1 = 
					StringUtils.extract(cfgBuffer,"[SEARCH_NON_INDEXED_WEBTYPES]", "[/SEARCH_NON_INDEXED_WEBTYPES]");
				if (s1.length() > 0) SystemSearchNonIndexWebtypes(s1);
				s1 = 
					StringUtils.extract(cfgBuffer,"[HTML_CONTENT]", "[/HTML_CONTENT]");
				if (s1.length() > 0) SystemContentType(s1);
				s1 = 
					StringUtils.extract(cfgBuffer,"[JAVA_STRING_CHARSET]", "[/JAVA_STRING_CHARSET]");
				// A changed charset applies to files opened after this entry, not to the one being
				// read.
				if (s1.length() > 0) SystemJavaStringCharSet(s1);
				s1 = 
					StringUtils.extract(cfgBuffer,"[EOL_DEFAULT]", "[/EOL_DEFAULT]");
				if (s1.length() > 0) SystemEolDefault(s1);
				s1 = 
					StringUtils.extract(cfgBuffer,"[MAX_STRING]", "[/MAX_STRING]");
				if (s1.length() > 0) SystemMaxString(s1);
				s1 = StringUtils.extract(cfgBuffer, "[SUBREPORT_LEVELS]", "[/SUBREPORT_LEVELS]");
				if (s1.length() > 0) SystemSubReportLevel(s1);
				s1 = 
					StringUtils.extract(cfgBuffer, "[REPORT_PROFILING_LEVEL]", "[/REPORT_PROFILING_LEVEL]");
				if (s1.length() > 0) SystemReportProfilingLevel(s1);
				s1 = 
					StringUtils.extract(cfgBuffer,"[USER_SCOPE]", "[/USER_SCOPE]");
				// Only the text inside [USER_SCOPE] is passed, and SystemUserScope reads its
				// [PREFIXES], [DEFAULT], [ALL_USERS] and [OTHER_USERS] parts.
				if (s1.length() > 0) SystemUserScope(s1);	
				s1 = 
					StringUtils.extract(cfgBuffer,"[MAX_QUERY]", "[/MAX_QUERY]");
				if (s1.length() > 0) SystemMaxQuery(s1);
				s1 =
					StringUtils.extract(cfgBuffer,"[LISTBOX_DEFAULT]", "[/LISTBOX_DEFAULT]");
				if (s1.length() > 0) SystemListboxDefault(s1);
				s1 = 
				StringUtils.extract(cfgBuffer,"[CS_JAVA_APPLET]", "[/CS_JAVA_APPLET]");
				if (s1.length() > 0) SystemCSJavaApplet(s1);
				s1 = 
				StringUtils.extract(cfgBuffer,"[JAVA_APPLET_ROLES]", "[/JAVA_APPLET_ROLES]");
				if (s1.length() > 0) SystemJavaAppletRoles(s1);
				s1 =
				StringUtils.extract(cfgBuffer,"[HOME_PAGE_ADMIN_ROLE]", "[/HOME_PAGE_ADMIN_ROLE]");
				if (s1.length() > 0) SystemHomePageAdminRole(s1);
                // Date Formats
				s1 =
				StringUtils.extract(cfgBuffer,"[SUBMIT_DATE_FORMAT]", "[/SUBMIT_DATE_FORMAT]");
				if (s1.length() > 0) SystemSubmitDateFormat(s1);
				s1 =
				StringUtils.extract(cfgBuffer,"[SHOW_DATE_FORMAT]", "[/SHOW_DATE_FORMAT]");
				if (s1.length() > 0) SystemShowDateFormat(s1);
				s1 =
				StringUtils.extract(cfgBuffer,"[ACCENT_ORIG_DATE_FORMAT]", "[/ACCENT_ORIG_DATE_FORMAT]");
				if (s1.length() > 0) SystemAccentFormat(s1);
				s1 =
				StringUtils.extract(cfgBuffer,"[ACCENT_JAVA_DATE_FORMAT]", "[/ACCENT_JAVA_DATE_FORMAT]");
				if (s1.length() > 0) SystemAccentJavaFormat(s1);
				s1 =
				StringUtils.extract(cfgBuffer, "[API_DATE_FORMAT]", "[/API_DATE_FORMAT]");
				if (s1.length() > 0) SystemApiDateFormat(s1);
				s1 =
				StringUtils.extract(cfgBuffer,"[QUERY_DATE_FORMAT]", "[/QUERY_DATE_FORMAT]");
				// MAX_ADMIN_SESSIONS_PERCENT and RUN_SUBSCRIPTION_TRIGGERS_WITH_BSF are read
				// after this, whether or not the entry has a QUERY_DATE_FORMAT.
				if (s1.length() > 0) SystemQueryDateFormat(s1);
				s1 =
				StringUtils.extract(cfgBuffer, "[MAX_ADMIN_SESSIONS_PERCENT]", "[/MAX_ADMIN_SESSIONS_PERCENT]");
				if (s1.length() > 0)
					setAdminSessionRatio(s1);
				// Turn BSF support on/off
				s1 =
				 StringUtils.extract(cfgBuffer, 
						 "[RUN_SUBSCRIPTION_TRIGGERS_WITH_BSF]", 
						 "[/RUN_SUBSCRIPTION_TRIGGERS_WITH_BSF]");
				if (s1.length() > 0)
					cfgSystem.put("[RUN_SUBSCRIPTION_TRIGGERS_WITH_BSF]", s1);
				s1 =
				StringUtils.extract(cfgBuffer, "[REPORTS_DATE_FORMAT]", "[/REPORTS_DATE_FORMAT]");
				if (s1.length() > 0) SystemReportsFormat(s1);
				// Window Options
				s1 =
				StringUtils.extract(cfgBuffer,"[ADMIN_WINDOW_OPTIONS]", "[/ADMIN_WINDOW_OPTIONS]");
				if (s1.length() > 0) SystemAdminWindowOptions(s1);
				s1 =
				StringUtils.extract(cfgBuffer,"[USER_WINDOW_OPTIONS]", "[/USER_WINDOW_OPTIONS]");
				if (s1.length() > 0) SystemUserWindowOptions(s1);
				s1 = 
				StringUtils.extract(cfgBuffer,"[REPORT_WINDOW_OPTIONS]", "[/REPORT_WINDOW_OPTIONS]");
				if (s1.length() > 0) SystemReportWindowOptions(s1);
				s1 =
					StringUtils.extract(cfgBuffer,"[UTILITY_WINDOW_OPTIONS]", "[/UTILITY_WINDOW_OPTIONS]");
				if (s1.length() > 0) SystemUtilityWindowOptions(s1);
				s1 =
					StringUtils.extract(cfgBuffer,"[UTILITY_SMALL_WINDOW_OPTIONS]", "[/UTILITY_SMALL_WINDOW_OPTIONS]");
				if (s1.length() > 0) SystemUtilitySmallWindowOptions(s1);
				s1 =
					StringUtils.extract(cfgBuffer,"[FILE_DOWNLOAD_WINDOW_OPTIONS]", "[/FILE_DOWNLOAD_WINDOW_OPTIONS]");
				if (s1.length() > 0) SystemFileDownloadWindowOptions(s1);
				s1 =
					StringUtils.extract(cfgBuffer,"[CACHE_HEADERS]", "[/CACHE_HEADERS]");
				if (s1.length() > 0) SystemCacheHeaders(s1);
				s1 =
					StringUtils.extract(cfgBuffer,"[PTLISTBOXDIR]","[/PTLISTBOXDIR]");
				// [PTLISTBOXDIR] decides where pt_listbox.cfg is read from, which the file
				// constructor does after pt.cfg and the framework files.
				if (s1.length() > 0) SystemPTListbox(s1);
				s1 =
					StringUtils.extract(cfgBuffer,"[ENGINE_DAEMON]", "[/ENGINE_DAEMON]");
				if (s1.length() > 0) SystemEsd(s1);
				s1 =
					StringUtils.extract(cfgBuffer,"[SUPPORT_TASKS]", "[/SUPPORT_TASKS]");
				// [SUPPORT_TASKS] decides whether the file constructor loads task_framework.cfg,
				// so it must be set in a file read before that point.
				if (s1.length() > 0) SystemSupportTasks(s1);
				s1 =
					StringUtils.extract(cfgBuffer,"[INCLUDE_ADMIN_IN_TRIGGERS]", "[/INCLUDE_ADMIN_IN_TRIGGERS]");
				if (s1.length() > 0) SystemAdminInTriggers(s1);
				s1 =
					StringUtils.extract(cfgBuffer,"[TRIGGER_OUTPUT_IS_UTF8]", "[/TRIGGER_OUTPUT_IS_UTF8]");
				if (s1.length() > 0) SystemTriggerOutputIsUtf8(s1);
				s1 = StringUtils.extract(cfgBuffer,"[DOORS_SERVER_ID]", "[/DOORS_SERVER_ID]");
				if (s1.length() > 0) SystemDoorsServerId(s1);
				s1 = 
					StringUtils.extract(cfgBuffer,"[MAX_TRANSITION_USERS]", "[/MAX_TRANSITION_USERS]");
				if (s1.length() > 0) SystemMaxTransitionUser(s1);
				s1 =
					StringUtils.extract(cfgBuffer,"[MAX_TRIGGER_THREADS]", "[/MAX_TRIGGER_THREADS]");
				if (s1.length() > 0) SystemMaxTriggerThreads(s1);
				// delays
				s1 = 
					StringUtils.extract(cfgBuffer,"[BUSY_SESSION_DELAY]", "[/BUSY_SESSION_DELAY]");
				if (s1.length() > 0) SystemBusySessionDelay(s1);
				s1 = 
					StringUtils.extract(cfgBuffer, "[CONFIG_FILES_DELAY]", "[/CONFIG_FILES_DELAY]");
				if (s1.length() > 0) SystemConfigFilesDelay(s1);
				s1 = 
					StringUtils.extract(cfgBuffer, "[USER_SECURITY_DELAY]", "[/USER_SECURITY_DELAY]");
				if (s1.length() > 0) SystemUserSecurityDelay(s1);
				// begin and end weekdays
				s1 =
				StringUtils.extract(cfgBuffer, "[BEGIN_DAY_OF_WEEK]", "[/BEGIN_DAY_OF_WEEK]");
				if (s1.length() > 0) SystemBeginWeekDay(s1);
				s1 =
				StringUtils.extract(cfgBuffer, "[END_DAY_OF_WEEK]", "[/END_DAY_OF_WEEK]");
				if (s1.length() > 0) SystemEndWeekDay(s1);
				s1 =
				StringUtils.extract(cfgBuffer, "[CM_STARTUP_MESSAGES]", "[/CM_STARTUP_MESSAGES]");
				// The whole startup-message map is replaced, so messages set by an earlier entry
				// are not kept.
				if (s1.length() > 0)
					systemStartupMessages(s1);
				// Mail settings
				s1 = 
					StringUtils.extract(cfgBuffer, "[MAIL_FILE]", "[/MAIL_FILE]");
				if (s1.length() > 0) SystemMailFile(s1);
				s1 =
					StringUtils.extract(cfgBuffer, "[MAIL_ADDR]", "[/MAIL_ADDR]");
				if (s1.length() > 0) SystemMailAddr(s1);
				s1 =
					StringUtils.extract(cfgBuffer, "[SEND_MAIL]", "[/SEND_MAIL]");
				if (s1.length() > 0) SystemSendMail(s1);
				s1 =
					StringUtils.extract(cfgBuffer, "[MAIL_PROTOCOL]", "[/MAIL_PROTOCOL]");
				if (s1.length() > 0) SystemMailProtocol(s1);
				s1 =
					StringUtils.extract(cfgBuffer, 	"[MAIL_SERVER]", "[/MAIL_SERVER]");
				if (s1.length() > 0) SystemMailServer(s1);
				s1 =
					StringUtils.extract(cfgBuffer, "[HOSTMAIL_SERVER]", "[/HOSTMAIL_SERVER]");
				if (s1.length() > 0) SystemHostMailServer(s1);
				s1 = 
					StringUtils.extract(cfgBuffer, "[CFG_MERGE]", "[/CFG_MERGE]");
				// [CFG_MERGE] is split with the delimiter current at this point; [DELIMITER] is
				// read after it, so a delimiter changed in the same entry does not affect this
				// split.
				if (s1.length() > 0) SystemCfgMerges(s1);	
				s1 =
					StringUtils.extract(cfgBuffer, "[DELIMITER]", "[/DELIMITER]");
				// A new [DELIMITER] applies to every list split after this entry; values already
				// stored keep their earlier split.
				if (s1.length() > 0) SystemDelimiter(s1);
				s1 =
					StringUtils.extract(cfgBuffer, "[CHART_COLORS]", "[/CHART_COLORS]");
				if (s1.length() > 0) SystemChartColors(s1);		
				s1 =
					StringUtils.extract(cfgBuffer, "[CHART_UNDEFINED_LABEL]", "[/CHART_UNDEFINED_LABEL]");
				if (s1.length() > 0) SystemChartUndefinedLabel(s1);
				s1 =
					StringUtils.extract(cfgBuffer, "[USERNAME_FORMAT]", "[/USERNAME_FORMAT]");
				if (s1.length() > 0) SystemUserNameFormat(s1);
				s1 =
					StringUtils.extract(cfgBuffer,"[ALL_USERS_THRESHOLD]","[/ALL_USERS_THRESHOLD]");
				// Threshold and absolute limit are kept as strings; getAllUsersThreshold and
				// getAllUsersAbsoluteLimit fall back to 250 and 4000 when they are not numbers.
				if (s1.length() > 0) AllUsersThreshold(s1);
				s1 = 
					StringUtils.extract(cfgBuffer,"[ALL_USERS_ABS_LIMIT]","[/ALL_USERS_ABS_LIMIT]");
				if (s1.length() > 0) AllUsersAbsoluteLimit(s1);
				s1 = 
					StringUtils.extract(cfgBuffer, "[ADMIN_AUDIT_ENABLE]", "[/ADMIN_AUDIT_ENABLE]");
				// Turning admin auditing off also deletes audit_log.xml from the log directory.
				if (s1.length() > 0) systemAdminAuditEnable(s1);
				s1 = 
					StringUtils.extract(cfgBuffer, 
							createBeginConfigEntry("HANDLE_DCM_EXTENDED_TEXT"), 
							createEndConfigEntry("HANDLE_DCM_EXTENDED_TEXT"));
				if (s1.length() > 0) 
					cfgSystem.put(createBeginConfigEntry("HANDLE_DCM_EXTENDED_TEXT"), s1);
				s1 = StringUtils.extract(cfgBuffer, 
						createBeginConfigEntry("CR_SEARCH_DISPLAY_ATTRIBUTES"),
						createEndConfigEntry("CR_SEARCH_DISPLAY_ATTRIBUTES"));
				if (s1.length() > 0)
					setCrSearchDisplayAttributes(s1);
				s1 = StringUtils.extract(cfgBuffer, 
						createBeginConfigEntry("TASK_SEARCH_DISPLAY_ATTRIBUTES"),
						createEndConfigEntry("TASK_SEARCH_DISPLAY_ATTRIBUTES"));
				if (s1.length() > 0)
					setTaskSearchDisplayAttributes(s1);
				s1 = StringUtils.extract(cfgBuffer, 
						createBeginConfigEntry("SEARCH_INDEX_DIRECTORY"), 
						createEndConfigEntry("SEARCH_INDEX_DIRECTORY"));
				// Stored under the bare key that getSearchIndexDirectory reads, unlike the
				// bracketed tag it is read from.
				if (s1.length() > 0) 
					cfgSystem.put("SEARCH_INDEX_DIRECTORY", s1);
				s1 = StringUtils.extract(cfgBuffer, 
						createBeginConfigEntry("BROWSE_VIEW_DISPLAY_STATUS_ATTRS"),
						createEndConfigEntry("BROWSE_VIEW_DISPLAY_STATUS_ATTRS"));
				if (s1.length() > 0)
					cfgSystem.put("BROWSE_VIEW_DISPLAY_STATUS_ATTRS", s1);
				/*
				 * Maximum number of search results
				 */
				s1 = StringUtils.extract(cfgBuffer, createBeginConfigEntry("SEARCH_MAX_RESULTS"),
						createEndConfigEntry("SEARCH_MAX_RESULTS"));
				if (s1.length() > 0)
					cfgSystem.put("SEARCH_MAX_RESULTS", s1);
				s1 = StringUtils.extract(cfgBuffer, createBeginConfigEntry("BROWSE_RELATION_FILTER"),
						createEndConfigEntry("BROWSE_RELATION_FILTER"));
				// Each BROWSE_RELATION_FILTER section adds one relation-name to query mapping; a
				// repeated relation name keeps the last query.
				if (s1.length() > 0)
					systemSetBrowseRelationFilter(s1);
				/*
				 * Email Address and Email Server
				 */
				s1 = StringUtils.extract(cfgBuffer, "[SMTP_SERVER]", "[/SMTP_SERVER]");
				if (s1.length() > 0)
					SystemSMTPServer(s1);
				s1 = StringUtils.extract(cfgBuffer, "[FROM_EMAIL_ADDRESS]", "[/FROM_EMAIL_ADDRESS]");
				if (s1.length() > 0)
					SystemFromEmailAddr(s1);
				s1 = StringUtils.extract(cfgBuffer, createBeginConfigEntry("ATTACHMENT_DOWNLOAD_USE_CACHE_PATH"),
						createEndConfigEntry("ATTACHMENT_DOWNLOAD_USE_CACHE_PATH"));
				if (s1.length() > 0)
					cfgSystem.put("ATTACHMENT_DOWNLOAD_USE_CACHE_PATH", s1);
				// Directory, help and integration settings, kept under their bracketed names
				for (String key : new String[] {"LDAP_ENABLED", "PROJECT_SECURITY_ENABLED", "GROUPS_LIST",
						"HELP_SERVER_URL", "RQM_URL", "USER_NAME_CACHE_TIMER"}) {
					// These six settings are kept under their bracketed tag names, such as
					// "[LDAP_ENABLED]", matching their constructor defaults.
					s1 = StringUtils.extract(cfgBuffer, "[" + key + "]", "[/" + key + "]");
					if (s1.length() > 0)
						cfgSystem.put("[" + key + "]", s1);
				}
				/*
				 * Turns the bulk relate functionality on and off
				 */
				s1 = StringUtils.extract(cfgBuffer, createBeginConfigEntry("ENABLE_BULK_RELATE"),
						createEndConfigEntry("ENABLE_BULK_RELATE"));
				if (s1.length() > 0)
					cfgSystem.put(createBeginConfigEntry("ENABLE_BULK_RELATE"), s1);
				/*
				 * Relations that show up during a bulk relate operation
				 */
				s1 = StringUtils.extract(cfgBuffer, createBeginConfigEntry("BULK_RELATE_RELATION_LIST"),
						createEndConfigEntry("BULK_RELATE_RELATION_LIST"));
				if (s1.length() > 0)
					cfgSystem.put(createBeginConfigEntry("BULK_RELATE_RELATION_LIST"), s1);
			break;
			}

			// User profile: the type name becomes a control-type code, and [DATABASE_SPECIFIC] is
			// true only for a case-insensitive "true"; an existing profile of that name is
			// replaced as a whole.
			case 56: 
			{
				String newName = StringUtils.extract(cfgBuffer,"[NAME]","[/NAME]");
				String newdatabase_specific = StringUtils.extract(cfgBuffer,
						"[DATABASE_SPECIFIC]", 
						"[/DATABASE_SPECIFIC]");
				String newAttribute = StringUtils.extract(cfgBuffer,"[ATTRIBUTE]","[/ATTRIBUTE]");
				String newDataType  = StringUtils.extract(cfgBuffer,"[TYPE]","[/TYPE]");
				int    newItemDataType = PTUtility.getControlType(newDataType);
				if (PTUtility.getDebug()) {
					if (cfgDataUserProfile.get(newName) != null)
						log.info("USER PROFILE REPLACEMENT: " + newName);
					else if (fileName.compareTo("pt.cfg") != 0)
						log.info("NEW USER PROFILE: " + newName);
				}
				NewUserProfile(newName, newItemDataType, (Boolean.valueOf(newdatabase_specific)).booleanValue(), newAttribute);
				break;
			}

			// Attribute: a new one takes its default alias and any role aliases; an existing one
			// keeps its role aliases except those this entry gives.
			case 21: 
			{
                ConfigEntry ce = null;
				Vector beginRoles = GetBeginRoles();
				Vector endRoles = GetEndRoles();
				String attribute_name  = StringUtils.extract(cfgBuffer,"[NAME]","[/NAME]");
				String dataType  = StringUtils.extract(cfgBuffer,"[TYPE]","[/TYPE]");
				int    itemDataType = PTUtility.getControlType(dataType);
				if (!((ce = GetAttributeEntry(attribute_name)) != null)) {
					Hashtable ht = new Hashtable();
	                /*
	                 *  Default Tag
	                 */
	                String val = StringUtils.extract(cfgBuffer,"[ALIAS]","[/ALIAS]");
					ht.put("[ALIAS]", val);
					if (PTUtility.getDebug()) {
						log.info("New Attribute: " + attribute_name);	
						log.info(attribute_name + " Alias Default: " + val);
					}
                    /*
                     *  Role Tags
                     */
                    String start;
                    String end;
                    String roleAlias;
					int i = 0;
					int size = beginRoles.size();
					while (i < size) {
						start = (String) beginRoles.elementAt(i);
						end = (String) endRoles.elementAt(i++);
						roleAlias = StringUtils.extract(cfgBuffer,start,end);
						if (roleAlias.length() > 0) {
							ht.put(start,roleAlias);
	                           if (PTUtility.getDebug())
									log.info(attribute_name + " Attribute Role: " + start + ": Alias: " + roleAlias);
						}
					}
					if (PTUtility.getDebug() && fileName.compareTo("pt.cfg") != 0)
						log.info("NEW ATTRIBUTE: " + attribute_name);
					NewAttribute(attribute_name, itemDataType, ht);
				}
				else {
					if (PTUtility.getDebug())
						log.info("ATTRIBUTE REPLACEMENT: " + attribute_name);
	                /*
	                 *  Default Tag
	                 */
	                String val = StringUtils.extract(cfgBuffer,"[ALIAS]","[/ALIAS]");
					// On an existing attribute the default alias and the type are always
					// overwritten, even when the entry leaves them empty, while role aliases
					// change only when given.
					ce.SetAlias("[ALIAS]", val);
					ce.SetDataType(PTUtility.getControlType(StringUtils.extract(cfgBuffer,"[TYPE]","[/TYPE]")));
					if (PTUtility.getDebug())
						log.info("REPLACEMENT: " + attribute_name + " Alias Default: " + val);
                    /*
                     *  Role Tags
                     */
                    String start;
                    String end;
					int i = 0;
					int size = beginRoles.size();
					while (i < size) {
						start = (String) beginRoles.elementAt(i);
						end = (String) endRoles.elementAt(i++);
						val = StringUtils.extract(cfgBuffer,start,end);
						if (val.length() > 0) {
							ce.SetAlias(start, val);
	                        if (PTUtility.getDebug())
								log.info("REPLACEMENT: " + attribute_name + " Attribute Role: " + start + ": Alias: " + val);
						}
					}
				}
				break;
			}

			case id_MIRRORED_ATTRIBUTE:
			{
				String mirrorName = StringUtils.extract(cfgBuffer,"[NAME]","[/NAME]");
				String mirrorAttribute = StringUtils.extract(cfgBuffer,"[ATTRIBUTE]","[/ATTRIBUTE]");
				String mirrorType = StringUtils.extract(cfgBuffer,"[TYPE]","[/TYPE]");
				String mirrorDelimiter = StringUtils.extract(cfgBuffer,"[DELIMITER]","[/DELIMITER]");
				String mirrorQuery = StringUtils.extract(cfgBuffer,"[QRY_STRING]","[/QRY_STRING]");
				// Missing sections are logged but the entry is still stored with whatever was
				// extracted.
				if (mirrorName == null || mirrorName.length() == 0)
					log.error("A mirrored attribute entry is incomplete, missing NAME section.");
				if (mirrorAttribute == null || mirrorAttribute.length() == 0)
					log.error("The '" + mirrorName + "' mirrored attribute entry is incomplete, missing ATTRIBUTE section.");
				if (mirrorType == null || mirrorType.length() == 0)
					log.error("The '" + mirrorName + "' mirrored attribute entry is incomplete, missing TYPE section.");
				if (mirrorDelimiter == null || mirrorDelimiter.length() == 0)
					log.error("The '" + mirrorName + "' mirrored attribute entry is incomplete, missing DELIMITER section.");
				if (mirrorQuery == null || mirrorQuery.length() == 0)
					log.error("The '" + mirrorName + "' mirrored attribute entry is incomplete, missing QRY_STRING section.");
				// A later entry with the same name replaces both the mirrored attribute and its
				// attribute entry.
				mirroredAttributes.put(mirrorName, 
						new MirroredAttribute(mirrorName, mirrorAttribute, mirrorType, mirrorDelimiter, mirrorQuery));
				// The mirrored attribute is also registered as an attribute aliased by its own name
				Hashtable ht = new Hashtable(1);
				ht.put("[ALIAS]", mirrorName);
				// Registered with control type 6, the same code getConfigEntryType returns for
				// [CCM_STRING], and aliased by its own name.
				NewAttribute(mirrorName, 6, ht);
				break;
			}

			// Unknown entries, code -1 from getConfigEntryType, and recognised kinds without a
			// case here, such as [CCM_TOGGLE] or [CCM_BUTTON], are logged and ignored.
			default:
				log.info("ConfigFile: Invalid Config File Entry: " + cfgBuffer);
				break;

			} // end of switch

		}
		catch (Exception e) {
			// System configuration entries may hold the root password, so they are not logged
			if (cfgId == 20)
				log.info("ConfigFile: Invalid Config File Entry: system configuration");
			else
				log.info("ConfigFile: Invalid Config File Entry: " + cfgBuffer);
		}

		return;
	}

    /**
     *
     * Retrieves the mail file.
     *
     * @return The value of key [MAIL_FILE] from the pt.cfg.
     */
    public String GetMailFile() {
        // Returns null and logs the gap when [MAIL_FILE] is absent; the log is skipped while
        // loading. The other mail getters below follow the same pattern.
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
        // Returns the live table, not a copy; changes made by the caller affect this
        // configuration.
        return cfgDataAttribute;
    }

    /**
     * SETs the [ATTRIBUTES] section
     *
     * @param myHash_Attr The attribute section
     */
    public void SetAttrSection(Hashtable myHash_Attr) {
        // Replaces the table reference; the volatile field makes the new table visible to other
        // threads. The other section getters and setters below work the same way.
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
     * Retrieves the listbox entries, keyed by listbox name
     */
    public Hashtable getListBoxEntries() {
        // The live listbox table, keyed by listbox name.
        return cfgDataListBox;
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
        cfgSystem = myHash_System;
    }

    /**
     * Creates a copy of the values in cfgSystem.
     *
     * @return Hashtable containing a copy of cfgSystem values.
     */
    public Hashtable CopySystemSection() {

        // Builds a new table from the current getters rather than cloning cfgSystem, so stored
        // forms are normalised: [SEND_MAIL] becomes "True" or "False" and the ACL switches "ON" or
        // "OFF". Keys not written here, such as [CFG_MERGE], [CCM_HOST], [ROLE], [BROWSER_OS] or
        // the user-scope keys, are absent from the copy.
        Hashtable cfgClone = new Hashtable();

        // Roles start empty in the copy: a new empty [CCM_ROLE] map and empty [ROLES] and [/ROLES]
        // lists, so templates parsed into a copy see no role tags until roles are added.
        cfgClone.put("[CCM_ROLE]", new Hashtable());
        cfgClone.put("[ROLES]", new Vector());
        cfgClone.put("[/ROLES]", new Vector());

        cfgClone.put("[MAX_STRING]", GetMaxString());
        cfgClone.put("[MAX_QUERY]", GetMaxQuery());
        cfgClone.put("[MAIL_FILE]", GetMailFile());
        cfgClone.put("[MAIL_ADDR]", GetMailAddr());
        cfgClone.put("[SEND_MAIL]", SendMail() ? "True" : "False");
        cfgClone.put("[MAIL_PROTOCOL]", GetMailProtocol());
        cfgClone.put("[MAIL_SERVER]", GetMailServer());
        cfgClone.put("[HOSTMAIL_SERVER]", GetHostMailServer());
        cfgClone.put("[DELIMITER]", GetDelimiter());
        cfgClone.put("[CHART_COLORS]", GetChartColors());
        cfgClone.put("[CHART_UNDEFINED_LABEL]", GetChartUndefinedLabel());
        cfgClone.put("[CACHE_HEADERS]", CacheHeaders() ? "True" : "False");
        cfgClone.put("[PTLISTBOXDIR]", GetPTListboxDir());
        cfgClone.put("[ENGINE_DAEMON]", useEsd());
        cfgClone.put("[ADMIN_AUDIT_ENABLE]", adminAuditEnabled());
        cfgClone.put("[SUPPORT_TASKS]", SupportTasks() ? "True" : "False");
        cfgClone.put("[INCLUDE_ADMIN_IN_TRIGGERS]", AdminInTriggers());
        cfgClone.put("[TRIGGER_OUTPUT_IS_UTF8]", TriggerOutputIsUtf8());
        // Startup messages are not carried over; the copy gets an empty map.
        cfgClone.put("[CM_STARTUP_MESSAGES]", new HashMap());
        cfgClone.put("[DOORS_SERVER_ID]", DoorsServerId());
        cfgClone.put("[MAX_TRANSITION_USERS]", Integer.toString(MaxTransitionUsers()));
        cfgClone.put("[MAX_TRIGGER_THREADS]", Integer.toString(MaxTriggerThreads()));
        cfgClone.put("[BUSY_SESSION_DELAY]", Long.toString(BusySessionDelay()));
        cfgClone.put("[CONFIG_FILES_DELAY]", Long.toString(ConfigFilesDelay()));
        cfgClone.put("[USER_SECURITY_DELAY]", Long.toString(UserSecurityDelay()));
        cfgClone.put("[BEGIN_DAY_OF_WEEK]", BeginWeekDay());
        cfgClone.put("[END_DAY_OF_WEEK]", EndWeekDay());
        cfgClone.put("[DEFAULT_HOST_TYPE]", GetDefaultHostType());

        cfgClone.put("[GENERATED_LINKS]", GetGeneratedLinks());
        // These are reset rather than copied: [REPORT_SAVE_LIMIT] "0", [USER_SESSION_TIMEOUT] 0
        // and [SEARCH_INDEX_TIMER] "2", whatever the current values.
        cfgClone.put("[REPORT_SAVE_LIMIT]", "0");
        cfgClone.put("[ENABLE_CRSTATUS_HYPERLINKS]", getCrstatusHyperlinkString());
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
        cfgClone.put("[SUBREPORT_LEVELS]", Integer.toString(GetSubReportLevel()));
        cfgClone.put("[REPORT_PROFILING_LEVEL]", new Integer(GetReportProfilingLevel()));

        cfgClone.put("[LISTBOX_DEFAULT]", GetListboxDefault());
        // The [CCM_DATABASE] table itself is shared, not copied, so databases added through either
        // configuration appear in both.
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

        cfgClone.put("[CR_ACL]", getEnableString(getCrAclSecuritySetting()));
        cfgClone.put("[TASK_ACL]", getEnableString(getTaskAclSecuritySetting()));
        cfgClone.put("[OBJECT_ACL]", getEnableString(getObjectAclSecuritySetting()));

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
                createBeginConfigEntry("TASK_SEARCH_DISPLAY_ATTRIBUTES"),
                getTaskSearchDisplayAttribtuesAsString());
        cfgClone.put("SEARCH_INDEX_DIRECTORY", getSearchIndexDirectory());
        cfgClone.put("BROWSE_VIEW_DISPLAY_STATUS_ATTRS",
                String.valueOf(getBrowseViewDisplayStatusAttrs()));
        cfgClone.put("SEARCH_MAX_RESULTS", String.valueOf(getSearchMaxResults()));
        // getBrowseRelationFilters returns a read-only view of this configuration's map, and that
        // view is what the copy stores.
        cfgClone.put("BROWSE_RELATION_FILTER", getBrowseRelationFilters());
        cfgClone.put("ATTACHMENT_DOWNLOAD_USE_CACHE_PATH",
                getAttachmentDownloadUseCachePath() ? "true" : "false");
        // The bulk-relate values are copied straight from cfgSystem under the same bracketed keys.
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

        // Falls back to "|" when [DELIMITER] is absent, so callers never get null.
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

        // Returns the Hashtable parseBOS built, mapping each key to its value or to "LF" when the
        // entry had no colon.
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
        // Days to milliseconds: "7" gives 7 * 60000 * 60 * 24 = 604,800,000; an empty value gives
        // 0, and a non-number is caught and also gives 0.
        long lRet = 0;
        String tempString = (String) cfgSystem.get("[REPORT_SAVE_LIMIT]");
        if (tempString.length() == 0) {
            tempString = "0";
        }
        try {
            lRet = Long.parseLong(tempString) * MS_PER_MINUTE * 60 * 24;
        } catch (Exception e) {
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
        // Compared case-insensitively, so "TRUE" and "True" both enable it.
        return (sTemp.equalsIgnoreCase("true"));
    }

    /**
     * Retrieves the [USER_SESSION_TIMEOUT] from the pt.cfg
     *
     * @return The user session timeout value.
     */
    public long GetUserSessionTimeout() {

        // Milliseconds, already converted from minutes by SystemUserSessionTimeout; 0 means the
        // value was unset, invalid or not positive.
        return (Long) cfgSystem.get("[USER_SESSION_TIMEOUT]");
    }

    /**
     * Retrieves the list of non-indexable web types from the PT_SYSTEM.
     *
     * @return A HashMap whose keys are the non-indexable webtypes.
     */
    public HashMap GetSearchNonIndexedWebtypes() {
        // Split on a literal "|" regardless of [DELIMITER]; the map is used as a set, with every
        // key mapped to "".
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

        // An empty setting means the built-in default analyzer. Any other class name must be
        // loadable with Class.forName; if not, the default is logged and used instead. The check
        // runs on every call.
        String rv = (String) cfgSystem.get("[SEARCH_ANALYZER]");

        if (rv.length() == 0) {
            rv = "lucene.analysis.cn.ChineseAnalyzer";
        }
        if (!rv.equals("lucene.analysis.cn.ChineseAnalyzer")) {
            try {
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

        // Minutes to milliseconds: "2" gives 120,000 ms; an empty value is treated as "120", and
        // zero, negative or non-numeric values fall back to 120 minutes, 7,200,000 ms.
        String gsit = (String) cfgSystem.get("[SEARCH_INDEX_TIMER]");

        long rv = 0;

        if (gsit.length() == 0) {
            gsit = "120";
        }

        // Minutes need to be converted to miliseconds
        try {
            rv = Long.parseLong(gsit);
            if (rv <= 0) {
                log.info("Index Manager Timer value must be greater than '0': Defaulting to '2' hours");
                rv = 120;
            }
        } catch (Exception e) {
            log.info("Index Manager Timer value must be greater than '0': Defaulting to '2' hours");
            return (120 * MS_PER_MINUTE);
        }
        return rv * MS_PER_MINUTE;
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

        // The Vector of merge file names that SystemCfgMerges split from [CFG_MERGE]; null when
        // the key is absent.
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
        return (Map) cfgSystem.get("[CM_STARTUP_MESSAGES]");
    }

    /**
     * Retrieves the [CACHE_HEADERS] setting.
     *
     * @return True if the value is "TRUE", false otherwise.
     */
    public boolean CacheHeaders() {

        // Case-insensitive match against TRUE; any other text is false. SupportTasks and SendMail
        // below compare the same way.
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
        // Empty means the wsconfig directory. Otherwise a separator is appended when missing, so
        // "/opt/lb" becomes "/opt/lb" plus the separator and file names can be appended directly.
        String sTemp = (String) cfgSystem.get("[PTLISTBOXDIR]");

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

        // The stored value is a Boolean; SystemEsd converts the configured text with
        // Boolean.valueOf, so only a case-insensitive "true" turns it on.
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
        // Computed on first use when not configured: true only if [JAVA_STRING_CHARSET] is exactly
        // "UTF-8". The result is stored, so a later charset change does not alter it.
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

        // Parsed on every call; a non-numeric setting makes this and the delay getters below throw
        // NumberFormatException to the caller.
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
        // Exact, case-sensitive day names map to Calendar constants; anything else gives MONDAY.
        // getEndWeekDay below falls back to SUNDAY instead.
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

        // -1 when [SUBREPORT_LEVELS] is unset; a non-numeric value throws NumberFormatException.
        String sRet = (String) cfgSystem.get("[SUBREPORT_LEVELS]");
        return sRet != null ? Integer.parseInt(sRet) : -1;
    }

    /**
     * Retrieves the report profiling level from the pt.cfg
     *
     * @return The value of the [REPORT_PROFILING_LEVEL] key from the pt.cfg, or 0 if not set.
     */
    public int GetReportProfilingLevel() {
        // 0 when unset; the stored value is the Integer written by SystemReportProfilingLevel.
        Integer iRet = (Integer) cfgSystem.get("[REPORT_PROFILING_LEVEL]");
        return iRet == null ? 0 : iRet.intValue();
    }

    /**
     * Retrieves the [PREFIXES] key from user scope in the pt.cfg
     *
     * @return The value of the [PREFIXES] key from user scope in the pt.cfg
     */
    public Vector GetUserScopePrefixes() {

        // The Vector built by SystemUserScope; when a non-empty scope was set, the all-users and
        // other-users values are always in it.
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
        // Public entry to SystemUserScope; the text should hold [PREFIXES] and may hold [DEFAULT],
        // [ALL_USERS] and [OTHER_USERS].
        SystemUserScope(userScope);
    }

    /**
     * Retrieves the [CS_JAVA_APPLET] key from the pt.cfg
     *
     * @return True if "TRUE" value is in the pt.cfg.
     */
    public boolean getCSJavaApplet() {

        // Boolean.valueOf: true only for a case-insensitive "true".
        return Boolean.valueOf((String) cfgSystem.get("[CS_JAVA_APPLET]"))
                .booleanValue();
    }

    /**
     * Gets an Array of the roles listed for users to be able to access Java Applets
     *
     * @return String array of roles
     */
    public String[] getJavaAppletRoles() {
        // Splits [JAVA_APPLET_ROLES] with the system data's delimiter, not this instance's.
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

    /**
     * The getters from here to GetChartUndefinedLabel return the raw String, or null with a
     * missing-entry log outside loading.
     */
    public String GetReportsFormat()
    {
        String value = (String) cfgSystem.get("[REPORTS_DATE_FORMAT]");
        if (value == null)
        {
            logAsMissing("GetReportsFormat()");
        }
        return value;
    }

    public String GetAdminWindowOptions()
    {
        String value = (String) cfgSystem.get("[ADMIN_WINDOW_OPTIONS]");
        if (value == null)
        {
            logAsMissing("GetAdminWindowOptions()");
        }
        return value;
    }

    public String GetUserWindowOptions()
    {
        String value = (String) cfgSystem.get("[USER_WINDOW_OPTIONS]");
        if (value == null)
        {
            logAsMissing("GetUserWindowOptions()");
        }
        return value;
    }

    public String GetReportWindowOptions()
    {
        String value = (String) cfgSystem.get("[REPORT_WINDOW_OPTIONS]");
        if (value == null)
        {
            logAsMissing("GetReportWindowOptions()");
        }
        return value;
    }

    public String GetUtilityWindowOptions()
    {
        String value = (String) cfgSystem.get("[UTILITY_WINDOW_OPTIONS]");
        if (value == null)
        {
            logAsMissing("GetUtilityWindowOptions()");
        }
        return value;
    }

    public String GetUtilitySmallWindowOptions()
    {
        String value = (String) cfgSystem.get("[UTILITY_SMALL_WINDOW_OPTIONS]");
        if (value == null)
        {
            logAsMissing("GetUtilitySmallWindowOptions()");
        }
        return value;
    }

    public String GetFileDownloadWindowOptions()
    {
        String value = (String) cfgSystem.get("[FILE_DOWNLOAD_WINDOW_OPTIONS]");
        if (value == null)
        {
            logAsMissing("GetFileDownloadWindowOptions()");
        }
        return value;
    }

    public String GetMaxString()
    {
        String value = (String) cfgSystem.get("[MAX_STRING]");
        if (value == null)
        {
            logAsMissing("GetMaxString()");
        }
        return value;
    }

    public String GetChartColors()
    {
        String value = (String) cfgSystem.get("[CHART_COLORS]");
        if (value == null)
        {
            logAsMissing("GetChartColors()");
        }
        return value;
    }

    public String GetChartUndefinedLabel()
    {
        String value = (String) cfgSystem.get("[CHART_UNDEFINED_LABEL]");
        if (value == null)
        {
            logAsMissing("GetChartUndefinedLabel()");
        }
        return value;
    }

    public String getSMTPServer()
    {
        return (String) cfgSystem.get("[SMTP_SERVER]");
    }

    public String getFromEmailAddr()
    {
        return (String) cfgSystem.get("[FROM_EMAIL_ADDRESS]");
    }

    /**
     * True only when [CR_ACL] is ON in any case; the setter writes ON or OFF through
     * getEnableString. The task and object pairs below behave the same.
     */
    public boolean getCrAclSecuritySetting()
    {
        return ((String) cfgSystem.get("[CR_ACL]")).equalsIgnoreCase("ON");
    }

    private static String getEnableString(boolean value)
    {
        return value ? "ON" : "OFF";
    }

    public void setCrAclSecuritySetting(boolean value)
    {
        cfgSystem.put("[CR_ACL]", getEnableString(value));
    }

    public boolean getTaskAclSecuritySetting()
    {
        return ((String) cfgSystem.get("[TASK_ACL]")).equalsIgnoreCase("ON");
    }

    public void setTaskAclSecuritySetting(boolean value)
    {
        cfgSystem.put("[TASK_ACL]", getEnableString(value));
    }

    public boolean getObjectAclSecuritySetting()
    {
        return ((String) cfgSystem.get("[OBJECT_ACL]")).equalsIgnoreCase("ON");
    }

    public void setObjectAclSecuritySetting(boolean value)
    {
        cfgSystem.put("[OBJECT_ACL]", getEnableString(value));
    }

    public String getCrAclClassname()
    {
        return (String) cfgSystem.get("CR_ACL_CLASSNAME");
    }

    public String getTaskAclClassname()
    {
        return (String) cfgSystem.get("TASK_ACL_CLASSNAME");
    }

    public String getObjectAclClassname()
    {
        return (String) cfgSystem.get("OBJECT_ACL_CLASSNAME");
    }

    /**
     * Names of listboxes whose values come from a database: those typed FROM_DATABASE_ATTRIBUTE,
     * the one named CCM_ROLES, and any with a non-empty [FROM_DATABASE] list. Order follows the
     * Hashtable's key set.
     */
    public List<String> getFromDatabaseListboxNames()
    {
    	List names = new ArrayList();
    	for (String name: (Set<String>) cfgDataListBox.keySet())
    	{
    		ConfigEntry entry = GetListBoxEntry(name);
    		String type = entry.GetDatabaseListboxType();
    		String listValue = entry.GetList();
    		if (type.equals("FROM_DATABASE_ATTRIBUTE") 
    				|| name.equals("CCM_ROLES")
    				|| listValue.length() > 0) 
    		{
    			names.add(name);    			
    		} 
    	}
    	return names;
    }
    
    public Enumeration EnumListBox()
    {
        return cfgDataListBox.keys();
    }

    public Enumeration EnumValueListBox()
    {
        return cfgDataValueListBox.keys();
    }

    public Enumeration EnumDataListBox()
    {
        return cfgDataDataListBox.keys();
    }

    public Enumeration EnumTemplate()
    {
        return cfgDataTemplate.keys();
    }

    public Enumeration EnumList()
    {
        return cfgDataList.keys();
    }

    public Enumeration EnumRelReport()
    {
        return cfgDataRelReport.keys();
    }

    public Enumeration EnumProblem()
    {
        return cfgDataProblem.keys();
    }

    public Enumeration EnumTask()
    {
        return cfgDataTask.keys();
    }

    public Enumeration EnumObject()
    {
        return cfgDataObject.keys();
    }

    public Enumeration EnumAttribute()
    {
        return cfgDataAttribute.keys();
    }

    public Enumeration EnumUserProfile()
    {
        return cfgDataUserProfile.keys();
    }

    public Enumeration EnumLdapMapping()
    {
        return cfgDataLdapMapping.keys();
    }

    public Enumeration EnumQuery()
    {
        return cfgDataQuery.keys();
    }

    public ConfigEntry GetListBoxEntry(String LBID)
    {
        return (ConfigEntry) cfgDataListBox.get(LBID);
    }

    // Returns an entry, if any, whose dependency attributes include
    // the given LBID
    public ConfigEntry GetListBoxParent(String LBID)
    {
        // Returns the first listbox whose dependent attributes include LBID, or null; if several
        // match, which one is found depends on Hashtable order.
        Enumeration en = cfgDataListBox.elements();
        while (en.hasMoreElements())
        {
            ConfigEntry ce = (ConfigEntry) en.nextElement();
            if (ce.GetDepAttrbyString(LBID) > -1)
                return ce;
        }
        return null;
    }

    public boolean DeleteListBoxEntry(String LBID)
    {
        // Returns false and logs when no entry had that name; the other Delete* methods below
        // follow this pattern, except DeleteAttributeEntry, which does not log.
        if (cfgDataListBox.remove(LBID) != null)
        {
            return true;
        }
        else
        {
            logAsMissing("DeleteListBoxEntry(" + LBID + ")");
            return false;
        }
    }

    public ConfigEntry GetValueListBoxEntry(String LBID)
    {
        return (ConfigEntry) cfgDataValueListBox.get(LBID);
    }

    public boolean DeleteValueListBoxEntry(String LBID)
    {
        if (cfgDataValueListBox.remove(LBID) != null)
        {
            return true;
        }
        else
        {
            logAsMissing("DeleteValueListBoxEntry(" + LBID + ")");
            return false;
        }
    }

    public ConfigEntry GetDataListBoxEntry(String LBID)
    {
        return (ConfigEntry) cfgDataDataListBox.get(LBID);
    }

    public boolean DeleteDataListBoxEntry(String LBID)
    {
        if (cfgDataDataListBox.remove(LBID) != null)
        {
            return true;
        }
        else
        {
            logAsMissing("DeleteDataListBoxEntry(" + LBID + ")");
            return false;
        }
    }

    public ConfigEntry GetTemplateEntry(String TemplateID)
    {
        return (ConfigEntry) cfgDataTemplate.get(TemplateID);
    }

    public boolean DeleteTemplateEntry(String TemplateID)
    {
        if (cfgDataTemplate.remove(TemplateID) != null)
        {
            return true;
        }
        else
        {
            logAsMissing("DeleteTemplateEntry(" + TemplateID + ")");
            return false;
        }
    }

    public ConfigEntry GetListEntry(String ListID)
    {
        return (ConfigEntry) cfgDataList.get(ListID);
    }

    public boolean DeleteListEntry(String ListID)
    {
        if (cfgDataList.remove(ListID) != null)
        {
            return true;
        }
        else
        {
            logAsMissing("DeleteListEntry(" + ListID + ")");
            return false;
        }
    }

    public ConfigEntry GetQueryEntry(String QueryID)
    {
        return (ConfigEntry) cfgDataQuery.get(QueryID);
    }

    public void setQueryEntry(String QueryID, ConfigEntry ce)
    {
        cfgDataQuery.put(QueryID, ce);
    }

    public boolean DeleteQueryEntry(String QueryID)
    {
        if (cfgDataQuery.remove(QueryID) != null)
        {
            return true;
        }
        else
        {
            logAsMissing("DeleteQueryEntry(" + QueryID + ")");
            return false;
        }
    }

    public ConfigEntry GetAttributeEntry(String AttrName)
    {
        return (ConfigEntry) cfgDataAttribute.get(AttrName);
    }

    public boolean DeleteAttributeEntry(String AttrName)
    {
        return cfgDataAttribute.remove(AttrName) != null;
    }

    public MirroredAttribute getMirroredAttribute(String AttrName)
    {
    	return mirroredAttributes.get(AttrName);
    }
    
    public List<MirroredAttribute> getMirroredAttributes()
    {
    	// A new list of the current mirrored attributes, sorted in their natural order; changing
    	// it does not change the table.
    	List attributes = new ArrayList(mirroredAttributes.size());
    	for (MirroredAttribute attribute: mirroredAttributes.values())
    	{
    		attributes.add(attribute);
    	}
    	Collections.sort(attributes);
    	return attributes;
    }
    
    public ConfigEntry GetLdapMappingEntry(String groupName)
    {
        return (ConfigEntry) cfgDataLdapMapping.get(groupName);
    }

    /**
     * Linear search for the first mapping whose LDAP alias equals alias exactly; null when none
     * does.
     */
    public ConfigEntry GetLdapAliasEntry(String alias)
    {
        Enumeration en = cfgDataLdapMapping.elements();
        while (en.hasMoreElements())
        {
            ConfigEntry ce = (ConfigEntry) en.nextElement();
            if (ce.GetLDAPAlias().equals(alias))
                return ce;
        }
        return null;
    }

    public boolean DeleteLdapMappingEntry(String groupName)
    {
        if (cfgDataLdapMapping.remove(groupName) != null)
        {
            return true;
        }
        else
        {
            logAsMissing("DeleteLDAPMappingEntry(" + groupName + ")");
            return false;
        }
    }

    public ConfigEntry GetUserProfileEntry(String profileName)
    {
        return (ConfigEntry) cfgDataUserProfile.get(profileName);
    }

    public boolean DeleteUserProfileEntry(String profileName)
    {
        if (cfgDataUserProfile.remove(profileName) != null)
        {
            return true;
        }
        else
        {
            logAsMissing("DeleteUserProfileEntry(" + profileName + ")");
            return false;
        }
    }

    public ConfigEntry GetRelReportEntry(String RelReportID)
    {
        return (ConfigEntry) cfgDataRelReport.get(RelReportID);
    }
    
    public void setRelReportEntry(String RelReportID, ConfigEntry ce) 
    {
    	cfgDataRelReport.put(RelReportID, ce);
    }
    
    public boolean DeleteRelReportEntry(String RelReportID)
    {
        return deleteRelReportEntry(RelReportID, true);
    }

    /**
     * With includeSubreports, every definition named by the report's relations, from index 0 until
     * GetRelationType returns no positive type, is deleted from its problem, task or object table
     * before the report itself.
     */
    public boolean deleteRelReportEntry(String RelReportID, boolean includeSubreports)
    {
        ConfigEntry ce = (ConfigEntry) cfgDataRelReport.get(RelReportID);
        if (ce == null)
        {
            logAsMissing("DeleteRelReportEntry(" + RelReportID + ")");
            return false;
        }
        if (includeSubreports)
        {
            int type;
            for (int i = 0; (type = ce.GetRelationType(i)) > 0; i++)
            {
                DeleteSubreportEntry(ce.GetRelationDef(i), type);
            }
        }

        cfgDataRelReport.remove(RelReportID);
        return true;
    }

    // type: 17 = problem, 18 = task, 19 = object
    public ConfigEntry GetSubreportEntry(String SubreportID, int type)
    {
        // 17, 18 and 19 select the problem, task and object tables; any other type throws
        // IllegalArgumentException. DeleteSubreportEntry uses the same codes.
        switch (type)
        {
            case 17:
                return GetProblemEntry(SubreportID);
            case 18:
                return GetTaskEntry(SubreportID);
            case 19:
                return GetObjectEntry(SubreportID);
            default:
                throw new IllegalArgumentException("Invalid Type: " + type);
        }
    }

    public boolean DeleteSubreportEntry(String SubreportID, int type)
    {
        switch (type)
        {
            case 17:
                return DeleteProblemEntry(SubreportID);
            case 18:
                return DeleteTaskEntry(SubreportID);
            case 19:
                return DeleteObjectEntry(SubreportID);
            default:
                throw new IllegalArgumentException("Invalid Type: " + type);
        }
    }

    public ConfigEntry GetProblemEntry(String reportID)
    {
        return (ConfigEntry) cfgDataProblem.get(reportID);
    }

    public boolean DeleteProblemEntry(String reportID)
    {
        if (cfgDataProblem.remove(reportID) != null)
        {
            return true;
        }
        else
        {
            logAsMissing("DeleteProblemEntry(" + reportID + ")");
            return false;
        }
    }

    public ConfigEntry GetTaskEntry(String reportID)
    {
        return (ConfigEntry) cfgDataTask.get(reportID);
    }

    public boolean DeleteTaskEntry(String reportID)
    {
        if (cfgDataTask.remove(reportID) != null)
        {
            return true;
        }
        else
        {
            logAsMissing("DeleteTaskEntry(" + reportID + ")");
            return false;
        }
    }

    public ConfigEntry GetObjectEntry(String reportID)
    {
        return (ConfigEntry) cfgDataObject.get(reportID);
    }

    public boolean DeleteObjectEntry(String reportID)
    {
        if (cfgDataObject.remove(reportID) != null)
        {
            return true;
        }
        else
        {
            logAsMissing("DeleteObjectEntry(" + reportID + ")");
            return false;
        }
    }

    /**
     * Turns the three definition names of a plain report into relation properties. The first
     * present kind becomes the base with an empty relation name, and later kinds attach as
     * associated_task or associated_cv. Example: task and object only give task as base plus
     * associated_cv; problem and object without task keep only the problem; none gives an empty
     * Vector.
     */
    private Vector ConvertReportData(String problem, String task, String cv)
    {
        Vector v = new Vector();
        boolean p, t, c;
        p = t = c = false;
        if (null != problem && problem.length() > 0)
        {
            p = true;
        }
        if (null != task && task.length() > 0)
        {
            t = true;
        }
        if (null != cv && cv.length() > 0)
        {
            c = true;
        }
        if (p && t && c)
        {
            v.addElement(new RelationProperties("", problem,
                    17));
            v.addElement(new RelationProperties("associated_task", task,
                    18));
            v.addElement(new RelationProperties("associated_cv", cv,
                    19));
        }
        else if (p && t)
        {
            v.addElement(new RelationProperties("", problem,
                    17));
            v.addElement(new RelationProperties("associated_task", task,
                    18));
        }
        else if (p)
        {
            v.addElement(new RelationProperties("", problem,
                    17));
        }
        else if (t && c)
        {
            v.addElement(new RelationProperties("", task,
                    18));
            v.addElement(new RelationProperties("associated_cv", cv,
                    19));
        }
        else if (t)
        {
            v.addElement(new RelationProperties("", task,
                    18));
        }
        else if (c)
        {
            v.addElement(new RelationProperties("", cv,
                    19));
        }
        return v;
    }

    /**
     * Parses the subreport form: after [/QUERY] must come a base definition tag, then any number
     * of [RELATION]name[/RELATION] pairs, each directly followed by a definition tag. Any empty or
     * missing piece makes the result null.
     */
    private Vector parseReportData(String property)
    {
        Vector v = new Vector();

        int pos = property.indexOf("[/QUERY]");
        if (pos < 0)
        {
            return null;
        }
        int qEnd = pos + "[/QUERY]".length();

        // Compares the text right after [/QUERY] with the tag, so spaces or another section
        // between them make this comparison fail.
        String rt = property.substring(qEnd, qEnd + "[PROBLEM_DEF]".length());
        int type, toPos;
        String value;
        if (rt.compareTo("[PROBLEM_DEF]") == 0)
        {
            type = 17;
            value = StringUtils.extract(property, "[PROBLEM_DEF]",
                    "[/PROBLEM_DEF]", qEnd);
            if (value.length() == 0)
            {
                return null;
            }
            pos = property.indexOf("[/PROBLEM_DEF]");
            if (pos < 0)
            {
                return null;
            }
            toPos = pos + "[/PROBLEM_DEF]".length();
        }
        else if (property.substring(qEnd, qEnd + "[TASK_DEF]".length())
                .compareTo("[TASK_DEF]") == 0)
        {
            type = 18;
            value = StringUtils.extract(property, "[TASK_DEF]", "[/TASK_DEF]",
                    qEnd);
            if (value.length() == 0)
            {
                return null;
            }
            pos = property.indexOf("[/TASK_DEF]");
            if (pos < 0)
            {
                return null;
            }
            toPos = pos + "[/TASK_DEF]".length();
        }
        else if (property.substring(qEnd, qEnd + "[OBJECT_DEF]".length())
                .compareTo("[OBJECT_DEF]") == 0)
        {
            type = 19;
            value = StringUtils.extract(property, "[OBJECT_DEF]",
                    "[/OBJECT_DEF]", qEnd);
            if (value.length() == 0)
            {
                return null;
            }
            pos = property.indexOf("[/OBJECT_DEF]");
            if (pos < 0)
            {
                return null;
            }
            toPos = pos + "[/OBJECT_DEF]".length();
        }
        else
        {
            return null;
        }

        v.addElement(new RelationProperties("", value, type));

        // Example:
        // "...[/QUERY][PROBLEM_DEF]p[/PROBLEM_DEF][RELATION]associated_task[/RELATION][TASK_DEF]t[/TASK_DEF]"
        // gives ("", p, 17) and then (associated_task, t, 18).
        while (toPos > 0 && property.indexOf("[RELATION]", toPos) >= 0)
        {
            String name = StringUtils.extract(property, "[RELATION]",
                    "[/RELATION]", toPos);
            if (name.length() == 0)
            {
                return null;
            }

            pos = property.indexOf("[/RELATION]", toPos);
            if (pos < 0)
            {
                return null;
            }
            toPos = pos + "[/RELATION]".length();
            rt = property.substring(toPos, toPos + "[PROBLEM_DEF]".length());
            if (rt.compareTo("[PROBLEM_DEF]") == 0)
            {
                type = 17;
                value = StringUtils.extract(property, "[PROBLEM_DEF]",
                        "[/PROBLEM_DEF]", toPos);
                if (value.length() == 0)
                {
                    return null;
                }
                pos = property.indexOf("[/PROBLEM_DEF]", toPos);
                if (pos < 0)
                {
                    return null;
                }
                toPos = pos + "[/PROBLEM_DEF]".length();
            }
            else if (property.substring(toPos, toPos + "[TASK_DEF]".length())
                    .compareTo("[TASK_DEF]") == 0)
            {
                type = 18;
                value = StringUtils.extract(property, "[TASK_DEF]",
                        "[/TASK_DEF]", toPos);
                if (value.length() == 0)
                {
                    return null;
                }
                pos = property.indexOf("[/TASK_DEF]", toPos);
                if (pos < 0)
                {
                    return null;
                }
                toPos = pos + "[/TASK_DEF]".length();
            }
            else if (property.substring(toPos, toPos + "[OBJECT_DEF]".length())
                    .compareTo("[OBJECT_DEF]") == 0)
            {
                type = 19;
                value = StringUtils.extract(property, "[OBJECT_DEF]",
                        "[/OBJECT_DEF]", toPos);
                if (value.length() == 0)
                {
                    return null;
                }
                pos = property.indexOf("[/OBJECT_DEF]", toPos);
                if (pos < 0)
                {
                    return null;
                }
                toPos = pos + "[/OBJECT_DEF]".length();
            }
            else
            {
                return null;
            }
            v.addElement(new RelationProperties(name, value, type));
        }
        return v;
    }
    

    /**
     * Splits s on the delimiter, using GetDelimiter() when delimiter is null, and wraps each piece
     * as an opening "[x]" tag or a closing "[/x]" tag depending on isBeginTag. Example: "A,B" with
     * "," and true gives "[A]", "[B]". An empty s gives an empty vector. A trailing delimiter adds
     * "[]" or "[/]".
     */
    private Vector parseRoles(String s, boolean isBeginTag, String delimiter)
    {
        Vector v = new Vector();
        int oldPos, newPos;
        oldPos = newPos = 0;

        if (s.length() == 0)
        {
            return v;
        }

        String delim;
        if (delimiter == null)
        {
            delim = GetDelimiter();
        }
        else
        {
            delim = delimiter;
        }

        // Each piece between delimiters becomes a tag; oldPos skips the whole delimiter, so
        // multi-character delimiters work.
        while ((newPos = s.indexOf(delim, oldPos)) != -1)
        {
            String subString = s.substring(oldPos, newPos);
            if (isBeginTag)
            {
                v.addElement("[" + subString + "]");
            }
            else
            {
                v.addElement("[/" + subString + "]");
            }
            oldPos = newPos + delim.length();
        }

        String subString = s.substring(oldPos);
        if (isBeginTag)
        {
            v.addElement("[" + subString + "]");
        }
        else
        {
            v.addElement("[/" + subString + "]");
        }

        return v;
    }

    // Entries are "key:value"; an entry without ':' maps to "LF"
    private Hashtable parseBOS(String s)
    {
        // Example with "|": "k1:v1|k2" gives k1 to v1 and k2 to LF; only the first colon splits,
        // so "k:a:b" maps k to "a:b".
        Hashtable h = new Hashtable();
        int oldPos, newPos, pos;
        oldPos = newPos = pos = 0;

        if (s.length() == 0)
        {
            return h;
        }

        while ((newPos = s.indexOf(GetDelimiter(), oldPos)) != -1)
        {
            String subString = s.substring(oldPos, newPos);
            if ((pos = subString.indexOf(":", 0)) != -1)
            {
                h.put(subString.substring(0, pos), subString
                        .substring(pos + 1));
            }
            else
            {
                h.put(subString, "LF");
            }
            // The position advances by one, which fits a one-character delimiter such as the
            // default "|".
            oldPos = newPos + 1;
        }

        String subString = s.substring(oldPos);
        if ((pos = subString.indexOf(":", 0)) != -1)
        {
            h.put(subString.substring(0, pos), subString.substring(pos + 1));
        }
        else
        {
            h.put(subString, "LF");
        }

        return h;
    }

    /**
     * Merges web roles into [CCM_ROLE]: a new CM role gets the parsed list, an existing one gains
     * only groups it lacks. Example: "a|b" and then "b|c" for the same role leaves a, b, c.
     */
    private void systemCcmRoles(String role, String value)
    {
        Hashtable ccmRoles = (Hashtable) cfgSystem.get("[CCM_ROLE]");
        if (ccmRoles == null)
        {
            Hashtable h = new Hashtable();
            h.put(role, PTUtility.parseValues(value, GetDelimiter()));
            cfgSystem.put("[CCM_ROLE]", h);
        }
        else
        {
            Vector v = (Vector) ccmRoles.get(role);

            if (v == null) // new role
            {
                ccmRoles.put(role, PTUtility.parseValues(value, GetDelimiter()));
            }
            else
            {
                for (String newGroup : PTUtility.parseValues(value,
                        GetDelimiter()))
                {
                    if (!v.contains(newGroup))
                    {
                        v.add(newGroup);
                    }
                }
            }
        }
    }

    /**
     * Returns the stored Vector itself, or null for an unknown role.
     */
    public Vector<String> GetWebRoles(String role)
    {
        return (Vector) (((Hashtable) cfgSystem.get("[CCM_ROLE]"))
                .get(role));
    }
    
    public Hashtable<String,Vector<String>> GetCcmRoles()
    {
        return (Hashtable<String,Vector<String>>) cfgSystem.get("[CCM_ROLE]");
    }

    private void SystemBOS(String value)
    {
        cfgSystem.put("[BROWSER_OS]", parseBOS(value));
    }

    private void SystemGeneratedLinks(String value)
    {
        cfgSystem.put("[GENERATED_LINKS]", value);
    }

    private void SystemDefaultHostType(String value)
    {
        cfgSystem.put("[DEFAULT_HOST_TYPE]", value);
    }

    private void SystemReportSaveLimit(String value)
    {
        cfgSystem.put("[REPORT_SAVE_LIMIT]", value);
    }

    private void systemCrstatusHyperlink(String value)
    {
        cfgSystem.put("[ENABLE_CRSTATUS_HYPERLINKS]", value);
    } // Lists Permitted Roles
	
	/* user session timeout is given in minutes and stored in milliseconds; invalid or non-positive values become 0 */
	private void SystemUserSessionTimeout(String timeout)
	{
		long lTmp;
		try
		{
			// Example: "30" gives 30 * 60000 = 1,800,000 ms; "0", "-5" and "abc" all store 0.
			lTmp = Long.parseLong(timeout);
		}
		catch (NumberFormatException e)
		{
			log.info("Invalid value for [USER_SESSION_TIMEOUT]: " + timeout + ". Integer value expected.");
			lTmp = 0;
		}

		if (lTmp <= 0)
			lTmp = 0;
		else
			lTmp = lTmp * MS_PER_MINUTE;

		cfgSystem.put("[USER_SESSION_TIMEOUT]", new Long(lTmp));
	}

	private void SystemSearchIndexTimer(String val)
	{
		cfgSystem.put("[SEARCH_INDEX_TIMER]", val);
	}

	private void SystemSearchAnalyzer(String val)
	{
		cfgSystem.put("[SEARCH_ANALYZER]", val);
	}

	private void SystemSearchNonIndexWebtypes(String val)
	{
		cfgSystem.put("[SEARCH_NON_INDEXED_WEBTYPES]", val);
	}

	
	/**
	 * Returns the report encoding table with the given name.
	 * @param name report encode table name.
	 * @return the table of the given name, or null if it is not available.
	 */
	public HashMap GetReportEncodeTable(String name)
	{
		HashMap table;
		HashMap table_entry;
		
		try
		{
			// A missing [REPORT_ENCODING] table makes the lookup throw, which is caught and gives
			// null; an unknown name gives null from the lookup itself.
			table = (HashMap) cfgSystem.get("[REPORT_ENCODING]");
			table_entry = (HashMap) table.get(name);
		}
		catch (Exception e)
		{
			log.info("ConfigFile: GetReportEncodeTable: Invalid Report Encoding Table Name: " + name);
			return null;
		}

		return table_entry;
    }

	/**
	 * Returns ROOT_USER
	 */
	public String GetRootUser()
	{
		return ((String) cfgSystem.get("[ROOT_USER]"));
	}
	
	public void SystemRootUser(String val)
	{
		cfgSystem.put("[ROOT_USER]", val);
	}
	
	public String GetRootPassword()
	{
		return ((String) cfgSystem.get("[ROOT_PASSWORD]"));
	}

	public void SystemRootPassword(String val)
	{
		cfgSystem.put("[ROOT_PASSWORD]", val);
	}

	public void SystemPTListbox(String val)
                  {
		cfgSystem.put("[PTLISTBOXDIR]", val);
	}	

	
	private void SystemStartOffload(String val)
	{	
		cfgSystem.put("[START_OFFLOAD]", val);
	}
	
	/**
	 * Boolean.valueOf of the stored text: true only for a case-insensitive "true".
	 */
	public boolean GetStartOffload()
	{
		return Boolean.valueOf( ((String)cfgSystem.get("[START_OFFLOAD]"))  ).booleanValue();
	}

	/**
	 * Seconds; values below 30 and non-numbers are replaced by "180".
	 */
	private void SystemOffloadWait(String val)
	{	
		try
		{
			int iWait = Integer.parseInt(val);
			if (iWait < 30)
			{
				log.info("Invalid value for [START_OFFLOAD_WAIT]: '" + iWait + "'. Defaulting to 180 seconds.");
				cfgSystem.put("[START_OFFLOAD_WAIT]", "180");
			}
			else
			{
				cfgSystem.put("[START_OFFLOAD_WAIT]", val);
			}
		}
		catch (Exception e)
		{
			log.info("Unusable value for [START_OFFLOAD_WAIT]: '" + val + "'. Defaulting to 180 seconds.");
			cfgSystem.put("[START_OFFLOAD_WAIT]", "180");
		}
	}
	
	/**
	 * Seconds to milliseconds: "180" gives 180,000.
	 */
	public long GetOffloadWait()
	{
		String value = ((String)cfgSystem.get("[START_OFFLOAD_WAIT]"));
		try {
			return Integer.parseInt(value) * 1000;
		}
		catch(Exception ex) {
			log.info("Unusable value for [START_OFFLOAD_WAIT]: '" + value + "'. Defaulting to 180 seconds.");
			return 180000;
		}
	}

	/**
	 * Minutes; values below 1 and non-numbers become "30", which GetActiveUserTimeout returns as
	 * 30 * 60000 = 1,800,000 ms.
	 */
	public void SystemActiveUserTimeout(String val)
	{	
		try
		{
			int iTmp = Integer.parseInt(val);
			if (iTmp < 1)
			{
				log.info("Invalid value for [ACTIVE_USER_TIMEOUT]: '" + iTmp + "'. Defaulting to 30 minutes.");
				cfgSystem.put("[ACTIVE_USER_TIMEOUT]", "30");
			}
			else
			{
				cfgSystem.put("[ACTIVE_USER_TIMEOUT]", val);
			}
		}
		catch (Exception e)
		{
			log.info("Unusable value for [ACTIVE_USER_TIMEOUT]: '" + val + "'. Defaulting to 30 minutes.");
			cfgSystem.put("[ACTIVE_USER_TIMEOUT]", "30");
		}
	}
	
	public long GetActiveUserTimeout()
	{
		String value = (String)cfgSystem.get("[ACTIVE_USER_TIMEOUT]");
		try
		{
			return Integer.parseInt(value) * MS_PER_MINUTE;
		}
		catch (Exception e)
		{
			log.info("Unusable value for [ACTIVE_USER_TIMEOUT]: '" + value + "'. Defaulting to 30 minutes.");
			return 1800000;
		}
		
	}

	/**
	 * Hours; values below 1 and non-numbers become "24", which GetMaxSessionAge converts with
	 * DateUtils.hoursToMs.
	 */
	public void SystemMaxSessionAge(String val)
	{	
		try
		{
			int iTmp = Integer.parseInt(val);
			if (iTmp < 1)
			{
				log.info("Invalid value for [MAX_SESSION_AGE]: '" + iTmp + "'. Defaulting to 24 hours.");
				cfgSystem.put("[MAX_SESSION_AGE]", "24");
			}
			else
			{
				cfgSystem.put("[MAX_SESSION_AGE]", val);
			}
		}
		catch (Exception e)
		{
			log.info("Unusable value for [MAX_SESSION_AGE]: '" + val + "'. Defaulting to 24 hours.");
			cfgSystem.put("[MAX_SESSION_AGE]", "24");
		}
	}
	
	public long GetMaxSessionAge()
	{
		String value = (String)cfgSystem.get("[MAX_SESSION_AGE]");
		try
		{
			return DateUtils.hoursToMs(Integer.parseInt(value));
		}
		catch (Exception e)
		{
			log.info("Unusable value for [MAX_SESSION_AGE]: '" + value + "'. Defaulting to 24 hours.");
			return DateUtils.hoursToMs(24L);
		}
		
	}


	public void SystemDefaultDatabase(String val)					
	{
		cfgSystem.put("[DEFAULT_DATABASE]", val);
	}

	/** @return the default Change Request database
	 */
	public String GetDefaultDatabase()				
	{
		return ((String) cfgSystem.get("[DEFAULT_DATABASE]"));
	}

	public void systemCentralCrDatabase(String value)				
	{
		cfgSystem.put("[CENTRAL_CR_DATABASE]", value);
	}

	public String getCentralCrDatabase()				
	{
		return ((String) cfgSystem.get("[CENTRAL_CR_DATABASE]"));
	}


	/**
	 * Minutes; values below 1 and non-numbers become "5", which GetSessionManagerTimer returns as
	 * 300,000 ms.
	 */
	public void SystemSessionManagerTimer(String val)
	{	
		try
		{
			int iTmp = Integer.parseInt(val);
			if (iTmp < 1)
			{
				log.info("Invalid value for [SESSION_MANAGER_TIMER]: '" + iTmp + "'. Defaulting to 5 minutes.");
				cfgSystem.put("[SESSION_MANAGER_TIMER]", "5");
			}
			else
			{
				cfgSystem.put("[SESSION_MANAGER_TIMER]", val);
			}
		}
		catch (Exception e)
		{
			log.info("Unusable value for [SESSION_MANAGER_TIMER]: '" + val + "'. Defaulting to 5 minutes.");
			cfgSystem.put("[SESSION_MANAGER_TIMER]", "5");
		}
	}
	
	public long GetSessionManagerTimer()
	{
		String value = (String)cfgSystem.get("[SESSION_MANAGER_TIMER]");
		try
		{
			return Integer.parseInt(value) * MS_PER_MINUTE;
		}
		catch (Exception e)
		{
			log.info("Unusable value for [SESSION_MANAGER_TIMER]: '" + value + "'. Defaulting to 5 minutes.");
			return 300000;
		}
		
	}

	public void SystemOptionalStartArgs(String val)
	{
		cfgSystem.put("[CCM_OPTIONAL_START_ARGS]", val);
	}
	
	/** @return the optional ccm start arguments
	 */
	public String GetOptionalStartArgs()
	{
		// Never null: an unset value reads as "".
		String val = (String) cfgSystem.get("[CCM_OPTIONAL_START_ARGS]");
		if (null == val)
			val = "";
		return val;
	}

	/**
	 * Zero retries is accepted; only negative values and non-numbers become "5".
	 */
	public void SystemRequestRetry(String val)
	{	
		try
		{
			int iTmp = Integer.parseInt(val);
			if (iTmp < 0)
			{
				log.info("Invalid value for [REQUEST_RETRY_COUNT]: '" + iTmp + "'. Defaulting to 5 retries.");
				cfgSystem.put("[REQUEST_RETRY_COUNT]", "5");
			}
			else
			{
				cfgSystem.put("[REQUEST_RETRY_COUNT]", val);
			}
		}
		catch (Exception e)
		{
			log.info("Unusable value for [REQUEST_RETRY_COUNT]: '" + val + "'. Defaulting to 5 retries.");
			cfgSystem.put("[REQUEST_RETRY_COUNT]", "5");
		}
	}
	
	public int GetRequestRetry()
	{
		String value = (String)cfgSystem.get("[REQUEST_RETRY_COUNT]");
		try
		{
			return Integer.parseInt(value);
		}
		catch (Exception e)
		{
			log.info("Unusable value for [REQUEST_RETRY_COUNT]: '" + value + "'. Defaulting to 5 retries.");
			return 5;
		}
		
	}





	//------------------------------CM Database Variables-------------------------------------
	
	//-- CCM Database table

	/** @return the configured CCM databases
	 */
	public Hashtable<String, DatabaseConfigEntry> getCcmDatabases()
	{
		Hashtable<?,?> tbl = null;
		
		// Returns the live table of databases, or null with a log when the key is missing.
		if ((tbl = (Hashtable<?,?>) cfgSystem.get("[CCM_DATABASE]")) == null)
		{
			log.info("ConfigFile: GetCcmDatabases(): Invalid Database Table");
			return null;
		}
		
		return (Hashtable<String, DatabaseConfigEntry>)tbl;
	}
	
	/**
	 * Gets the DatabaseConfigEntry associated with the given database name.
	 * @param name The name of the database; it is normalized before the lookup.
	 * @return the appropriate DatabaseConfigEntry, or null if not found.
	 */
	public DatabaseConfigEntry getCcmDatabase(String name) {
		Hashtable<?,?> tbl = null;
		
		if ((tbl = (Hashtable<?,?>) cfgSystem.get("[CCM_DATABASE]")) == null)
		{
			log.info("ConfigFile: GetCcmDatabase(): null database table");
			return null;
		}
		
		// The name is normalised with DbUtils.normalizeDbName before the lookup; the private
		// SystemCcmDatabase stores entries under getName().
		String key = DbUtils.normalizeDbName(name);
		
		if(tbl.get(key) == null) {
			return null;
		} else {
			return (DatabaseConfigEntry)tbl.get(key);
		}
		
	}
	
	/**
	 * Check if the given string represents a ccm database.
	 * @param name the potential database name to be checked
	 * @return true if it is one of the known databases
	 */
	public boolean isCcmDatabase(String name) {
		Hashtable<?,?> tbl = null;
		
		if ((tbl = (Hashtable<?,?>) cfgSystem.get("[CCM_DATABASE]")) == null)
		{
			return false;
		}
		
		// False both when no database table exists and when the normalised name is unknown.
		return tbl.get(DbUtils.normalizeDbName(name)) != null;
	}
	
	/**
	 * Builds a database entry from the text of one [CCM_DATABASE] section; the entry starts
	 * enabled unless a recorded database error has status DISABLED.
	 */
	public void SystemCcmDatabase(String val)
	{
		DatabaseConfigEntry database = new DatabaseConfigEntry();
		String value = "";
		
		value = StringUtils.extract(val,"[NAME]","[/NAME]");
		database.setName(value);
	
		value = StringUtils.extract(val,"[ALIAS]","[/ALIAS]");
		database.setAlias(value);
		
		database.setEnabled(true);
		DatabaseError dbError = ErrorUtils.getDatabaseError(database.getName());
		if (dbError != null && ErrorConstants.ErrorStatus.valueOf(dbError.getStatus()) == ErrorConstants.ErrorStatus.DISABLED)
			database.setEnabled(false);

		try
		{
			// Session ratio: a non-numeric value, including an empty one, or a value of 0 or less
			// becomes 5.
			value = StringUtils.extract(val,"[SESSION_RATIO]","[/SESSION_RATIO]");
			database.setSessionRatio(Integer.valueOf(value));
			if (database.getSessionRatio() <= 0)
				database.setSessionRatio(5);
		}
		catch (NumberFormatException e)
		{
			database.setSessionRatio(5);
		}

		
		try
		{
			// Minimum sessions: 0 is allowed; negative or non-numeric values become 0.
			value = StringUtils.extract(val,"[MIN_SESSIONS]","[/MIN_SESSIONS]");
			database.setMinSessions(Integer.valueOf(value));
			if (database.getMinSessions() < 0)
				database.setMinSessions(0);
		}
		catch (NumberFormatException e)
		{
			database.setMinSessions(0);
		}
				
		
		try
		{
			// Maximum sessions: 0 or less, or a non-numeric value, becomes 5.
			value = StringUtils.extract(val,"[MAX_SESSIONS]","[/MAX_SESSIONS]");
			database.setMaxSessions(Integer.valueOf(value));
			if (database.getMaxSessions() <= 0)
				database.setMaxSessions(5);
		}
		catch (NumberFormatException e)
		{
			database.setMaxSessions(5);
		}

		
		database.setDescription(StringUtils.extract(val,"[DESCRIPTION]","[/DESCRIPTION]"));
		database.setUid(StringUtils.extract(val,"[CCM_DATABSE_UID]","[/CCM_DATABSE_UID]"));
		
		SystemCcmDatabase(database);
	}
	
	private void SystemCcmDatabase(DatabaseConfigEntry database)
	{
		Hashtable<?,?> tbl = null;
		
		if ((tbl = (Hashtable<?,?>) cfgSystem.get("[CCM_DATABASE]")) == null)
		{	//-- Entry not found, add an entry
			tbl = new Hashtable<String,DatabaseConfigEntry>();
			cfgSystem.put("[CCM_DATABASE]", tbl);
		}
		
		// An entry with an empty name is not stored; a repeated name replaces the earlier entry.
		if (database.getName().length() > 0)
			((Hashtable<String, DatabaseConfigEntry>)tbl).put(database.getName(),database);
		
	}
	
	// GENERAL_CR_TRIGGER
	private void setGeneralCrTrigger(String gcrt)
	{
		cfgSystem.put(createBeginConfigEntry("GENERAL_CR_TRIGGER"), gcrt);
	}

	public String getGeneralCrTrigger()
	{
		return ((String) cfgSystem.get(createBeginConfigEntry("GENERAL_CR_TRIGGER")));
	}


										//-- CCM Host table

	public boolean isCcmHost(String hst)
	{
		// Exact-name lookup, without the normalisation used for databases; false when no host
		// table exists.
		Hashtable<?,?> tbl = null;
		
		if ((tbl = (Hashtable<?,?>) cfgSystem.get("[CCM_HOST]")) == null)
			return false;

		if (tbl.get(hst) == null)
			return false;
		else
			return true;
	}
	
	public Hashtable<String, HostSettings> GetCcmHosts()
	{
		Hashtable<?, ?> tbl;
		
		if ((tbl = (Hashtable<?, ?>) cfgSystem.get("[CCM_HOST]")) == null)
		{
			log.info("ConfigFile: GetCcmHosts(): Invalid Host Table");
			return null;
		}
		
		return (Hashtable<String, HostSettings>)tbl;
	}
	
	/**
	 * Reads one [CCM_HOST] section; hosts parsed from configuration are always enabled.
	 */
	public void SystemCcmHost(String val)
	{
		String name = StringUtils.extract(val,"[NAME]","[/NAME]");
		String host_type = StringUtils.extract(val,"[HOST_TYPE]","[/HOST_TYPE]");
		String max_sessions = StringUtils.extract(val,"[MAX_SESSIONS]","[/MAX_SESSIONS]");
		String description = StringUtils.extract(val,"[DESCRIPTION]","[/DESCRIPTION]");
		String priority = StringUtils.extract(val,"[PRIORITY]","[/PRIORITY]");
		String threshold = StringUtils.extract(val,"[THRESHOLD]","[/THRESHOLD]");
		String enabled = "true";

		SystemCcmHost(name,host_type,max_sessions,description,priority,threshold,enabled);
	}
	
	private void SystemCcmHost(
		String name,
		String host_type,
		String max_sessions,
		String description,
		String priority,
		String threshold,
		String enabled)
	{
		Hashtable<?,?> tbl = null;
		
		if ((tbl = (Hashtable<?,?>) cfgSystem.get("[CCM_HOST]")) == null)
		{	//-- Entry not found, add an entry
			tbl = new Hashtable<String,HostSettings>();
			cfgSystem.put("[CCM_HOST]", tbl);
		}
		
		// Hosts with an empty name are dropped; the table is still created.
		if (name.length() > 0)
		{
			HostSettings host = new HostSettings();

			try {
				int maxSess = Integer.parseInt(max_sessions);
				if (maxSess <= 0)
					max_sessions = "5";
			}
			catch(Exception ex) {
				max_sessions = "5";
			}
			
			// Priority is clamped to 1 through 10: "15" becomes "10", "0" becomes "1", and
			// non-numbers become "1". Max sessions of 0 or less becomes "5" and a threshold of 0
			// or less becomes "3".
			try {
				int iPrio = Integer.parseInt(priority);
				if (iPrio < 1)
					priority = "1";
				else if (iPrio > 10)
					priority = "10";
			}
			catch(Exception ex) {
				priority = "1";
			}
			
			try {
				int iThreshold = Integer.parseInt(threshold);
				if (iThreshold <= 0)
					threshold = "3";
			}
			catch(Exception ex) {
				threshold = "3";
			}

			// Normalises the flag text to "true" or "false".
			enabled = Boolean.valueOf(enabled).toString();
			
			host.setHostType(host_type);
			host.setMaxSessions(max_sessions);
			host.setDescription(description);
			host.setPriority(priority);
			host.setThreshold(threshold);
			host.setEnabled(enabled);
			
			((Hashtable<String, HostSettings>)tbl).put(name, host);
		}
		
	}

	/**
	 * The [ROLE] table of role name to description, or null with a log when no role was
	 * configured.
	 */
	public Hashtable GetSystemRoles()
	{
		Hashtable<?,?> tbl = null;
		
		if ((tbl = (Hashtable<?,?>) cfgSystem.get("[ROLE]")) == null)
		{
			log.info("ConfigFile: GetRoles(): Invalid Role Table");
			return null;
		}
		
		return tbl;
	}
	
	/**
	 * Joins the role names from [ROLE] with commas in Hashtable order; checkRoles splits them on
	 * the same comma.
	 */
	public String GetSystemRolesInStringFormat()
	{
		String sRoles = "";
		Enumeration <String> e = GetSystemRoles().keys();
		
		while (e.hasMoreElements())
		{
			if (sRoles.length() > 0)
				sRoles += ',';
			
			sRoles += e.nextElement();
		}
		
		return sRoles;
	}
	
	/**
	 * Records one role from a [ROLE] section: name to description in the [ROLE] table, plus its
	 * begin and end tags through AddRole. A section without a name is ignored.
	 */
	private void SystemRole(String str)
	{
		roleTable = null;
		
		if ((roleTable = (Hashtable<?,?>) cfgSystem.get("[ROLE]")) == null)
		{	//-- Entry not found, add an entry
			roleTable = new Hashtable<String,String>();
			cfgSystem.put("[ROLE]", roleTable);
		}

		String key = StringUtils.extract(str,"[NAME]","[/NAME]");
		String value = StringUtils.extract(str,"[DESCRIPTION]","[/DESCRIPTION]");
		if (key.length() > 0)
		{	
			((Hashtable<String,String>)roleTable).put(key, value);
			AddRole(key);
		}
	}

	/**
	 * Adds one find-to-replacement pair to the named encoding table. The find value must be one
	 * character or CRLF, NULL or TAB; other entries are logged and dropped, though the named table
	 * has already been created by then.
	 */
	private void SystemReportEncode(String str)
	{
		HashMap table_entry = null;
		HashMap table = null;
    
		if ((table = (HashMap) cfgSystem.get("[REPORT_ENCODING]")) == null)
		{	//-- Entry not found, add an entry
			table = new HashMap();
			cfgSystem.put("[REPORT_ENCODING]", table);
		}

		//-- check for table name 
		String key = StringUtils.extract(str,"[NAME]","[/NAME]");
	
		if ((table_entry = (HashMap) table.get(key)) == null)
		{ 
			table_entry = new HashMap();
			table.put(key, table_entry);
		}

		//-- Store table entry
		String find = StringUtils.extract(str, "[FIND_CHAR]", "[/FIND_CHAR]");
		String rep = StringUtils.extract(str, "[REPLACEMENT_TEXT]", "[/REPLACEMENT_TEXT]");

		if ((find.length() != 1) && (!find.equals("CRLF")) &&
			(!find.equals("NULL")) && (!find.equals("TAB")))
     	{
			log.info("ConfigFile: SystemReportEncode: Invalid Report Encoding Entry: " + str);
			return;
     	}
		
		table_entry.put(find, rep);
  	}

	//-- Generates the mime type based on the extension and browser
	public String GetMimeType(String type, boolean bDefault, String browser)
	{	
		// A null type gives the generic type: "binary/octet-stream" when bDefault is set, else
		// "octet-stream".
		if (type == null)
		{	
			if (bDefault)
				return "binary/octet-stream";
			else
				return "octet-stream";
		}
		
		try
		{
			// isNotIe is true when browser lacks the marker tested here; a null browser throws and
			// ends in the catch, which returns "binary/octet-stream" whatever bDefault says.
			boolean isNotIe = browser.indexOf("MSIE") < 0 ? true : false;
			Hashtable<?, ?> tbl = null;
			if ((tbl = (Hashtable<?,?>) cfgSystem.get("[MIME_TYPE]")) == null)
			{
				tbl = new Hashtable<Object, Object>();
			}
			String[] mime = null;
			//-- Retrieve entry from table
			mime = ((Hashtable<String,String[]>)tbl).get(type.toLowerCase());
		
			if (mime == null)
			{	
				if (bDefault)
					return "binary/octet-stream";
				else
					return "octet-stream";
			} 
			else
			{
				// mime[1] is the flag for browsers matched by the marker test and mime[2] the flag
				// for all others; a "false" flag for the caller's browser gives the generic type
				// instead of mime[0].
				if (mime[1].equalsIgnoreCase("false") && (isNotIe == false))
				{	
					if (bDefault)
						return "binary/octet-stream";
					else
						return "octet-stream";
				}
			
				if (mime[2].equalsIgnoreCase("false") && isNotIe == true)
				{	
					if (bDefault)
						return "binary/octet-stream";
					else
						return "octet-stream";
				}

				return mime[0];
			}
		}
		catch (Exception e)
		{
			log.info("ConfigFile: GetMimeType: Invalid Mime Type File Extension: " + type);
			return "binary/octet-stream";
		}
	}

	/**
	 * Stores one [MIME_TYPE] section under its lower-cased extension, and GetMimeType lower-cases
	 * the type it looks up, so case does not matter. Both browser flags default to "true";
	 * sections lacking an extension or content type are ignored.
	 */
	private void SystemMimeType(String str)
	{
		Hashtable<?,?> tbl = null;
		
		if ((tbl = (Hashtable<?,?>) cfgSystem.get("[MIME_TYPE]")) == null)
		{
			//-- Entry not found, add an entry
			tbl = new Hashtable<String,String[]>();
			cfgSystem.put("[MIME_TYPE]", tbl);
		}

		//-- check for file extension 
		String key = StringUtils.extract(str,"[FILE_EXTENSION]","[/FILE_EXTENSION]");
		String value = StringUtils.extract(str, "[CONTENT_TYPE]", "[/CONTENT_TYPE]");
		String Is = StringUtils.extract(str, "[INTERNET_EXPLORER]", "[/INTERNET_EXPLORER]");
		String Ns = StringUtils.extract(str, "[NETSCAPE]", "[/NETSCAPE]");

		//-- set true by default
		if (Is.length() == 0)
				Is = "true";
		if (Ns.length() == 0)
				Ns = "true";

		//-- Store table entry
		if ((key.length() > 0) && (value.length() > 0))
     	{
			String[] mime = new String[3];
			mime[0] = value;
			mime[1] = Is;
			mime[2] = Ns;
				
			//-- Store table entry, extension is stored in lower case 
			((Hashtable<String, String[]>)tbl).put(key.toLowerCase(), mime);
		}
  	}
	
	private void SystemEolDefault(String val)
	{	
		cfgSystem.put("[EOL_DEFAULT]", val);
	}

	private void SystemContentType(String val)
	{	
		cfgSystem.put("[HTML_CONTENT]", val);
	}

	private void SystemJavaStringCharSet(String val)
	{	
		cfgSystem.put("[JAVA_STRING_CHARSET]", val);
	}

	private void SystemDelimiter(String val)
	{	
		cfgSystem.put("[DELIMITER]", val);
	}
	
	/** Replaces the begin and end role tag lists parsed from the given role list
	 */
	private void SetRoles(String val)
	{
		// Both lists are rebuilt from val, so roles added earlier through AddRole are dropped.
		if (cfgSystem.containsKey("[ROLES]"))
			cfgSystem.remove("[ROLES]");
		
		if (cfgSystem.containsKey("[/ROLES]"))
			cfgSystem.remove("[/ROLES]");
		
		cfgSystem.put("[ROLES]", parseRoles(val, true, ","));
		cfgSystem.put("[/ROLES]", parseRoles(val, false, ","));
	}

	//-- returns a list of the roles
	public Vector GetRoles()
	{
		// Strips the brackets from each begin tag: "[dev]" gives "dev".
		Vector<String> list = new Vector<String>();

		Vector vBeginRoles = (Vector) cfgSystem.get("[ROLES]");
		int iSize = vBeginRoles.size();
		String sTmp;
		for (int i=0; i<iSize; i++)
		{
			sTmp = (String) vBeginRoles.elementAt(i);
			list.addElement(sTmp.substring(1, sTmp.length()-1));
		}

		return list;
	}
	
	//-- Add a role
	public void AddRole(String role)
	{
		// Adds "[role]" and "[/role]" to the begin and end lists when absent, each list checked
		// separately, so adding a role twice changes nothing and the two lists grow together.
		String begin_str = "[" + role + "]";
		String end_str = "[/" + role + "]";

		int iSize;
		String sTmp;
		Vector vBeginRoles = (Vector) cfgSystem.get("[ROLES]");
		Vector vEndRoles = (Vector) cfgSystem.get("[/ROLES]");
		boolean bFound = false;
		iSize = vBeginRoles.size();

		for (int i=0; i<iSize; i++)
		{
			sTmp = (String) vBeginRoles.elementAt(i);
			if (sTmp.equals(begin_str))
			{
				bFound = true;
				break;
			}
		}
		if (bFound == false)
			vBeginRoles.addElement(begin_str);

		bFound = false;
		iSize = vEndRoles.size();
		for (int i=0; i<iSize; i++)
		{
			sTmp = (String) vEndRoles.elementAt(i);
			if (sTmp.equals(end_str))
			{
				bFound = true;
				break;
			}
		}
		if (bFound == false)
			vEndRoles.addElement(end_str);
	}
	
	/**
	 * The live Vector; the parsers walk it alongside GetEndRoles index by index.
	 */
	public Vector GetBeginRoles()
	{
		return (Vector) cfgSystem.get("[ROLES]");
	}
	
	public Vector GetEndRoles()
	{
		return (Vector) cfgSystem.get("[/ROLES]");
	}


  //-- Miscellaneous Settings
  private void SystemMaxString(String val)
  {	cfgSystem.put("[MAX_STRING]", val);  }
  
  private void SystemMaxQuery(String val)
  {	cfgSystem.put("[MAX_QUERY]", val);  }
  
  /** Set max number of transition users
   */
  private void SystemMaxTransitionUser(String val)
  {	cfgSystem.put("[MAX_TRANSITION_USERS]", val);  }
  
  /** Set max number of threads for triggering
   */
  private void SystemMaxTriggerThreads(String val)
  {	cfgSystem.put("[MAX_TRIGGER_THREADS]", val);  }
   
	/** Set delay when encountering busy session
	 */
	private void SystemBusySessionDelay(String val)
	{	cfgSystem.put("[BUSY_SESSION_DELAY]", val);  }

	/** Set config files delay
	 */
	private void SystemConfigFilesDelay(String val)
	{	cfgSystem.put("[CONFIG_FILES_DELAY]", val);  }

	/** Set user security delay
	 */
	private void SystemUserSecurityDelay(String val)
	{	cfgSystem.put("[USER_SECURITY_DELAY]", val);  }
    private void SystemBeginWeekDay(String value)
    {
        cfgSystem.put("[BEGIN_DAY_OF_WEEK]", value);
    }
    private void SystemEndWeekDay(String value)
    {
        cfgSystem.put("[END_DAY_OF_WEEK]", value);
    }
    private void SystemListboxDefault(String value)
    {
        cfgSystem.put("[LISTBOX_DEFAULT]", value);
    }
    private void SystemSubReportLevel(String value)
    {
        cfgSystem.put("[SUBREPORT_LEVELS]", value);
    }
    private void SystemReportProfilingLevel(String value)
    {
        // The level text is stored as its Integer code from getProfilingLevel.
        int level;
        level = getProfilingLevel(value);
        cfgSystem.put("[REPORT_PROFILING_LEVEL]", new Integer(level));
    }

    /**
     * The match is case-insensitive: "LOW" gives 1, "HIGH" gives 2 and anything else gives 0.
     * value must not be null, since equalsIgnoreCase is called on it.
     */
    private int getProfilingLevel(String value)
    {
        if(value.equalsIgnoreCase("LOW"))
            return 1;
        if(value.equalsIgnoreCase("HIGH"))
            return 2;
        else
            return 0;
    }

    /**
     * Builds the user-scope keys. With no value, the built-in prefix list is split with the system
     * data's delimiter and the all-users and other-users keys are left null. Otherwise the
     * [ALL_USERS] and [OTHER_USERS] values must be among the prefixes, falling back to All and
     * Other, and are appended to the prefixes when missing.
     */
    private void SystemUserScope(String value)
    {
        String resultDefault = null;
        String resultAll = null;
        String resultOther = null;
        Vector result = null;
        if(value == null || value.length() == 0)
        {
            String defUserScopeElem = "All|A|B|C|D|E|F|G|H|I|J|K|L|M|N|O|P|Q|R|S|T|U|V|W|X|Y|Z|Other";
            result = PTUtility.parseValues(defUserScopeElem, PTUtility.getSystemData().GetDelimiter());
        } else
        {
            result = PTUtility.parseValues(StringUtils.extract(value, "[PREFIXES]", "[/PREFIXES]"), GetDelimiter());
            resultAll = StringUtils.extract(value, "[ALL_USERS]", "[/ALL_USERS]");
            // Example: prefixes "A|B" with no [ALL_USERS] or [OTHER_USERS] gives All and Other,
            // which are appended in that order after Other: A, B, Other, All.
            if(resultAll.length() == 0 || !result.contains(resultAll))
                resultAll = "All";
            resultOther = StringUtils.extract(value, "[OTHER_USERS]", "[/OTHER_USERS]");
            if(resultOther.length() == 0 || !result.contains(resultOther))
                resultOther = "Other";
            if(!result.contains(resultOther))
                result.addElement(resultOther);
            if(!result.contains(resultAll))
                result.addElement(resultAll);
        }
        // The default must be one of the prefixes; otherwise, as when it is absent, it becomes
        // All.
        resultDefault = StringUtils.extract(value, "[DEFAULT]", "[/DEFAULT]");
        if(resultDefault.length() == 0 || !result.contains(resultDefault))
            resultDefault = "All";
        cfgSystem.put("[USER_SCOPE][PREFIXES]", result);
        cfgSystem.put("[USER_SCOPE][DEFAULT]", resultDefault);
        cfgSystem.put("[USER_SCOPE][ALL_USERS]", resultAll);
        cfgSystem.put("[USER_SCOPE][OTHER_USERS]", resultOther);
    }

    private void SystemCSJavaApplet(String value)
    {
        cfgSystem.put("[CS_JAVA_APPLET]", value);
    }
    private void SystemJavaAppletRoles(String value)
    {
        cfgSystem.put("[JAVA_APPLET_ROLES]", value);
    }
    private void SystemHomePageAdminRole(String value)
    {
        cfgSystem.put("[HOME_PAGE_ADMIN_ROLE]", value);
    }
    private void SystemSubmitDateFormat(String value)
    {
        cfgSystem.put("[SUBMIT_DATE_FORMAT]", value);
    }
    private void SystemShowDateFormat(String value)
    {
        cfgSystem.put("[SHOW_DATE_FORMAT]", value);
    }
    private void SystemApiDateFormat(String value)
    {
        cfgSystem.put("[API_DATE_FORMAT]", value);
    }
    private void SystemQueryDateFormat(String value)
    {
        cfgSystem.put("[QUERY_DATE_FORMAT]", value);
    }
    private void SystemAccentJavaFormat(String value)
    {
        cfgSystem.put("[ACCENT_JAVA_DATE_FORMAT]", value);
    }
    private void SystemAccentFormat(String value)
    {
        cfgSystem.put("[ACCENT_ORIG_DATE_FORMAT]", value);
    }
    private void SystemReportsFormat(String value)
    {
        cfgSystem.put("[REPORTS_DATE_FORMAT]", value);
    }
    private void SystemAdminWindowOptions(String value)
    {
        cfgSystem.put("[ADMIN_WINDOW_OPTIONS]", value);
    }
    private void SystemUserWindowOptions(String value)
    {
        cfgSystem.put("[USER_WINDOW_OPTIONS]", value);
    }
    private void SystemReportWindowOptions(String value)
    {
        cfgSystem.put("[REPORT_WINDOW_OPTIONS]", value);
    }
    private void SystemUtilityWindowOptions(String value)
    {
        cfgSystem.put("[UTILITY_WINDOW_OPTIONS]", value);
    }
    private void SystemUtilitySmallWindowOptions(String value)
    {
        cfgSystem.put("[UTILITY_SMALL_WINDOW_OPTIONS]", value);
    }
    private void SystemFileDownloadWindowOptions(String value)
    {
        cfgSystem.put("[FILE_DOWNLOAD_WINDOW_OPTIONS]", value);
    }
    private void SystemCacheHeaders(String value)
    {
        cfgSystem.put("[CACHE_HEADERS]", value);
    }
    /**
     * Stored as a Boolean; only a case-insensitive "true" enables it. The admin-in-triggers and
     * UTF-8 setters below store Booleans the same way.
     */
    private void SystemEsd(String value)
    {
        cfgSystem.put("[ENGINE_DAEMON]", Boolean.valueOf(value));
    }
    private void SystemSupportTasks(String value)
    {
        cfgSystem.put("[SUPPORT_TASKS]", value);
    }
    private void SystemAdminInTriggers(String value)
    {
        cfgSystem.put("[INCLUDE_ADMIN_IN_TRIGGERS]", Boolean.valueOf(value));
    }
    private void SystemTriggerOutputIsUtf8(String value)
    {
        cfgSystem.put("[TRIGGER_OUTPUT_IS_UTF8]", Boolean.valueOf(value));
    }
    private void SystemDoorsServerId(String value)
    {
        cfgSystem.put("[DOORS_SERVER_ID]", value);
    }
    /**
     * Builds a new map with nine fixed message keys, each taking the text of its section, and
     * replaces the stored map.
     */
    private void systemStartupMessages(String value)
    {
        Map messages = new HashMap();
        messages.put("[DB_SESSION_NOT_ALLOWED]", new String(StringUtils.extract(value, "[DB_SESSION_NOT_ALLOWED]", "[/DB_SESSION_NOT_ALLOWED]")));
        messages.put("[DB_PROTECTED]", new String(StringUtils.extract(value, "[DB_PROTECTED]", "[/DB_PROTECTED]")));
        messages.put("[DB_OBJ_REGISTRAR_NOT_LOCATED]", new String(StringUtils.extract(value, "[DB_OBJ_REGISTRAR_NOT_LOCATED]", "[/DB_OBJ_REGISTRAR_NOT_LOCATED]")));
        messages.put("[DB_ENGINE_CONNECTION_LOST]", new String(StringUtils.extract(value, "[DB_ENGINE_CONNECTION_LOST]", "[/DB_ENGINE_CONNECTION_LOST]")));
        messages.put("[DB_SECURITY_LEVEL_NOT_OBTAINED]", new String(StringUtils.extract(value, "[DB_SECURITY_LEVEL_NOT_OBTAINED]", "[/DB_SECURITY_LEVEL_NOT_OBTAINED]")));
        messages.put("[DB_LICENSE_MANAGER_DOWN]", new String(StringUtils.extract(value, "[DB_LICENSE_MANAGER_DOWN]", "[/DB_LICENSE_MANAGER_DOWN]")));
        messages.put("[DB_INVALID_ROLE]", new String(StringUtils.extract(value, "[DB_INVALID_ROLE]", "[/DB_INVALID_ROLE]")));
        messages.put("[DB_ILLEGAL_USER_OR_ROLE]", new String(StringUtils.extract(value, "[DB_ILLEGAL_USER_OR_ROLE]", "[/DB_ILLEGAL_USER_OR_ROLE]")));
        messages.put("[DB_DOES_NOT_EXIST]", new String(StringUtils.extract(value, "[DB_DOES_NOT_EXIST]", "[/DB_DOES_NOT_EXIST]")));
        cfgSystem.put("[CM_STARTUP_MESSAGES]", messages);
    }

    private void SystemMailFile(String fileName)
    {
        cfgSystem.put("[MAIL_FILE]", fileName);
    }
    private void SystemMailAddr(String value)
    {
        cfgSystem.put("[MAIL_ADDR]", value);
    }
    private void SystemSendMail(String value)
    {
        cfgSystem.put("[SEND_MAIL]", value);
    }
    private void SystemMailProtocol(String value)
    {
        cfgSystem.put("[MAIL_PROTOCOL]", value);
    }
    private void SystemMailServer(String value)
    {
        cfgSystem.put("[MAIL_SERVER]", value);
    }
    private void SystemHostMailServer(String value)
    {
        cfgSystem.put("[HOSTMAIL_SERVER]", value);
    }
    private void SystemCfgMerges(String fileName)
    {
        // Split with the delimiter current at this point; GetCfgMerges returns the resulting
        // Vector.
        cfgSystem.put("[CFG_MERGE]", PTUtility.parseValues(fileName, GetDelimiter()));
    }
    private void SystemChartColors(String value)
    {
        cfgSystem.put("[CHART_COLORS]", value);
    }
    private void SystemChartUndefinedLabel(String value)
    {
        cfgSystem.put("[CHART_UNDEFINED_LABEL]", value);
    }
    private void SystemUserNameFormat(String value)
    {
        cfgSystem.put("[USERNAME_FORMAT]", value);
    }
    private void AllUsersThreshold(String value)
    {
        cfgSystem.put("[ALL_USERS_THRESHOLD]", value);
    }
    private void AllUsersAbsoluteLimit(String value)
    {
        cfgSystem.put("[ALL_USERS_ABS_LIMIT]", value);
    }
    private void SystemSMTPServer(String smtpServer)
    {
        cfgSystem.put("[SMTP_SERVER]", smtpServer);
    }

    private void SystemFromEmailAddr(String fromEmailAddress)
    {
        cfgSystem.put("[FROM_EMAIL_ADDRESS]", fromEmailAddress);
    }

    public void setSMTPServer(String smtpServer)
    {
        SystemSMTPServer(smtpServer);
    }

    public void setFromEmailAddr(String fromEmailAddress)
    {
        SystemFromEmailAddr(fromEmailAddress);
    }

    /**
     * Stores the flag as a Boolean; when it is not "true", audit_log.xml in the log directory is
     * deleted if present.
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
     * Boolean.valueOf: true only for a case-insensitive "true"; an unset value gives false.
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
     * 0 when the value is not a number; the log says the limit is then not enforced.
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

    public Map<String,String> getBrowseRelationFilters()
    {
        // A read-only view of the live map, so filters added later by
        // systemSetBrowseRelationFilter still show through it.
        return Collections.unmodifiableMap((Map<String,String>)cfgSystem.get("BROWSE_RELATION_FILTER"));
    }

    /**
     * One filter: the [RELATION_NAME] text maps to the [QRY_STRING] text; a repeated relation name
     * replaces its earlier query.
     */
    private void systemSetBrowseRelationFilter(String value)
    {
        String relationName = StringUtils.extract(value, createBeginConfigEntry("RELATION_NAME"), createEndConfigEntry("RELATION_NAME"));
        String queryName = StringUtils.extract(value, "[QRY_STRING]", "[/QRY_STRING]");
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
     * Joins items with delim, none before the first: [a, b] with "|" gives "a|b".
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
     * The accepted range is 1 to 100 percent; out-of-range or non-numeric values give 30.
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
     * Splits on a literal pipe, written "[|]" because split takes a regular expression and a bare
     * "|" is an empty alternation that would split between every character. Unset or empty gives a
     * new empty list; otherwise the result is a fixed-size list.
     */
    private List getSearchAttributes(String key)
    {
        String attrs = (String)cfgSystem.get(createBeginConfigEntry(key));
        if(attrs != null && attrs.length() > 0)
            return Arrays.asList(attrs.split("[|]"));
        else
            return new ArrayList();
    }
    /**
     * Stores a new attribute entry of kind 21, replacing any entry of that name.
     */
    private void NewAttribute(String name, int i, Hashtable hIn)
    {
        cfgDataAttribute.put(name, new ConfigEntry(21, name, i, hIn));
    }

    /**
     * Takes the type by name and converts it with PTUtility.getControlType.
     */
    public void NewAttribute(String name, String type, Hashtable hIn)
    {
        NewAttribute(name, PTUtility.getControlType(type), hIn);
    }
    private void NewUserProfile(String name, int controlType, boolean databaseSpecific, String baseAttribute)
    {
        cfgDataUserProfile.put(name, new ConfigEntry(56, name, controlType, databaseSpecific, baseAttribute));
    }

    public void NewUserProfile(String name, String controlType, boolean databaseSpecific, String baseAttribute)
    {
        cfgDataUserProfile.put(name, new ConfigEntry(56, name, PTUtility.getControlType(controlType), databaseSpecific, baseAttribute));
    }
    private void NewLdapMapping(String name, String ldapAttribute, String alias)
    {
        cfgDataLdapMapping.put(name, new ConfigEntry(273, name, ldapAttribute, alias));
    }
    /**
     * The values text is split with GetDelimiter; i is the section code telling what the values
     * name.
     */
    public void NewList(String name, int i, String sIn)
    {
        cfgDataList.put(name, new ConfigEntry(15, name, i, sIn, GetDelimiter()));
    }
    /**
     * Shorthand that stores an empty last-run date and an empty prompting query XML.
     */
    public void NewQuery(String name, String qryString, String template, String description)
    {
        NewQuery(name, qryString, template, description, "", "");
    }
    public void NewQuery(String name, String qryString, String template, String description, String dateLastRun, String promptingQueryXml)
    {
        cfgDataQuery.put(name, new ConfigEntry(16, name, qryString, template, description, dateLastRun, promptingQueryXml));
    }
    /**
     * Copies everything except the query, description, report data, incremental flag and increment
     * size from e. The entry is keyed by the user-facing name, not by e's configuration name.
     */
    public void NewRelReport(String name, String query, String description, Vector reportData, boolean bIncremental,  int incrementSize, ConfigEntry e)
    {
        NewRelReport(e.GetName(), name, query, description, reportData, e.GetMaxString(), e.GetMaxQuery(), e.GetExportForm(), e.GetRptTemplate(), Boolean.toString(bIncremental), Integer.toString(incrementSize), e.getStyle(), e.getCustomDisplayOrder(), e.getImagePath());
    }

    public void NewRelReport(String cfgName, String userName, String query, String description, Vector reportData, String maxString,  String maxQuery, String exportForm, String rptTemplate, String incremental, String incrementSize, String style, String customDispOrder, String imagePath)
    {
        cfgDataRelReport.put(userName, new ConfigEntry(105, cfgName, userName, query, description, reportData, maxString, maxQuery, exportForm, rptTemplate, incremental, incrementSize, style, customDispOrder, imagePath));
    }
    /**
     * The first four elements of vReportData override the attribute list, sort order, custom wslet
     * and XML content; a null element falls back to e's value, and everything else is copied from
     * e.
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
     * As the method above, but the main template comes from mainTemplateOverride instead of e.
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
        // The entry is built before the type is checked, so an unknown type throws
        // IllegalArgumentException without storing anything.
        ConfigEntry entry = new ConfigEntry(type, reportName, mainTemplate, hdrTemplate, attrTemplate, imgTemplate, groupTemplate, autoAttrTemplate, spanAttrTemplate, ftrTemplate, labelTemplate, autoLabelTemplate, attrsList, groupBy, sortOrderList, customWslet, xmlContent, GetDelimiter());
        switch(type)
        {
        case 17:
            cfgDataProblem.put(reportName, entry);
            break;

        case 18:
            cfgDataTask.put(reportName, entry);
            break;

        case 19:
            cfgDataObject.put(reportName, entry);
            break;

        default:
            throw new IllegalArgumentException((new StringBuilder("Invalid Type: ")).append(type).toString());
        }
    }
    /**
     * Public form for listboxes that are not database specific.
     */
    public void NewListBox(String name, String sValues, String sFile, String sExternal, String sFileDir, String sFromDatabase, String sDependentAttr, String sSublistbox, String sLbType)
    {
        NewListBox(name, sValues, sFile, sExternal, sFileDir, sFromDatabase, sDependentAttr, sSublistbox, sLbType, "NOT_DATABASE_SPECIFIC");
    }
    private void NewListBox(String name, String sValues, String sFile, String sExternal, String sFileDir, String sFromDatabase, String sDependentAttr, String sSublistbox, String sLbType, String sDbSpecificKey)
    {
        // Uses this instance's delimiter and charset when building the entry.
        cfgDataListBox.put(name, new ConfigEntry(11, name, sValues, sFile, sExternal, sFileDir, GetDelimiter(), sFromDatabase, sDependentAttr, sSublistbox, sLbType, GetJavaStringCharSet(), sDbSpecificKey));
    }
    /**
     * Keyed by name. The fixed "STANDARD" type and the etc directory are supplied here rather than
     * by the caller.
     */
    public void NewValueListBox(String name, String sValues, String sLabels)
    {
        cfgDataValueListBox.put(name, new ConfigEntry(71, name, sValues, sLabels, "", PTUtility.getEtcDir(), GetDelimiter(), "", "", "", "STANDARD", GetJavaStringCharSet(), "NOT_DATABASE_SPECIFIC"));
    }
    private void NewDataListBox(String name, Hashtable hIn)
    {
        cfgDataDataListBox.put(name, new ConfigEntry(10, name, hIn));
    }
    /**
     * Stores a data listbox from a single value rather than a table of lists.
     */
    public void NewDataListBox(String name, String sValue)
    {
        cfgDataDataListBox.put(name, new ConfigEntry(10, name, sValue));
    }
    /**
     * Lists inside the template are split with GetDelimiter.
     */
    public void NewTemplate(String name, Hashtable hIn, String sLoadAction, String sAttrs)
    {
        cfgDataTemplate.put(name, new ConfigEntry(14, name, hIn, sLoadAction, sAttrs, GetDelimiter()));
    }

    /**
     * Logs only outside loading, when a missing key points to a configuration gap rather than a
     * value not read yet.
     */
    private void logAsMissing(String x)
    {
        if(!isLoadingConfig)
            log.info((new StringBuilder("Missing configuration entry: ")).append(x).toString());
    }

    /**
     * Inverse of the String form below: 16 query, 13 report, 11 listbox, 15 list, 71 value
     * listbox; any other code gives "".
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
     * Exact, case-sensitive name match; unknown names give -1, which getSectionType(int) turns
     * back into "".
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
     * Wraps a bare name as an opening tag: "MAX_QUERY" gives "[MAX_QUERY]".
     */
    public static String createBeginConfigEntry(String s)
    {
        StringBuilder sb = new StringBuilder(s.length() + 2);
        sb.append("[");
        sb.append(s);
        sb.append("]");
        return sb.toString();
    }

	/**
	 * Closing tag: "MAX_QUERY" gives "[/MAX_QUERY]".
	 */
	public static String createEndConfigEntry(String token)
	{
		return new StringBuilder(token.length() + 3).append("[/").append(token).append("]").toString();
	}
/**
 * Return the type of the config entry based on the value string.
 */
 	private static int getConfigEntryType(String tag)
 	{
		  // Tags are tested in this fixed order and the first one found anywhere in the entry
		  // decides, so an entry carrying two of these tags is classified by the earlier test.
		  if (tag.indexOf("[CCM_LISTBOX]") != -1) return 11;
		  if (tag.indexOf("[CCM_VALUELISTBOX]") != -1) return 71;
		  if (tag.indexOf("[CCM_DATALISTBOX]") != -1) return 10;
		  if (tag.indexOf("[CCM_TEXT]") != -1) return 12;
		  if (tag.indexOf("[CCM_ANNOTATED_TEXT]") != -1) return 336;
		  if (tag.indexOf("[CCM_STRING]") != -1) return 6;
		  if (tag.indexOf("[CCM_TOGGLE]") != -1) return 7;
		  if (tag.indexOf("[CCM_E_SIGNATURE]") != -1) return 285;
		  if (tag.indexOf("[SUBSCRIPTION]") != -1) return 296;
		  if (tag.indexOf("[CCM_BUTTON]") != -1) return 9;
		  if (tag.indexOf("[CCM_TEMPLATE]") != -1) return 14;
		  if (tag.indexOf("[CCM_LIST]") != -1) return 15;
		  if (tag.indexOf("[CCM_QUERY]") != -1) return 16;
		  if (tag.indexOf("[CCM_REPORT]") != -1) return 13;
		  if (tag.indexOf("[CCM_PROBLEM]") != -1) return 17;
		  if (tag.indexOf("[CCM_TASK]") != -1) return 18;
		  if (tag.indexOf("[CCM_OBJECT]") != -1) return 19;
		  if (tag.indexOf("[CCM_SYSTEM]") != -1) return 20;
		  if (tag.indexOf("[CCM_ATTRIBUTE]") != -1) return 21;
		  if (tag.indexOf("[CCM_USER_PROFILE]") != -1) return 56;
		  if (tag.indexOf("[CCM_LDAP_MAPPING]") != -1) return 273;

		  // Mirrored attributes have no fixed tag of their own, so we just
		  // check whether the string starts with their begin tag.
		  if (tag.startsWith(createBeginConfigEntry("MIRRORED_ATTRIBUTE")))
			return id_MIRRORED_ATTRIBUTE;

		  // Return the item type to be unknown
		  return -1;
		}
 	/**
 	 * Return the list ConfigEntry associated with the given datalistbox.
 	 */
 	public ConfigEntry getAssociatedListEntry(String value, String user) throws MissingConfigEntryException
 	{
 		// Get the datalistbox
 		ConfigEntry datalistbox = GetDataListBoxEntry(value);
 		// Resolves the list in two steps: the data listbox picks a list name for the user through
 		// GetLists, then that name must be a list entry; either lookup failing throws
 		// MissingConfigEntryException.
 		if (datalistbox == null)
 			throw new MissingConfigEntryException("Datalistbox not found: " + value);
 		String list = datalistbox.GetLists(user);
 		ConfigEntry listentry = GetListEntry(list);
 		if (listentry == null)
 			throw new MissingConfigEntryException("List not found: " + list);
 		return listentry;
 	}
 	/**
 	 * Get the all-users threshold setting
 	 */
 	public int getAllUsersThreshold() {
		// A missing value also lands in the catch, since Integer.parseInt(null) throws
		// NumberFormatException, so the threshold then reads 250.
		try {
			return Integer.parseInt((String)cfgSystem.get("[ALL_USERS_THRESHOLD]"));
		} catch (NumberFormatException nfe) {
			PTUtility.printMemoryUsage("pt.cfg setting [ALL_USERS_THRESHOLD] was not a number. Using default of 250.");
			return 250;
		}
 	}
 	/**
 	 * Set the all-users threshold setting
 	 */
 	public void setAllUsersThreshold(int value) {
 		cfgSystem.put("[ALL_USERS_THRESHOLD]", String.valueOf(value));
 	}
 	/**
 	 * Get the all-users absolute limit setting
 	 */
 	public int getAllUsersAbsoluteLimit() {
		// Falls back to 4000 for a missing or non-numeric value.
		try {
			return Integer.parseInt((String)cfgSystem.get("[ALL_USERS_ABS_LIMIT]"));
		} catch (NumberFormatException nfe) {
			PTUtility.printMemoryUsage("pt.cfg setting [ALL_USERS_ABS_LIMIT] was not a number. Using default of 4000.");
			return 4000;
		}
 	}
 	/**
 	 * Get a value that is set in the system table. Return null
 	 * if not found.
 	 */
	public String getSystemValue(String name) {
		// Wraps the name in brackets: "MAIL_ADDR" reads "[MAIL_ADDR]". The cast allows only
		// String-valued settings; Boolean, Long, Vector or table values would throw
		// ClassCastException.
		return (String)cfgSystem.get("[" + name + "]");
	}
}
