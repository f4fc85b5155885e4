package com.torlavex.cs.dynamicroles;

import com.hcl.ds.data.LdapDataService;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ldap.TDSInformation;
import com.torlavex.cs.session.NamedThreadFactory;
import com.torlavex.cs.util.CollectionMapper;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.date.DateUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Class to store an in memory cache of the parsed project security information.
 */
@Version("%full_filespec: DynamicPrivilegeProvider.java,18:java:W#1 %")
public class DynamicPrivilegeProvider {

	// Logging
	
    static final Logger log = Logger.getLogger(DynamicPrivilegeProvider.class);
	
	   
   // Threads
	
    private final ExecutorService executor;
    /**
     * The update thread waits on this monitor. performUpdateOnDemand notifies it to end the wait
     * early.
     */
    private final Object dynamicPrivilegeProviderUpdate = new Object();
    
	// Members
	
	private final LdapDynamicPrivilegesMgr ldapDynamicPrivilegesMgr;
	
	/**
	 * Guards roles, userGlobalPrivileges, projects, the three caches and successfullyInitialized.
	 * A reload replaces all of them under this lock.
	 */
	private final Object cacheLock = new Object();
	// None of the below members should be null except during initialization
	private boolean successfullyInitialized = false;
	/**
	 * The directory change time of the loaded data. Because 0 is never newer than a real change
	 * time, any later check reloads.
	 */
	private long lastUpdateTime = 0;
	private Map<String,Role> roles = Collections.emptyMap();
	private List<GlobalRolesAndPrivilegesAssignment> userGlobalPrivileges = Collections.emptyList();
	private List<Project> projects = Collections.emptyList();
	/**
	 * Keys are the user name plus the group list text, e.g. "bob_[devs, qa]". The same groups in a
	 * different order make a separate entry.
	 */
	private final Map<String, List<String>> aUsersGlobalPrivilegesCache = Generic.hashMap();
	private final Map<String, List<String>> allPossiblePrivilegesForAUserCache = Generic.hashMap();
	/** Used to prevent having to traverse our project hierarchy repeatedly
	    if the same thing is needed over and over again.  Must be
	    cleared whenever the data changes. */
	private final Map<String, List<AssignedProject>> assignedProjectsCache = Generic.hashMap();
	
