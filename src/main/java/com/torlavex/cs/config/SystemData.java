package com.torlavex.cs.config;

import com.torlavex.cs.acl.CrAclParser;
import com.torlavex.cs.acl.ObjectAclParser;
import com.torlavex.cs.acl.TaskAclParser;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.internal.services.types.ClusterInfo;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.session.HostSettings;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.user.UserPreferenceMgr;
import com.torlavex.cs.util.DateFormatProvider;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringProvider;
import com.torlavex.cs.util.date.CsDateFormat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * This class is the main configuration class where all values are read and
 * stored that are found in the PT configuration files (pt.cfg and the 'get'
 * files). There are several types of configuration data - per user data, shared
 * data among all users, and system data. The system data serves as defaults.
 * <p>
 * This class is also responsible for loading and initializing all security
 * classes at startup or on dynamic reload of the configuration files as well as
 * for initialization of the CM Release variable.
 * <p>
 * Methods are general in nature and can be used to read or change any of the
 * three types of configuration data (user, shared, or system) by specifying a
 * type. Several specific methods are also provided for working with each of the
 * three types of data without specifying the type.
 */

public class SystemData implements StringProvider , DateFormatProvider {
	static final Logger log = Logger.getLogger(SystemData.class);

	/**
	 * Lookup levels for the id and type parameters. Values 1 to 3 pick a level. 0 and every other
	 * value, including 4 to 7, take the default path of user, then shared, then system
	 * configuration.
	 */
	public final static int ID_NONE = 0;
	public final static int ID_USER_PROFILE = 1;
	public final static int ID_SHARED_PROFILE = 2;
	public final static int ID_SYSTEM = 3;
	public final static int ID_USER_HOME_PAGE = 4;
	public final static int ID_ADMIN_HOME_PAGE = 5;
	public final static int ID_BROWSABLE_QUERIES = 6;
	public final static int ID_ADMIN_BROWSABLE_QUERIES = 7;

	/**
	 * volatile so a configuration published by a reload is seen by all threads. Every delegating
	 * accessor below assumes it is already set.
	 */
	private volatile ConfigFile configData;
	/**
	 * Transition users per database alias. Filled lazily by getTransitionUsers and emptied on
	 * reload.
	 */
	private final ConcurrentMap<String, List<String>> transitionUsers = new ConcurrentHashMap<String, List<String>>();
	/**
	 * Holds the per-user entries under getUserCfgName keys and the single shared entry under
	 * getSharedCfgName. userConfigTimes tracks only the user entries.
	 */
	private final ConcurrentMap<String, ConfigFile> userConfigData = new ConcurrentHashMap<String, ConfigFile>();
	/**
	 * Static, so one lock covers every instance. It is held from getSharedCfgForWrite until
	 * SetSharedCfg or releaseSharedWriteLock runs on the same thread.
	 */
	private static ReentrantReadWriteLock sharedWriteLock = new ReentrantReadWriteLock();
	private volatile String loadTime;
	/**
	 * Expiry instant of the shared entry in milliseconds. The initial Long.MIN_VALUE makes the
	 * first read load.
	 */
	private long sharedTimestamp = Long.MIN_VALUE;
	/**
	 * 5 * 60 * 1000 = 300000 ms between shared reloads.
	 */
	private long sharedCacheLimit = 5 * 60 * 1000; // 5 minutes
	/**
	 * Expiry instant in milliseconds per user key.
	 */
	private final ConcurrentMap<String,Long> userConfigTimes = new ConcurrentHashMap<String, Long>();
	/**
	 * 300000 ms, the lifetime of a cached user configuration.
	 */
	private long userCacheLimit = 5 * 60 * 1000; // 5 minutes
	/**
	 * null unless initializeClusterInfo succeeded on a remote or central server.
	 */
	private ClusterInfo clusterInfo;

	/**
	 * Class constructor
	 */
	public SystemData(){
		// Stamped at construction. SetConfigurationDataLoadTime replaces it on each reload.
		loadTime = new CsDateFormat("MM/dd/yyyy hh:mm:ss").format(new Date());
	}

	/**
	 * This method returns the time when configuration data was loaded
	 *
	 * @return String - Load time
	 */
	public String GetConfigurationDataLoadTime(){
		return loadTime;
	}

	/**
	 * This method sets the time when configuration data loaded. Set to current
	 * time.
	 *
	 */
	public void SetConfigurationDataLoadTime(){
		loadTime = new CsDateFormat("MM/dd/yyyy hh:mm:ss").format(new Date());
	}

	/**
	 * This method loads cluster info file in to memory
	 *
	 */
	public void initializeClusterInfo(){
		// Only remote and central servers read cluster info. On any other server the field keeps
		// what it held, which is null on a fresh instance.
		if( ServiceLocator.getServerTypeService().isRemoteServer() || ServiceLocator.getServerTypeService().isCentralServer()) {
			try {
				// Cleared first so a failed read leaves null instead of the previous cluster info.
				clusterInfo = null;
				clusterInfo = ServerUtils.readClusterInfo();
			} catch( IOException e){
				String msg;
				if ( ServiceLocator.getServerTypeService().isRemoteServer()) {
					msg = "this remote server may not have registered with a central server or removed/unregistered permanently from the cluster. ";
				} else {
					msg = "this central server may not have a central CR database associated. ";
				}
				// The IOException is logged and not rethrown, so getClusterInfo returns null
				// afterwards.
				log.info("Failed to load cluster info, " + msg);
			}
		}
	}

	/**
	 * This method gets the cluster info
	 *
	 * @return ClusterInfo object
	 */
	public ClusterInfo getClusterInfo(){
		return clusterInfo;
	}

	/**
	 * Method to reload config files on demand. Cached user and shared
	 * configuration data and transition users are cleared.
	 *
	 * @throws Exception
	 */
	public synchronized void loadConfigurationFiles()
			throws FileNotFoundException, IOException, Exception{
		// The caches are cleared first so nothing built from the old system data survives the
		// reload. If loading then fails, the caches stay empty and the previous configData stays
		// in use.
		ClearUserConfigData();
		ClearTransitionUsers();
		loadAllConfigurationFiles();
		StringBundle.reloadAll();
		SetConfigurationDataLoadTime();
		// The ACL parsers and paths are reinitialized only after configData points at the new
		// configuration and the load time is stamped.
		CrAclParser.getInstance().reInitialize();
		TaskAclParser.getInstance().reInitialize();
		ObjectAclParser.getInstance().reInitialize();
		PTUtility.updateBaseUrl();
		ServiceLocator.enginePaths().refresh();
	}

	/**
	 * This method clears the cached lists of transition users
	 * for all databases. The lists are re-determined on the
	 * next request.
	 */
	public void ClearTransitionUsers(){
		// Each database's list is loaded again on its next getTransitionUsers call.
		transitionUsers.clear();
	}

	/*
	 * This method is one of the methods used when loading
	 * or reloading the configuration file. This method is
	 * used to clear stored user configuration data (held
	 * in the variable userConfigData).
	 *
	 */
	public void ClearUserConfigData(){
		// This also drops the cached shared entry, which shares the map. sharedTimestamp is left
		// as is, and the missing entry alone forces the next shared read to reload.
		userConfigData.clear();
		userConfigTimes.clear();
	}

	/**
	 * Resets system type data in all user config files to match new system config file
	 *
	 * @param system - Hashtable containing system section
	 * @param attrs - Hashtable containing attribute section
	 * @param users - Hashtable containing user profile section
	 * @param ldap - Hashtable containing ldap section
	 */
	public synchronized void ResetSystemSectionUserConfigData(Hashtable system,
			Hashtable attrs, Hashtable users, Hashtable ldap){

		// The cached shared entry lives in this same map, so it receives the new sections too.
		// Entries loaded later take their sections from their own parsing.
		for(ConfigFile cfg : userConfigData.values()){
			cfg.SetSystemSection(system);
			cfg.SetAttrSection(attrs);
			cfg.SetProfileSection(users);
			cfg.SetLdapMappingSection(ldap);
		}

	}

	/**
	 * This method is one of two main methods used for loading the configuration
	 * data (the other merges changes files in to main config file data). The
	 * 'loadAllConfigurationFiles' method is used to read the configuration files
	 * into memory. The ConfigFile method is invoked to call individual methods
	 * to read data in to (its) memory.
	 *
	 */
	public void loadAllConfigurationFiles() throws FileNotFoundException,
			IOException, Exception{
		// A new object is built and fully prepared before it is published. A failure in reading or
		// in loadSecurityData leaves the previous configuration in place.
		ConfigFile cfg = getAllConfigurationFiles();
		cfg.loadSecurityData();
		// configData is volatile, so once this write happens every thread sees the new object with
		// its security data already loaded.
		configData = cfg;
	}

	public ConfigFile getAllConfigurationFiles() throws Exception{
		// The directory string is used as is, so it must already end with a separator.
		String pt = PTUtility.getWsconfigDir() + "pt.cfg";
		return new ConfigFile(new File(pt));
	}

	/**
	 * This method is used to load a configuration file. Overloaded to call
	 * ConfigFile objects 'Load' method.
	 *
	 */
	public void loadConfigurationFile(String fname) throws Exception{
		// Loads into the current configData object in place. Unlike loadAllConfigurationFiles, no
		// new object is built and no caches are cleared.
		configData.Load(fname);
	}

	/**
	 * Utility method to merge all file changes into configuration data.
	 */
	public void loadMergeConfigurationFiles() throws Exception{
		// Merges into the current configData object in place rather than building a new one.
		configData.MergeLoad();
	}

	/*
	 * This method sets the system's configuration data in to the general class
	 * variable 'configData'. This class variable is used by several methods
	 * for retrieving all sorts of information used by the program.
	 *
	 */
	public void SetPTDataStruct(ConfigFile dat){
		// Replaces the system configuration as given. No security data is loaded and no user or
		// shared caches are cleared.
		configData = dat;
	}

	/*
	 * This method returns the system configuration data, namely that contained
	 * in the pt.cfg file.
	 *
	 */
	public ConfigFile GetPTDataStruct(){
		return configData;
	}

	/**
	 * This method is used to assure that cross-references (between values)
	 * inside the configuration file are valid.
	 *
	 * @return <b>true</b> if all OK, <b>false</b> if one or more cross-reference
	 * validation failed.
	 */
	public boolean CheckData(){
		return configData.CheckData();
	}

	/**
	 * Adds information for a transition user to the list.
	 *
	 * @param database - database alias
	 * @param users - List containing user names
	 */
	public void setTransitionUsers(String database, List<String> users){
		// Replaces any list already held for this database.
		transitionUsers.put(database, users);
	}

	/**
	 * Retrieves list of transition users for a given user session.
	 *
	 * @param userName - name of session user for which to get list
	 * @return List containing user names
	 */
	public List<String> getTransitionUsers(String userName){
		List<String> list;
		try {
			CcmApi api = new CcmApi();
			UserInfo info = api.GetActiveUserInfo(userName);

			// Only the exact role string Admin gets the union over all databases. That union is
			// rebuilt on each call and never cached.
			if(info.getRole().equals("Admin")){
				// building & returning one list of unique values over all
				// databases configured.
				list = new ArrayList<String>();

				for(String db : transitionUsers.keySet()){
					for(String user : transitionUsers.get(db)){
						// The first occurrence of a name is kept and later duplicates are skipped.
						// The contains check makes this quadratic in the total number of names.
						if(!list.contains(user)){
							list.add(user);
						}
					}
				}

			} else {
				String database;
				database = info.getDatabase();
				if(database == null || database.equals("")){
					log
							.info("SystemData: getTransitionUsers: Failed to get transition user data");
					// Returns null, not an empty list, when the session user has no database.
					return null;
				}
				list = transitionUsers.get(database);
	
				// On the first request for a database, the session is checked before the list is
				// loaded. The list is then cached for every later caller on that database.
				if(list == null){
					try {
						PTUtility.getSessionTable().SessionCheck(userName);
					} catch(CcmApiException ce){
						log
								.info("SystemData: getTransitionUsers: Session Error: "
										+ ce.getMessage());
						// A session failure returns null, while other failures return an empty
						// list.
						return null;
					}
					list = DbUtils.getTransUsers(userName);
					setTransitionUsers(database, list);
				}
	
			}
		} catch (Exception e){
			log
					.info("SystemData: getTransitionUsers: Failed to get transition user data");
			log.error(e);
			// Any other exception yields an empty list, which cannot be modified.
			return Collections.emptyList();
		}

		// Sorting ignores case. Example: B, a, C becomes a, B, C.
		list = new ArrayList<String>(list);
		Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
		return list;
	}

	/**
	 * This method returns the CM Release variable. This variable is used
	 * wherever CM Release information is needed. The CM Release variable is
	 * stored internally in system configuration data (note that the behavior is
	 * different with the three types of config data -- user, shared, and
	 * system).
	 *
	 * @return String CM Release release
	 */
	public String getCMRelease(){
		return configData.getCMRelease();
	}

	/**
	 * This method determines the CM Release information and resets the CM
	 * Release variable (used by PT wherever CM Release is required/needed). The
	 * CM Release information is stored internally with configuration data in
	 * the PT class --system data, not with user and shared data.
	 */
	public void initializeCMRelease(){
		String filePath = PTUtility.getCcmHome();
		// A separator is added only when missing. Example: a CCM home of /ccm or /ccm/ gives
		// /ccm/etc/release.
		if(!filePath.endsWith(PTUtility.File_Separator))
			filePath = filePath + PTUtility.File_Separator;
		filePath = filePath + "etc" + PTUtility.File_Separator + "release";

		configData.setCMRelease(PackageInstaller.ReadFile(filePath,false));
	}

