/*
 * Provides static factory methods that build project-security value objects from their parts, and
 * static readers that create a new LdapDynamicPrivilegesMgr or LdapProjectService on each call to
 * fetch roles, global privilege assignments, projects or the last update time.
 */
package com.torlavex.cs.dynamicroles;

import java.util.List;

import javax.naming.NamingException;

/*
 *  Class to get the data from LDAP for project security.
 */

public class LdapDataHelper
{
	public static ProjectRole getProjectRoleObject(String roleName , List<String> members , String roleId)
	{
		return new ProjectRole(roleName, members, roleId);
	}

	public static Project getProjectObject(String name, String guid,
			String accessControlSubstate,
			List<String> allowAccessIntegrityAdminUsers,
			List<String> allowUpdateRolesForUsers, List<ProjectRole> roles,
			List<ProjectOrRule> listOfRules) {
		return new Project(name, guid, accessControlSubstate,
				allowAccessIntegrityAdminUsers, allowUpdateRolesForUsers,
				roles, listOfRules);
	}

	public static ProjectOrRule getProjectOrRuleObject(List<RuleAttribute> attributes , String ruleType)
	{
		return new ProjectOrRule(attributes, ruleType);
	}
	
	//fetches all the roles from RDS
	public static List<Role> getRolesFromRDS() throws NamingException
	{
		LdapDynamicPrivilegesMgr ldapProjSec = new LdapDynamicPrivilegesMgr();
		ldapProjSec.getLastUpdateTime();
		return ldapProjSec.getRoles();
	}
	
	//gets the time when the roles were last updated
	public static long getLastUpdateTimeFromRDS()
	{
		LdapDynamicPrivilegesMgr ldapProjSecurity = new LdapDynamicPrivilegesMgr();
		// A NamingException is printed to standard error and 0 is returned, so callers get 0
		// instead of an exception when the time cannot be read.
		try 
		{
			return ldapProjSecurity.getLastUpdateTime();
		} 
		catch (NamingException e)
		{
			e.printStackTrace();
			return 0;
		}
	}
	
	public static List<GlobalRolesAndPrivilegesAssignment> getAllUserGlobalPrivilegesFromRDS() throws NamingException
	{
		LdapDynamicPrivilegesMgr ldapProjSecurity = new LdapDynamicPrivilegesMgr();
		return ldapProjSecurity.getAllUserGlobalPrivileges();
	}
	
	public static List<Project> getAllProjectsFromRDS() throws NamingException
	{
		// Projects are read with the same true flag that DynamicPrivilegeProvider passes to
		// getAllProjects.
		LdapProjectService ldapProjectService = new LdapProjectService();
		return ldapProjectService.getAllProjects(true);
	}
}
