package com.torlavex.cs.dynamicroles;

import com.hcl.ds.data.LdapDataService;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.caching.CmPrivilegeProvider;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.PeriodicThread;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * <p>
 * Queries user global and project privileges. It hides whether they come from the internal/cache or
 * external/RDS.
 * </p>
 */
@Version("%full_filespec: PrivilegeProvider.java,18:java:W#1 %")
public class PrivilegeProvider
{
	private final static Logger log = Logger.getLogger(PrivilegeProvider.class);

	private final CmPrivilegeProvider cmPrivilegeProvider;
	private DynamicPrivilegeProvider dynamicPrivilegeProvider;

	/**
	 * Setup order matters. The RDS config object is created only when LDAP is disabled, and a
	 * failure there is logged without stopping construction. The LDAP update time is set only when
	 * LDAP is enabled. The dynamic provider exists only with project security.
	 */
	public PrivilegeProvider()
	{
		cmPrivilegeProvider = new CmPrivilegeProvider();

		// Populate new config obj in first time
		LdapDynamicPrivilegesMgr ldapDynamicPrivilegesMgr = ServiceLocator.ldapDynamicPrivilegesMgr();
		if( ldapDynamicPrivilegesMgr != null )
		{
			// Only initialized when LDAP is not enabled.
			try
			{
				if( !PTUtility.getSystemData().isLdapEnabled() )
					ldapDynamicPrivilegesMgr.initRdsConfigObject();
			}
			catch(Exception e)
			{
				log.error("Unable create 'Config' object, some project security related funcionalities may not work properly.");
			}
		}
		
		// Initialize Ldap Last Update Time
		if( PTUtility.getSystemData().isLdapEnabled() )
		{
			LdapDataService.getInstance().updateLastUpdateTime();
		}

		// Start project security.
		if (PTUtility.getSystemData().isProjectSecurityEnabled())
		{
			dynamicPrivilegeProvider = DynamicPrivilegeProvider.start();
		}
		else
		{
			dynamicPrivilegeProvider = null;
		}
	}

	/**
	 * Creates a provider from the given dynamic and CM privilege providers.
	 */
	public PrivilegeProvider(DynamicPrivilegeProvider dynamicPrivilegeProvider, CmPrivilegeProvider cmPrivilegeProvider)
	{
		this.dynamicPrivilegeProvider = dynamicPrivilegeProvider;
		this.cmPrivilegeProvider = cmPrivilegeProvider;
	}

	public List<String> getAUsersGlobalPrivileges(String userId, String authServerName)
	{
		List<String> res = new ArrayList<String>();

		// Without project security, the CM provider's list is returned as is, not copied.
		if (!PTUtility.getSystemData().isProjectSecurityEnabled())
		{
			// simply get the privileges of the cmPrivilegeProvider without project security, no dynamicPrivilegeProvider here
			return cmPrivilegeProvider.getAUsersPrivileges(userId, authServerName);
		}
		else
		{

			List<String> groupsToLookupPrivilege = ServiceLocator.ldapUserGroupCache().getAUsersGroups(userId);

			// With project security on but no dynamic provider, the result is an empty list.
			if (dynamicPrivilegeProvider != null)
			{
				res = dynamicPrivilegeProvider.getAUsersGlobalPrivileges(userId, groupsToLookupPrivilege);
			}
		}
		return res;
	}

	public List<String> getAllPossiblePrivilegesForAUser(String userId, String authServerName)
	{
		List<String> res;

		if (!PTUtility.getSystemData().isProjectSecurityEnabled())
		{
			// simply get the privileges of the cmPrivilegeProvider without project security, no dynamicPrivilegeProvider here
			return cmPrivilegeProvider.getAUsersPrivileges(userId, authServerName);
		}
		else
		{
			// The user's group cache is refreshed at most once, until the flag is reset, so the
			// groups read below are current.
			if( !ProjectsUtils.isGroupCacheUpdatedForUser(userId) )
			{
				// Make sure group cache is up to date.
				ServiceLocator.ldapUserGroupCache().updateUserGroupsCache(userId);
				ProjectsUtils.setAsCroupCacheUpdated(userId);
			}
			
			
			List<String> groups = ServiceLocator.ldapUserGroupCache().getAUsersGroups(userId);
			// With project security on but no dynamic provider, the result is an empty list.
			res = dynamicPrivilegeProvider != null ? dynamicPrivilegeProvider.getAllPossiblePrivilegesForAUser(userId, groups) : new ArrayList<String>();
			
			// Only privileges that are keys of the lifecycle privilege map are kept.
			res = validateUsersPrivileges(res);
		}

		return new ArrayList<String>(res);
	}

	public List<AssignedProject> getUsersAssignedProjects(String userId)
	{
		if (!PTUtility.getSystemData().isProjectSecurityEnabled())
		{
			return Collections.emptyList();
		}

		List<String> groups = ServiceLocator.ldapUserGroupCache().getAUsersGroups(userId);
		return dynamicPrivilegeProvider != null ? dynamicPrivilegeProvider.getUsersAssignedProjects(userId, groups) : Collections.<AssignedProject>emptyList();
	}

	/**
	 * Is user a process administrator.
	 */
	public boolean isCrProcessAdmin(String userId, String authServerName)
	{
		// The database admin is always a process admin, whatever privileges are assigned.
		String dba = ServiceLocator.getLocalAdminService().getDatabaseAdmin();
		if (userId.equals(dba))
		{
			return true;
		}
		
		List<String> globalPrivs = getAUsersGlobalPrivileges(userId, authServerName);
		// A null privilege list counts as not admin.
		if( globalPrivs == null )
			return false;
		
		String adminPriv = PTUtility.getCRProcessSecurity().getProcessAdminRole();

		return globalPrivs.contains(adminPriv);
	}

	public CmPrivilegeProvider getCmPrivilegeProvider()
	{
		return cmPrivilegeProvider;
	}

	/**
	 * Triggers an on-demand update of the dynamic privilege cache, if there is one.
	 */
	public void updateDynamicPrivilegeCache()
	{
		if (dynamicPrivilegeProvider != null)
		{
			dynamicPrivilegeProvider.performUpdateOnDemand();
		}
	}
	
	/**
	 * Perform an on-demand update on the periodic thread.
	 */
	public void performOnDemandUpdate()
	{
		// This goes through the PeriodicThread singleton, unlike updateDynamicPrivilegeCache,
		// which calls the dynamic provider directly.
		PeriodicThread.getInstance().performOnDemandUpdate(0);
	}

	public void setDynamicPrivilegeProvider(DynamicPrivilegeProvider dynamicPrivilegeProvider)
	{
		this.dynamicPrivilegeProvider = dynamicPrivilegeProvider;
	}

	public DynamicPrivilegeProvider getDynamicPrivilegeProvider()
	{
		return dynamicPrivilegeProvider;
	}
	
	private List<String> validateUsersPrivileges(List<String> privileges)
	{
		ManageRolesHelper roleHelper = new ManageRolesHelper();
		
		Map<String, ?> persobj = roleHelper.getPrivilegesForLifecycles();
		
		List<String> validPrivs = new ArrayList<String>();
		
		for ( String priv : privileges )
		{
			if(persobj.keySet().contains(priv))
				validPrivs.add(priv);
		}
		
		return validPrivs;
	}
}