	/**
	 * Key for the user and database recorded in the session info.
	 */
	private static String getUserCfgName(UserInfo ui){
		return getUserCfgName(ui.getUser(), ui.getDatabase());
	}

	/**
	 * The same string names the value in LDAP and the entry in userConfigData. Example: user u1
	 * and database db1 give _USER_CFG_u1_db1.
	 */
	private static String getUserCfgName(String username, String database){
		return "_USER_CFG_" + username + "_" + database;
	}

	/**
	 * Follows the getUserCfgName pattern for name _SHARED_PREFERENCES and database SHARED. It
	 * lives in the same map as user entries, so no real user key may equal it.
	 */
	private static String getSharedCfgName(){
		return "_USER_CFG__SHARED_PREFERENCES_SHARED";
	}

	/**
	 * This method is used to get a subreport entry without specifying type
	 *
	 * @param name - subreport name
	 * @param is_relreport - relreport type report?
	 * @param user_name - session username
	 * @param error - error object
	 * @return subreport entry
	 */
	public ConfigEntry GetSubreportItem(String name, int is_relreport,
			String user_name, PTError error){
		// id 0 selects the layered search: user, then shared, then system.
		return GetSubreportItem( name, is_relreport, user_name, 0, error );
	}

	/**
	 * This method is used to get a subreport entry using a specified type
	 *
	 * @param name - subreport name
	 * @param is_relreport - relreport type report?
	 * @param user_name - session username
	 * @param id - 0 for no type, 1 for user config, 2 for shared config, 3 for
	 * system config
	 * @param error - error object
	 * @return subreport entry
	 */
	public ConfigEntry GetSubreportItem(String name, int is_relreport,
			String user_name, int id, PTError error){
		// id 1, 2 or 3 searches only that level and returns null when the entry is absent there.
		// Any other id tries user, then shared, then system, and returns the first hit.
		// is_relreport is passed unchanged to every level.
		ConfigFile cfg = null;
		ConfigEntry value = null;
		String userName = null;
		String session_name = user_name;
		UserInfo ui = null;

		/*
		 * find out if the current user has specific settings.
		 */

		try {
			// A null, empty or unknown session leaves ui and userName null, and the exception is
			// swallowed. The user and shared levels are then skipped, so only system data can
			// answer.
			if(session_name != null && session_name.length() > 0){
				CcmApi api = new CcmApi();
				ui = api.GetActiveUserInfo(session_name);
				userName = ui.getUser();
			}
		} catch (CcmApiException e){

		}

		// The shared level uses the database from the session, not a parameter.
		switch (id){
			case ID_USER_PROFILE:

				if(null != userName){
					cfg = GetUserCfg(userName, session_name, error, false);

				}
				if(null != cfg){
					value = cfg.GetSubreportEntry(name, is_relreport);
					if(null != value){
						return value;
					}
				}

				break;
			case ID_SHARED_PROFILE:

				if(null != ui){
					cfg = getSharedCfgForRead(ui.getDatabase(), error, false);
				}
				if(null != cfg){
					value = cfg.GetSubreportEntry(name, is_relreport);
					if(null != value){
						return value;
					}
				}

				break;
			case ID_SYSTEM:
				cfg = GetPTDataStruct();

				if(null != cfg){
					value = cfg.GetSubreportEntry(name, is_relreport);
					if(null != value){
						return value;
					}
				}

				break;
			default:
				if(null != userName){
					cfg = GetUserCfg(userName, session_name, error, false);

				}
				if(null != cfg){
					value = cfg.GetSubreportEntry(name, is_relreport);
					if(null != value){
						return value;
					}
				}

				if(null != ui){
					cfg = getSharedCfgForRead(ui.getDatabase(), error, false);
				}
				if(null != cfg){
					value = cfg.GetSubreportEntry(name, is_relreport);
					if(null != value){
						return value;
					}
				}

				cfg = GetPTDataStruct();

				if(null != cfg){
					value = cfg.GetSubreportEntry(name, is_relreport);
					if(null != value){
						return value;
					}
				}
				break;
		}

		return null;
	}

	/**
	 * This method is used to get a problemreport entry without specifying type
	 *
	 * @param name - problemreport name
	 * @param user_name - session username
	 * @param error - error object
	 * @return problemreport entry
	 */
	public ConfigEntry GetProblemItem(String name, String user_name,
			PTError error){
		return GetProblemItem( name, user_name, 0, error );
	}

	/**
	 * This method is used to get a problemreport entry using a specified type
	 *
	 * @param name - problemreport name
	 * @param user_name - session username
	 * @param id - 0 for no type, 1 for user config, 2 for shared config, 3 for
	 * system config
	 * @param error - error object
	 * @return problemreport entry
	 */
	public ConfigEntry GetProblemItem(String name, String user_name, int id,
			PTError error){
		// Same session handling and search order as GetSubreportItem, looking up problem entries
		// by name.
		ConfigFile cfg = null;
		ConfigEntry value = null;
		String userName = null;
		String session_name = user_name;
		UserInfo ui = null;

		/*
		 * find out if the current user has specific settings.
		 */
		try {
			if(session_name != null && session_name.length() > 0){
				CcmApi api = new CcmApi();
				ui = api.GetActiveUserInfo(session_name);
				userName = ui.getUser();
			}
		} catch (CcmApiException e){

		}

		switch (id){
			case ID_USER_PROFILE:

				if(null != userName){
					cfg = GetUserCfg(userName, session_name, error, false);

				}
				if(null != cfg){
					value = cfg.GetProblemEntry(name);
					if(null != value){
						return value;
					}
				}

				break;
			case ID_SHARED_PROFILE:

				if(null != ui){
					cfg = getSharedCfgForRead(ui.getDatabase(), error, false);
				}
				if(null != cfg){
					value = cfg.GetProblemEntry(name);
					if(null != value){
						return value;
					}
				}

				break;
			case ID_SYSTEM:
				cfg = GetPTDataStruct();

				if(null != cfg){
					value = cfg.GetProblemEntry(name);
					if(null != value){
						return value;
					}
				}

				break;
			default:
				if(null != userName){
					cfg = GetUserCfg(userName, session_name, error, false);

				}
				if(null != cfg){
					value = cfg.GetProblemEntry(name);
					if(null != value){
						return value;
					}
				}

				if(null != ui){
					cfg = getSharedCfgForRead(ui.getDatabase(), error, false);
				}
				if(null != cfg){
					value = cfg.GetProblemEntry(name);
					if(null != value){
						return value;
					}
				}

				cfg = GetPTDataStruct();

				if(null != cfg){
					value = cfg.GetProblemEntry(name);
					if(null != value){
						return value;
					}
				}
				break;
		}

		return null;
	}

	/**
	 * This method is used to get a taskreport entry without specifying type
	 *
	 * @param name - taskreport name
	 * @param user_name - session username
	 * @param error - error object
	 * @return taskreport entry
	 */
	public ConfigEntry GetTaskItem(String name, String user_name,
			PTError error){
		return GetTaskItem( name, user_name, 0, error );
	}

	/**
	 * This method is used to get a task entry using a specified type
	 *
	 * @param name - task name
	 * @param user_name - session username
	 * @param id - 0 for no type, 1 for user config, 2 for shared config, 3 for
	 * system config
	 * @param error - error object
	 * @return taskreport entry
	 */
	public ConfigEntry GetTaskItem(String name, String user_name, int id,
			PTError error){
		// Same session handling and search order as GetSubreportItem, looking up task entries by
		// name.
		ConfigFile cfg = null;
		ConfigEntry value = null;
		String userName = null;
		String session_name = user_name;
		UserInfo ui = null;

		/*
		 * find out if the current user has specific settings.
		 */
		try {
			if(session_name != null && session_name.length() > 0){
				CcmApi api = new CcmApi();
				ui = api.GetActiveUserInfo(session_name);
				userName = ui.getUser();
			}
		} catch (CcmApiException e){

		}

		switch (id){
			case ID_USER_PROFILE:

				if(null != userName){
					cfg = GetUserCfg(userName, session_name, error, false);

				}
				if(null != cfg){
					value = cfg.GetTaskEntry(name);
					if(null != value){
						return value;
					}
				}

				break;
			case ID_SHARED_PROFILE:

				if(null != ui){
					cfg = getSharedCfgForRead(ui.getDatabase(), error, false);
				}
				if(null != cfg){
					value = cfg.GetTaskEntry(name);
					if(null != value){
						return value;
					}
				}

				break;
			case ID_SYSTEM:
				cfg = GetPTDataStruct();

				if(null != cfg){
					value = cfg.GetTaskEntry(name);
					if(null != value){
						return value;
					}
				}

				break;
			default:
				if(null != userName){
					cfg = GetUserCfg(userName, session_name, error, false);

				}
				if(null != cfg){
					value = cfg.GetTaskEntry(name);
					if(null != value){
						return value;
					}
				}

				if(null != ui){
					cfg = getSharedCfgForRead(ui.getDatabase(), error, false);
				}
				if(null != cfg){
					value = cfg.GetTaskEntry(name);
					if(null != value){
						return value;
					}
				}

				cfg = GetPTDataStruct();

				if(null != cfg){
					value = cfg.GetTaskEntry(name);
					if(null != value){
						return value;
					}
				}
				break;
		}

		return null;
	}

	/**
	 * This method is used to get an object entry without specifying type
	 *
	 * @param name - object name
	 * @param user_name - session username
	 * @param error - error object
	 * @return object entry
	 */
	public ConfigEntry GetObjectItem(String name, String user_name,
			PTError error){
		return GetObjectItem( name, user_name, 0, error );
	}

	/**
	 * This method is used to get an object entry using a specified type
	 *
	 * @param name - object name
	 * @param user_name - session username
	 * @param id - 0 for no type, 1 for user config, 2 for shared config, 3 for
	 * system config
	 * @param error - error object
	 * @return object entry
	 */
	public ConfigEntry GetObjectItem(String name, String user_name, int id,
			PTError error){
		// Same session handling and search order as GetSubreportItem, looking up object entries by
		// name.
		ConfigFile cfg = null;
		ConfigEntry value = null;
		String userName = null;
		String session_name = user_name;
		UserInfo ui = null;

		/*
		 * find out if the current user has specific settings.
		 */
		try {
			if(session_name != null && session_name.length() > 0){
				CcmApi api = new CcmApi();
				ui = api.GetActiveUserInfo(session_name);
				userName = ui.getUser();
			}
		} catch (CcmApiException e){

		}

		switch (id){
			case ID_USER_PROFILE:

				if(null != userName){
					cfg = GetUserCfg(userName, session_name, error, false);

				}
				if(null != cfg){
					value = cfg.GetObjectEntry(name);
					if(null != value){
						return value;
					}
				}

				break;
			case ID_SHARED_PROFILE:

				if(null != ui){
					cfg = getSharedCfgForRead(ui.getDatabase(), error, false);
				}
				if(null != cfg){
					value = cfg.GetObjectEntry(name);
					if(null != value){
						return value;
					}
				}

				break;
			case ID_SYSTEM:
				cfg = GetPTDataStruct();

				if(null != cfg){
					value = cfg.GetObjectEntry(name);
					if(null != value){
						return value;
					}
				}

				break;
			default:
				if(null != userName){
					cfg = GetUserCfg(userName, session_name, error, false);

				}
				if(null != cfg){
					value = cfg.GetObjectEntry(name);
					if(null != value){
						return value;
					}
				}

				if(null != ui){
					cfg = getSharedCfgForRead(ui.getDatabase(), error, false);
				}
				if(null != cfg){
					value = cfg.GetObjectEntry(name);
					if(null != value){
						return value;
					}
				}

				cfg = GetPTDataStruct();

				if(null != cfg){
					value = cfg.GetObjectEntry(name);
					if(null != value){
						return value;
					}
				}
				break;
		}

		return null;
	}

	/**
	 * This method is used to get an query entry without specifying type
	 *
	 * @param name - query name
	 * @param user_name - session username
	 * @param error - error object
	 * @return query entry
	 */
	public ConfigEntry GetQueryItem(String name, String user_name,
			PTError error){
		return GetQueryItem( name, user_name, 0, error );
	}

	/**
	 * This method is used to get an query entry using a specified type
	 *
	 * @param name - query name
	 * @param user_name - session username
	 * @param id - 0 for no type, 1 for user config, 2 for shared config, 3 for
	 * system config
	 * @param error - error object
	 * @return query entry
	 */
	public ConfigEntry GetQueryItem(String name, String user_name, int id,
			PTError error){
		// Same session handling and search order as GetSubreportItem, looking up query entries by
		// name.
		ConfigFile cfg = null;
		ConfigEntry value = null;
		String userName = null;
		String session_name = user_name;
		UserInfo ui = null;

		/*
		 * find out if the current user has specific settings.
		 */
		try {
			if(session_name != null && session_name.length() > 0){
				CcmApi api = new CcmApi();
				ui = api.GetActiveUserInfo(session_name);
				userName = ui.getUser();
			}
		} catch (CcmApiException e){

		}

		switch (id){
			case ID_USER_PROFILE:

				if(null != userName){
					cfg = GetUserCfg(userName, session_name, error, false);

				}
				if(null != cfg){
					value = cfg.GetQueryEntry(name);
					if(null != value){
						return value;
					}
				}

				break;
			case ID_SHARED_PROFILE:

				if(null != ui){
					cfg = getSharedCfgForRead(ui.getDatabase(), error, false);
				}
				if(null != cfg){
					value = cfg.GetQueryEntry(name);
					if(null != value){
						return value;
					}
				}

				break;
			case ID_SYSTEM:
				cfg = GetPTDataStruct();

				if(null != cfg){
					value = cfg.GetQueryEntry(name);
					if(null != value){
						return value;
					}
				}

				break;
			default:
				if(null != userName){
					cfg = GetUserCfg(userName, session_name, error, false);

				}
				if(null != cfg){
					value = cfg.GetQueryEntry(name);
					if(null != value){
						return value;
					}
				}

				if(null != ui){
					cfg = getSharedCfgForRead(ui.getDatabase(), error, false);
				}
				if(null != cfg){
					value = cfg.GetQueryEntry(name);
					if(null != value){
						return value;
					}
				}

				cfg = GetPTDataStruct();

				if(null != cfg){
					value = cfg.GetQueryEntry(name);
					if(null != value){
						return value;
					}
				}
				break;
		}

		return null;
	}

