/*
 * Combines a user's privileges from the CM privilege provider with dynamic-role privileges derived
 * from the user's LDAP groups. Each query first fetches the CM list. Only when dynamic roles are
 * enabled system-wide and a dynamic provider exists does it look up the user's groups through the
 * LDAP group cache, ask the dynamic provider, and merge the two lists. The enabled flag is read
 * both at construction and on every call. If the no-argument constructor ran while the flag was
 * off, the dynamic provider stays null, so results stay CM-only even after the flag is switched
 * on.
 */
package com.torlavex.cs.dynamicroles;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.caching.CmPrivilegeProvider;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.PeriodicThread;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Version("%full_filespec: PrivilegeProvider.java,6:java:W#1 %")
public class PrivilegeProvider {

	private CmPrivilegeProvider cmPrivilegeProvider;
	/**
	 * Null when dynamic roles were off at construction or when the two-argument constructor was
	 * given null; every query treats null the same as dynamic roles being disabled.
	 */
	private DynamicPrivilegeProvider dynamicPrivilegeProvider;

    /**
	 * Creates a new instance of PrivilegeProvider
	 */
	public PrivilegeProvider() {
        cmPrivilegeProvider = new CmPrivilegeProvider();
        if (PTUtility.getSystemData().areDynamicRolesEnabled()) {
        	dynamicPrivilegeProvider = new DynamicPrivilegeProvider();
        } else {
        	dynamicPrivilegeProvider = null;
        }
	}

	/**
	 * Takes both collaborators as given without consulting the system setting; passing null for
	 * the dynamic provider gives CM-only results.
	 */
	public PrivilegeProvider(DynamicPrivilegeProvider dynamicPrivilegeProvider, CmPrivilegeProvider cmPrivilegeProvider) {
		this.dynamicPrivilegeProvider = dynamicPrivilegeProvider;
        this.cmPrivilegeProvider = cmPrivilegeProvider;
    }

	/**
	 * Result order is dynamic privileges first, in the dynamic provider's order, then CM
	 * privileges not already present. Example: dynamic [A, B] and CM [B, C] give [A, B, C].
	 * Duplicates already inside the dynamic list are kept, because only CM entries are checked.
	 */
	public List<String> getAUsersGlobalPrivileges( String user_name, String database_name ) {
		List<String> allUsersPrivileges = cmPrivilegeProvider.getAUsersPrivileges(user_name, database_name);

		if ( !PTUtility.getSystemData().areDynamicRolesEnabled() || dynamicPrivilegeProvider == null ) {
			return allUsersPrivileges;
		}

		List<String> usersGroups = ServiceLocator.ldapUserGroupCache().getAUsersGroups(user_name, false);
		List<String> usersDynamicPrivileges = dynamicPrivilegeProvider.getAUsersGlobalPrivileges(user_name, database_name, usersGroups);

		// Copying into a new ArrayList keeps the appends below from modifying the list the dynamic
		// provider returned.
		List<String> allUsersGlobalPrivileges = new ArrayList<>(usersDynamicPrivileges);

		for( String aUsersPrivilege: allUsersPrivileges) {
			if (!allUsersGlobalPrivileges.contains(aUsersPrivilege))
				allUsersGlobalPrivileges.add(aUsersPrivilege);
		}

		return allUsersGlobalPrivileges;
	}

	/**
	 * Same merge as getAUsersGlobalPrivileges, but the dynamic half comes from the dynamic
	 * provider's getAllPossiblePrivilegesForAUser.
	 */
	public List<String> getAllPossiblePrivilegesForAUser( String user_name, String database_name ) {
		List<String> allUsersPrivileges = cmPrivilegeProvider.getAUsersPrivileges(user_name, database_name);

		if ( !PTUtility.getSystemData().areDynamicRolesEnabled() || dynamicPrivilegeProvider == null ) {
			return allUsersPrivileges;
		}

		List<String> usersGroups = ServiceLocator.ldapUserGroupCache().getAUsersGroups(user_name, false);
		List<String> usersDynamicPrivileges = dynamicPrivilegeProvider.getAllPossiblePrivilegesForAUser(user_name, database_name, usersGroups);

		List<String> allUsersPrivilegesConcat = new ArrayList<>(usersDynamicPrivileges);

		for( String aUsersPrivilege: allUsersPrivileges) {
			if (!allUsersPrivilegesConcat.contains(aUsersPrivilege))
				allUsersPrivilegesConcat.add(aUsersPrivilege);
		}

		return allUsersPrivilegesConcat;
	}

	/**
	 * Without dynamic roles the method returns an immutable empty list, so callers must not add to
	 * the result.
	 */
	public List<AssignedProject> getUsersAssignedProjects( String user_name, String database_name ) {
		if ( !PTUtility.getSystemData().areDynamicRolesEnabled() || dynamicPrivilegeProvider == null ) {
			return Collections.emptyList();
		}

		List<String> usersGroups = ServiceLocator.ldapUserGroupCache().getAUsersGroups(user_name, false);
		return dynamicPrivilegeProvider.getUsersAssignedProjects(user_name, database_name, usersGroups);
	}

	/**
	 * The database admin is accepted without any privilege lookup. Other users are checked for the
	 * configured process-admin role in the merged global list. A null userName throws on the
	 * equals call.
	 */
	public boolean isCrProcessAdmin(String userName, String databaseName) {
		// database admin always has all permissions
        if ( userName.equals( ServiceLocator.getLocalAdminService().getDatabaseAdmin())) {
        	return true;
        }
		List<String> cmPermissions = getAUsersGlobalPrivileges( userName, databaseName);
        // The null guard covers the CM-only path, which returns the CM provider's list as is; the
        // merged path always builds a new list.
        return cmPermissions == null ? false : cmPermissions.contains(PTUtility.getCRProcessSecurity().getProcessAdminRole());
	}

	public CmPrivilegeProvider getCmPrivilegeProvider() {
		return this.cmPrivilegeProvider;
	}

	public void performOnDemandUpdate() {
		// Make the periodic update run now.
		PeriodicThread.getInstance().performOnDemandUpdate(0);
	}
}
