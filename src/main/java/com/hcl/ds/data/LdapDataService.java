/*
 * Keeps one service object over an Ehcache CacheManager built from the data-store config file, and
 * exposes four named caches from it: preferences, profiles, user extended attributes and global
 * assignments. Callers get it through getInstance, which builds it on first use and rebuilds it
 * when a cache lookup throws. Global privilege grants and roles are two maps stored under the
 * fixed keys GLOBPRIV and ROLE in the global assignment cache. Writes read the map, change it, put
 * it back and flush. Per-user extended data is merged with the stored entry before it is saved.
 * Project, database and configuration calls go to helper classes, and two static helpers read and
 * write UTF-8 text files.
 */
package com.hcl.ds.data;

import com.torlavex.cs.dynamicroles.GlobalRolesAndPrivilegesAssignment;
import com.torlavex.cs.dynamicroles.Project;
import com.torlavex.cs.dynamicroles.Role;
import com.torlavex.cs.util.ServiceLocator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.apache.log4j.Logger;

/** This class provides services to manage user preferences.
 * 
 *
 */
public class LdapDataService {

	private static final Logger log = Logger.getLogger(LdapDataService.class);
	/**
	 * Shared by every instance method. Each run of the constructor replaces it with a new manager
	 * built from the config file, so calls made before and after a rebuild can reach different
	 * managers.
	 */
	private static CacheManager dataMgr;
	/**
	 * Singleton handed out by getInstance; it stays null until init runs.
	 */
	private static LdapDataService dataService;
	/**
	 * Charset used by both readFile and writeFile, so text written by one reads back the same
	 * through the other.
	 */
	static public final String ENCODING = "UTF-8";

	
	/** This method creates preference store
	 *  and profile data store. */
	public static void init() 
	{
		// Creating the instance runs the constructor, which replaces the shared dataMgr. Init does
		// not check for an existing instance, so calling it again rebuilds both.
		dataService=new LdapDataService();
		log.info("User preference Data Store services initialised.");
	}
	
	private LdapDataService()
	{
		// The manager reads the config file named by the constants class. Every cache fetched
		// later by name must be declared there, or getCache returns null for it.
		dataMgr=new CacheManager(LdapdataServiceConstants.getDataStoreConfigFileName());

		log.info("User preference Data Store manager created");
	}
	
	/** This method removes all the element present in the cache.*/
	
	public void clearCache(){
		
		// Empties every cache under the manager, not just one store: the GLOBPRIV and ROLE maps
		// and all user extended data are cleared too.
		dataMgr.clearAll();
	}
	/** This method retrieves the path of disk store 
	 *  from data store configuration file.
	 *  @return The path of Disk store.
	 */
	public String getCachePath(){
		
		// readFile returns an empty string for a missing or empty file. In that case neither
		// branch below runs and an empty path is returned.
		String xmlcontent = readFile( LdapdataServiceConstants.getDataStoreConfigFileName());
		String path ="";
		
		try {
			// For a config line <diskStore path="/var/store"/>, the text from the tag up to the
			// first > is <diskStore path="/var/store"/. Splitting that on double quotes gives
			// /var/store at index 1.
			int index =xmlcontent.indexOf("<diskStore");
			if(xmlcontent.contains("<diskStore")){
				String pathdata = xmlcontent.substring(index);
				path = pathdata.substring(0, pathdata.indexOf(">"));
				// Takes the first double-quoted value in the tag. If the tag has no quotes, index
				// 1 throws; the catch logs it and path keeps the tag text assigned on the line
				// above.
				path =path.split("\"")[1];
			}
		}catch (Exception e) {
			log.error(e.getMessage());
		}
		
		return path;
	}
	
	/** This method returns an initialised instance of
	 *  the LdapDataService class, re-initialising it if its data stores are not reachable. 
	 *  @return An instance of LdapDataService */

	public static synchronized LdapDataService getInstance() 
	{
		// Builds the instance on first call. The method is synchronized on the class, so two first
		// callers cannot both create a manager.
		if(dataService==null)
		{
			init();
		}	
		if(dataService!=null)
		{			
			// Each lookup is only a probe of whether the manager still answers. A thrown exception
			// triggers a full rebuild, but a null result for an undeclared cache does not.
			try{
				dataService.getGlobalAssignmentDataStore();				
				dataService.getUserExtAttrDataStore();
				dataService.getPreferenceDataStore();
				dataService.getProfileDataStore();
			}catch (Exception e) {
				init();
			}
		}
		return dataService;
	}
	