	/**
	 * This method is used to get an DataListBox entry without specifying type
	 *
	 * @param name - DataListBox name
	 * @param user_name - session username
	 * @param error - error object
	 * @return DataListBox entry
	 */
	public ConfigEntry GetDataListBoxItem(String name, String user_name,
			PTError error){
		return GetDataListBoxItem( name, user_name, 0, error );
	}

	/**
	 * This method is used to get an DataListBox entry using a specified type
	 *
	 * @param name - DataListBox name
	 * @param user_name - session username
	 * @param id - 0 for no type, 1 for user config, 2 for shared config, 3 for
	 * system config
	 * @param error - error object
	 * @return DataListBox entry
	 */
	public ConfigEntry GetDataListBoxItem(String name, String user_name,
			int id, PTError error){
		// id 1 or 3 searches only that level. id 0 tries user, then shared, then system, and
		// returns the first hit. Without a usable session only system data can answer.
		ConfigFile cfg = null;
		ConfigEntry value = null;
		String userName = null;
		String session_name = user_name;
		UserInfo ui = null;

		/*
		 * find out if the current user has specific settings.
		 */
		try {
			if(session_name != null && session_name.length() > 0){
				CcmApi api = new CcmApi();
				ui = api.GetActiveUserInfo(session_name);
				userName = ui.getUser();
			}
		} catch (CcmApiException e){

		}

		switch (id){
			case ID_USER_PROFILE:

				if(null != userName){
					cfg = GetUserCfg(userName, session_name, error, false);

				}
				if(null != cfg){
					value = cfg.GetDataListBoxEntry(name);
					if(null != value){
						return value;
					}
				}

				break;
			case ID_SHARED_PROFILE:

				if(null != ui){
					cfg = getSharedCfgForRead(ui.getDatabase(), error, false);
				}
				if(null != cfg){
					value = cfg.GetDataListBoxEntry(name);
					if(null != value){
						return value;
					}
				}

			case ID_SYSTEM:
				cfg = GetPTDataStruct();

				if(null != cfg){
					value = cfg.GetDataListBoxEntry(name);
					if(null != value){
						return value;
					}
				}

				break;
			default:
				if(null != userName){
					cfg = GetUserCfg(userName, session_name, error, false);

				}
				if(null != cfg){
					value = cfg.GetDataListBoxEntry(name);
					if(null != value){
						return value;
					}
				}

				if(null != ui){
					cfg = getSharedCfgForRead(ui.getDatabase(), error, false);
				}
				if(null != cfg){
					value = cfg.GetDataListBoxEntry(name);
					if(null != value){
						return value;
					}
				}

				cfg = GetPTDataStruct();

				if(null != cfg){
					value = cfg.GetDataListBoxEntry(name);
					if(null != value){
						return value;
					}
				}
				break;
		}

		return null;
	}

	/**
	 * This method returns a template entry from configuration data. For
	 * example, to get information for a submit, a get is required from
	 * configuration data. Several other methods also use this method returns
	 * various types of template information without specifying type
	 *
	 * @param name - template name
	 * @param user_name - session username
	 * @param error - error object
	 * @return template entry
	 */
	public ConfigEntry GetTemplateItem(String name, String user_name,
			PTError error){
		return GetTemplateItem( name, user_name, 0, error );
	}

	/**
	 * This method returns a template entry from configuration data. For
	 * example, to get information for a submit, a get is required from
	 * configuration data. Several other methods also use this method returns
	 * various types of template information using a specified type
	 *
	 * @param name - template name
	 * @param user_name - session username
	 * @param id - 0 for no type, 1 for user config, 2 for shared config, 3 for
	 * system config
	 * @param error - error object
	 * @return template entry
	 */
	public ConfigEntry GetTemplateItem(String name, String user_name, int id,
			PTError error){
		// Same session handling and search order as GetSubreportItem, looking up template entries
		// by name.
		ConfigFile cfg = null;
		ConfigEntry value = null;
		String userName = null;
		String session_name = user_name;
		UserInfo ui = null;

		/*
		 * find out if the current user has specific settings.
		 */

		try {
			if(session_name != null && session_name.length() > 0){
				CcmApi api = new CcmApi();
				ui = api.GetActiveUserInfo(session_name);
				userName = ui.getUser();
			}
		} catch (CcmApiException e){

		}

		switch (id){
			case ID_USER_PROFILE:

				if(null != userName){
					cfg = GetUserCfg(userName, session_name, error, false);

				}
				if(null != cfg){
					value = cfg.GetTemplateEntry(name);
					if(null != value){
						return value;
					}
				}

				break;
			case ID_SHARED_PROFILE:

				if(null != ui){
					cfg = getSharedCfgForRead(ui.getDatabase(), error, false);
				}
				if(null != cfg){
					value = cfg.GetTemplateEntry(name);
					if(null != value){
						return value;
					}
				}

				break;
			case ID_SYSTEM:
				cfg = GetPTDataStruct();

				if(null != cfg){
					value = cfg.GetTemplateEntry(name);
					if(null != value){
						return value;
					}
				}

				break;
			default:
				if(null != userName){
					cfg = GetUserCfg(userName, session_name, error, false);

				}
				if(null != cfg){
					value = cfg.GetTemplateEntry(name);
					if(null != value){
						return value;
					}
				}

				if(null != ui){
					cfg = getSharedCfgForRead(ui.getDatabase(), error, false);
				}
				if(null != cfg){
					value = cfg.GetTemplateEntry(name);
					if(null != value){
						return value;
					}
				}

				cfg = GetPTDataStruct();

				if(null != cfg){
					value = cfg.GetTemplateEntry(name);
					if(null != value){
						return value;
					}
				}
				break;
		}

		return null;
	}

	/**
	 * This method is used to get an list entry without specifying type
	 *
	 * @param name - list name
	 * @param user_name - session username
	 * @param error - error object
	 * @return list entry
	 */
	public ConfigEntry GetListItem(String name, String user_name,
			PTError error){
		return GetListItem( name, user_name, 0, error );
	}

	/**
	 * This method is used to get an list entry using a specified type
	 *
	 * @param name - list name
	 * @param user_name - session username
	 * @param id - 0 for no type, 1 for user config, 2 for shared config, 3 for
	 * system config
	 * @param error - error object
	 * @return list entry
	 */
	public ConfigEntry GetListItem(String name, String user_name, int id,
			PTError error){
		// Same session handling and search order as GetSubreportItem, looking up list entries by
		// name.
		ConfigFile cfg = null;
		ConfigEntry value = null;
		String userName = null;
		String session_name = user_name;
		UserInfo ui = null;

		/*
		 * find out if the current user has specific settings.
		 */
		try {
			if(session_name != null && session_name.length() > 0){
				CcmApi api = new CcmApi();
				ui = api.GetActiveUserInfo(session_name);
				userName = ui.getUser();
			}
		} catch (CcmApiException e){

		}

		switch (id){
			case ID_USER_PROFILE:

				if(null != userName){
					cfg = GetUserCfg(userName, session_name, error, false);

				}
				if(null != cfg){
					value = cfg.GetListEntry(name);
					if(null != value){
						return value;
					}
				}

				break;
			case ID_SHARED_PROFILE:

				if(null != ui){
					cfg = getSharedCfgForRead(ui.getDatabase(), error, false);
				}
				if(null != cfg){
					value = cfg.GetListEntry(name);
					if(null != value){
						return value;
					}
				}

				break;
			case ID_SYSTEM:
				cfg = GetPTDataStruct();

				if(null != cfg){
					value = cfg.GetListEntry(name);
					if(null != value){
						return value;
					}
				}

				break;
			default:
				if(null != userName){
					cfg = GetUserCfg(userName, session_name, error, false);

				}
				if(null != cfg){
					value = cfg.GetListEntry(name);
					if(null != value){
						return value;
					}
				}

				if(null != ui){
					cfg = getSharedCfgForRead(ui.getDatabase(), error, false);
				}
				if(null != cfg){
					value = cfg.GetListEntry(name);
					if(null != value){
						return value;
					}
				}

				cfg = GetPTDataStruct();

				if(null != cfg){
					value = cfg.GetListEntry(name);
					if(null != value){
						return value;
					}
				}
				break;
		}

		return null;
	}

	/**
	 * This method is used to get an relreport entry without specifying type
	 *
	 * @param name - relreport name
	 * @param user_name - session username
	 * @param error - error object
	 * @return relreport entry
	 */
	public ConfigEntry GetRelReportItem(String name, String user_name,
			PTError error){
		return GetRelReportItem( name, user_name, 0, error );
	}

	/**
	 * This method is used to get an relreport entry using a specified type
	 *
	 * @param name - relreport name
	 * @param user_name - session username
	 * @param id - 0 for no type, 1 for user config, 2 for shared config, 3 for
	 * system config
	 * @param error - error object
	 * @return relreport entry
	 */
	public ConfigEntry GetRelReportItem(String name, String user_name, int id,
			PTError error){
		// Same session handling and search order as GetSubreportItem, looking up relreport entries
		// by name.
		ConfigFile cfg = null;
		ConfigEntry value = null;
		String userName = null;
		String session_name = user_name;
		UserInfo ui = null;

		/*
		 * find out if the current user has specific settings.
		 */
		try {
			if(session_name != null && session_name.length() > 0){
				CcmApi api = new CcmApi();
				ui = api.GetActiveUserInfo(session_name);
				userName = ui.getUser();
			}
		} catch (CcmApiException e){

		}

		switch (id){
			case ID_USER_PROFILE:

				if(null != userName){
					cfg = GetUserCfg(userName, session_name, error, false);

				}
				if(null != cfg){
					value = cfg.GetRelReportEntry(name);
					if(null != value){
						return value;
					}
				}

				break;
			case ID_SHARED_PROFILE:

				if(null != ui){
					cfg = getSharedCfgForRead(ui.getDatabase(), error, false);
				}
				if(null != cfg){
					value = cfg.GetRelReportEntry(name);
					if(null != value){
						return value;
					}
				}

				break;
			case ID_SYSTEM:
				cfg = GetPTDataStruct();

				if(null != cfg){
					value = cfg.GetRelReportEntry(name);
					if(null != value){
						return value;
					}
				}

				break;
			default:
				if(null != userName){
					cfg = GetUserCfg(userName, session_name, error, false);

				}
				if(null != cfg){
					value = cfg.GetRelReportEntry(name);
					if(null != value){
						return value;
					}
				}

				if(null != ui){
					cfg = getSharedCfgForRead(ui.getDatabase(), error, false);
				}
				if(null != cfg){
					value = cfg.GetRelReportEntry(name);
					if(null != value){
						return value;
					}
				}

				cfg = GetPTDataStruct();

				if(null != cfg){
					value = cfg.GetRelReportEntry(name);
					if(null != value){
						return value;
					}
				}
				break;
		}

		return null;
	}

	//**********************************************************

	/**
	 * This method is used to get an report cfg object without specifying type
	 *
	 * @param name - report name
	 * @param user_name - session username
	 * @param error - error object
	 * @return report cfg object
	 */
	public ConfigFile GetReportCfg(String name, String user_name,
			PTError error){
		return GetReportCfg( name, user_name, 0, error );
	}

	/**
	 * This method is used to get an report cfg objectusing a specified type
	 *
	 * @param name - report name
	 * @param user_name - session username
	 * @param id - 0 for no type, 1 for user config, 2 for shared config, 3 for
	 * system config
	 * @param error - error object
	 * @return report cfg object
	 */
	public ConfigFile GetReportCfg(String name, String user_name, int id,
			PTError error){
		// Returns the ConfigFile in which a relreport named name is found, not the entry itself.
		// Search order and id handling match GetRelReportItem.
		ConfigFile cfg = null;
		ConfigEntry value = null;
		String userName = null;
		String session_name = user_name;
		UserInfo ui = null;

		/*
		 * find out if the current user has specific settings.
		 */
		try {
			if(session_name != null && session_name.length() > 0){
				CcmApi api = new CcmApi();
				ui = api.GetActiveUserInfo(session_name);
				userName = ui.getUser();
			}
		} catch (CcmApiException e){

		}

		switch (id){
			case ID_USER_PROFILE:

				if(null != userName){
					cfg = GetUserCfg(userName, session_name, error, false);

				}
				if(null != cfg){
					// The entry is used only as a found test; the level's ConfigFile is what is
					// returned.
					value = cfg.GetRelReportEntry(name);
					if(null != value){
						return cfg;
					}
				}

				break;
			case ID_SHARED_PROFILE:

				if(null != ui){
					cfg = getSharedCfgForRead(ui.getDatabase(), error, false);
				}
				if(null != cfg){
					value = cfg.GetRelReportEntry(name);
					if(null != value){
						return cfg;
					}
				}

				break;
			case ID_SYSTEM:
				cfg = GetPTDataStruct();

				if(null != cfg){
					value = cfg.GetRelReportEntry(name);
					if(null != value){
						return cfg;
					}
				}

				break;
			default:
				if(null != userName){
					cfg = GetUserCfg(userName, session_name, error, false);

				}
				if(null != cfg){
					value = cfg.GetRelReportEntry(name);
					if(null != value){
						return cfg;
					}
				}

				if(null != ui){
					cfg = getSharedCfgForRead(ui.getDatabase(), error, false);
				}
				if(null != cfg){
					value = cfg.GetRelReportEntry(name);
					if(null != value){
						return cfg;
					}
				}

				cfg = GetPTDataStruct();

				if(null != cfg){
					value = cfg.GetRelReportEntry(name);
					if(null != value){
						return cfg;
					}
				}
				break;
		}

		return null;
	}