	/** The constructor will start construction of the lists that this class provides.
	 *  However, it may not be successful at completing the construction. If this is
	 *  the case, then as part of our normal refresh process we will try again to do this.
	 */
	private DynamicPrivilegeProvider(LdapDynamicPrivilegesMgr ldapDynamicPrivilegesMgr) {
		// Threads
		executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("Dynamic Privileges Thread"));
		// Members
		this.ldapDynamicPrivilegesMgr = ldapDynamicPrivilegesMgr;
		// A failure is logged, not thrown, so construction always completes and the update thread
		// retries later.
		initialize();
	}

	/** Create an instance of this class and start its update thread */
	public static DynamicPrivilegeProvider start() {
		final DynamicPrivilegeProvider dynamicPrivilegeProvider =
			new DynamicPrivilegeProvider(new LdapDynamicPrivilegesMgr());
		dynamicPrivilegeProvider.startUpdateThread();
		return dynamicPrivilegeProvider;
	}

	/**
	 * Returns the list of the users Privileges assigned at a Global Scope.
	 */
	public List<String> getAUsersGlobalPrivileges(String userName,
			List<String> groups) {
	  synchronized (cacheLock) {
	    String cacheKey = userName + "_" + groups.toString();
	    List<String> cachedPrivs = aUsersGlobalPrivilegesCache.get(cacheKey);
	    if (cachedPrivs == null) {
	      // Computed while holding cacheLock. The inner method takes the same lock again, which
	      // works because Java monitors are reentrant.
	      cachedPrivs = _getAUsersGlobalPrivileges(userName, groups);
          aUsersGlobalPrivilegesCache.put(cacheKey, cachedPrivs);
	    }
	    return cachedPrivs;
	  }
	}

	private List<String> _getAUsersGlobalPrivileges(String userName,
            List<String> groups) {
        final Set<String> result = Generic.hashSet();

        // Special-case for pt administrator to give them CCM administrator (we still want to allow replacement with process privs below)
        if (userName.equals(ServiceLocator.getLocalAdminService().getDatabaseAdmin())) {
          result.add("ccm_admin");
          if (ServiceLocator.processService().isProcessLoaded()) {
            result.add(ServiceLocator.processService().getProcess().getAdminPrivilege());
          }
        }

        synchronized (cacheLock) {
          for (final GlobalRolesAndPrivilegesAssignment curGlobalRolesAndPrivileges : userGlobalPrivileges) {
            if (curGlobalRolesAndPrivileges.isForGroup()) {
              // A group assignment named "everyone", in any case, applies to every user. Other
              // group names must match case-sensitively, unlike project role members.
              if ((curGlobalRolesAndPrivileges.getName().equalsIgnoreCase("everyone")) || groups.contains(curGlobalRolesAndPrivileges.getName())) {
                result.addAll(getPrivsFromGlobalRolesAndPrivs(curGlobalRolesAndPrivileges));
              }
            } else {
              // User assignments also compare names case-sensitively.
              if (curGlobalRolesAndPrivileges.getName().equals(userName)) {
                result.addAll(getPrivsFromGlobalRolesAndPrivs(curGlobalRolesAndPrivileges));
              }
            }
          }
        }
        return Generic.arrayList(result);
      }
	
	/**
	 * A known role name expands to that role's privileges; anything else counts as a privilege
	 * name itself. The caller must hold cacheLock, because a reload replaces roles.
	 */
	private List<String> getPrivsFromGlobalRolesAndPrivs(GlobalRolesAndPrivilegesAssignment curGlobalRolesAndPrivileges)
	{
	  assert Thread.holdsLock(cacheLock);
	  List<String> result = Generic.arrayList();
	  for (String roleOrPrivilege : curGlobalRolesAndPrivileges.getPrivileges())
	  {
	    Role possibleRole = roles.get(roleOrPrivilege);
	    if (possibleRole != null)
	    {
	      result.addAll(possibleRole.getPrivileges());
	    }
	    else
	    {
	      result.add(roleOrPrivilege);
	    }
	  }
	  return result;
	}

	/**
	 * Returns the list of all possible valid Global and Project Privileges for a User.
	 */
	public List<String> getAllPossiblePrivilegesForAUser(String userName,
			List<String> groups) {
      String cacheKey = userName + "_" + groups.toString();
      synchronized (cacheLock) {
        List<String> cachedPrivs = allPossiblePrivilegesForAUserCache.get(cacheKey);
        if (cachedPrivs == null)
        {
          cachedPrivs = _getAllPossiblePrivilegesForAUser(userName, groups);
          allPossiblePrivilegesForAUserCache.put(cacheKey, cachedPrivs);
        }
        return cachedPrivs;
      }
	}

    /**
     * Returns the list of all possible valid Global and Project Privileges for a User.
     */
    private List<String> _getAllPossiblePrivilegesForAUser(String userName,
            List<String> groups) {
        // getAUsersGlobalPrivileges re-enters cacheLock here and may fill its own cache as a side
        // effect.
        assert Thread.holdsLock(cacheLock);
        final Set<String> result = Generic.hashSet();
        result.addAll(getAUsersGlobalPrivileges(userName, groups));
        for (final Project curProject : projects) {
            result.addAll(getPrivsFromProject(curProject, userName, groups));
        }
        return Generic.arrayList(result);
      }

    
	/**
	 * Recursively determines the Project Privileges for a User on a
	 * single Project, and its children.
	 * @param project The project that the User wants to see the Privileges for.
	 * @param userName The name of the User
	 * @param groups The groups that the user is a member of
	 * @return All the Privileges for the User on the project, and all of its children
	 */
	private List<String> getPrivsFromProject(final Project project,
			final String userName, final List<String> groups) {
		// Privileges granted on any descendant count for the whole subtree. The set drops
		// duplicates.
		final Set<String> projectAndChildPrivs = Generic.hashSet(); 
		for(Project child : project.getChildren())
		{
			projectAndChildPrivs.addAll(getPrivsFromProject(child, userName, groups));
		}
		projectAndChildPrivs.addAll(getValidPrivilegesForProject(project.getRoles(), userName, groups));

		return Generic.arrayList(projectAndChildPrivs);
	}
	
	/**
	 * Retrieves all the projects assigned to a User through any type of ProjectRule.
	 * @param userName The name of the User
	 * @param groups The groups that the user is a member of.
	 * @return List of Project objects assigned to the User. 
	 */
	public List<AssignedProject> getUsersAssignedProjects(String userName, List<String> groups) {
	  String cacheName = userName + "_" + groups.toString();
	  synchronized (cacheLock) {
	    List<AssignedProject> result = assignedProjectsCache.get(cacheName);
	    // If the cached result is an empty list, we want to retry to build the cache.
	    if ((result == null) || (result.size() == 0)) {
	      result = _getUsersAssignedProjects(userName, groups);
	      assignedProjectsCache.put(cacheName, result);
	    }
	    return result;
	  }
	}

	private List<AssignedProject> _getUsersAssignedProjects(String userName, List<String> groups) {
		assert Thread.holdsLock(cacheLock);
		final List<AssignedProject> assignedProjects = Generic.arrayList();
		for (Project curProject:projects) {
		  if (PTUtility.getSystemData().isLdapEnabled()) {
		    // With LDAP enabled, each top-level project is read again by GUID instead of using the
		    // loaded copy. This directory call happens while cacheLock is held.
		    curProject = LdapDataService.getInstance().getProjectByGuid(curProject.getGuid());
		  }
	      AssignedProject validProject = getValidProject(curProject,userName,groups,false);
	      if(validProject != null)
	        assignedProjects.add(validProject);
		}
		return assignedProjects;
	}

	/**
	 * Returns null only when neither the project nor any descendant grants anything. A parent with
	 * no privileges of its own is kept when a child qualifies, so the tree stays connected.
	 */
	private AssignedProject getValidProject(Project project, String userName, List<String> groups, boolean isChildProject) {
		final List<AssignedProject> validChildProjects = Generic.arrayList();
		for(Project child : project.getChildren())
		{
			AssignedProject validChild = getValidProject(child,userName,groups,true);
			if(validChild != null)
				validChildProjects.add(validChild);
		}
		List<String> validprivileges = getValidPrivilegesForProject(project.getRoles(), userName, groups);
		
		if(validprivileges.isEmpty() && validChildProjects.isEmpty()) // Nothing assigned for this project
			return null;
		
		// Get the rules of the project, which caused the project to be included in the list of valid projects.
		List<List<RuleAttribute>> rules = project.getListOfListOfRules();
		
		AssignedProject assignedProject = new AssignedProject(project.getGuid(),project.getName(), isChildProject,validprivileges, rules);
		
		for(AssignedProject child : validChildProjects)
		{
			assignedProject.addChild(child);
		}

		return assignedProject;
	}

	private List<String> getValidPrivilegesForProject(
			List<ProjectRole> projectRoles, String userName,
			List<String> groups) {
		assert Thread.holdsLock(cacheLock);
		final Set<String> roleSet = Generic.hashSet();
		for(ProjectRole role : projectRoles) {
			List<String> members = role.getMembers();
			// Users and groups are matched against role members ignoring case.
			if (containsIgnoreCase(members, userName)
					|| membersContainsUsersGroup(members,groups)) {
				Role roleObj = roles.get(role.getRoleName());
				if (roleObj == null) { 
				  // Unknown role: keep the role name itself
				  roleSet.add(role.getRoleName());
				} else {
				  roleSet.addAll(roleObj.getPrivileges());
				}
			}
		}
		return Generic.arrayList(roleSet);
	}
	
	/**
	 * Returns true if any of the groups is among the members, ignoring case.
	 */
	private static boolean membersContainsUsersGroup(List<String> members,
			List<String> groups) {
		// An empty groups list gives false.
		for(String group : groups)
		{
			if(containsIgnoreCase(members, group))
				return true;
		}
		return false;
	}

	/**
	 * This will be called once from the constructor.  It may or may
	 * not be successful.  If it isn't then we will try again as part
	 * of our normal refresh process.
	 */
	private void initialize() {
	  try 
	  {
	    boolean ldapEnabled = PTUtility.getSystemData().isLdapEnabled();
	    // Without TDS or LDAP nothing loads and successfullyInitialized stays false, so the thread
	    // retries every 30 seconds.
	    if (TDSInformation.getInstance().isTdsConfigured() || ldapEnabled) 
	    {
          // The time is read before the load. A change made during the load carries a newer time
          // and triggers another reload later.
          long updateTime = ldapDynamicPrivilegesMgr.getLastUpdateTime();
          synchronized (cacheLock) 
          {
		    lastUpdateTime = updateTime;
	        updateCache();
		    // Set only after updateCache succeeds.
		    successfullyInitialized = true;
          }
	    }
	  } 
	  catch (Exception e) 
	  {
		log.error("Failure while initializing dynamic privileges, users may not be able to login for up to 30 seconds.", e);
	  }
	}
	
	private void performUpdate() {
	    try 
	    {
	      long updateTime = ldapDynamicPrivilegesMgr.getLastUpdateTime();
	      synchronized (cacheLock) 
	      {
	        // Reloads only on a newer change time. lastUpdateTime advances only after a successful
	        // load, so a failed load is retried on the next round.
	        if (updateTime > lastUpdateTime) 
	        {
	            updateCache();
	            lastUpdateTime = updateTime;
	        }
	      }
	    } 
	    catch (Exception e) 
	    {
	      log.error("Failure while updating dynamic privileges, new setting will not take affect until next update.", e);
	    }
	}

	public void performUpdateOnDemand()
	{
	  synchronized (dynamicPrivilegeProviderUpdate) 
      {
        // Zeroing forces the next performUpdate to reload; notifyAll wakes the thread from its
        // wait.
        synchronized (cacheLock)
        {
          lastUpdateTime = 0;
        }
        dynamicPrivilegeProviderUpdate.notifyAll();
      }
	}
	
	private void updateCache() throws NamingException {
		// Fetch new data
		final List<Role> newRoles = ldapDynamicPrivilegesMgr.getRoles();
		final List<GlobalRolesAndPrivilegesAssignment> newGlobalRolesPrivilegeAssignments = 
			ldapDynamicPrivilegesMgr.getAllUserGlobalPrivileges();
		final List<Project> newProjects = ldapDynamicPrivilegesMgr.getAllProjects(true);
		
		log.info("Refreshing project security cache.");
		// Assign new data to the caches in a synchronized manner
		synchronized(cacheLock) {
			roles = CollectionMapper.mapNamesToObjects(newRoles);
			userGlobalPrivileges = Generic.arrayList(newGlobalRolesPrivilegeAssignments);
			projects = Generic.arrayList(newProjects);
			// Cached results derive from the old data, so they are dropped along with it.
			aUsersGlobalPrivilegesCache.clear();
			allPossiblePrivilegesForAUserCache.clear();
			assignedProjectsCache.clear();
		}
	}

	private void startUpdateThread() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// The default is 15 minutes, which is 15 * 60,000 = 900,000 ms.
				long refreshInterval = DateUtils.minToMs(ServiceLocator.appSettings()
									.getAbsLong("ldap.dynamic_privileges_refresh_interval_mins",15l));
				for(;;) {
				  try 
				  {
				    // Once initialized, an interval of 0 stops periodic updates, and the thread
				    // idles in 60-second sleeps.
				    if (refreshInterval > 0 || !successfullyInitialized) 
				    {
				      boolean tmpSuccessfullyInitialized;
				      synchronized(cacheLock) 
				      {
				        tmpSuccessfullyInitialized = successfullyInitialized;
				      }
				      
				      if (!tmpSuccessfullyInitialized)
				      {
			            synchronized (dynamicPrivilegeProviderUpdate) 
			            {
			              // Until initialized, it retries every 30 seconds, or sooner when
			              // performUpdateOnDemand notifies.
			              dynamicPrivilegeProviderUpdate.wait(30000);
			            }
				        initialize();
				      }
				      else
				      {
                        synchronized (dynamicPrivilegeProviderUpdate) 
                        {
                          // refreshInterval is positive here, so this is never wait(0), which
                          // would have no timeout.
                          dynamicPrivilegeProviderUpdate.wait(refreshInterval);
                        }
				        performUpdate();
				      }
				    } 
				    else 
				    {
	                  try
	                  {
	                    Thread.sleep(60*1000);
	                  } catch (InterruptedException e) {
	                    // Ignore
	                  }
				    }
				  } catch (InterruptedException e) {
				    // An interrupt during a wait ends the thread, and the interrupt flag is
				    // restored.
				    log.info(Thread.currentThread().getName() + " has been shutdown");
				    Thread.currentThread().interrupt();
				    break;
				  } catch(Throwable t) {
					log.error("Unexpected error while fetching dynamic role information: " + t.getMessage(), t);
				}
				}
			}
		});
	}
	
	/**
	 * A null value matches nothing, because equalsIgnoreCase(null) is false.
	 */
	private static boolean containsIgnoreCase(List<String> list, String value) {
		for(String item : list)
		{
			if(item.equalsIgnoreCase(value))
				return true;
		}
		return false;
	}
}