	/** This method returns the user preference store contained in the configuration file.
	 *  @return The Data Store object*/
	
	public Cache getPreferenceDataStore()
	{
		return dataMgr.getCache(LdapdataServiceConstants.USER_PREF_DATA_STORE_NAME);
	}
	
	/** This method returns the profile store contained in the configuration file.
	 *  @return The Data Store object */
	
	public Cache getProfileDataStore()
	{
		return dataMgr.getCache(LdapdataServiceConstants.USER_PROFILE_DATA_STORE_NAME);
	}
	/** This method returns the user extended attribute store contained in the configuration file.
	 *  @return The Data Store object */
	
	public Cache getUserExtAttrDataStore()
	{
		return dataMgr.getCache(LdapdataServiceConstants.USER_EXT_ATTRIBUTE_DATA_STORE_NAME);
	}
	/** This method returns the global assignment store contained in the configuration file.
	 *  @return The Data Store object */
	
	public Cache getGlobalAssignmentDataStore()
	{
		return dataMgr.getCache(LdapdataServiceConstants.GLOBAL_ASSIGNMENT_DATA_STORE_NAME);
	}
	
	/**
	 * The project methods below forward to LdapProjectHelper. The read methods pass in the global
	 * assignment cache, while addProject and deleteProject pass no cache, so the helper decides
	 * where those changes go.
	 */
	public void addProject(Project project, String parentProjectGuid)
	{	
		LdapProjectHelper.addProject(project, parentProjectGuid);
		
	}
	
	public List<Project> getAllProjects(boolean includePropAndPriv)
	{	
		return LdapProjectHelper.getAllProjects(getGlobalAssignmentDataStore(), includePropAndPriv, false);
		
	}
	
	public Project getProjectByGuid(String guid)
	{	
		return LdapProjectHelper.getProjectByGuid(getGlobalAssignmentDataStore(), guid);
		
	}
	
	public void deleteProject(String projectGuid, boolean deleteSubProjects)
	{	
		 LdapProjectHelper.deleteProject(projectGuid, deleteSubProjects);
		
	}
	
	public boolean doesProjectExist(String guid)
	{	
		Cache cache = getGlobalAssignmentDataStore();
		boolean result = LdapProjectHelper.doesProjectExist(cache,guid);
		// The flush runs after the lookup and writes out whatever the cache currently holds. The
		// result is computed before the flush and does not depend on it.
		cache.flush();
		return result;
	}
	
	
	public Project getProjectByName(String projectName)
	{	
		return LdapProjectHelper.getProjectByName(getGlobalAssignmentDataStore(),projectName);
	}
	
	public 	String getProjectParentGuid(Project project)
	{
		return LdapProjectHelper.getProjectParentGuid(getGlobalAssignmentDataStore(), project);
	}
	
	public List<Project> getProjectWithAncestors( String guid)
	{
		return LdapProjectHelper.getProjectWithAncestors(getGlobalAssignmentDataStore(),guid);
	}
	/**
	 * Database and last-update-time calls go to the singletons of LdapDBHelper and
	 * LdapConfigHelper, which this class neither creates nor keeps.
	 */
	public void updateOrCreateConfigDatabasesInLdap(String content)
	{
		LdapDBHelper.getInstance().updateOrCreateConfigDatabasesInLdap(content);
	}
	
	public String getConfigDatabases() 
	{
		return LdapDBHelper.getInstance().getConfigDatabases();
	}
	public boolean updateConfigDatabase(String dbname)
	{
		return LdapDBHelper.getInstance().updateConfigDatabase(dbname);
	}
	
	public void updateLastUpdateTime()
	{
		LdapConfigHelper.getInstance().updateLastUpdateTime();
	}
	
	public long getLastUpdateTime()
	{
		return LdapConfigHelper.getInstance().getLastUpdateTime();
	}
	