	/**
	 * This method is used to get an valuelistbox entry without specifying type
	 *
	 * @param name - valuelistbox name
	 * @param user_name - session username
	 * @param error - error object
	 * @return valuelistbox entry
	 */
	public ConfigEntry GetValueListBoxItem(String name, String user_name,
			PTError error){
		return GetValueListBoxItem( name, user_name, 0, error );
	}

	/**
	 * This method is used to get an valuelistbox entry using a specified type
	 *
	 * @param name - valuelistbox name
	 * @param user_name - session username
	 * @param id - 0 for no type, 1 for user config, 2 for shared config, 3 for
	 * system config
	 * @param error - error object
	 * @return valuelistbox entry
	 */
	public ConfigEntry GetValueListBoxItem(String name, String user_name,
			int id, PTError error){
		// Same session handling and search order as GetSubreportItem, looking up valuelistbox
		// entries by name.
		ConfigFile cfg = null;
		ConfigEntry value = null;
		String userName = null;
		String session_name = user_name;
		UserInfo ui = null;

		/*
		 * find out if the current user has specific settings.
		 */
		try {
			if(session_name != null && session_name.length() > 0){
				CcmApi api = new CcmApi();
				ui = api.GetActiveUserInfo(session_name);
				userName = ui.getUser();
			}
		} catch (CcmApiException e){

		}

		switch (id){
			case ID_USER_PROFILE:

				if(null != userName){
					cfg = GetUserCfg(userName, session_name, error, false);

				}
				if(null != cfg){
					value = cfg.GetValueListBoxEntry(name);
					if(null != value){
						return value;
					}
				}

				break;
			case ID_SHARED_PROFILE:

				if(null != ui){
					cfg = getSharedCfgForRead(ui.getDatabase(), error, false);
				}
				if(null != cfg){
					value = cfg.GetValueListBoxEntry(name);
					if(null != value){
						return value;
					}
				}

				break;
			case ID_SYSTEM:
				cfg = GetPTDataStruct();

				if(null != cfg){
					value = cfg.GetValueListBoxEntry(name);
					if(null != value){
						return value;
					}
				}

				break;
			default:
				if(null != userName){
					cfg = GetUserCfg(userName, session_name, error, false);

				}
				if(null != cfg){
					value = cfg.GetValueListBoxEntry(name);
					if(null != value){
						return value;
					}
				}

				if(null != ui){
					cfg = getSharedCfgForRead(ui.getDatabase(), error, false);
				}
				if(null != cfg){
					value = cfg.GetValueListBoxEntry(name);
					if(null != value){
						return value;
					}
				}

				cfg = GetPTDataStruct();

				if(null != cfg){
					value = cfg.GetValueListBoxEntry(name);
					if(null != value){
						return value;
					}
				}
				break;
		}

		return null;
	}

	/**
	 * This method is used to get an listbox entry without specifying type
	 *
	 * @param name - listbox name
	 * @param user_name - session username
	 * @param error - error object
	 * @return listbox entry
	 */
	public ConfigEntry GetListBoxItem(String name, String user_name,
			PTError error){
		return GetListBoxItem( name, user_name, 0, error );
	}

	/**
	 * This method is used to get an listbox entry using a specified type
	 *
	 * @param name - listbox name
	 * @param user_name - session username
	 * @param id - 0 for no type, 1 for user config, 2 for shared config, 3 for
	 * system config
	 * @param error - error object
	 * @return listbox entry
	 */
	public ConfigEntry GetListBoxItem(String name, String user_name, int id,
			PTError error){
		// id 1 or 3 searches only that level. id 0 tries user, then shared, then system, and
		// returns the first hit. Without a usable session only system data can answer.
		ConfigFile cfg = null;
		ConfigEntry value = null;
		String userName = null;
		String session_name = user_name;
		UserInfo ui = null;

		/*
		 * find out if the current user has specific settings.
		 */
		try {
			if(session_name != null && session_name.length() > 0){
				CcmApi api = new CcmApi();
				ui = api.GetActiveUserInfo(session_name);
				userName = ui.getUser();
			}
		} catch (CcmApiException e){

		}

		switch (id){
			case ID_USER_PROFILE:

				if(null != userName){
					cfg = GetUserCfg(userName, session_name, error, false);

				}
				if(null != cfg){
					value = cfg.GetListBoxEntry(name);
					if(null != value){
						return value;
					}
				}

				break;
			case ID_SHARED_PROFILE:

				if(null != ui){
					cfg = getSharedCfgForRead(ui.getDatabase(), error, false);
				}
				if(null != cfg){
					value = cfg.GetListBoxEntry(name);
					if(null != value){
						return value;
					}
				}

			case ID_SYSTEM:
				cfg = GetPTDataStruct();

				if(null != cfg){
					value = cfg.GetListBoxEntry(name);
					if(null != value){
						return value;
					}
				}

				break;
			default:
				if(null != userName){
					cfg = GetUserCfg(userName, session_name, error, false);

				}
				if(null != cfg){
					value = cfg.GetListBoxEntry(name);
					if(null != value){
						return value;
					}
				}

				if(null != ui){
					cfg = getSharedCfgForRead(ui.getDatabase(), error, false);
				}
				if(null != cfg){
					value = cfg.GetListBoxEntry(name);
					if(null != value){
						return value;
					}
				}

				cfg = GetPTDataStruct();

				if(null != cfg){
					value = cfg.GetListBoxEntry(name);
					if(null != value){
						return value;
					}
				}
				break;
		}

		return null;
	}

	/**
	 * This method is used to get an (ConfigEntry) attribute item from
	 * configuration data without specifying type
	 *
	 * @param name - attribute name
	 * @param user_name - session username
	 * @param error - error object
	 * @return attribute entry
	 */
	public ConfigEntry GetAttributeItem(String name, String user_name,
			PTError error){
		return GetAttributeItem( name, user_name, 0, error );
	}

	/**
	 * This method is used to get an (ConfigEntry) attribute item from
	 * configuration data using a specified type
	 *
	 * @param name - attribute name
	 * @param user_name - session username
	 * @param id - 0 for no type, 1 for user config, 2 for shared config, 3 for
	 * system config
	 * @param error - error object
	 * @return attribute entry
	 */
	public ConfigEntry GetAttributeItem(String name, String user_name, int id,
			PTError error){
		// Same session handling and search order as GetSubreportItem, looking up attribute entries
		// by name. GetAttributeEntry, by contrast, reads system data only.
		ConfigFile cfg = null;
		ConfigEntry value = null;
		String userName = null;
		String session_name = user_name;
		UserInfo ui = null;

		/*
		 * find out if the current user has specific settings.
		 */
		try {
			if(session_name != null && session_name.length() > 0){
				CcmApi api = new CcmApi();
				ui = api.GetActiveUserInfo(session_name);
				userName = ui.getUser();
			}
		} catch (CcmApiException e){

		}

		switch (id){
			case ID_USER_PROFILE:

				if(null != userName){
					cfg = GetUserCfg(userName, session_name, error, false);

				}
				if(null != cfg){
					value = cfg.GetAttributeEntry(name);
					if(null != value){
						return value;
					}
				}

				break;
			case ID_SHARED_PROFILE:

				if(null != ui){
					cfg = getSharedCfgForRead(ui.getDatabase(), error, false);
				}
				if(null != cfg){
					value = cfg.GetAttributeEntry(name);
					if(null != value){
						return value;
					}
				}

				break;
			case ID_SYSTEM:
				cfg = GetPTDataStruct();

				if(null != cfg){
					value = cfg.GetAttributeEntry(name);
					if(null != value){
						return value;
					}
				}

				break;
			default:
				if(null != userName){
					cfg = GetUserCfg(userName, session_name, error, false);

				}
				if(null != cfg){
					value = cfg.GetAttributeEntry(name);
					if(null != value){
						return value;
					}
				}

				if(null != ui){
					cfg = getSharedCfgForRead(ui.getDatabase(), error, false);
				}
				if(null != cfg){
					value = cfg.GetAttributeEntry(name);
					if(null != value){
						return value;
					}
				}

				cfg = GetPTDataStruct();

				if(null != cfg){
					value = cfg.GetAttributeEntry(name);
					if(null != value){
						return value;
					}
				}
				break;
		}

		return null;
	}

	//*********************************************************************************
	/**
	 * This method is used to get an (ConfigEntry) user profile item from
	 * configuration data without specifying type
	 *
	 * @param name - user profile name
	 * @param user_name - session username
	 * @param error - error object
	 * @return user profile entry
	 */
	public ConfigEntry GetUserProfileItem(String name, String user_name,
			PTError error){
		return GetUserProfileItem( name, user_name, 0, error );
	}

	/**
	 * This method is used to get an (ConfigEntry) user profile item from
	 * configuration data using a specified type
	 *
	 * @param name - user profile name
	 * @param user_name - session username
	 * @param id - 0 for no type, 1 for user config, 2 for shared config, 3 for
	 * system config
	 * @param error - error object
	 * @return user profile entry
	 */
	public ConfigEntry GetUserProfileItem(String name, String user_name,
			int id, PTError error){
		// Same session handling and search order as GetSubreportItem, looking up user profile
		// entries by name.
		ConfigFile cfg = null;
		ConfigEntry value = null;
		String userName = null;
		String session_name = user_name;
		UserInfo ui = null;

		/*
		 * find out if the current user has specific settings.
		 */
		try {
			if(session_name != null && session_name.length() > 0){
				CcmApi api = new CcmApi();
				ui = api.GetActiveUserInfo(session_name);
				userName = ui.getUser();
			}
		} catch (CcmApiException e){

		}

		switch (id){
			case ID_USER_PROFILE:

				if(null != userName){
					cfg = GetUserCfg(userName, session_name, error, false);

				}
				if(null != cfg){
					value = cfg.GetUserProfileEntry(name);
					if(null != value){
						return value;
					}
				}

				break;
			case ID_SHARED_PROFILE:

				if(null != ui){
					cfg = getSharedCfgForRead(ui.getDatabase(), error, false);
				}
				if(null != cfg){
					value = cfg.GetUserProfileEntry(name);
					if(null != value){
						return value;
					}
				}

				break;
			case ID_SYSTEM:
				cfg = GetPTDataStruct();

				if(null != cfg){
					value = cfg.GetUserProfileEntry(name);
					if(null != value){
						return value;
					}
				}

				break;
			default:
				if(null != userName){
					cfg = GetUserCfg(userName, session_name, error, false);

				}
				if(null != cfg){
					value = cfg.GetUserProfileEntry(name);
					if(null != value){
						return value;
					}
				}

				if(null != ui){
					cfg = getSharedCfgForRead(ui.getDatabase(), error, false);
				}
				if(null != cfg){
					value = cfg.GetUserProfileEntry(name);
					if(null != value){
						return value;
					}
				}

				cfg = GetPTDataStruct();

				if(null != cfg){
					value = cfg.GetUserProfileEntry(name);
					if(null != value){
						return value;
					}
				}
				break;
		}

		return null;
	}

	//***************************************************************************
	/**
	 * This method returns a user configuration. Overloaded.
	 * The <code>GetUserCfg</code> method is the overloaded method.
	 *
	 * @param session_name - session name
	 * @param error - This error variable contains any errors raised during load
	 * of data from LDAP. The number and content of error messages depend on the
	 * user data.
	 * @return User configuration file
	 */
	public synchronized ConfigFile GetCfg(String session_name, String database,
			PTError error, boolean notifyListeners){
		// Type 0 takes the layered user, shared, system path and never takes the write lock.
		return GetCfg( session_name, database, 0, error, notifyListeners, false );
	}

	/**
	 * This method returns a user configuration. Overloaded.
	 * The <code>GetUserCfg</code> method is the overloaded method.
	 *
	 * @param session_name - session name
	 * @param error - This error variable contains any errors raised during load
	 * of data from LDAP. The number and content of error messages depend on the
	 * user data.
	 * @param notifyListeners - if true, cached data is bypassed and reloaded
	 * @param forWrite - Requires a set call to get back
	 *
	 * @return User configuration file
	 */
	public synchronized ConfigFile GetCfg(String session_name, String database,
			PTError error, boolean notifyListeners, boolean forWrite){

		// Type 0 never reaches the write path, so forWrite has no effect through this overload.
		return GetCfg( session_name, database, 0, error, notifyListeners, forWrite );
	}

	/**
	 * This method returns a user configuration. Overloaded.
	 * The <code>GetUserCfg</code> method is the overloaded method.
	 *
	 * @param session_name - session name
	 * @param type - 0 for no type, 1 for user config, 2 for shared config, 3
	 * for system config
	 * @param error - This error variable contains any errors raised during load
	 * of data from LDAP. The number and content of error messages depend on the
	 * user data.
	 * @return User configuration file
	 */
	public synchronized ConfigFile GetCfg(String session_name, String database,
			int type, PTError error, boolean notifyListeners){
		// Read-only form; forWrite is false.
		return GetCfg( session_name, database, type, error, notifyListeners, false );
	}

