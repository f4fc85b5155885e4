package com.torlavex.cs.user;

import com.torlavex.cs.DatabaseAndRole;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.ldap.TDSService;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Helpers for working out a user's web roles and logon database from database privileges.
 */
public class UserUtils {
	private static final Logger log = Logger.getLogger(UserUtils.class);

	/**
	 * Get a sorted List of DatabaseAndRoles representing the role(s) that the user has in each
	 * of the databases.
	 *
	 * @param user The user name.
	 *
	 * @return A list of DatabaseAndRoles beans objects for user login page
	 */
	public static List<DatabaseAndRole> getValidDatabasesWithWebRolesByUser(String user) {
        Set<String> validDatabaseLocationList = ServiceLocator.cmPrivilegeProvider().getDatabaseList();
		// sort the database names before building the list
		Set<String> sortedValidDatabaseLocationList = new TreeSet<String>(validDatabaseLocationList);
		return getValidDatabasesWithWebRolesByUser(user, sortedValidDatabaseLocationList);
	}

	/**
	 * Get a sorted List of DatabaseAndRoles representing the role(s) that the user has in each
	 * of the databases.
	 *
	 * On a central server the roles of the central database are used for every database.
	 *
	 * @param user The user name.
	 * @param databaseLocationList The list of user's database names
	 *
	 * @return A list of DatabaseAndRoles beans objects for user login page
	 */
	public static List<DatabaseAndRole> getValidDatabasesWithWebRolesByUser(String user,
																			Set<String> databaseLocationList) {
		List<DatabaseAndRole> listRms = new ArrayList<DatabaseAndRole>();

		// On a central server, roles are computed once from the central CR database and reused for
		// every location. The last flag marks the central database itself.
		if (ServiceLocator.getServerTypeService().isCentralServer()) {
			String centralCrDatabase = PTUtility.getSystemData().getCentralCrDatabase();
			List<String> roles = getWebRolesOfUser(user, centralCrDatabase);
			for (String location : databaseLocationList) {
				// Skip databases where the user has no privileges
				if (ServiceLocator.cmPrivilegeProvider()
						.getAUsersPrivilegesForADatabase(user, location)
						.isEmpty())
					continue;
				DatabaseEntry dbe = ServiceLocator.databaseInfoProvider().getDatabase(location);
				if (dbe == null || dbe.isInvalid())
					continue;
				listRms.add(new DatabaseAndRole(dbe.getLabel(), location, roles, dbe.isEnabled(), DbUtils.getStatusDisplayString(false, dbe.getStatus()), centralCrDatabase != null && centralCrDatabase.equals(dbe.getName())));
			}
		} else {
			for (String location : databaseLocationList) {
				// Skip databases where the user has no privileges
				if (ServiceLocator.cmPrivilegeProvider()
								.getAUsersPrivilegesForADatabase(user, location)
								.isEmpty())
					continue;
				DatabaseEntry dbe = ServiceLocator.databaseInfoProvider().getDatabase(location);
				if (dbe == null || dbe.isInvalid())
					continue;
				listRms.add(new DatabaseAndRole(dbe.getLabel(), location, getWebRolesOfUser(user, location), dbe.isEnabled(), DbUtils.getStatusDisplayString(false, dbe.getStatus()), false));
			}
		}

		// Sort the list.
		Collections.sort(listRms);

		return listRms;
	}

	/**
	 * Find all the roles assigned to a user for a given database.
	 *
	 * @param user User in question
	 * @param database Http database name
	 *
	 * @return List of role names
	 */
	public static List<String> getWebRolesOfUser(String user, String database) {
		Hashtable ccmRolesTable = PTUtility.getSystemData().GetCcmRoles();
		Hashtable systemRolesTable = PTUtility.getSystemData().GetSystemRoles();
		List<String> roles = ServiceLocator.cmPrivilegeProvider().getAUsersPrivilegesForADatabase(user, database);
		List<String> roleList = new ArrayList<String>();

		// Roles mapped to "*" apply to any user with a privilege in the database
		if ( ccmRolesTable.containsKey( "*" ) && roles.size() > 0 ){
			for (String role : (Vector<String>) ccmRolesTable.get("*")) {
				if (!role.equals("Admin") && !roleList.contains(role))
					roleList.add(role);
			}
		}

		for (String role : roles) {
			if (!ccmRolesTable.containsKey(role))
				continue;
			Vector webroles = (Vector) ccmRolesTable.get(role);
			// A privilege mapped to "*" grants every system role except Admin. The loop then
			// stops, so later privileges are not examined.
			if (!webroles.contains("*")){
				for (String webRole : (Vector<String>) webroles) {
					if (!roleList.contains(webRole))
						roleList.add(webRole);
				}
			} else {
				for (String webRole : (Set<String>) systemRolesTable.keySet()) {
					if (!webRole.equals("Admin") && !roleList.contains(webRole))
						roleList.add(webRole);
				}
				break;
			}
		}

		// Keeps first-seen order with no duplicates.
		return roleList;
	}