	public void updateLastUpdateTimeFromRDS(long lastUpdateTime)
	{
		LdapConfigHelper.getInstance().updateLastUpdateTimeFromRDSTOFileSystem(lastUpdateTime);
	}
	/**
	 * Stores a grant in the GLOBPRIV map as name -> [isForGroup, privileges], with the Boolean at
	 * position 0 and the list at position 1. getAllUserGlobalPrivileges and
	 * modifyUserGlobalPrivileges both rely on that layout. A name already present is overwritten.
	 */
	public void addUserGlobalPrivileges(GlobalRolesAndPrivilegesAssignment globalRolesAndPrivilegesAssignmentData)
	{
		Cache cache = getGlobalAssignmentDataStore();
		Element elementToUpdate = null;

		HashMap<String,Object> privilegeElement = new HashMap<String, Object>();
		List<Object> globalPrivilegesList = new ArrayList<Object>();

		globalPrivilegesList.add(0,globalRolesAndPrivilegesAssignmentData.isForGroup());
		globalPrivilegesList.add(1, globalRolesAndPrivilegesAssignmentData.getPrivileges());
		privilegeElement.put(globalRolesAndPrivilegesAssignmentData.getName(),globalPrivilegesList);
		// This placeholder element is replaced on every path below before the put.
		elementToUpdate = new Element("","");

		// Keys are scanned for an exact match on GLOBPRIV instead of being fetched directly. An
		// empty cache and a cache without that key both start a fresh map holding only this grant.
		List <String>keys = (ArrayList<String>) cache.getKeys();
		if(keys.size()>0)
		{
			boolean foundKey = false;
			for(int j=0;j<keys.size();j++)
			{
				String key =keys.get(j);

				if(key.equals("GLOBPRIV"))
				{
					foundKey = true; 
					// The stored map gets this grant added, and the whole map is then written back
					// under GLOBPRIV.
					HashMap<String,Object> userGlobalPrivileges = (HashMap<String, Object>) cache.get(key).getValue();
					userGlobalPrivileges.put(globalRolesAndPrivilegesAssignmentData.getName(), globalPrivilegesList);

					elementToUpdate = new Element("GLOBPRIV",userGlobalPrivileges);
					break;  //key found
				}
			}
			if(!foundKey)
			{
				elementToUpdate = new Element("GLOBPRIV",privilegeElement);
			}
		}
		else
		{
			elementToUpdate = new Element("GLOBPRIV",privilegeElement);
		}

		// Put and then flush write the change out. The privilege provider is told to refresh only
		// after the flush.
		cache.put(elementToUpdate);
		cache.flush();
		ServiceLocator.privilegeProvider().updateDynamicPrivilegeCache();
	}
	
	public List <GlobalRolesAndPrivilegesAssignment> getAllUserGlobalPrivileges()
	{
		// Returns an empty list when the cache has no keys or no GLOBPRIV key.
		List <GlobalRolesAndPrivilegesAssignment> globalRolesAndPrivilegesArrayList = new ArrayList();
		Cache cache = getGlobalAssignmentDataStore();
		List <String>keys = (ArrayList<String>) cache.getKeys();
		if(keys.size()>0){
		for(int j=0;j<keys.size();j++)
		{
			String key =keys.get(j);
			if(key.equals("GLOBPRIV")){
				HashMap<String,Object> userGlobalPrivileges =  (HashMap<String,Object> ) cache.get(key).getValue();

				Set<Map.Entry<String,Object>> ds = userGlobalPrivileges.entrySet();
				for (Map.Entry<String,Object> d : ds) 
				{
					GlobalRolesAndPrivilegesAssignment globalRolesAndPrivilegesData = new GlobalRolesAndPrivilegesAssignment();
					String keyName = d.getKey();
					globalRolesAndPrivilegesData.setName(keyName);
					List<Object>  globalPrivilegesArraylist =(List<Object>) d.getValue();
					// An entry "admins" -> [true, [A, B]] becomes an object named admins with
					// isForGroup true and privileges [A, B]. The unboxing needs position 0 to hold
					// a Boolean, as the add and modify methods write it.
					boolean isGroupSelected = (Boolean) globalPrivilegesArraylist.get(0);
					List privileges = (List) globalPrivilegesArraylist.get(1);
					globalRolesAndPrivilegesData.setIsForGroup(isGroupSelected);
					globalRolesAndPrivilegesData.setPrivileges(privileges);
					globalRolesAndPrivilegesArrayList.add(globalRolesAndPrivilegesData);
				}
				break;
			}
		}
		return globalRolesAndPrivilegesArrayList;
	}
	else
	{
		return globalRolesAndPrivilegesArrayList;
	}
	}
	