	/**
	 * This method returns a user configuration. Overloaded.
	 * The <code>GetUserCfg</code> method is the overloaded method.
	 *
	 * @param session_name - session name
	 * @param database - database alias
	 * @param type - 0 for no type, 1 for user config, 2 for shared config, 3
	 * for system config
	 * @param error - This error variable contains any errors raised during load
	 * of data from LDAP. The number and content of error messages depend on the
	 * user data.
	 * @param notifyListeners - if true, cached data is bypassed and reloaded
	 * @return User configuration file
	 */
	public ConfigFile GetCfg(String session_name, String database,
			int type, PTError error, boolean notifyListeners, boolean forWrite){
		// Returns a whole ConfigFile for a level rather than one entry. Type 1 needs a usable
		// session. Type 2 and the default path use the database argument, not the session's
		// database, so shared data is reached even without a session.
		ConfigFile cfg = null;
		String userName = null;
		UserInfo ui = null;

		/*
		 * find out if the current user has a specific configuration setting.
		 */
		try {
			// A null, empty or unknown session leaves userName null. The exception is swallowed,
			// and the user level is then skipped.
			if(session_name != null && session_name.length() > 0){
				CcmApi api = new CcmApi();
				ui = api.GetActiveUserInfo(session_name);
				userName = ui.getUser();
			}
		} catch (CcmApiException e){

		}

		/*
		 * Perform task
		 */
		switch (type){
			case ID_USER_PROFILE:

				if(null != userName){

					cfg = GetUserCfg(userName, session_name, error,
							notifyListeners);
				}
				if(null != cfg){
					return cfg;
				}

				break;
			case ID_SHARED_PROFILE:

				// With forWrite, the caller holds the static shared write lock and gets a private
				// copy. It must finish with SetCfg with a null session, SetSharedCfg, or
				// releaseSharedWriteLock. Other types ignore forWrite.
				if(forWrite){
					cfg = getSharedCfgForWrite(database, error);
				} else {
					cfg = getSharedCfgForRead(database, error, notifyListeners);
				}
				if(null != cfg){
					return cfg;
				}

				break;
			case ID_SYSTEM:
				cfg = GetPTDataStruct();

				if(null != cfg){
					return cfg;
				}

				break;
			default:
				if(null != userName){

					cfg = GetUserCfg(userName, session_name, error,
							notifyListeners);
				}
				if(null != cfg){
					return cfg;
				}

				// The default path always reads shared data for reading, even when forWrite is
				// set.
				cfg = getSharedCfgForRead(database, error, notifyListeners);

				if(null != cfg){
					return cfg;
				}

				cfg = GetPTDataStruct();

				if(null != cfg){
					return cfg;
				}
				break;
		}

		return null;
	}

	/**
	 * Expiry instant in milliseconds for a user key. Returns Long.MIN_VALUE when none is recorded,
	 * so the caller treats the entry as expired.
	 */
	private synchronized long getUserTimeoutTime(String userCfgName){
		Long l = userConfigTimes.get(userCfgName);
		if(l == null){
			return Long.MIN_VALUE;
		} else {
			return l.longValue();
		}
	}

	/**
	 * This method in the overloaded method and gets information for a specific
	 * user. Data is synchronized.
	 *
	 * @param name - username
	 * @param session_name - session name for user
	 * @param error - error object
	 * @param notifyListeners - if true, cached data is bypassed and reloaded
	 * @return ConfigFile
	 */
	public synchronized ConfigFile GetUserCfg(String name,
			String session_name, PTError error, boolean notifyListeners){
		String cfg_data;
		String value;
		ConfigFile cfg = null;

		// Gives a cache hit only when an entry exists, its expiry is still in the future, and
		// notifyListeners is false. Returns null only when an exception occurs, such as an unknown
		// session. An LDAP load failure still yields an empty configuration and flags error.
		try {
			CcmApi api = new CcmApi();
			UserInfo ui = api.GetActiveUserInfo(session_name);
			// The database comes from the session, not from the name argument.
			String database = ui.getDatabase();

			// Example: user u1 with a session on database db1 uses key _USER_CFG_u1_db1.
			String userCfgName = getUserCfgName(name, database);

			cfg = userConfigData.get(userCfgName);

			// A key with no recorded time gets Long.MIN_VALUE. That is always at or below the
			// current time, so the entry reloads.
			long cacheTime = getUserTimeoutTime(userCfgName);

			if(cfg == null || cacheTime <= System.currentTimeMillis()
					|| notifyListeners){
				cfg_data = "";

				/**
				 * load user preferences from ldap
				 */
				Hashtable table = new Hashtable();
				table.put(userCfgName, "");
				Boolean good = UserPreferenceMgr.getUserLdapInfoCached(name,
						session_name, table);
				if(good.booleanValue()){
					value = (String) table.get(userCfgName);
					cfg_data = (null != value) ? value : "";
				} else {
					// The empty cfg_data is still parsed and cached for the full period. Until
					// then, lookups for this user fall through to shared and system data.
					error.appendMessage("Failed to load user configuration data");
					error.setGeneralError();
				}

				cfg = new ConfigFile(
						1,
						cfg_data);

				// Example: loaded at t, the entry is reused until t + 300000 ms. A call at exactly
				// that instant reloads, because the test uses <=.
				cacheTime = System.currentTimeMillis() + userCacheLimit;
				userConfigTimes.put(userCfgName, cacheTime);
				userConfigData.put(userCfgName, cfg);

			}

			return cfg;

		} catch (Exception e){
			// The failure is only logged, and callers receive null.
			log
					.info("SystemData: GetUserCfg: Failed to get user configuration data: "
							+ e.getMessage(), e);
		}

		return null;
	}

	/**
	 * This method is used to get shared configuration data from LDAP. Caches
	 * shared profile according to timestamp and refresh/notify condition.
	 *
	 * @param database - database alias
	 * @param error - error object
	 * @param notifyListeners - if true, cached data is bypassed and reloaded
	 * @return ConfigFile
	 */
	public ConfigFile getSharedCfgForRead(String database, PTError error,
			boolean notifyListeners){
		ConfigFile cfg = null;
		try {
			String userCfgName = getSharedCfgName();

			cfg = userConfigData.get(userCfgName);
			// The shared cache key is the same for every database, so the database argument only
			// matters when a reload happens. The entry is reloaded when it is missing, when its
			// expiry has passed, or when notifyListeners is set.
			if(cfg == null || sharedTimestamp < System.currentTimeMillis()
					|| notifyListeners){
				cfg = getSharedCfgFromLdap(database, error, false);
			}
		} catch (Exception e){
			log
					.info("SystemData: getSharedCfgForRead: Failed to get shared configuration data: "
							+ e.getMessage());
			// Any failure yields null. The lookup methods treat null as no shared level and move
			// on to system data.
			return null;
		}
		return cfg;
	}

	/**
	 * This method is used to get shared configuration data from LDAP. Acquires
	 * the shared write lock, which is released by SetSharedCfg or
	 * releaseSharedWriteLock, and sets the shared timestamp
	 *
	 * @param database - database alias
	 * @param error - error object
	 * @return ConfigFile
	 */
	public ConfigFile getSharedCfgForWrite(String database, PTError error){
		// The static write lock is taken before the LDAP read and is still held when this returns.
		// The caller must finish on this same thread with SetSharedCfg, which releases it in its
		// finally block, or with releaseSharedWriteLock. The lock is reentrant, so each call adds
		// one hold that needs its own release.
		sharedWriteLock.writeLock().lock();
		// Readers never take this lock, so getSharedCfgForRead is not blocked while a writer holds
		// it.
		return getSharedCfgFromLdap(database, error, true);
	}

	/**
	 * Always reads fresh from LDAP through a database admin session, then replaces the cached
	 * shared entry and restarts its expiry. This happens for reads and writes alike.
	 */
	private ConfigFile getSharedCfgFromLdap(String database, PTError error,
			boolean forWrite){
		String userCfgName = getSharedCfgName();
		String session_name = new CcmApi().activateDatabaseAdmin(database);

		ConfigFile cfg = userConfigData.get(userCfgName);
		ConfigFile cfgWrite = null;

		String cfg_data = "";
		String value;

		Hashtable table = new Hashtable();
		table.put(userCfgName, "");
		// Shared data is stored under the pseudo user _SHARED_PREFERENCES. The table is seeded
		// with the wanted key, and after a good result the value is read back from that key. A
		// missing value counts as an empty string.
		Boolean good = UserPreferenceMgr.getUserLdapInfoCached(
				"_SHARED_PREFERENCES", session_name, table);
		if(good.booleanValue()){
			value = (String) table.get(userCfgName);
			cfg_data = (null != value) ? value : "";
		} else {
			// On failure the error is flagged, but an empty configuration is still built and
			// cached below. Lookups at the shared level then find nothing until the entry expires
			// or is reloaded.
			error.appendMessage("Failed to load shared configuration data");
			error.setGeneralError();
		}

		cfg = new ConfigFile(2,
				cfg_data);

		// A writer gets its own ConfigFile parsed from the same data. Edits to it do not show in
		// the cached read copy until SetSharedCfg stores it.
		if(forWrite){
			cfgWrite = new ConfigFile(
					2,
					cfg_data);
		}

		// Example: loaded at time t, the shared entry is reused until t + 300000 ms (5 * 60 *
		// 1000), and reloaded on the first read after that.
		sharedTimestamp = System.currentTimeMillis() + sharedCacheLimit;
		userConfigData.put(userCfgName, cfg);

		return forWrite ? cfgWrite : cfg;
	}

	/**
	 * This method is used to release the shared write lock
	 *
	 */
	public void releaseSharedWriteLock(){
		// This does nothing when the current thread does not hold the write lock. That lets
		// SetSharedCfg call it on every exit, even for a caller that never took the lock.
		if(sharedWriteLock.isWriteLockedByCurrentThread()){
			sharedWriteLock.writeLock().unlock();
		}
	}

	/**
	 * This method sets the user configuration data. Overloaded.
	 * <p>
	 * The <code>SetUserCfg</code> method is the overloaded method.
	 *
	 * @param session_name - session name
	 * @param error - error object
	 * @param cfg - configuration data
	 * @return Boolean
	 */
	public synchronized boolean SetCfg(String session_name, PTError error,
			ConfigFile cfg){
		try {
			// A null session selects the shared configuration. Any other session saves to that
			// session user's own configuration.
			if(session_name != null){

				String user = null;
				CcmApi api = new CcmApi();

				user = api.GetActiveUserInfo(session_name).getUser();

				return SetUserCfg(user, session_name, error, cfg);
			}
			// When this path came from GetCfg with forWrite, SetSharedCfg also releases the shared
			// write lock.
			return SetSharedCfg(error, cfg);

		} catch (Exception e){
			log
					.info("SystemData: SetCfg: Failed to save configuration data: "
							+ e.getMessage());
			return (false);
		}
	}

	/**
	 * This method updates user settings in LDAP. Existing configuration data is
	 * replaced.
	 *
	 * @param name - username
	 * @param session_name - session name for user making request
	 * @param error - object to store error message
	 * @param cfg - ConfigFile object
	 * @return boolean
	 */
	public synchronized boolean SetUserCfg(String name, String session_name,
			PTError error, ConfigFile cfg){
		try {
			CcmApi api = new CcmApi();

			// The key pairs the given name with the session's database, so the same user's
			// preferences on other databases are not touched.
			String database = api.GetActiveUserInfo(session_name).getDatabase();
			/*
			 * prepare string list as argument for LDAP
			 */
			String cfg_data = cfg.CfgData2DelimitedString("[CONTINUUS_CFG_DELIMITER]");

			// Only LDAP is written here. A cached entry for this key stays in use until it expires
			// or a caller passes notifyListeners to GetUserCfg.
			Hashtable table = new Hashtable();
			table.put("user", name);
			table.put(getUserCfgName(name, database), cfg_data);

			if(PTUtility.getDebug()){
				log.info("SystemData: SetUserCfg: Saving user configuration data");
			}
			String good = UserPreferenceMgr.setUserLdapInfo(name, table,
					error);

			if(null == good){

				error.appendMessage("Failed to save user configuration data");
				error.setGeneralError();
				return (false);
			}
			return true;

		} catch (Exception e){
			log
					.info("SystemData: SetUserCfg: Failed to save user configuration data: "
							+ e.getMessage());
			return (false);
		}

	}

	/**
	 * This method is used to update shared configuration data in LDAP.
	 * Existing data is replaced. Cache is immediately updated
	 *
	 * @param error - error object
	 * @param cfg - ConfigFile object
	 * @return boolean
	 */
	public synchronized boolean SetSharedCfg(PTError error, ConfigFile cfg){
		try {
			// Same pseudo user and key as getSharedCfgFromLdap, so the next shared read finds what
			// was saved here.
			String name = "_SHARED_PREFERENCES";

			String cfg_data = cfg.CfgData2DelimitedString("[CONTINUUS_CFG_DELIMITER]");

			Hashtable table = new Hashtable();
			table.put("user", name);
			String shared_cfg = getSharedCfgName();
			table.put(shared_cfg, cfg_data);

			if(PTUtility.getDebug()){
				log
						.info("SystemData: SetSharedCfg: Saving shared configuration data");
			}
			String good = UserPreferenceMgr.setUserLdapInfo(name, table,
					error);

			if(null == good){
				error
						.appendMessage("Failed to save shared configuration data");
				error.setGeneralError();
				return (false);
			}

			// The cache is updated only after LDAP accepted the data. The caller's own object
			// becomes the cached read copy, so changes the caller makes to it afterwards show up
			// in reads.
			sharedTimestamp = System.currentTimeMillis() + sharedCacheLimit;
			userConfigData.put(shared_cfg, cfg);
			return true;

		} catch (Exception e){
			log
					.info("SystemData: SetSharedCfg: Failed to save shared configuration data: "
							+ e.getMessage());
			return (false);
		} finally {
			// Runs on success, on a failed save and on an exception, so a writer's lock is never
			// left held once SetSharedCfg is reached.
			releaseSharedWriteLock();
		}

	}

