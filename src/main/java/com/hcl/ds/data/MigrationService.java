/*
 * Migrates data from the RDS source into the local data stores and records a plain-text transcript
 * of what was moved. migrateTrigger clears LdapDataService's cache, runs updateProjectSecurity and
 * then updateUserPreference, and writes the transcript gathered in dataToWrite to a timestamped
 * file in the log directory. Project security data is fetched in full before it is committed
 * through LdapDataService. User preferences, home pages and browsable queries are read for each
 * user through LdapCacheService. The instance is a lazily created singleton, and every step
 * appends to the shared dataToWrite field.
 */
package com.hcl.ds.data;

import com.torlavex.cs.dynamicroles.GlobalRolesAndPrivilegesAssignment;
import com.torlavex.cs.dynamicroles.LdapDataHelper;
import com.torlavex.cs.dynamicroles.LdapDynamicPrivilegesMgr;
import com.torlavex.cs.dynamicroles.Project;
import com.torlavex.cs.dynamicroles.Role;
import com.torlavex.cs.homepage.BrowsableQueries;
import com.torlavex.cs.homepage.BrowsableQueryAssignments;
import com.torlavex.cs.homepage.HomePageAssignments;
import com.torlavex.cs.homepage.HomePages;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.ldap.LdapUserInfoCache;
import com.torlavex.cs.ldap.TDSService;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTUtility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.xml.stream.XMLStreamException;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.log4j.Logger;

public class MigrationService {
	
	/** Class level logger */
	private final static Logger log = Logger.getLogger(MigrationService.class);
	/**
	 * Platform line separator that ends every transcript line.
	 */
	public static final String EOL = System.getProperty("line.separator");
	/**
	 * The transcript of the current run. migrateTrigger resets it at the start of each run.
	 */
	private String dataToWrite = "";
	
	private	static	MigrationService	migrationService;
	Object   lock = new Object();
	
	/**
	 * Replaces any existing instance; getInstance calls it only when no instance exists yet.
	 */
	public	static	void init()
	{
		migrationService = new MigrationService();
		log.info("User preference Data Store services initialised for Migration");
	}
	private	MigrationService()
	{
		
	}	
	public	static	MigrationService			getInstance()
	{
		if (migrationService == null)
			init();
		return(migrationService);
	}
	
	public void migrateTrigger() throws NamingException, XMLStreamException{
		// The pattern gives month, day, year, hours, minutes and seconds, with dashes inside the
		// time part so the text can be used in a file name.
		SimpleDateFormat sdf = new SimpleDateFormat("MM_dd_yyyy_HH-mm-ss");
		String   strTimeStamp = sdf.format( new Date() );
		// The file name is joined to the log directory with a backslash.
		String logFileName = PTUtility.getLogDir() + "\\exportFromRDS" + strTimeStamp+".txt";
		try {
			// This is an assignment rather than an append, so each run starts a fresh transcript.
			dataToWrite = "############## Beginning at "+strTimeStamp  + EOL;
			// LdapDataService's cache is cleared before any data is fetched or committed.
			LdapDataService.getInstance().clearCache();
			// Update the DataStore - project security
			updateProjectSecurity();
			// Update the DataStore - user preference and user prefence assignments
			updateUserPreference();
			
			strTimeStamp = sdf.format( new Date() );
			dataToWrite = dataToWrite + "############## Finished at "+strTimeStamp + EOL;
		} catch (Exception e) {
			log.error(e.getMessage());
			log.error(e.getCause());
			// The exception is logged and rethrown unchanged. The try block throws only
			// NamingException and XMLStreamException as checked exceptions, so the throws clause
			// still covers the rethrow.
			throw e;
		} finally {
			// Runs on success and on failure, so a partial transcript is still written when a step
			// throws.
			LdapDataService.writeFile(logFileName, dataToWrite);
		}
	}
	

