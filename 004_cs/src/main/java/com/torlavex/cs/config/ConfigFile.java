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

/**
 * Holds parsed configuration in section tables, built from local config files, from a string sent
 * by the server, or empty over the system section.
 */
public class ConfigFile {

	static final Logger log = Logger.getLogger(ConfigFile.class);
	
    public static final String INIT_CONFIG_FILE = "init.cfg";

    //	Configuration file entry delimiters

	private static final String cfg_b_home_page_admin_role="[HOME_PAGE_ADMIN_ROLE]";
	private static final String cfg_e_home_page_admin_role="[/HOME_PAGE_ADMIN_ROLE]";

    public static final String cfg_cr_search_display_attributes = "CR_SEARCH_DISPLAY_ATTRIBUTES";
    public static final String cfg_task_search_display_attributes = "TASK_SEARCH_DISPLAY_ATTRIBUTES";
    public static final String cfg_general_cr_trigger = "GENERAL_CR_TRIGGER";
    private static final String CFG_BROWSE_VIEW_DISPLAY_STATUS_ATTRS = "BROWSE_VIEW_DISPLAY_STATUS_ATTRS";
	private static final String CFG_SEARCH_MAX_RESULTS = "SEARCH_MAX_RESULTS";
	private static final String CFG_BROWSE_RELATION_FILTER = "BROWSE_RELATION_FILTER";
	private static final String CFG_RELATION_NAME = "RELATION_NAME";
	private static final String CFG_CR_ACL_CLASSNAME = "CR_ACL_CLASSNAME";
	private static final String CFG_TASK_ACL_CLASSNAME = "TASK_ACL_CLASSNAME";
	private static final String CFG_OBJECT_ACL_CLASSNAME = "OBJECT_ACL_CLASSNAME";

	private static final String CFG_ATTACHMENT_DOWNLOAD_USE_CACHE_PATH = "ATTACHMENT_DOWNLOAD_USE_CACHE_PATH";

	private static final String CFG_ENABLE_BULK_RELATE = "ENABLE_BULK_RELATE";
	private static final String CFG_BULK_RELATE_RELATION_LIST = "BULK_RELATE_RELATION_LIST";
	
	private static final String CFG_MIRRORED_ATTRIBUTE = "MIRRORED_ATTRIBUTE";
	private static final int id_MIRRORED_ATTRIBUTE = 0x7530;
	
	private static final String CFG_SEARCH_INDEX_DIRECTORY = "SEARCH_INDEX_DIRECTORY";	

	private static final String CFG_HANDLE_DCM_EXTENDED_TEXT = "HANDLE_DCM_EXTENDED_TEXT";
	
	
	private final int configFileType;
	
	/**
	 * 60 * 1000 milliseconds.
	 */
	private static final int MS_PER_MINUTE = 60000;

	/**
	 * The references are volatile so a table swapped in by one thread is seen by others; each
	 * Hashtable synchronizes its own calls, but a multi-step read is not atomic.
	 */
	private volatile Hashtable cfgDataAttribute;
	private volatile Hashtable cfgDataUserProfile;
	private volatile Hashtable cfgDataLdapMapping;
	private volatile Hashtable cfgDataListBox;
	private volatile Hashtable cfgDataValueListBox;
	private volatile Hashtable cfgDataDataListBox;
	private volatile Hashtable cfgDataList;
	private volatile Hashtable cfgDataTemplate;
	private volatile Hashtable cfgDataQuery;		
	private volatile Hashtable cfgDataRelReport;
	private volatile Hashtable cfgSystem;	
	private volatile Hashtable cfgDataProblem;
	private volatile Hashtable cfgDataTask;
	private volatile Hashtable cfgDataObject;
	private volatile Hashtable roleTable;
	private volatile Hashtable<String, MirroredAttribute> mirroredAttributes;