	public static boolean hasLocalDatabaseAdminRole(String user, String database) {
		Map ccmRolesTable = PTUtility.getSystemData().GetCcmRoles();
		List<String> databaseRoles = ServiceLocator.cmPrivilegeProvider().getAUsersPrivilegesForADatabase(user, database);
		if (databaseRoles == null)
			return false;
		for (String nextRole : databaseRoles) {
			if (!ccmRolesTable.containsKey(nextRole))
				continue;
			for (String nextWebRole : (Vector<String>) ccmRolesTable.get(nextRole)) {
				String webRole = nextWebRole.trim();
				// Web roles are trimmed here before comparing. A "*" mapping counts as admin.
				if (webRole.equals("*") || webRole.equals("Admin")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns a list of Http database names for Admin databases belonging to the user.
	 *
	 * The local databases are sorted so that enabled databases come before disabled ones.
	 *
	 * @param user The user id.
	 * @return the admin Http databases available for logon
	 */
	private static List<String> getAdminDatabases( final String user ) {
		List<String> adminDatabases = new ArrayList<String>();

		List<DatabaseEntry> dbEntries = ServiceLocator.databaseInfoProvider().getAllLocalDatabases();
		Collections.sort(dbEntries,
						  new Comparator<DatabaseEntry>(){
							  public int compare( DatabaseEntry dbe1, DatabaseEntry dbe2 ){
								  // Enabled databases come first. Collections.sort is stable, so
								  // the provider's order is kept within each group. The provider's
								  // list is sorted in place.
								  return dbe1.isEnabled() == dbe2.isEnabled() ? 0 : (dbe1.isEnabled() ? -1 : 1);
							  }
						  });

		for (DatabaseEntry dbEntry : dbEntries) {
			String database = dbEntry.getName();
			if (hasLocalDatabaseAdminRole(user, database))
				adminDatabases.add(database);
		}

		return adminDatabases;
	}

	/**
	 * Get the best logon database for the specified user.  If the user has any
	 * Admin privileges, choose an admin database.  Otherwise the database with
	 * the lowest label is chosen.
	 * On a central server, always returns the central database.
	 *
	 * @param userId user id.
	 * @return the Http name of best logon database
	 */
	public static String chooseAdminLoginDatabase(String userId) {
		String logOnDatabase = null;
		if (ServiceLocator.getServerTypeService().isCentralServer()) {
			logOnDatabase = PTUtility.getSystemData().getCentralCrDatabase();
		} else {
			List<String> adminDbs = getAdminDatabases(userId);
			if (adminDbs != null && adminDbs.size() > 0)
				logOnDatabase = adminDbs.get(0);
		}
		// Also reached on a central server when no central database is configured. The fallback
		// expects at least one database; an empty list throws.
		if (logOnDatabase == null) {
			List<DatabaseEntry> allDatabases = ServiceLocator.databaseInfoProvider().getAllDatabases();
			Collections.sort(allDatabases, new Comparator<DatabaseEntry>() {
				public int compare(DatabaseEntry a, DatabaseEntry b) {
					return a.getLabel().compareTo(b.getLabel());
				}
			});
			logOnDatabase = allDatabases.get(0).getName();
		}
		return logOnDatabase;
	}
	
	/**
	 * Lookup the logon name (aka username) of a user, either from the local admin
	 * service or from the directory service.
	 *
	 * @param userId
	 * @return the logon name of the user
	 * @throws javax.naming.NamingException
	 */
	public static String getLogonName(final String userId) throws NamingException {
		String logonName = "";
        LocalAdminService localAdminService = ServiceLocator.getLocalAdminService();
        // The run-as database admin maps to the local admin's id. Every other id is looked up in
        // the directory service, which may throw NamingException.
        if (userId.equals(localAdminService.getDatabaseAdmin())) {
        	logonName = localAdminService.getLocalAdminUserId();
        } else {
    		logonName = TDSService.getLogonName(userId);
        }

		return logonName;
	}
}