	public void deleteUserGlobalPrivileges(String nameToDelete)
	{
		Cache cache = getGlobalAssignmentDataStore();
		List <String>keys = (ArrayList<String>) cache.getKeys();
		if(keys.size()>0)
		{
		for(int j=0;j<keys.size();j++)
		{
			String key =keys.get(j);
			if(key.equals("GLOBPRIV"))
			{
				HashMap<String,Object> userGlobalPrivileges =  (HashMap<String,Object> ) cache.get(key).getValue();

				if(userGlobalPrivileges.containsKey(nameToDelete)) // if the key exists, remove it and store the map again
				{
					userGlobalPrivileges.remove(nameToDelete);
					Element updatedElement = new Element("GLOBPRIV",userGlobalPrivileges);
					cache.put(updatedElement);
					cache.flush();
				}
				// Only the first GLOBPRIV match is handled. When the name is absent, the put and
				// flush are skipped.
				break;
					
			}
		}
		}
		// The provider refresh runs even when the name was absent or the cache was empty.
		ServiceLocator.privilegeProvider().updateDynamicPrivilegeCache();

	}
	
	/**
	 * Updates a grant only if its name is already in the map. An unknown name leaves the store
	 * unchanged, but the provider is still refreshed. There is no empty-keys check here, and none
	 * is needed, since an empty list just skips the loop.
	 */
	public void modifyUserGlobalPrivileges(GlobalRolesAndPrivilegesAssignment globalRolesAndPrivilegesAssignmentData)
	{
		Cache cache = getGlobalAssignmentDataStore();
		List <String>keys = (ArrayList<String>) cache.getKeys();
		for(int j=0;j<keys.size();j++)
		{
			String key =keys.get(j);
			if(key.equals("GLOBPRIV"))
			{
				HashMap<String,Object> userGlobalPrivileges =  (HashMap<String,Object> ) cache.get(key).getValue();

				if(userGlobalPrivileges.containsKey(globalRolesAndPrivilegesAssignmentData.getName())) // if the key exists, replace its value and store the map again
				{
					List<Object> globalPrivilegesList = new ArrayList<Object>();
					globalPrivilegesList.add(0,globalRolesAndPrivilegesAssignmentData.isForGroup());
					globalPrivilegesList.add(1, globalRolesAndPrivilegesAssignmentData.getPrivileges());
					userGlobalPrivileges.put(globalRolesAndPrivilegesAssignmentData.getName(), globalPrivilegesList);
					Element updatedElement = new Element("GLOBPRIV",userGlobalPrivileges);
					cache.put(updatedElement);
					cache.flush();
				}
				break;
					
			}
		}
		ServiceLocator.privilegeProvider().updateDynamicPrivilegeCache();
	}
		
	public List<Role>  getRoles()
	{
		// Reads the ROLE map, where each role name maps straight to its privilege list with no
		// group flag, unlike the GLOBPRIV layout. Returns an empty list when the key is missing.
		List <Role> rolesArrayList = new ArrayList();
		Cache cache = getGlobalAssignmentDataStore();
		List <String>keys = (ArrayList<String>) cache.getKeys();
		if(keys.size() > 0){
		for(int j=0;j<keys.size();j++)
		{
			String key =keys.get(j);
			if(key.equals("ROLE"))
			{
				HashMap<String,Object> roles =  (HashMap<String,Object> ) cache.get(key).getValue();

				Set<Map.Entry<String,Object>> ds = roles.entrySet();
				for (Map.Entry<String,Object> d : ds) 
				{
					Role roleData = new Role();
					String roleName = d.getKey();
					roleData.setName(roleName);
					List globalPrivilegesArraylist =(List) d.getValue();
					roleData.setPrivileges(globalPrivilegesArraylist);
					rolesArrayList.add(roleData);
				}
				break;
			}
		}
		return rolesArrayList;
		}
		else
		{
			return rolesArrayList;
		}
	}
	