	/**
	 * Removes current user preferences from cache and removes cache
	 *
	 * @param ui
	 */
	public void releaseUserCfg(UserInfo ui){
		// Only the entry for the session's current database is removed. Cached entries for the
		// same user on other databases stay.
		String userCfgName = getUserCfgName(ui);

		userConfigData.remove(userCfgName);
		userConfigTimes.remove(userCfgName);
		try {
			// The user's preferences are also dropped from the LDAP cache. A NamingException there
			// is only logged, and the in-memory removal still stands.
			LdapCacheService.deletePreferences(ui.getUser(), false);

		} catch (NamingException e){
			log.info("Failed to delete user preferences from Ldap Cache");
		}
	}

	/**
	 * This method returns the on load action for a TEMPLATE. The <CODE>
	 * GetTemplateEntry() </CODE> method is called (without specifying the
	 * user), the returned information is parsed and the on load action is
	 * returned back to the calling method.
	 *
	 * @param name - TEMPLATE name
	 * @return on load action
	 */
	public int getTemplateOnloadAction(String name){
		// Reads system configuration only. A missing template is logged and gives -1.
		ConfigEntry cfg = GetTemplateEntry(name);
		if(null != cfg){
			return (PTUtility.getActionType(cfg.GetLoadAction()));
		}
		NotFoundInConfig("getTemplateOnloadAction(" + name + ")");
		return -1;
	}

	/**
	 * This method is used to get an attribute item from configuration data.
	 * This method differs from the other methods in that the configuration file
	 * used is the system's (the system's configuration file) (the pt.cfg file).
	 *
	 * @param name - attribute name
	 * @return attribute entry
	 */
	public ConfigEntry GetAttributeEntry(String name){
		return configData.GetAttributeEntry(name);
	}

	/**
	 * This method is used to get an user profile item when policies require
	 * attribute in Find PR or in header. This method differs from the other
	 * methods in that the configuration file used is the system's
	 * (the system's configuration file) (the pt.cfg file).
	 *
	 * @param name - user profile name
	 * @return user profile entry
	 */
	public ConfigEntry GetUserProfileEntry(String name){
		return configData.GetUserProfileEntry(name);
	}

	public MirroredAttribute getMirroredAttribute(String attrKey) {
		return configData.getMirroredAttribute(attrKey);
	}
	public List<MirroredAttribute> getMirroredAttributes() {
		return configData.getMirroredAttributes();
	}

	/**
	 * This method is used to get an LDAP mapping item when policies require
	 * attribute in Find PR or in header. This method differs from the other
	 * methods in that the configuration file used is the system's
	 * (the system's configuration file) (the pt.cfg file).
	 *
	 * @param name - LDAP mapping name
	 * @return LDAP mapping entry
	 */
	public ConfigEntry GetLdapMappingEntry(String name){
		return configData.GetLdapMappingEntry(name);
	}

	/**
	 * This method is used to get an LDAP alias item when policies require
	 * attribute in Find PR or in header. This method differs from the other
	 * methods in that the configuration file used is the system's
	 * (the system's configuration file) (the pt.cfg file).
	 *
	 * @param name - attribute name
	 * @return attribute entry
	 */
	public ConfigEntry GetLdapAliasEntry(String name){
		return configData.GetLdapAliasEntry(name);
	}

	/**
	 * This method is used to get a template file from configuration data. For
	 * example, to get a specific JSP file for the Find PR screen.
	 *
	 * @param name - template name
	 * @param file - filename
	 * @return template file as string
	 */
	public String getTemplateFile(String name, String file){
		// Reads system configuration only. A missing template is logged and gives null.
		ConfigEntry cfg = GetTemplateEntry(name);
		if(null != cfg){
			return cfg.GetFile(file);
		}
		NotFoundInConfig("getTemplateFile(" + name + ")");
		return null;
	}

	/**
	 * This method returns the content of a LISTBOX
	 *
	 * @param name - LISTBOX name
	 * @return LISTBOX content
	 */
	public ConfigEntry GetListBoxEntry(String name){
		return configData.GetListBoxEntry(name);
	}

	/**
	 * This method returns the values of the LIFECYCLES LISTBOX.
	 *
	 * @return <code>Vector</code> - the lifecycles
	 */
	public Vector GetLifecycles(){
		try {
			// A missing LIFECYCLES entry makes cfg null, so the size call throws. The catch turns
			// that, or any other failure, into an empty Vector and a log line.
			ConfigEntry cfg = configData.GetListBoxEntry("LIFECYCLES");
			Vector v = new Vector();
			int i, size;
			size = cfg.SizeValues();
			for(i = 0; i < size; i++){
				v.addElement(cfg.GetValuebyIndex(i));
			}
			return (v);
		} catch (Exception e){
			NotFoundInConfig("GetLifecycles(LIFECYCLES)");
			return (new Vector());
		}
	}

	/**
	 * This method is used to retrieve the contents of a valid LifecycleStates
	 * LISTBOX
	 *
	 * @param name - LISTBOX
	 * @return Vector - the LISTBOX contents
	 */
	public Vector GetLifecycleStates(String name){
		try {
			// Example: name dev reads the listbox LIFECYCLE_STATES_dev. A missing entry gives an
			// empty Vector.
			ConfigEntry cfg = configData.GetListBoxEntry("LIFECYCLE_STATES_"
					+ name);
			Vector v = new Vector();
			int i, size;
			size = cfg.SizeValues();
			for(i = 0; i < size; i++){
				// Each element is what PTUtility.parseValues returns for one value split on ':',
				// not the raw string.
				v.addElement(PTUtility
						.parseValues(cfg.GetValuebyIndex(i), ":"));
			}
			return (v);
		} catch (Exception e){
			NotFoundInConfig("GetLifecycleStates(LIFECYCLE_STATES_" + name
					+ ")");
			return (new Vector());
		}
	}

	/**
	 * This method is used to retrieve contents of a valid LifecycleTransition
	 * LISTBOX
	 *
	 * @param name - LISTBOX
	 * @return Vector - LISTBOX contents
	 */
	public Vector GetLifecycleTransitions(String name){
		try {
			// Example: name dev reads LIFECYCLE_TRANSITIONS_dev. A missing entry gives an empty
			// Vector.
			ConfigEntry cfg = configData
					.GetListBoxEntry("LIFECYCLE_TRANSITIONS_" + name);
			Vector v = new Vector();
			int i, size;
			size = cfg.SizeValues();
			for(i = 0; i < size; i++){
				v.addElement(PTUtility
						.parseValues(cfg.GetValuebyIndex(i), ":"));
			}
			return (v);
		} catch (Exception e){
			NotFoundInConfig("GetLifecycleTransitions(LIFECYCLE_TRANSITIONS_"
					+ name + ")");
			return (new Vector());
		}
	}

	/**
	 * This method is used to get the UID for a database
	 *
	 * @param database - the database string (registry key)
	 * @return database UID
	 * @throws NullPointerException
	 */
	public String getDatabaseUID(String database) throws NullPointerException{
		// null and empty names fail at once with a NullPointerException carrying a message.
		if(database == null || database.length() == 0){
			NullPointerException npe = new NullPointerException(
					"Missing database name");
			throw npe;
		}
		return getCcmDatabase(database).getUid();
	}

	/**
	 * This method is used to get the UID for a database, or "db_lookup_error"
	 * if the lookup fails
	 *
	 * @param database - the database string (registry key)
	 * @throws NullPointerException
	 */
	public String getDatabaseID(String database) throws NullPointerException{
		try {
			// Any exception gives the marker string db_lookup_error instead of being thrown.
			return getCcmDatabase(database).getUid();
		} catch (Exception e){
			return "db_lookup_error";
		}
	}

	public String getDatabaseAlias(String database){
		try {
			// Any exception gives an empty string.
			return getCcmDatabase(database).getAlias();
		} catch (Exception e){
			return "";
		}

	}

	public String getSystemValue(String label){
		return configData.getSystemValue(label);
	}

	/**
	 *
	 * @return threshold number indicating how many users make "All Users"
	 * available
	 */
	public int getAllUsersThreshold(){
		return configData.getAllUsersThreshold();
	}

	/**
	 *
	 * @return limit number indicating hard limit for how many users can be
	 * selected
	 */
	public int getAllUsersAbsoluteLimit(){
		return configData.getAllUsersAbsoluteLimit();
	}

	/**
	 *
	 * @param threshold Threshold number to use
	 */
	public void setAllUsersThreshold(int threshold){
		// Changes the current configData object only. loadAllConfigurationFiles builds a new one
		// from the files.
		configData.setAllUsersThreshold(threshold);
	}

	/**
	 * This method retrieves a parent from database
	 *
	 * @param name - LISTBOX name
	 * @return database parent query
	 */
	public ConfigEntry GetListBoxParent(String name){
		return configData.GetListBoxParent(name);
	}

	/**
	 * Enumerates LISTBOXes from data
	 *
	 * @return All LISTBOX keys (use in GetListBoxEntry)
	 */
	public Enumeration EnumListBox(){
		return configData.EnumListBox();
	}

	/**
	 * This method retrieves a VALUELISTBOX from configuration data.
	 *
	 * @param name - VALUELISTBOX name
	 * @return Configuration data for the VALUELISTBOX
	 */
	public ConfigEntry GetValueListBoxEntry(String name){
		return configData.GetValueListBoxEntry(name);
	}

	/**
	 * This method is used to get a valid source attribute listing
	 *
	 * @return A valid source attribute from valuelistbox
	 */
	public ConfigEntry GetSourceAttributes(){
		return configData.GetValueListBoxEntry("SOURCE_ATTRIBUTES");
	}

	/**
	 * This method is used to get a valid task source attribute
	 *
	 * @return A valid source attribute from valuelistbox
	 */
	public ConfigEntry GetTaskSourceAttributes(){
		return configData.GetValueListBoxEntry("TASK_SOURCE_ATTRIBUTES");
	}

	/**
	 * This method is used to get queriable attribute from configuration data
	 *
	 * @return VALULISTBOX - QUERIABLE _ATTRIBUTES
	 */
	public ConfigEntry GetQueriableAttributes(){
		return configData.GetValueListBoxEntry("QUERIABLE_ATTRIBUTES");
	}

	/**
	 * This method retrieves queriable task attributes (from
	 * QUERIABLE_TASK_ATTRIBUTES VALUELISTBOX).
	 *
	 * @return VALUELISTBOX
	 */
	public ConfigEntry GetQueriableTaskAttributes(){
		return configData.GetValueListBoxEntry("QUERIABLE_TASK_ATTRIBUTES");
	}

	/**
	 * This method retrieves start here templates from the pt.cfg file
	 * VALUELISTBOX section to populate the templates found on the start here
	 * screen.
	 *
	 * @return VALULESTBOX - START_HERE
	 */
	public ConfigEntry GetSubmitTemplates(){
		return configData.GetValueListBoxEntry("START_HERE");
	}

	/**
	 * This method retrieves copy templates from the pt.cfg file VALUELISTBOX
	 * section to populate the templates found on the copy screen.
	 *
	 * @return VALULESTBOX - COPY
	 */
	public ConfigEntry GetCopyTemplates(){
		return configData.GetValueListBoxEntry("COPY");
	}

	/**
	 * This method retrieves a DATALISTBOX from configuration data
	 *
	 * @param name - DATALIST box name
	 * @return DATALISTBOX
	 */
	public ConfigEntry GetDataListBoxEntry(String name){
		return configData.GetDataListBoxEntry(name);
	}

	/**
	 * This method returns a template from configuration data.
	 *
	 * @param name - template name
	 * @return template information
	 */
	public ConfigEntry GetTemplateEntry(String name){
		// A missing template is logged at debug level and null is returned.
		ConfigEntry value = configData.GetTemplateEntry(name);
		if(null == value){
			log.debug("Template not found: " + name);
		}
		return value;

	}

	/**
	 * This method is used to retrieve a LIST from configuration data
	 *
	 * @param name - LIST
	 * @return LIST
	 */
	public ConfigEntry GetListEntry(String name){
		return configData.GetListEntry(name);

	}

	/**
	 * This method retrieves relreport information
	 *
	 * @param name - relreport file name
	 * @return relreport file
	 */
	public ConfigEntry GetRelReportEntry(String name){
		return configData.GetRelReportEntry(name);

	}

	/**
	 * This method retrieves subreport information
	 *
	 * @param name - subreport file name
	 * @param is_relreport - is this a relreport?
	 */
	public ConfigEntry GetSubreportEntry(String name, int is_relreport){
		return configData.GetSubreportEntry(name, is_relreport);

	}

	/**
	 * This method retrieves problemreport information - essentially just
	 * retrieves information for problem reports
	 *
	 * @param name - problemreport name
	 */
	public ConfigEntry GetProblemEntry(String name){
		return configData.GetProblemEntry(name);

	}

	/**
	 * This method retrieves taskreport information - eventually, the
	 * information retrieved from this method would be used in other bits of
	 * code to (for example) build a list of task header fields in the order
	 * defined.
	 *
	 * @param name - taskreport name
	 */
	public ConfigEntry GetTaskEntry(String name){
		return configData.GetTaskEntry(name);

	}

