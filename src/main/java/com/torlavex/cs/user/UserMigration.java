/*
 * Exports the users of selected databases to a migration XML file and returns a status message.
 * initiateUserExport deletes any earlier file in the user's work files directory. It then keeps
 * only the configured databases named in the setDbList array and splits them into reachable and
 * down. Users are gathered from each reachable database where the active user holds ccm_admin, and
 * each becomes a DatabaseUser built from the default password and e-mail templates, written
 * through TDSService. The database list and default password must be set first, since both are
 * used without null checks.
 */
package com.torlavex.cs.user;

import com.torlavex.cs.caching.CmPrivilegeProvider;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.ldap.DatabaseUser;
import com.torlavex.cs.ldap.TDSService;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.IoUtils;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

/**
 * User migration script methods.
 */
public class UserMigration 
{
	static final Logger log = Logger.getLogger(UserMigration.class);  // logging
	
	private String defaultPassword;
	private String defaultEmail;
	private String token;
	private String user;
	private String[] databaseList;
	private UserInfo userInfo;
	
	/**
	 * Filled by getActiveDatabases and never cleared, so a second export on the same instance
	 * repeats entries.
	 */
	private List<DatabaseEntry> activeDatabases = new ArrayList<DatabaseEntry>();
	/**
	 * Gets unreachable databases and those where the active user lacks ccm_admin; their labels are
	 * listed in the returned status message.
	 */
	private List<DatabaseEntry> downDatabases = new ArrayList<DatabaseEntry>();
	

	/**
	 * The stored userInfo is later used to look up the active user's roles in each database.
	 */
	public String initiateUserExport(UserInfo usrInf) throws CcmApiException
	{
		userInfo = usrInf;
		// Defining the absolute file path
		String tdsUsersXML = PTUtility.getWsfilesDir(user) + "tds_synergy_users.xml";

		// Deleting the tds_synergy_users.xml, if present
		log.info("Deleting the existing users XML file...");
		IoUtils.deleteFile(new File(tdsUsersXML));

		log.info("Exporting users from all databases...");

		// Retrieving list of all Users and Role Assignments from all databases
		return exportUsersFromDatabases();
	}
	
	private void getActiveDatabases()
	{
		List<DatabaseEntry> dbList = ServiceLocator.databaseInfoProvider().getAllDatabases();
		for (DatabaseEntry dbEntry : dbList)
		{
			// A database is kept only when its name exactly matches an entry from setDbList; the
			// rest are skipped without being reported as down.
			if (isDBValid(getDbList(), dbEntry.getName()))
			{
				if(DbUtils.isDatabaseAccessible(dbEntry))
				{
					activeDatabases.add(dbEntry);
				}
				else
				{
					downDatabases.add(dbEntry);
				}
			}
		}
	}
	
	/**
	 * Linear scan using equals; a null list throws NullPointerException.
	 */
	private Boolean isDBValid (String[] dbList, String entry)
	{
		Boolean found = false;
		for (int s = 0; s < dbList.length; s++)
		{
			if (dbList[s].equals(entry))
			{
				found = true;
				break;
			}
		}
		return found;
	}
	
	private Set<String> getAllDatabaseUsernames() throws CcmApiException
	{
		Set<String> allUsers = new HashSet<String>();
		CmPrivilegeProvider cmUserRoleMap = ServiceLocator.cmPrivilegeProvider();
		cmUserRoleMap.performOnDemandUpdate();
		for (DatabaseEntry db : activeDatabases)
		{
			// only get databases where current user has admin role
			List<String> roles = cmUserRoleMap.getAUsersPrivilegesForADatabase(userInfo.getUser(), db.getName());
			// Databases without the admin role still count as found, but their users are not
			// exported.
			if (roles.contains("ccm_admin"))
			{
				List<String> dbUsers = cmUserRoleMap.getUsersFromADatabase(db.getName());
				// The set merges users found in several databases, so each name is exported once.
				allUsers.addAll(dbUsers);
			}
			else
			{
				 // "log" non-admin databases as they were down
				downDatabases.add(db);
			}
		}
		
		return allUsers;
	}
		
	private String exportUsersFromDatabases() throws CcmApiException
	{
		getActiveDatabases();

		if (activeDatabases.isEmpty())
		{
			throw new CcmApiException (PTUtility.getSystemData().getResourceString("noDatabase"));
		}
		
		return createExportDbUsersXML(getDbUsersForExport());
	} // exportUsersFromDatabases
	
	private DatabaseUser[] getDbUsersForExport() throws CcmApiException
	{
		List<String> allUsers = new ArrayList<String>(getAllDatabaseUsernames());
		DatabaseUser[] userList = null;
	
		if (allUsers.isEmpty())
		{
			// This check makes the array passed to createExportDbUsersXML non-empty on the export
			// path.
			throw new CcmApiException (PTUtility.getSystemData().getResourceString("noUsersToExport"));
		}
		
		Collections.sort(allUsers);
		userList = new DatabaseUser[allUsers.size()];
		
		{
			// build an export entry per user with the default password and e-mail
			int i = 0;
			
			for( String aUser : allUsers )
			{
				// Every "%username" in the template is replaced, e.g. "pw_%username" for user
				// alice gives "pw_alice".
				String password = getDefaultPassword().replace("%username", aUser);
				String emailId = null;

				// Without a default e-mail template, the user's e-mail stays null.
				if (getDefaultEmail() != null)
				{
					emailId = getDefaultEmail().replace("%username", aUser); 
				}

				userList[i++] = new DatabaseUser (aUser, password, emailId);
			}
		}
		return userList;
	}
	
	private String createExportDbUsersXML(DatabaseUser[] userList) throws CcmApiException {
		
		// An empty array writes no file but still produces a status message.
		if (userList.length > 0)
		{
			try
			{
				TDSService.createUserMigrationFile (userList, getUser());
			}
			catch (XMLStreamException e)
			{
				throw new CcmApiException (PTUtility.getSystemData().getResourceString("exportFailed"));
			}

		}
		
		String statusMessage = "";
		if(!downDatabases.isEmpty())
		{
			StringBuilder downDbs = new StringBuilder();
			downDbs.append("<ul>");
			for (DatabaseEntry failDb : downDatabases)
			{
				downDbs.append("<li>");
				downDbs.append(failDb.getLabel());
				downDbs.append("</li>");
			}
			downDbs.append("</ul>");
			// The status message gets the number of exported users and an HTML list of the down
			// database labels.
			statusMessage = PTUtility.getSystemData().getResourceString("exportSuccessWithDbsDown", userList.length, downDbs.toString());
		}
		else
		{
			// With no down databases, the message carries only the exported user count.
			statusMessage = PTUtility.getSystemData().getResourceString("java0403", userList.length);
		}
		
		return statusMessage;
	}

	private String getDefaultPassword() 
	{
		return defaultPassword;
	}

	public void setDefaultPassword(String defaultPassword) 
	{
		this.defaultPassword = defaultPassword;
	}

	private String getDefaultEmail() 
	{
		return defaultEmail;
	}

	public void setDefaultEmail(String defaultEmail) 
	{
		this.defaultEmail = defaultEmail;
	}
	
	public String getToken() 
	{
		return token;
	}

	public void setToken(String token)
	{
		this.token = token;
	}

	/**
	 * @return Returns the user.
	 */
	public String getUser() 
	{
		return user;
	}
	/**
	 * @param user The user to set.
	 */
	public void setUser(String user) 
	{
		this.user = user;
	}

	private String[] getDbList() 
	{
		return databaseList;
	}

	public void setDbList(String[] databaseList) 
	{
		this.databaseList = databaseList;
	}
}
