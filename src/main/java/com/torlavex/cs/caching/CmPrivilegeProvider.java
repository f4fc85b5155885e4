package com.torlavex.cs.caching;

import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.PeriodicThread;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Read-only queries over the privileges held in CmPrivilegeCache. Lookups never refresh the cache;
 * an update has to be requested separately.
 */
public class CmPrivilegeProvider {
	private final CmPrivilegeCache cmPrivilegeCache;
	
	public CmPrivilegeProvider() {
		this(new CmPrivilegeCache());
	}
	
	public CmPrivilegeProvider(CmPrivilegeCache c) {
		this.cmPrivilegeCache = c;
	}
	
	public CmPrivilegeCache getCmPrivilegeCache() {
		return this.cmPrivilegeCache;
	}

	/**
	 * Asks the periodic thread to perform an update on demand.
	 */
	public void performOnDemandUpdate() {
		PeriodicThread.getInstance().performOnDemandUpdate();
	}
	
	public void removeDatabase(String databasePath) {
		cmPrivilegeCache.removeDatabase(databasePath);
	}
	
	/**
	 * Get the names of the databases for which privileges are cached.
	 * 
	 * @return the database names
	 */
	public Set<String> getDatabaseList() {
		final Map<String, Map<String, List<String>>> databasePrivilegeMappings = this.cmPrivilegeCache.getAllDatabasePrivilegeMappings();

		// Key set of an unmodifiable map, so callers cannot add or remove database names through
		// it.
		return databasePrivilegeMappings.keySet();
	}
	
	/**
	 * Return the roles the given user has for the given database.
	 * 
	 * @param username
	 * @param database
	 * @return empty list if the user has no privileges
	 */
	public List<String> getAUsersPrivilegesForADatabase(final String username, final String database) {
		final Map<String, List<String>> databasePrivs = this.cmPrivilegeCache.getDatabasePrivilegeMappings(database);
		
		List<String> userPrivs = databasePrivs.get(username);
		
		if (userPrivs == null) {
			userPrivs = Collections.emptyList();
		}
		
		// Returns a fresh copy that callers may modify, since the cached lists are unmodifiable.
		return Generic.arrayList(userPrivs);
	}
	
	/**
	 * The CM roles of the user on the database (the privilege provider's form of
	 * getAUsersPrivilegesForADatabase).
	 */
	public List<String> getAUsersPrivileges(final String username, final String database) {
		return getAUsersPrivilegesForADatabase(username, database);
	}

	/**
	 * Return the list of users with any privilege on the given database.
	 * 
	 * @param database
	 * @return empty list if no access for the given DB could be found
	 */
	public List<String> getUsersFromADatabase(final String database) {
		final Map<String, List<String>> users = this.cmPrivilegeCache.getDatabasePrivilegeMappings(database);
		
		if (null == users) {
			return Collections.emptyList();
		}
		
		return Generic.arrayList(users.keySet());
	}
	
	public boolean isCrProcessAdmin(final String username, final String database) {
		final List<String> userPrivilegesForDB = getAUsersPrivilegesForADatabase(username, database);
		if (userPrivilegesForDB == null) return false;
		return userPrivilegesForDB.contains(PTUtility.getCRProcessSecurity().getProcessAdminRole());
	}

	/**
	 * On a central server only the central CR database is consulted, otherwise every local
	 * database. Each user appears once, in first-seen order. The contains check makes the merge
	 * quadratic in the number of users.
	 */
	public List<String> getAllUsersFromAllDatabases() {
		List<String> users = new ArrayList<String>();
		List<String> databases = new ArrayList<String>();

		if (ServiceLocator.getServerTypeService().isCentralServer()) {
			databases.add(PTUtility.getSystemData().getCentralCrDatabase());
		} else {
			databases = ServiceLocator.databaseInfoProvider().getAllLocalDatabaseNames();
		}

		for (String currentDatabaseName : databases) {
			List<String> databaseUsers = getUsersFromADatabase(currentDatabaseName);

			if (users.isEmpty()) {
				users.addAll(databaseUsers);
			} else {
				for (String currentUser : databaseUsers) {
					if (!users.contains(currentUser)) {
						users.add(currentUser);
					}
				}
			}
		}

		return users;
	}
	
	/**
	 * Every chosen database gets an entry, with an empty list where the user has no roles.
	 */
	public Map<String, List<String>> getDatabaseToRolesForUser(String username) {
		List<String> databases = new ArrayList<String>();

		if (ServiceLocator.getServerTypeService().isCentralServer()) {
			databases.add(PTUtility.getSystemData().getCentralCrDatabase());
		} else {
			databases = ServiceLocator.databaseInfoProvider().getAllLocalDatabaseNames();
		}
		
		Map<String, List<String>> databaseToRoles = new HashMap<String, List<String>>();
		
		for (String currentDatabaseName : databases) {
			databaseToRoles.put(currentDatabaseName, getAUsersPrivilegesForADatabase(username, currentDatabaseName));
		}
		
		return databaseToRoles;
	}

	/**
	 * databases must not be null. Unknown databases contribute nothing, and roles are matched
	 * exactly with List.contains.
	 */
	public Set<String> getUsersWithRole(String roleName, List<String> databases) {
		Set<String> users = new HashSet<String>();
		
		for (String database : databases) {
			Map<String, List<String>> privileges = this.cmPrivilegeCache.getDatabasePrivilegeMappings(database);
			
			for (String usersName : privileges.keySet()) {
				List<String> userRoles = privileges.get(usersName);
				
				// Role lists are never null here, because a null list fails the copy in
				// CmPrivilegeCache before anything is cached.
				if (userRoles.contains(roleName)) {
					users.add(usersName);
				}
			}
		}
		
		return users;
	}
}