	/**
	 * This method retrieves object information for a specific object name from
	 * configuration data.
	 *
	 * @param name - Object name
	 * @return object information
	 */
	public ConfigEntry GetObjectEntry(String name){
		return configData.GetObjectEntry(name);

	}

	/**
	 * This method retrieves query information from configuration data.
	 *
	 * @param name - name of query
	 * @return Query information
	 */
	public ConfigEntry GetQueryEntry(String name){
		return configData.GetQueryEntry(name);
	}

	/**
	 * This method retrieves the web roles of a subsection from configuration
	 * data
	 *
	 * @return web roles
	 */
	public Vector<String> GetWebRoles(String sub_section){
		return configData.GetWebRoles(sub_section);
	}

	/**
	 * This method is used to get the CCM roles configuration data
	 *
	 * @return Hashtable of CCM roles
	 */
	public Hashtable<String, Vector<String>> GetCcmRoles(){
		return configData.GetCcmRoles();
	}

	public Enumeration getCcmRoleList(){
		// Keys of the CCM roles table, in Hashtable enumeration order, which is unspecified.
		return (configData.GetCcmRoles()).keys();
	}

	/**
	 * This method is used to return the subreport level to the calling method
	 * out of configuration data.
	 *
	 * @return subreport level
	 */
	public int GetSubReportLevel(){
		return configData.GetSubReportLevel();
	}

	/**
	 * This method is used to return report profiling level to the calling method
	 * out of configuration data.
	 *
	 * @return report profiling level
	 */
	public int GetReportProfilingLevel(){
		return configData.GetReportProfilingLevel();
	}

	/**
	 * This method is used to get a list of all approved user scope prefixes
	 *
	 * @return Vector containing scope options
	 */
	public Vector GetUserScopePrefixes(){
		return configData.GetUserScopePrefixes();
	}

	/**
	 * Returns the default user scope
	 *
	 * @return Default user scope
	 */
	public String GetUserScopeDefault(){
		return configData.GetUserScopeDefault();
	}

	/**
	 * Returns the user scope value signifying 'all' users in scope
	 *
	 * @return All users string value
	 */
	public String GetUserScopeAllValue(){
		return configData.getUserAllValue();
	}

	/**
	 * Returns the user scope value signifying user supplied scope
	 *
	 * @return User scope options value
	 */
	public String GetUserScopeOtherValue(){
		return configData.getUserOtherValue();
	}

	/**
	 * Sets default user scope and scope for Users Subject
	 *
	 * @param prefix - selected user scope to set as default
	 */
	public void SetUserScope(String prefix){
		// Changes the current configData object only. A reload builds a new one from the files.
		configData.SetUserScope(prefix);
	}

	/**
	 * This method is used to get approved roles from configuration data
	 *
	 * @return Vector containing approved roles
	 */
	public Vector GetRoles(){
		return configData.GetRoles();
	}

	/**
	 * This method is used to get approved Begin roles from configuration data
	 *
	 * @return All approved begin roles
	 */
	public Vector GetBeginRoles(){
		return configData.GetBeginRoles();
	}

	/**
	 * This method is used to get approved end roles from configuration data
	 *
	 * @return Vector with all end roles
	 */
	public Vector GetEndRoles(){
		return configData.GetEndRoles();
	}

	/**
	 * This method returns a report encoding table for a specific query.
	 *
	 * @param query_name - query name
	 * @return report encoding table
	 */
	public HashMap GetReportEncodeTable(String query_name){
		return configData.GetReportEncodeTable(query_name);
	}

	/**
	 * This method returns the maximum number of results allowed for a query. If
	 * 0, the maximum should be assumed.
	 *
	 * @return max query size
	 */
	public String GetMaxQuery(){
		return configData.GetMaxQuery();
	}

	/**
	 * This method returns the maximum number of results allowed for a listbox.
	 * If 0, the maximum should be assumed.
	 *
	 * @return default listbox size
	 */
	public String GetListboxDefault(){
		return configData.GetListboxDefault();
	}

	/**
	 * This method is used to determine if the user's should use the Java applet
	 * or CS
	 *
	 * @return Boolean value indicating whether or not the Java applet should be
	 * used
	 */
	public boolean getCSJavaAppletEnabled(){
		return configData.getCSJavaApplet();
	}

	/**
	 * This method is used to get the Java applet's approved roles
	 *
	 * @return An array with approved roles
	 */
	public String[] getJavaAppletRoles(){
		return configData.getJavaAppletRoles();
	}

	public String getHomePageAdminRole(){
		return configData.getHomePageAdminRole();
	}

	/**
	 * This method determines the date format that will be used for a query's xml
	 * file. The date format is retrieved from the configuration data (pt.cfg
	 * file).
	 *
	 * @return query date format (data format for xml file)
	 */
	public String GetSubmitDateFormat(){
		return configData.GetSubmitDateFormat();
	}

	/**
	 * This method gets the date format string from the configuration file
	 * (pt.cfg)
	 *
	 * @return String
	 */
	public String GetShowDateFormat(){
		return configData.GetShowDateFormat();
	}

	/**
	 * This method gets the date format string from the configuration file
	 * (pt.cfg)
	 *
	 * @return String
	 */
	public String GetApiDateFormat(){
		return configData.GetApiDateFormat();
	}

	/**
	 * This method gets the date format string from the configuration file
	 * (pt.cfg). Only gets query format, which is in header, and can never by in
	 * English-based display format. This distinguishes GetQueryDateFormat from
	 * other getDateFormat calls that always need to retrieve a date string from
	 * request or cookies or pt.cfg or locale, and always should be able to
	 * display both that and the English-based format.
	 *
	 * @return String
	 */
	public String GetQueryDateFormat(){
		return configData.GetQueryDateFormat();
	}

	@Override
	public String getAccentJavaFormat(){
		return configData.GetAccentJavaFormat();
	}

	/**
	 * This method returns the accent format.
	 *
	 * @return String
	 */
	public String GetAccentFormat(){
		return configData.GetAccentFormat();
	}

	/**
	 * This method returns the ReportsFormat XML.
	 *
	 * @return String
	 */
	public String GetReportsFormat(){
		return configData.GetReportsFormat();
	}

	/**
	 * This method returns the window options for the admin windows from the
	 * configuration data (pt.cfg file). This is used by the JSP for the Find
	 * window.
	 *
	 * @return String
	 */
	public String GetAdminWindowOptions(){
		return configData.GetAdminWindowOptions();
	}

	/**
	 * This method returns the window options for the user windows from the
	 * configuration data (pt.cfg file). This is used by the JSP for the Find
	 * window.
	 *
	 * @return String
	 */
	public String GetUserWindowOptions(){
		return configData.GetUserWindowOptions();
	}

	/**
	 * This method returns the window options for the Report windows from the
	 * configuration data (pt.cfg file). This is used by the Java for the PR or
	 * LP report screens.
	 *
	 * @return String
	 */
	public String GetReportWindowOptions(){
		return configData.GetReportWindowOptions();
	}

	/**
	 * This method returns the window options for the utility windows from the
	 * configuration data (pt.cfg file). This is used by the JSP for the Find
	 * window.
	 *
	 * @return String
	 */
	public String GetUtilityWindowOptions(){
		return configData.GetUtilityWindowOptions();
	}

	public String GetUtilitySmallWindowOptions(){
		return configData.GetUtilitySmallWindowOptions();
	}

	public String GetFileDownloadWindowOptions(){
		return configData.GetFileDownloadWindowOptions();
	}

	/**
	 *
	 * @return Returns the MaxString.
	 */
	public String GetMaxString(){
		return configData.GetMaxString();
	}

	/**
	 * This method returns the default End Of Line string from the configuration
	 * data (pt.cfg file). This is used by the Java when displaying text with
	 * line breaks (e.g. from a text area).
	 *
	 * @return String
	 */
	public String GetEolDefault(){
		return configData.GetEolDefault();
	}

	/**
	 * This method returns the default Contenty Type string from the
	 * configuration data (pt.cfg file). This is used by the Java.
	 *
	 * @return String
	 */
	public String GetContentType(){
		return configData.GetContentType();
	}

	/**
	 * This method is used to get the mime type for a file extension from
	 * configuration data
	 *
	 * @param extension - the type of file extension
	 * @return String value for extension
	 */
	public String GetMimeType(String extension, boolean pagein,
			String useragent){
		return configData.GetMimeType(extension, pagein, useragent);
	}

	/**
	 * This method is used to get the preload string characters
	 *
	 * @return String - preload characters
	 */
	public String GetJavaStringCharSet(){
		// Unlike the other accessors here, this one can be called before any configuration is
		// loaded and then returns an empty string.
		if(configData == null){
			return "";
		}
		return configData.GetJavaStringCharSet();
	}

	/**
	 * This method is used to get the contents out of the BOS section in
	 * configuration data
	 *
	 * @return Hashtable
	 */
	public Hashtable GetBOS(){
		return configData.GetBOS();
	}

	/**
	 * This method is used to retrieve the contents of the registered clients
	 * section from configuration data.
	 *
	 * @return Hashtable
	 */
	public Hashtable<String, HostSettings> GetCcmHosts(){
		return configData.GetCcmHosts();
	}

	/**
	 * This method is used to get the directory where local lists are stored
	 *
	 * @return String value for pt_listbox_dir
	 */
	public String GetPTListboxDir(){
		return configData.GetPTListboxDir();
	}

	/**
	 * This method is used to return the doors server id from configuration data
	 *
	 * @return String value for Doors Server Id
	 */
	public String GetDoorsServerId(){
		return configData.DoorsServerId();
	}

	public int getBeginWeekDay(){
		return configData.getBeginWeekDay();
	}

	public int getEndWeekDay(){
		return configData.getEndWeekDay();
	}

	/**
	 * This method determines the maximum number of transition users that should
	 * be used
	 *
	 * @return Maximum transition users
	 */
	public int GetMaxTransitionUsers(){
		return configData.MaxTransitionUsers();
	}

	/**
	 * This method specifies the maximum number of threads to create for trigger
	 * execution
	 *
	 * @return Maximum trigger threads
	 */
	public int GetMaxTriggerThreads(){
		return configData.MaxTriggerThreads();
	}

	/**
	 * This method is used to set the user name format as read from
	 * configuration data
	 */
	public void setUserNameFormat(String name){
		// Changes the current configData object only. A reload builds a new one from the files.
		configData.setUserNameFormat(name);
	}

	/**
	 * This method is used to get the user name format
	 *
	 * @return user name format
	 */
	public String getUserNameFormat(){
		return configData.getUserNameFormat();
	}

	// Session level defaults

	/**
	 * This method gets the busy session delay time from configuration data
	 *
	 * @return Delay time in seconds
	 */
	public long GetBusySessionDelay(){
		return configData.BusySessionDelay();
	}

	/**
	 * This method gets the delay time between configuration data file watches
	 *
	 * @return Delay time in seconds
	 */
	public long GetConfigFilesDelay(){
		return configData.ConfigFilesDelay();
	}

	/**
	 * This method gets the delay time between a user's security watch
	 *
	 * @return Watch interval in seconds
	 */
	public long GetUserSecurityDelay(){
		return configData.UserSecurityDelay();
	}

	// Mail Machine Information

	/**
	 * This method gets the root user name from configuration data
	 *
	 * @return Root user name
	 */
	public String GetRootUser(){
		return configData.GetRootUser();
	}

	/**
	 * This method gets the root user password from configuration data
	 *
	 * @return Root user password
	 */
	public String GetRootPassword(){
		return configData.GetRootPassword();
	}

	/**
	 * This method get a mail file from configuration data
	 *
	 * @return Mail file
	 */
	public String GetMailFile(){
		return configData.GetMailFile();
	}

	/**
	 * This method gets the mail protocol to use
	 *
	 * @return Mail protocol
	 */
	public String GetMailProtocol(){
		return configData.GetMailProtocol();
	}

	/**
	 * This method retrieves a mail server name from configuration data
	 *
	 * @return Mail server name
	 */
	public String GetMailServer(){
		return configData.GetMailServer();
	}

	public String GetHostMailServer(){
		return configData.GetHostMailServer();
	}

	/**
	 * This method gets the number of request retry attempts for the database
	 * from configuration data
	 *
	 * @return Get request retry setting
	 */
	public int GetRequestRetry(){
		return configData.GetRequestRetry();
	}

	/**
	 * This method is used to get the contents out of the [ATTR] section in
	 * configuration data
	 *
	 * @return Hashtable
	 */
	public Hashtable GetAttrSection(){
		return configData.GetAttrSection();
	}

	public String getGeneralCrTrigger(){
		return configData.getGeneralCrTrigger();

	}

	public Hashtable<String, DatabaseConfigEntry> getCcmDatabases(){
		return configData.getCcmDatabases();
	}

	public DatabaseConfigEntry getCcmDatabase(String database){
		return configData.getCcmDatabase(database);
	}

	/**
	 *
	 * @param database
	 * @return true if database entry in pt.cfg or false
	 */

	public boolean isCcmDatabase(String database){
		return configData.isCcmDatabase(database);
	}

	/**
	 * @param host
	 * @return true if host entry in pt.cfg or false
	 */
	public boolean isCcmHost(String host){
		return configData.isCcmHost(host);
	}

	/**
	 * This method gets the contents out of the [PROFILE] section in
	 * configuration data
	 *
	 * @return Hashtable
	 */
	public Hashtable GetProfileSection(){
		return configData.GetProfileSection();
	}

	/**
	 * This method gets the contents out of the [LDAP_MAPPING] section in
	 * configuration data
	 *
	 * @return Hashtable
	 */
	public Hashtable GetLdapMappingSection(){
		return configData.GetLdapMappingSection();
	}