	/**
	 * True only while a constructor is parsing input; every constructor ends with it false,
	 * including the early return for an empty server string.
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
		cfgSystem = PTUtility.getSystemData().CopySystemSection();
		mirroredAttributes = new Hashtable<String, MirroredAttribute>();
	}

	/**
	 * Configuration loading method - loads pt.cfg and the related configuration files.
	 * 
	 * @param fileWSConfig The filehandle of the configuration file pt.cfg.
	 */
	ConfigFile(File fileWSConfig) {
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
		cfgSystem = new Hashtable();
		mirroredAttributes = new Hashtable<String, MirroredAttribute>();
		BufferedReader reader = null;
		
		/* Load default values */
		try {
			log.info("Setting default values...");
			// Roles must be set before the files load, because the default ROLES list box at the
			// end is filled from GetRoles().
			SetRoles("");

	       	// ISO-8859-1 is one of the charsets every Java platform must support, so the fallback
	       	// cannot fail the same way.
	       	if (Charset.isSupported("windows-1252")) {
	         cfgSystem.put("[JAVA_STRING_CHARSET]","windows-1252");
	       	} else {
	       		log.info("The charset 'windows-1252' is not supported; using "
						+ "'ISO-8859-1' instead.");
	         cfgSystem.put("[JAVA_STRING_CHARSET]","ISO-8859-1");
	       	}
	        
			cfgSystem.put("[CCM_ROLE]", new Hashtable());
			cfgSystem.put("[CCM_DATABASE]", new Hashtable());
			cfgSystem.put("[CCM_HOST]", new Hashtable());
			cfgSystem.put("[START_OFFLOAD]","true");
			cfgSystem.put("[START_OFFLOAD_WAIT]","180");
			cfgSystem.put("[SESSION_MANAGER_TIMER]","5");
			cfgSystem.put("[ACTIVE_USER_TIMEOUT]","30");
			cfgSystem.put("[MAX_SESSION_AGE]","24");
			cfgSystem.put("[REQUEST_RETRY_COUNT]","5");
			cfgSystem.put("[CCM_OPTIONAL_START_ARGS]","");
			cfgSystem.put("[DEFAULT_DATABASE]","");
			cfgSystem.put(createBeginConfigEntry(cfg_general_cr_trigger),"");
			cfgSystem.put("[MAX_STRING]","");
			cfgSystem.put("[MAX_QUERY]","5000");
			cfgSystem.put("[MAIL_FILE]","");
			cfgSystem.put("[MAIL_ADDR]","");
			cfgSystem.put("[SEND_MAIL]","");
			cfgSystem.put("[MAIL_PROTOCOL]","");
			cfgSystem.put("[MAIL_SERVER]","");
			cfgSystem.put("[HOSTMAIL_SERVER]","");
			cfgSystem.put("[DELIMITER]","|");
		    // Comes after [DELIMITER] because the empty merge list is parsed with GetDelimiter().
		    cfgSystem.put("[CFG_MERGE]", PTUtility.parseValues("",GetDelimiter()));
			cfgSystem.put("[CHART_COLORS]","");
			cfgSystem.put("[CHART_UNDEFINED_LABEL]","");
			cfgSystem.put("[CACHE_HEADERS]","True");
		    cfgSystem.put("[PTLISTBOXDIR]","");
		    cfgSystem.put("[ENGINE_DAEMON]", Boolean.FALSE);
			cfgSystem.put("[SUPPORT_TASKS]","True");
			cfgSystem.put("[INCLUDE_ADMIN_IN_TRIGGERS]",Boolean.TRUE);
			cfgSystem.put("[ADMIN_AUDIT_ENABLE]",Boolean.TRUE);
			cfgSystem.put("[CM_STARTUP_MESSAGES]", new HashMap());
			cfgSystem.put("[DOORS_SERVER_ID]", "");
			cfgSystem.put("[MAX_TRANSITION_USERS]", "250");
			cfgSystem.put("[MAX_TRIGGER_THREADS]", "0");
			cfgSystem.put("[BUSY_SESSION_DELAY]", "200");
			cfgSystem.put("[CONFIG_FILES_DELAY]", "2000");
			cfgSystem.put("[USER_SECURITY_DELAY]", "3000");
			cfgSystem.put("[BEGIN_DAY_OF_WEEK]", "MONDAY");
			cfgSystem.put("[END_DAY_OF_WEEK]", "SUNDAY");			
			cfgSystem.put("[BROWSER_OS]",parseBOS(""));
			cfgSystem.put("[DEFAULT_HOST_TYPE]","hostname");
			cfgSystem.put("[GENERATED_LINKS]","absolute");
			cfgSystem.put("[REPORT_SAVE_LIMIT]","0");
			cfgSystem.put("[ENABLE_CRSTATUS_HYPERLINKS]","false");
			
			// Values are not all strings: this one is a Long, others are Boolean, Integer, HashMap
			// or Hashtable, so readers must cast to the type stored here.
			cfgSystem.put("[USER_SESSION_TIMEOUT]",new Long(0));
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
			cfgSystem.put(CFG_BROWSE_RELATION_FILTER, new HashMap());

			cfgSystem.put(CFG_SEARCH_INDEX_DIRECTORY, "");

			cfgSystem.put(CFG_ATTACHMENT_DOWNLOAD_USE_CACHE_PATH, "false");
			// These keys are built with createBeginConfigEntry, unlike the bare names at 217-224,
			// so lookups must use the same form.
			cfgSystem.put(createBeginConfigEntry(CFG_ENABLE_BULK_RELATE), "false");
			cfgSystem.put(createBeginConfigEntry(CFG_BULK_RELATE_RELATION_LIST), "");			
			cfgSystem.put(createBeginConfigEntry(CFG_HANDLE_DCM_EXTENDED_TEXT), "false");
			
			cfgSystem.put("[MAX_ADMIN_SESSIONS_PERCENT]", "30");
			cfgSystem.put("[RUN_SUBSCRIPTION_TRIGGERS_WITH_BSF]", "false");
			
			SystemUserScope("[CCM_SYSTEM][USER_SCOPE][PREFIXES]All|A|B|C|D|E|F|G|H|I|J|K|L|M|N|O|P|Q|R|S|T|U|V|W|X|Y|Z|Other[/PREFIXES][DEFAULT]All[/DEFAULT][ALL_USERS]All[/ALL_USERS][OTHER_USERS]Other[/OTHER_USERS][/USER_SCOPE][/CCM_SYSTEM]");

			// Hardcode some sections
			Hashtable entry = (Hashtable) new Hashtable();
			// These pseudo-attributes are registered before any file is read, so file entries with
			// the same names meet them already present.
			entry.put("[ALIAS]", "{BLANK}");
			NewAttribute("{BLANK}", "CCM_STRING", entry);

			entry = (Hashtable) new Hashtable();
			entry.put("[ALIAS]", "{LINE}");
			NewAttribute("{LINE}", "CCM_STRING", entry);

			entry = (Hashtable) new Hashtable();
			entry.put("[ALIAS]", "{HTML_TEXT}");
			NewAttribute("{HTML_TEXT}", "CCM_STRING", entry);

			entry = (Hashtable) new Hashtable();
			entry.put("[ALIAS]", "{BEGIN_SECTION}");
			NewAttribute("{BEGIN_SECTION}", "CCM_STRING", entry);

			entry = (Hashtable) new Hashtable();
			entry.put("[ALIAS]", "{END_SECTION}");
			NewAttribute("{END_SECTION}", "CCM_STRING", entry);
			
			entry = (Hashtable) new Hashtable();
			entry.put("[ALIAS]", "{BASELINES}");
			NewAttribute("{BASELINES}", "CCM_STRING", entry);
		} catch (Exception e) {
			// One failing default skips all the defaults after it, and loading carries on with
			// whatever was set.
			log.info("Load Configuration Data Error: " + e.getMessage());
		}
		
		/* Read the CM session user's username and password */
		try {
			log.info("Loading the username and password of the CM session user...");
			CmSessionUser cmsu = new CmSessionUser();
			SystemRootUser(cmsu.readUsername());
			SystemRootPassword(cmsu.readPassword());
			cmsu = null;
		} catch (IOException e) {
			// Loading continues without the session user's credentials if they cannot be read.
			log.info("Failed to read the username and/or password of the CM session user: " + e.getMessage());
		}
		
		/* Read the [WSCONFIG]/init.cfg file */
		File initCfgFile = new File(PTUtility.getWsconfigDir() + INIT_CONFIG_FILE);
		
		// init.cfg is optional and read before pt.cfg, so pt.cfg lines are parsed after it.
		if (initCfgFile.exists()) {
			log.info("Loading " + INIT_CONFIG_FILE + "...");
			try {
				reader = new BufferedReader(new InputStreamReader(
						new FileInputStream(PTUtility.getWsconfigDir() + INIT_CONFIG_FILE),
						GetJavaStringCharSet()));
				String s1;
				
				while ((s1 = reader.readLine()) != null) {
					// Blank lines are skipped; every other line is parsed on its own.
					if (s1.length() > 0) {
						ParseConfiguration(s1);
					}
				}
				reader.close();
			} catch (Exception e) {
				// A missing or failing file is reported only in debug mode; lines parsed before a
				// failure stay applied.
				if (PTUtility.getDebug()) {
					log.info(INIT_CONFIG_FILE + ": configuration file failed to load");
				}
			}
		}
		
		/* Read the fileWSConfig file */
		log.info("Loading pt.cfg...");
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

		// Checked only after pt.cfg and the framework files are parsed, so a value they set
		// decides whether task_framework.cfg is read.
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
		// The listbox directory comes from settings read so far, so this file must follow the ones
		// above.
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
            // Files named in CFG_MERGE are merged last, after every fixed file, through
            // MergeConfiguration rather than ParseConfiguration.
            Vector cfg_merges = GetCfgMerges();
            
            if(cfg_merges != null) {
                Enumeration enum1 = cfg_merges.elements();
                
                if(enum1.hasMoreElements()) {
                    while(enum1.hasMoreElements()) {
                        String fileName = (String)enum1.nextElement();
                        try {
                            reader = new BufferedReader(
        					new InputStreamReader(
        						new FileInputStream(PTUtility.getWsconfigDir() + fileName),
        						GetJavaStringCharSet()));
                        } catch(Exception e) {
    						log.info("Merge Custom Configuration File Failure: " + fileName);
    						log.error(e);
    						// A file that cannot be opened is logged and skipped; the remaining
    						// files are still merged.
    						continue;
                        }

						log.info("Merging custom configuration file: "
								+ fileName + "...");

						// A read failure keeps the lines merged so far and moves on to the next
						// file.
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
			NewListBox("ROLES", "", "", "", PTUtility.getEtcDir(), "", "", "", "SYSTEM");
			GetListBoxEntry("ROLES").SetValues(GetRoles());
		}

		/* We are finished loading all config files. Set isLoadingConfig = false. */
		isLoadingConfig = false;
	}
	
	/**
	 * Accepts types 1 to 7; any other value throws IllegalArgumentException before any table is
	 * set.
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

		// Unlike the other sections, these four are the tables returned by the system data, not
		// new empty ones.
		cfgDataAttribute = PTUtility.getSystemData().GetAttrSection();
		cfgDataUserProfile = PTUtility.getSystemData().GetProfileSection();
		cfgDataLdapMapping = PTUtility.getSystemData().GetLdapMappingSection();
		cfgSystem = PTUtility.getSystemData().GetSystemSection();
		
		try {
			/* nothing to load */
			if (cfgFromServer == null || cfgFromServer.length() == 0) {
				isLoadingConfig = false;
				return;
			}
			
			/* parse each piece separated by [CONTINUUS_CFG_DELIMITER] */
			String s = "[CONTINUUS_CFG_DELIMITER]";
			String cfg = null;
			int i = 0;
			int delimiterIndex;
			
			// Pieces between delimiters are parsed in order. For example,
			// "A[CONTINUUS_CFG_DELIMITER][CONTINUUS_CFG_DELIMITER]B" gives "A", "" (skipped) and
			// "B".
			while ((delimiterIndex = cfgFromServer.indexOf(s, i)) != -1) {
				cfg = cfgFromServer.substring(i, delimiterIndex);
				if (cfg.length() > 0) {
					ParseConfiguration(cfg);
				}
				// Moves past the 25-character delimiter. A delimiter found at 3 makes the next
				// search start at 28.
				i = delimiterIndex + s.length();
			}
			// The text after the last delimiter is parsed too; with no delimiter at all, the whole
			// string is one piece.
			cfg = cfgFromServer.substring(i);
			if (cfg.length() > 0) {
				ParseConfiguration(cfg);
			}
		} catch (Exception e) {
			log.info("Load Configuration Data Error: " + e.getMessage());
		}
		isLoadingConfig = false;
	}
		
}