	/**
	 * Removes a role by its name only; the privileges carried by the argument are ignored. A
	 * missing name changes nothing and skips the flush.
	 */
	public void deleteRole(Role role)
	{
		Cache cache = getGlobalAssignmentDataStore();
		List <String>keys = (ArrayList<String>) cache.getKeys();
		if(keys.size() > 0){
		for(int j=0;j<keys.size();j++)
		{
			String key =keys.get(j);
			if(key.equals("ROLE"))
				{
					HashMap<String,Object> roles =  (HashMap<String,Object> ) cache.get(key).getValue();

					if(roles.containsKey(role.getName())) // if the key exists, remove it and store the map again
					{
						roles.remove(role.getName());
						Element updatedElement = new Element("ROLE",roles);
						cache.put(updatedElement);
						cache.flush();
					}
					break;
			}
	
		}
		}
	}
	/**
	 * Replaces the privilege list of an existing role. A role not yet in the map is not added, so
	 * addRole has to come first.
	 */
	public void modifyRole(Role role)
	{
		Cache cache = getGlobalAssignmentDataStore();
		List <String>keys = (ArrayList<String>) cache.getKeys();

		for(int j=0;j<keys.size();j++)
		{
			String key =keys.get(j);
			if(key.equals("ROLE"))
			{
				HashMap<String,Object> roles =  (HashMap<String,Object> ) cache.get(key).getValue();

				if(roles.containsKey(role.getName())) // if the key exists, replace its value and store the map again
				{
					roles.put(role.getName(),role.getPrivileges() );
					Element updatedElement = new Element("ROLE",roles);
					cache.put(updatedElement);
					cache.flush();
				}
				break;
					
			}
		}

	}
	/**
	 * Same read-change-write pattern as addUserGlobalPrivileges, but under the ROLE key and with
	 * no provider refresh. An existing role with the same name has its privileges replaced.
	 */
	public void addRole(Role role)
	{
		Cache cache = getGlobalAssignmentDataStore();
		Element elementToUpdate = null;

		HashMap<String,Object> rolesMap = new HashMap<String, Object>();
		rolesMap.put(role.getName(),role.getPrivileges());
		elementToUpdate = new Element("","");

		List <String>keys = (ArrayList<String>) cache.getKeys();
		if(keys.size()>0)
		{
			boolean foundKey = false;
			for(int j=0;j<keys.size();j++)
			{
				String key =keys.get(j);

				if(key.equals("ROLE"))
				{
					foundKey = true; 
					HashMap<String,Object> roles = (HashMap<String, Object>) cache.get(key).getValue();
					roles.put(role.getName(), role.getPrivileges());

					elementToUpdate = new Element("ROLE",roles);
					break;  //key found
				}
			}
			if(!foundKey)
			{
				elementToUpdate = new Element("ROLE", rolesMap);
			}
		}
		else
		{
			elementToUpdate = new Element("ROLE",rolesMap);
		}

		cache.put(elementToUpdate);
		cache.flush();
	}
	
	
	/**
	 * This method saves  browsableQueries , homePages and user Assignments to the cache
	 * 
	 */
	public synchronized void saveExtDataToStore(String username,UserExtAttributeData userExtAttributeObject)
	{
		// Up to four blocks run in a fixed order, each keyed to one field of the incoming object
		// being non-null: homePages, browsableQueries, browsableQueryAssignments,
		// homePagesAssignments. The homePages block runs whenever that field is set; each later
		// block runs only while isSaved is still false.
		boolean isSaved = false;
		String key = username;
		UserExtAttributeData fileUserExtAttributeObject = null;
		Cache userExtAttrDataStore = getUserExtAttrDataStore();
		// Names of every cache under the manager that owns the extended attribute store. The loops
		// search these for the one named UserExtAttrData, ignoring case.
		String[] strNames = userExtAttrDataStore.getCacheManager().getCacheNames();
		//if writing homepages
		if(userExtAttributeObject.homePages!=null)
		{
			for(String cacheName : strNames)
			{
				Cache cache = userExtAttrDataStore.getCacheManager().getCache(cacheName);
				if(cache.getName().equalsIgnoreCase("UserExtAttrData"))
				{
					List<String> list = cache.getKeys();
					for(int s=0;s< list.size();s++)
					{
						if(list.get(s).equals(key))
						{
							// A stored entry exists for this user. Setting isSaved makes the later
							// blocks skip.
							isSaved=true;
							fileUserExtAttributeObject = (UserExtAttributeData) cache.get(list.get(s)).getValue();
							// Keeps the caller's homePages and takes each other field from the
							// stored entry when that is non-null, overwriting the caller's own
							// values. For example, incoming homePages H2 and browsableQueries Q2
							// against stored browsableQueries Q1 saves H2 with Q1.
							if(fileUserExtAttributeObject.browsableQueries != null)
							{
								userExtAttributeObject.browsableQueries = fileUserExtAttributeObject.browsableQueries;
							}
							if(fileUserExtAttributeObject.homePagesAssignments != null)
							{
								userExtAttributeObject.homePagesAssignments = fileUserExtAttributeObject.homePagesAssignments;
							}
							if(fileUserExtAttributeObject.browsableQueryAssignments != null)
							{	
								userExtAttributeObject.browsableQueryAssignments = fileUserExtAttributeObject.browsableQueryAssignments;
							}	
							// Sets every other user's entry aside so the cache can be emptied and
							// refilled with this user written first.
							HashMap <String,UserExtAttributeData> userExtAttribute = new HashMap<String,UserExtAttributeData>();
							List<String>  keys = cache.getKeys();
							for(int i=0;i<keys.size();i++)
							{
								Element ele = cache.get(keys.get(i));
								String usernm = (String) ele.getKey();
								UserExtAttributeData data = (UserExtAttributeData) ele.getValue();
								
								if(!usernm.equals(username))
								{
									userExtAttribute.put(usernm,data);
								}
							}
							// removeAll acts on the cache matched by name, while the puts below go
							// to userExtAttrDataStore. The other users' entries are restored only
							// into that store.
							cache.removeAll();
							userExtAttrDataStore.put(new Element(key,userExtAttributeObject));
							
							Set<Map.Entry<String,UserExtAttributeData>> ds = userExtAttribute.entrySet();
							for (Map.Entry<String,UserExtAttributeData> d : ds) 
							{
								userExtAttrDataStore.put(new Element((Serializable) d.getKey(),(Serializable) d.getValue()));
							}
							userExtAttrDataStore.flush();
							break;
						}
					}
					// The matching cache is handled once, whether or not the user was found, and
					// then the name loop stops.
					break;
				}
				
			}
			if(isSaved ==false)
			{
				// With no stored entry, the object is written as given. This put does not set
				// isSaved, so a later block whose field is also non-null still runs and finds the
				// entry just written.
				userExtAttrDataStore.put(new Element(key,userExtAttributeObject));
				userExtAttrDataStore.flush();
			}
		}
		//Writing browsable queries
		if(userExtAttributeObject.browsableQueries != null && isSaved == false)
		{
			// Same steps as the homePages block. Here the caller's browsableQueries is kept, and
			// the other three fields come from the stored entry when non-null.
			for(String cacheName : strNames)
			{
				Cache cache = userExtAttrDataStore.getCacheManager().getCache(cacheName);
				if(cache.getName().equalsIgnoreCase("UserExtAttrData"))
				{
					List<String> list = cache.getKeys();
					for(int s=0;s< list.size();s++)
					{
						if(list.get(s).equals(key))
						{
							isSaved=true;
							fileUserExtAttributeObject = (UserExtAttributeData) cache.get(list.get(s)).getValue();
							if(fileUserExtAttributeObject.homePages != null)
							{
								userExtAttributeObject.homePages = fileUserExtAttributeObject.homePages;
							}
							if(fileUserExtAttributeObject.homePagesAssignments != null)
							{
								userExtAttributeObject.homePagesAssignments = fileUserExtAttributeObject.homePagesAssignments;
							}
							if(fileUserExtAttributeObject.browsableQueryAssignments != null)
							{	
								userExtAttributeObject.browsableQueryAssignments = fileUserExtAttributeObject.browsableQueryAssignments;
							}	
							HashMap <String,UserExtAttributeData> userExtAttribute = new HashMap<String,UserExtAttributeData>();
							List<String>  keys = cache.getKeys();
							for(int i=0;i<keys.size();i++)
							{
								Element ele = cache.get(keys.get(i));
								String usernm = (String) ele.getKey();
								UserExtAttributeData data = (UserExtAttributeData) ele.getValue();
								
								if(!usernm.equals(username))
								{
									userExtAttribute.put(usernm,data);
								}
							}
							cache.removeAll();
							userExtAttrDataStore.put(new Element(key,userExtAttributeObject));
							
							Set<Map.Entry<String,UserExtAttributeData>> ds = userExtAttribute.entrySet();
							for (Map.Entry<String,UserExtAttributeData> d : ds) 
							{
								userExtAttrDataStore.put(new Element((Serializable) d.getKey(),(Serializable) d.getValue()));
							}
							userExtAttrDataStore.flush();
							break;
						}
					}
					break;
				}
				
			}
			if(isSaved ==false)
			{
				userExtAttrDataStore.put(new Element(key,userExtAttributeObject));
				userExtAttrDataStore.flush();
			}
		}
		// Keeps the caller's browsableQueryAssignments; the other three fields come from the
		// stored entry when non-null.
		if(userExtAttributeObject.browsableQueryAssignments != null && isSaved ==false)
		{
			for(String cacheName : strNames)
			{
				Cache cache = userExtAttrDataStore.getCacheManager().getCache(cacheName);
				if(cache.getName().equalsIgnoreCase("UserExtAttrData"))
				{
					List<String> list = cache.getKeys();
					for(int s=0;s< list.size();s++)
					{
						if(list.get(s).equals(key))
						{
							isSaved=true;
							fileUserExtAttributeObject = (UserExtAttributeData) cache.get(list.get(s)).getValue();
							if(fileUserExtAttributeObject.homePages != null)
							{
								userExtAttributeObject.homePages = fileUserExtAttributeObject.homePages;
							}
							if(fileUserExtAttributeObject.homePagesAssignments != null)
							{
								userExtAttributeObject.homePagesAssignments = fileUserExtAttributeObject.homePagesAssignments;
							}
							if(fileUserExtAttributeObject.browsableQueries != null)
							{	
								userExtAttributeObject.browsableQueries = fileUserExtAttributeObject.browsableQueries;
							}	
							HashMap <String,UserExtAttributeData> userExtAttribute = new HashMap<String,UserExtAttributeData>();
							List<String>  keys = cache.getKeys();
							for(int i=0;i<keys.size();i++)
							{
								Element ele = cache.get(keys.get(i));
								String usernm = (String) ele.getKey();
								UserExtAttributeData data = (UserExtAttributeData) ele.getValue();
								
								if(!usernm.equals(username))
								{
									userExtAttribute.put(usernm,data);
								}
							}
							cache.removeAll();
							userExtAttrDataStore.put(new Element(key,userExtAttributeObject));
							
							Set<Map.Entry<String,UserExtAttributeData>> ds = userExtAttribute.entrySet();
							for (Map.Entry<String,UserExtAttributeData> d : ds) 
							{
								userExtAttrDataStore.put(new Element((Serializable) d.getKey(),(Serializable) d.getValue()));
							}
							userExtAttrDataStore.flush();
							break;
						}
					}
					break;
				}
				
			}
			if(isSaved ==false)
			{
				userExtAttrDataStore.put(new Element(key,userExtAttributeObject));
				userExtAttrDataStore.flush();
			}
		}
		// Keeps the caller's homePagesAssignments. If all four fields are null, no block runs and
		// nothing is written.
		if(userExtAttributeObject.homePagesAssignments != null && isSaved ==false)
		{
			for(String cacheName : strNames)
			{
				Cache cache = userExtAttrDataStore.getCacheManager().getCache(cacheName);
				if(cache.getName().equalsIgnoreCase("UserExtAttrData"))
				{
					List<String> list = cache.getKeys();
					for(int s=0;s< list.size();s++)
					{
						if(list.get(s).equals(key))
						{
							isSaved=true;
							fileUserExtAttributeObject = (UserExtAttributeData) cache.get(list.get(s)).getValue();
							if(fileUserExtAttributeObject.homePages != null)
							{
								userExtAttributeObject.homePages = fileUserExtAttributeObject.homePages;
							}
							if(fileUserExtAttributeObject.browsableQueryAssignments != null)
							{
								userExtAttributeObject.browsableQueryAssignments = fileUserExtAttributeObject.browsableQueryAssignments;
							}
							if(fileUserExtAttributeObject.browsableQueries != null)
							{	
								userExtAttributeObject.browsableQueries = fileUserExtAttributeObject.browsableQueries;
							}	
							HashMap <String,UserExtAttributeData> userExtAttribute = new HashMap<String,UserExtAttributeData>();
							List<String>  keys = cache.getKeys();
							for(int i=0;i<keys.size();i++)
							{
								Element ele = cache.get(keys.get(i));
								String usernm = (String) ele.getKey();
								UserExtAttributeData data = (UserExtAttributeData) ele.getValue();
								
								if(!usernm.equals(username))
								{
									userExtAttribute.put(usernm,data);
								}
							}
							cache.removeAll();
							userExtAttrDataStore.put(new Element(key,userExtAttributeObject));
							
							Set<Map.Entry<String,UserExtAttributeData>> ds = userExtAttribute.entrySet();
							for (Map.Entry<String,UserExtAttributeData> d : ds) 
							{
								userExtAttrDataStore.put(new Element((Serializable) d.getKey(),(Serializable) d.getValue()));
							}
							userExtAttrDataStore.flush();
							break;
						}
					}
					break;
				}
				
			}
			if(isSaved ==false)
			{
				userExtAttrDataStore.put(new Element(key,userExtAttributeObject));
				userExtAttrDataStore.flush();
			}
		}
	}
	