	/**
	 * This method retrieves the contents of the [SYSTEM] section in
	 * configuration data in to a Hashtable
	 *
	 * @return SYSTEM section in Hashtable
	 */
	public Hashtable GetSystemSection(){
		return configData.GetSystemSection();
	}

	/**
	 * This method is used to retrieve a copy of the contents of the [SYSTEM]
	 * section in configuration data in to a Hashtable
	 *
	 * @return SYSTEM section in Hashtable
	 */
	public Hashtable CopySystemSection(){
		return configData.CopySystemSection();
	}

	/*
	 * Profiling Information
	 */
	/**
	 * This method returns the value in <code>delimiter</code> from configuration
	 * data (the pt.cfg file) indicating what value to use as a delimited for
	 * values of setting in the configuration file.
	 *
	 * @return value for delimiter
	 */
	public String GetDelimiter(){
		return configData.GetDelimiter();
	}

	/**
	 * This method is used to get the label that will be used when defining
	 * things as 'undefined'
	 *
	 * @return label used for defining undefined (attributes, entities, etc.)
	 */
	public String GetChartUndefinedLabel(){
		return configData.GetChartUndefinedLabel();
	}

	/**
	 * This method is used to get the default Chart colors
	 *
	 * @return format zzz:zzz (where 'z' is hex number)
	 */
	public String GetChartColors(){
		return configData.GetChartColors();
	}

	/**
	 * This method is used to get a list of cfg merge files from configuration
	 * data
	 *
	 * @return Cfg merge files
	 */
	public Vector GetCfgMerges(){
		return configData.GetCfgMerges();
	}

	/**
	 * This method is used to get the mail address from configuration data
	 *
	 * @return mail address
	 */
	public String GetMailAddr(){
		return configData.GetMailAddr();
	}

	/**
	 * This method determines if the header should be cached when PT is setup
	 *
	 * @return Returns the cache_header.
	 */
	public boolean CacheHeaders(){
		return configData.CacheHeaders();
	}

	public boolean useEsd(){
		return configData.useEsd();
	}

	/**
	 * This method indicates whether or not admin auditing is enabled
	 *
	 * @return true if admin auditing is enabled
	 */
	public boolean adminAuditEnabled(){
		return configData.adminAuditEnabled();
	}

	/**
	 * This method indicates whether or not tasks support is enabled. This
	 * should be disabled if tasks are not supported or task proxy is not(or
	 * cannot be) installed.
	 *
	 * @return Tasks will be displayed on the menu if true, tasks will be hidden
	 * if false
	 */
	public boolean SupportTasks(){
		return configData.SupportTasks();
	}

	/**
	 * This method indicates whether or not the triggers should run when a user
	 * is an administrator to the given schema
	 *
	 * @return Triggers will fire if true, no triggers will fire if false
	 */
	public boolean AdminInTriggers(){
		return configData.AdminInTriggers();
	}

	public boolean TriggerOutputIsUtf8(){
		return configData.TriggerOutputIsUtf8();
	}

	public Map<String, String> getStartupMessages(){
		return configData.getStartupMessages();
	}

	/**
	 * This method determines if mail will be sent out for a successful or
	 * unsuccessful trigger execution
	 *
	 * @return Returns the send_mail.
	 */
	public boolean SendMail(){
		return configData.SendMail();
	}

	/**
	 * This method determines whether or not triggers are to be off-loaded
	 *
	 * @return Returns the start_offload.
	 */
	public boolean GetStartOffload(){
		return configData.GetStartOffload();
	}

	/**
	 * This method retrieves the contents of the [SYS_ROLES] section in
	 * configuration data in to a Hashtable
	 *
	 * @return Hashtable
	 */
	public Hashtable GetSystemRoles(){
		return configData.GetSystemRoles();
	}

	public String GetSystemRolesInStringFormat(){
		return configData.GetSystemRolesInStringFormat();
	}

	/**
	 * This method is used to get the time before polling for trigger
	 * off-loading
	 *
	 * @return interval time
	 */
	public long GetOffloadWait(){
		return configData.GetOffloadWait();
	}

	/**
	 * This method is used to get the default host to use from configuration
	 * data.
	 *
	 * @return Default host
	 */
	public String GetDefaultHostType(){
		return configData.GetDefaultHostType();
	}

	/**
	 * This method is used to get the default value for generating links. The
	 * returned value can either be short or ccm_addr and defaults to short
	 *
	 * @return Default link display
	 */
	public String GetGeneratedLinks(){
		return configData.GetGeneratedLinks();
	}

	public long GetReportSaveLimit(){
		return configData.GetReportSaveLimit();
	}

	// Session level defaults
	public String getCrstatusHyperlinkString(){
		return configData.getCrstatusHyperlinkString();
	}

	/**
	 * Indicates status of CRSTATUS_HYPERLINK configuration data
	 *
	 * @return true if hyperlinks are delimited; false if not
	 */
	public boolean getCrstatusHyperlink(){
		return configData.getCrstatusHyperlink();
	}

	/**
	 * Retrieves USER_SESSION_TIMEOUT setting from config
	 *
	 * @return Session timeout value
	 */
	public long GetUserSessionTimeout(){
		return configData.GetUserSessionTimeout();
	}

	/**
	 *
	 * @return Search index timer value in seconds
	 */
	public long GetSearchIndexTimer(){
		return configData.GetSearchIndexTimer();
	}

	/**
	 * Retrieves search analyzer class to be used
	 *
	 * @return Class name
	 */
	public String GetSearchAnalyzer(){
		return configData.GetSearchAnalyzer();
	}

	/**
	 * Retrieves list of webtypes not to be indexed for search
	 *
	 * @return Map of webtypes
	 */
	public HashMap GetSearchNonIndexWebtypes(){
		return configData.GetSearchNonIndexedWebtypes();
	}

	/**
	 * Retrieves ACTIVE_USER_TIMEOUT setting from config
	 *
	 * @return Session timeout value
	 */
	public long GetActiveUserTimeout(){
		return configData.GetActiveUserTimeout();
	}

	public long GetMaxSessionAge(){
		return configData.GetMaxSessionAge();
	}

	/**
	 * Retrieves OPTIONAL_STARTARGS setting from config
	 *
	 * @return Optional start arguments
	 */
	public String GetOptionalStartArgs(){
		return configData.GetOptionalStartArgs();
	}

	/**
	 * This method returns the default database alias
	 *
	 * @return String
	 */
	public String GetDefaultDatabase(){
		return configData.GetDefaultDatabase();
	}

	public String getCentralCrDatabase(){
		return configData.getCentralCrDatabase();
	}

	/**
	 * Retrieves SESSION_MANAGER_TIMER setting from config
	 *
	 * @return Session manager timer value
	 */
	public long GetSessionManagerTimer(){
		return configData.GetSessionManagerTimer();
	}

	/**
	 * This method gets the SMTP server address to use when sending message in a feedback report
	 * @return String
	 */
	public String getSMTPServer(){
		return configData.getSMTPServer();
	}
	
	/**
	 * This method gets the from address to use when sending message in a feedback report
	 * @return String
	 */
	public String getFromEmailAddr(){
		return configData.getFromEmailAddr();
	}
	
	
	/**
	 * This method sets the smtpServer address read in from configuration.
	 */
	public void setSMTPServer( String server ){
		// Changes the current configData object only. A reload builds a new one from the files.
		configData.setSMTPServer(server);
	}
	
	/**
	 * This method sets the from address read in from configuration.
	 */
	public void setFromEmailAddr( String address ){
		configData.setFromEmailAddr(address);
	}

	/**
	 * This method retrieves the ADMIN_SESSION_RATION
	 *
	 * @return Admin Session Ratio
	 */
	public int getAdminSessionRatio(){
		return configData.getAdminSessionRatio();
	}

	public boolean getRunSubscriptionTriggerWithBsf(){
		return configData.getRunSubscriptionTriggerWithBsf();
	}

	public boolean getCrAclSecuritySetting(){
		return( configData.getCrAclSecuritySetting() );
	}

	public void setCrAclSecuritySetting( boolean enabled ){
		// Changes the current configData object only. A reload builds a new one from the files.
		configData.setCrAclSecuritySetting(enabled);
	}

	public boolean getTaskAclSecuritySetting(){
		return( configData.getTaskAclSecuritySetting() );
	}

	public void setTaskAclSecuritySetting( boolean enabled ){
		configData.setTaskAclSecuritySetting(enabled);
	}

	public boolean getObjectAclSecuritySetting(){
		return( configData.getObjectAclSecuritySetting() );
	}

	public void setObjectAclSecuritySetting( boolean enabled ){
		configData.setObjectAclSecuritySetting(enabled);
	}

	public String getCrAclClassname(){
		return configData.getCrAclClassname();
	}

	public String getTaskAclClassname(){
		return configData.getTaskAclClassname();
	}

	public String getObjectAclClassname(){
		return configData.getObjectAclClassname();
	}

	public boolean getHandleDcmExtendedText(){
		return( configData.getHandleDcmExtendedText() );
	}

	public String getSearchIndexDirectory(){
		return configData.getSearchIndexDirectory();
	}

	public void setCrSearchDisplayAttributes( String fields ){
		configData.setCrSearchDisplayAttributes( fields );
	}

	public List getCrSearchDisplayAttributes(){
		return configData.getCrSearchDisplayAttribtues();
	}

	public List getTaskSearchDisplayAttributes(){
		return configData.getTaskSearchDisplayAttribtues();
	}

	public void setTaskSearchDisplayAttributes( String fields ){
		configData.setTaskSearchDisplayAttributes( fields );
	}

	public boolean getBrowseViewDisplayStatusAttrs(){
		return( configData.getBrowseViewDisplayStatusAttrs() );
	}

	public int getSearchMaxResults(){
		return( configData.getSearchMaxResults() );
	}

	public Map<String,String> getBrowseRelationFilters(){
		return configData.getBrowseRelationFilters();
	}

	public boolean getAttachmentDownloadUseCachePath(){
		return configData.getAttachmentDownloadUseCachePath();
	}

	/**
	 * Whether the directory data (projects, roles, privileges) is kept in a generic LDAP server
	 * instead of TDS: [LDAP_ENABLED] in pt.cfg, false by default.
	 */
	public boolean isLdapEnabled(){
		return Boolean.valueOf(configData.getSystemValue("LDAP_ENABLED")).booleanValue();
	}

	/**
	 * Whether project security (dynamic roles) is on: [PROJECT_SECURITY_ENABLED], false by default.
	 */
	public boolean isProjectSecurityEnabled(){
		return Boolean.valueOf(configData.getSystemValue("PROJECT_SECURITY_ENABLED")).booleanValue();
	}

	/**
	 * The '|' separated groups whose members are cached at start: [GROUPS_LIST].
	 */
	public String getGroupsList(){
		return configData.getSystemValue("GROUPS_LIST");
	}

	public String getHelpServerURL(){
		return configData.getSystemValue("HELP_SERVER_URL");
	}

	public String getRqmUrl(){
		return configData.getSystemValue("RQM_URL");
	}

	/**
	 * [USER_NAME_CACHE_TIMER] in minutes, as milliseconds; 60 minutes when unusable.
	 */
	public long getUserNameCacheTimer(){
		String value = configData.getSystemValue("USER_NAME_CACHE_TIMER");
		try {
			long minutes = Long.parseLong(value);
			if (minutes > 0)
				return minutes * 60000;
		} catch (NumberFormatException e) {
			// falls through to the default
		}
		log.info("Unusable value for [USER_NAME_CACHE_TIMER]: '" + value + "'. Defaulting to 60 minutes.");
		return 3600000;
	}

	/**
	 * Returns the resource String for the specified key.
	 *
	 * @param key is the key to use for the resource lookup.
	 * @return is the resource string.
	 */
	@Override
	public String getResourceString( String key ){
		// Strings come from the default StringBundle, which loadConfigurationFiles reloads.
		return StringBundle.getDefault().getResourceString(key);
	}

	/**
	 * Returns the resource String for the specified key and Object parameter.
	 * The Object parameter should implement toString().
	 *
	 * @param key is the key to use for the resource lookup.
	 * @parem Object is the parameter Object.
	 * @return is the resource string.
	 */
	@Override
	public String getResourceString( String key, Object o ){
		return StringBundle.getDefault().getResourceString(key, o);
	}

	/**
	 * Returns the resource String for the specified key and Object parameters.
	 * The Object parameter should implement toString().
	 *
	 * @param key is the key to use for the resource lookup.
	 * @parem Object is the first parameter Object.
	 * @parem Object is the second parameter Object.
	 * @return is the resource string.
	 */
	@Override
	public String getResourceString( String key, Object o1, Object o2 ){
		return StringBundle.getDefault().getResourceString(key, o1, o2);
	}

	/**
	 * Returns the resource String for the specified key and Objects[] parameter.
	 * The Object parameter should implement toString().
	 *
	 * @param key is the key to use for the resource lookup.
	 * @parem Object[] is the Objects for the given parameters in the key.
	 * @return is the resource string.
	 */
	public String getResourceString( String key, Object o1, Object o2, Object o3 ){
		return StringBundle.getDefault().getResourceString(key, new Object[] { o1, o2, o3 });
	}

	@Override
	public String getResourceString( String key, Object[] o ){
		return StringBundle.getDefault().getResourceString( key, o );
	}

	/**
	 * Always returns null; it only logs the place that found no entry.
	 */
	private Object NotFoundInConfig(String location){
		log.info("SystemData: Invalid Configuration Entry: " + location);
		return null;
	}
}