	/**
	 * Method to take project security backup
	 */
	private void updateProjectSecurity() throws NamingException {

		// All reads, from RDS and from the database configuration, happen before anything is
		// committed, so a failing fetch leaves this step with nothing committed.
		try {
			List<Role> myRoles = LdapDataHelper.getRolesFromRDS();
			List<GlobalRolesAndPrivilegesAssignment> myUsrPrivileges = LdapDataHelper
					.getAllUserGlobalPrivilegesFromRDS();
			List<Project> myProjects = LdapDataHelper.getAllProjectsFromRDS();

			String databases = new LdapDynamicPrivilegesMgr().getConfigDatabases();

			// The RDS last-update time is read before the commits and stored last, after the data
			// it describes.
			long timestamp = LdapDataHelper.getLastUpdateTimeFromRDS();

			/**
			 * Fetching from RDS BEGIN
			 */
			dataToWrite = dataToWrite
					+ "############## Project Security-BEGIN(Fetch from RDS)"
					+ EOL;
			
			dataToWrite = dataToWrite + "############## ROLE-BEGIN" + EOL;
			for (Role role : myRoles) {
				dataToWrite = dataToWrite + role.getName() + EOL;
			}
			dataToWrite = dataToWrite + "############## ROLE-END" + EOL;

			dataToWrite = dataToWrite
					+ "############## GLOBAL PRIVILAGES-BEGIN" + EOL;
			for (GlobalRolesAndPrivilegesAssignment gpAssignment : myUsrPrivileges) {
				dataToWrite = dataToWrite + gpAssignment.getName() + EOL;
			}
			dataToWrite = dataToWrite + "############## GLOBAL PRIVILAGES-END"
					+ EOL;

			dataToWrite = dataToWrite + "############## PROJECTS-BEGIN" + EOL;
			for (Project project : myProjects) {
				dataToWrite = dataToWrite + project.getName() + EOL;
			}
			dataToWrite = dataToWrite + "############## PROJECTS-END" + EOL;

			dataToWrite = dataToWrite + "############## DATABASE-BEGIN" + EOL;
			dataToWrite = dataToWrite + databases + EOL;
			dataToWrite = dataToWrite + "############## DATABASE-END" + EOL;

			dataToWrite = dataToWrite
					+ "############## Project Security-END(Fetch from RDS)"
					+ EOL;
			/**
			 * Fetching from RDS END
			 */

			/***
			 * COMMITTING ROLES,PRIVILEGES,PROJECT,ETC BEGIN Project Security
			 * Data store is updated here (IN FILE SYSTEM).
			 */

			dataToWrite = dataToWrite
					+ "############## Project Security-COMMIT-BEGIN(saving in file system)"
					+ EOL;

			dataToWrite = dataToWrite
					+ "############## ROLE-COMMIT-BEGIN" + EOL;
			// Commits run in the order roles, global privileges, projects, databases, then
			// last-update time. Each commit is bracketed by BEGIN and END markers, so a missing
			// END in the transcript shows where a failure stopped.
			this.commitRoles(myRoles);
			dataToWrite = dataToWrite
					+ "############## ROLE-COMMIT-END" + EOL;


			dataToWrite = dataToWrite
					+ "############## GLOBAL PRIVILAGES-COMMIT-BEGIN" + EOL;
			this.commitAllUserGlobalPrivileges(myUsrPrivileges);
			dataToWrite = dataToWrite
					+ "############## GLOBAL PRIVILAGES-COMMIT-END" + EOL;


			dataToWrite = dataToWrite
					+ "############## PROJECTS-COMMIT-BEGIN" + EOL;
			this.commitAllProjects(myProjects);
			dataToWrite = dataToWrite
					+ "############## PROJECTS-COMMIT-END" + EOL;

			dataToWrite = dataToWrite + "############## DB-COMMIT-BEGIN" + EOL;
			this.commitAllDBs(databases);
			dataToWrite = dataToWrite + "############## DB-COMMIT-END" + EOL;
			
			dataToWrite = dataToWrite + "############## LAST-UPDATE-TIME-COMMIT-BEGIN" + EOL;
			updateLastUpdateTimeFromRDS(timestamp);
			dataToWrite = dataToWrite + "############## LAST-UPDATE-TIME-COMMIT-END" + EOL;
			
			dataToWrite = dataToWrite
					+ "############## Project Security-COMMIT-END(saving in file system)"
					+ EOL;

			/**
			 * COMMITING ROLES,PRIVILEGES,PROJECT,ETC ROLES,PRIVILEGES,PROJECT,ETC END
			 */

		} catch (NamingException e) {
			// Passed on, so migrateTrigger reports the failed migration.
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Puts each user's profile into the profile store and flushes once after the loop, using the
	 * same user list that the preference step reads.
	 */
	private void updateUserProfile() throws NamingException{

		List <String>	userList = null;
		
		userList = TDSService.getUserPreferencesUsers();
		Cache	cache = LdapDataService.getInstance().getProfileDataStore();
		dataToWrite = dataToWrite	+	"############## User Profile Fetch and commit- BEGIN(saving in file system)" + EOL;
		for (String userName : userList) {
			dataToWrite = dataToWrite	+	userName + EOL;	
			Element	element = LdapUserInfoCache.setProfileAndGetProfile(userName, LdapCacheService.getUserProfile(userName, false));
			cache.put(element);
		}
		cache.flush();
	
		dataToWrite = dataToWrite	+	"############## User Profile Fetch and commit- END(saving in file system)" + EOL;
	
}
	/**
	 * Method to save user preference data in caches
	 * @throws NamingException 
	 * @throws XMLStreamException 
	 */
	private void updateUserPreference() throws NamingException, XMLStreamException {

		UserExtAttributeData data;
		UserInfo	userInfo;
		Cache	preferenceDs = LdapDataService.getInstance().getPreferenceDataStore();
		List <String>	list = TDSService.getUserPreferencesUsers();
		// The pseudo-user _SYSTEM_PREFERENCES is appended so that system-wide preferences, home
		// pages and queries pass through the same loop.
		list.add("_SYSTEM_PREFERENCES");

		dataToWrite = dataToWrite + "############## USER-PREFERENCE FETCH_COMMIT BEGIN"	+ EOL;
		
		for(String userName:list){
			dataToWrite = dataToWrite	+	userName + EOL;	
			
			Map	userPref = LdapCacheService.getUserPreferences(userName,true,false);
			Element 	element = new Element(userName, LdapCacheService.setAndGetPreference(userName,userPref));
			preferenceDs.put(element);
			// The preference store is flushed after every user, not once at the end.
			preferenceDs.flush();

			data = new UserExtAttributeData();
			userInfo  =	UserInfo.forChangeUser("User", userName, "", "");


			BrowsableQueries bquery =LdapCacheService.getBrowsableQueries(userInfo,false,false,true);
			HomePages	homePages = LdapCacheService.getHomePages(userInfo, false,true);

			
			if (homePages != null)
				data.homePages =  userName.equals("_SYSTEM_PREFERENCES") ? homePages.toXml(true) : homePages.toXml(false);
			if (bquery != null)
				data.browsableQueries = bquery.toXml();
			// Extended data is saved only when home pages or browsable queries, or both, were
			// found.
			if ( homePages != null || bquery != null)
				LdapDataService.getInstance().saveExtDataToStore(userName, data);
		}

		//Now do for system preferences
		data = new UserExtAttributeData();

		final	HomePageAssignments			assignments = LdapCacheService.getHomePageAssignments(true,false);
		if(assignments != null)
			data.homePagesAssignments = assignments.toXml();

		final BrowsableQueryAssignments	bQueryAssignments = LdapCacheService.getBrowsableQueryAssignments(true,false);
		if(bQueryAssignments != null)
			data.browsableQueryAssignments = bQueryAssignments.toXml();
		LdapDataService.getInstance().saveExtDataToStore("_SYSTEM_PREFERENCES", data);

		dataToWrite = dataToWrite + "############## USER-PREFERENCE FETCH_COMMIT END"	+ EOL;
	}
	
	
	private void updateLastUpdateTimeFromRDS(long timeFromRDS){
		LdapDataService.getInstance().updateLastUpdateTimeFromRDS(timeFromRDS);
	}
	
	private void commitAllDBs(String databases){
		LdapDataService.getInstance().updateConfigDatabase(databases);
	}
	
	private void commitAllProjects(List<Project> myProjects){
		for(Project project: myProjects){
			// Each project is passed with its own parent guid, so projects are added in RDS order
			// without first sorting by hierarchy.
			LdapDataService.getInstance().addProject(project,project.getParentProjectGuid());
		}
	}
	
	private void commitAllUserGlobalPrivileges(List<GlobalRolesAndPrivilegesAssignment> myUsrPrivileges){
		for(GlobalRolesAndPrivilegesAssignment gta:myUsrPrivileges){
			LdapDataService.getInstance().addUserGlobalPrivileges(gta);
		}
	}
	
	private void commitRoles(List<Role> myRoles){
		for (Role localRole : myRoles) 
			LdapDataService.getInstance().addRole(localRole);
	}
	
	
}