	/**
	 * This method gets  browsableQueries , homePages and user Assignments from the cache
	 * 
	 */
	public synchronized UserExtAttributeData getExtDataFromStore(String username)
	{
		// Goes through getInstance rather than this object, so the singleton may be rebuilt first.
		// Returns null when the user has no entry.
		Element el = getInstance().getUserExtAttrDataStore().get(username);
		UserExtAttributeData userExtAttributeObject;
		if(el != null){
			userExtAttributeObject =(UserExtAttributeData) el.getValue();
			return userExtAttributeObject;
		}
		return null;
	}

	public boolean checkConfiguration() {
		
		// Only checks that the config file exists, not that it parses or declares the needed
		// caches.
		File file = new File(LdapdataServiceConstants.getDataStoreConfigFileName());
		if(file.exists()){
			return true;
		}else{
			return false;
		}
	}
	
	/** This method logs the passed message with the severity level set to error. 
	 *  @param mesg - The message */
	public void logMessage(String mesg)
	{
		log.error(mesg);
	}
	
	/** This method shuts down the data stores. */

	public void shutdownDataStore()
	{
		// The singleton itself is kept. getInstance rebuilds it only if a cache lookup then
		// throws.
		dataMgr.shutdown();	
		log.info("User preference data store shutdown complete");
	}
	
	
	/** This reads the content of a file
	 *  passed as argument.
	 *  @param filename The name of the file
	 *  @return The content of the file as String */

    public static String readFile(final String filename)
	{
		StringBuffer retStr = new StringBuffer("");
		// On Windows, a path longer than 260 characters gives an empty result without touching the
		// disk.
		if (System.getProperty("os.name").indexOf("Windows") >=0 && filename.length() > 260) { return ""; }
		File fl = new File(filename);
		// File.length is 0 both for an empty file and for one that does not exist, so either case
		// returns an empty string before anything is opened.
		if (fl.length() == 0) return "";
		
		BufferedReader inputFostrRd = null;
		try
		{
			inputFostrRd = new BufferedReader(new InputStreamReader(new FileInputStream(filename),ENCODING));
		}
        catch ( FileNotFoundException e ) { return ""; } catch ( UnsupportedEncodingException e ) { return ""; }
		String bufString = null;
		try
		{
			while ((bufString = inputFostrRd.readLine()) != null)
			{
				// A separator is added only once text has been collected, so the result has no
				// trailing separator and leading blank lines are dropped. For example, the lines
				// "", "", "x" give just "x".
				if (retStr.length() > 0) retStr.append(System.getProperty("line.separator"));
				retStr.append(bufString);
			}
			inputFostrRd.close();
		}
		catch (Exception ex)
		{	try { inputFostrRd.close(); } catch (IOException e) {}
		}
		// After a read error, the reader is closed and the text read so far is returned.
		return retStr.toString();
	}
	
	/** 
	 *  This writes the passed content to
	 *  a file passed as argument.
	 *  @param filename - The name of the file
	 *  @param cntent - The text content to be written to file
	 *  @return A boolean indicating the status of the operation
	 */
	
	public static boolean writeFile(final String filename, final String cntent)
	{
		// Same Windows 260-character rule as readFile, but it reports failure as false.
		if (System.getProperty("os.name").indexOf("Windows") >=0 && filename.length() > 260) { return false; }
		
		BufferedWriter outputFostrWrt = null;
		
		try
		{
			// FileOutputStream without append truncates an existing file, so the new content
			// replaces the old entirely.
			outputFostrWrt = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename),ENCODING));
		}
		catch ( FileNotFoundException e ) { return false; }
		catch (Exception e) { return false; }

		try
		{
	        // Null content still leaves an empty, truncated file, and the call returns true.
	        if ( cntent != null ) outputFostrWrt.write(cntent,0,cntent.length());
	        outputFostrWrt.close();
	        return true;
		}
		catch(Exception e)
		{
			// A failure while closing is ignored, and false is returned for the write.
			try { outputFostrWrt.close(); } catch (IOException e1) {}
			return false;
		}
	}

}
