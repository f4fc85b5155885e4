/*
 * Caches, per user or group name, the list of group names it belongs to in an Ehcache store that
 * keeps up to 1000 entries in memory with LRU eviction and overflows to a disk store under the
 * temp directory. The constructor submits one of two refresh tasks to a two-thread pool, chosen by
 * the static group list read from system data. With groups listed, the members of every group are
 * loaded first and then reloaded on each interval. Without them, names queued by
 * updateUserGroupsCache are fetched again after each sleep. A separately started project-security
 * task walks users and nested groups, and it pauses while the volatile running flag is set.
 */
package com.torlavex.cs.caching;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.dynamicroles.ProjectSecurityUsers;
import com.torlavex.cs.ldap.LdapGroupUtils;
import com.torlavex.cs.ldap.TDSService;
import com.torlavex.cs.session.NamedThreadFactory;
import com.torlavex.cs.user.DisplayName;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.date.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.naming.NamingException;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;
import net.sf.ehcache.store.MemoryStoreEvictionPolicy;

import org.apache.log4j.Logger;

/**
 * Maintains a cache of users and their groups.
 * If groups are defined in the system data, their members are cached up front and
 * refreshed periodically. Otherwise users whose entries are already cached are queued
 * and refreshed by a background thread at the configured poll interval.
 * Cache entries live for 7 days.
 */
@Version("%full_filespec: LdapUserGroupCache.java,15:java:W#1 %")
public class LdapUserGroupCache {

  static final Logger log = Logger.getLogger(LdapUserGroupCache.class);

  private final ExecutorService executor;  
  /**
   * Names waiting for the queue task; the ConcurrentHashMap-backed set lets callers add while the
   * task iterates and removes, and a name queued twice is held once.
   */
  private Set<String> users = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
  private static final String LDAP_USER_GROUP_CACHE = "LdapUserGroupCache";

  private final Cache groupCache;
  /**
   * Set while either refresh task is loading entries; the project-security task polls it every 100
   * ms and only loads once it is false, so the two loads do not overlap.
   */
  private volatile boolean isGroupCacheThreadRunning = false;
  
  //Groups defined in the system data whose members are cached up front
  private static String[] definedGroups = null;
  static {
    // Runs once per class load; the pipe is escaped because split takes a regex, so "a|b" gives
    // ["a","b"], while a null or empty list leaves definedGroups null and selects the queue task.
    String groupsList = PTUtility.getSystemData().getGroupsList();
    if (groupsList != null && groupsList.length() > 0) {
      definedGroups = groupsList.split("\\|");
    }
  }
  
  public LdapUserGroupCache() {
    // One thread runs the refresh task the constructor submits, and the other runs the
    // project-security task if it is started.
    executor = Executors.newFixedThreadPool(2, new NamedThreadFactory("Users Groups Update Thread"));
    
    // Not eternal, with entries expiring 604800 seconds (7 days) after their last put; the disk
    // store is persistent and its expired entries are swept every 300 seconds.
    groupCache = new Cache(LDAP_USER_GROUP_CACHE, 1000, MemoryStoreEvictionPolicy.LRU, 
        true, PTUtility.getTempDir(), false, 
        604800, //time to live: 7 days - 24*60*60*7
        0, //time to idle
        true,
        300, //clear expired items every 5 minutes
        null);
    // Registering the cache with the shared manager initialises it, and only then can get and put
    // be called on it.
    ServiceLocator.cacheManager().addCache(groupCache);
    
    if (definedGroups == null || definedGroups.length == 0) {
      this.startUpdateThread();
    } else  {
      this.startGroupCacheUpdateThread();
    }
  }
  
  /**
   * Interrupting the pool threads, for example through shutdownNow, ends each task loop through
   * its InterruptedException branch.
   */
  public ExecutorService getGroupsUpdateThread() {
    return this.executor;
  }
  
  private void startGroupCacheUpdateThread() {

    executor.execute(new Runnable() {
      @Override
      public void run() {
        if (PTUtility.getSystemData().isLdapEnabled()) {
          return;
        }
        long refreshIntervalInMins = ServiceLocator.appSettings().getAbsLong("ldap.user_group_refresh_interval_mins", 60l);
        long refreshIntervalInMilliSeconds = DateUtils.minToMs(refreshIntervalInMins);
        
        // A zero interval disables this refresh, and the task ends without loading anything; the
        // default here is 60 minutes.
        if (refreshIntervalInMins == 0) {
          return;
        }
        
        // Loads first and sleeps afterwards, so members are cached as soon as the task starts; any
        // other Throwable is logged and the loop goes on to its next pass.
        for(;;) {
          try {
            isGroupCacheThreadRunning = true;
            //Cache is populated
            populateGroupsCache();
            isGroupCacheThreadRunning = false;
            Thread.sleep(refreshIntervalInMilliSeconds);
          } catch (InterruptedException e) {
            log.info(Thread.currentThread().getName() + " has been shutdown");
            // Restores the interrupt status that catching the exception cleared, so the pool
            // thread still sees it.
            Thread.currentThread().interrupt();
            isGroupCacheThreadRunning = false;
            break;
          } catch(Throwable t) {
            log.error("Unexpected error in method startGroupCacheUpdateThread while updating user's groups: " + t.getMessage(), t);
            isGroupCacheThreadRunning = false;
          }
        }
      }
    });
  }
  
  /**
   * For each defined group, appends that group's name to every member's list; with groups "a|b"
   * and a user in both, the entry becomes ["a","b"]. Names are only added here, so an entry drops
   * one only when it expires or is evicted.
   */
  private void populateGroupsCache() {
    for(String groupName : definedGroups) {
      try {
        for (DisplayName dn : TDSService.getGroupMembers(groupName, true)) {
          
          String nextGroupMember = dn.getName();
          if (PTUtility.getSystemData().isProjectSecurityEnabled()) {
            // With project security on, keys are stored in lower case, so a lookup has to use the
            // same case to hit.
            nextGroupMember = nextGroupMember.toLowerCase();
          }

          Element existingEntry = groupCache.get(nextGroupMember);
          if (existingEntry != null) {
            List<String> userGroupsList = (List<String>)existingEntry.getValue();
            
            if (userGroupsList != null) {
              if (!userGroupsList.contains(groupName)) {
                // Copies the list before adding, so a list already stored, which getAUsersGroups
                // may have handed out as a read-only view, is never changed in place.
                userGroupsList = new ArrayList<String>(userGroupsList);
                userGroupsList.add(groupName);
              }
            } else {
              userGroupsList = new ArrayList<String>();
              userGroupsList.add(groupName);
            }
            groupCache.put(new Element(nextGroupMember, userGroupsList));
          } else {
            List<String> userGroupsList = new ArrayList<String>();
            userGroupsList.add(groupName);
            groupCache.put(new Element(nextGroupMember, userGroupsList));
          }
        }
      } catch (NamingException e) {
        log.error("Unable to fetch members of the group: " + groupName, e);
      }
    }
  }
  
  /**
   * A missing entry is loaded from LDAP at once unless the interval is zero; a cached name, or any
   * name when the interval is zero, is queued for the background task.
   */
  public void updateUserGroupsCache(String userOrGroupName) {
    Element element = this.groupCache.get(userOrGroupName);
    long refreshIntervalInMins = ServiceLocator.appSettings().getAbsLong("ldap.user_group_refresh_interval_mins", 5l);
    if (element == null && refreshIntervalInMins != 0) {
      fetchGroupsFromLDAP(userOrGroupName);
    } else {
      users.add(userOrGroupName);
    }
  }
  
  /**
   * Never returns null. The result is a read-only view of the cached list.
   */
  public List<String> getAUsersGroups(String userOrGroup) {
    Element element = this.groupCache.get(userOrGroup);
    if (element == null) {
      return Collections.<String>emptyList();
    }
    List<String> groups = (List<String>) element.getValue();
    if (groups == null || groups.size() == 0) {
      return Collections.<String>emptyList();
    }
    // Wraps the cached list without copying it; a read-only view is returned so callers cannot
    // alter the cached entry.
    return Collections.unmodifiableList(groups);
  }
  
  public List<String> getAUsersGroups(String userOrGroup, boolean forcedCache) {
    Element element = this.groupCache.get(userOrGroup);
    if (element == null) {
      // With forcedCache set, a miss is loaded synchronously and then read back through the
      // one-argument overload, which turns a null or empty result into an empty list.
      if (forcedCache) {
        fetchGroupsFromLDAP(userOrGroup);
        return this.getAUsersGroups(userOrGroup);
      } else {
        return Collections.<String>emptyList();
      }
    }
    return this.getAUsersGroups(userOrGroup);
  }
  
  /**
   * Stores whatever the lookup returns, null or empty included, and replaces any existing entry,
   * which restarts its 7-day lifetime.
   */
  private void fetchGroupsFromLDAP(String userName) {
    List<String> groups = LdapGroupUtils.getUsersGroups(userName);
    groupCache.put(new Element(userName, groups));
  }
  
  private void startUpdateThread() {

    executor.execute(new Runnable() {
      @Override
      public void run() {
        if (PTUtility.getSystemData().isLdapEnabled()) {
          return;
        }
        long refreshInterval = ServiceLocator.appSettings().getAbsLong("ldap.user_group_refresh_interval_mins", 5l);
        long refreshIntervalInMilliSeconds = DateUtils.minToMs(refreshInterval);
        
        if (refreshInterval == 0) {
          return;
        }
        
        for(;;) {
          try {
            // Sleeps before each pass, so names queued during the sleep are fetched together; each
            // name is removed only after its fetch.
            Thread.sleep(refreshIntervalInMilliSeconds);
            isGroupCacheThreadRunning = true;
            for(String userName : users) {
              fetchGroupsFromLDAP(userName);
              users.remove(userName);
            }
            isGroupCacheThreadRunning = false;
          } catch (InterruptedException e) {
            log.info(Thread.currentThread().getName() + " has been shutdown");
            Thread.currentThread().interrupt();
            isGroupCacheThreadRunning = false;
            break;
          } catch(Throwable t) {
            log.error("Unexpected error while updating user's groups: " + t.getMessage(), t);
            isGroupCacheThreadRunning = false;
          }
        }
      }
    });
  }
  
  /**
   * If Project security is enabled, then this thread updates and maintains
   * the cache for all project security users and also their group members.
   */
  public void startUpdateProjectSecurityMembersCacheThread() {
    
    // Does nothing when groups are defined, since that refresh already loads every member.
    if (definedGroups != null && definedGroups.length > 0) {
      //If groups are defined, no need of this.
      return;
    }
    
    executor.execute(new Runnable() {
      @Override
      public void run() {
        log.info("Starting project security users group cache update thread.");
        long refreshInterval = ServiceLocator.appSettings().getAbsLong("ldap.project_security_user_group_refresh_interval_mins", 5l);
        long refreshIntervalInMilliSeconds = DateUtils.minToMs(refreshInterval);
        
        // Ends before looping if the interval is zero or project security is off; the check is
        // repeated on each pass, so switching project security off later stops the loop.
        if (refreshInterval == 0 || !PTUtility.getSystemData().isProjectSecurityEnabled()) {
          return;
        }
        
        for(;;) {
          try {
            if (refreshInterval != 0 && PTUtility.getSystemData().isProjectSecurityEnabled()) {
              if (isGroupCacheThreadRunning) {
                Thread.sleep(100);
              } else {
                // Each potential user or group gets its own walk with a fresh visited set.
                List<String> potentialUsers = ProjectSecurityUsers.getAllPotentialUsers();
                for(String userOrGroup : potentialUsers) {
                  updateGroupCacheForProjectSecurityUser(userOrGroup);
                }
                log.info("Group cache updated for total of " + potentialUsers.size() + " project security users.");
                Thread.sleep(refreshIntervalInMilliSeconds);
              }
            } else {
              log.info("Project security is disabled now, stopping the thread.");
              break;
            }
            
          } catch (InterruptedException e) {
            log.info(Thread.currentThread().getName() + " has been shutdown");
            Thread.currentThread().interrupt();
            break;
          } catch(Throwable t) {
            log.error("Unexpected error while updating project security user's groups: " + t.getMessage(), t);
          }
        }
      }
    });
  }
  
  private void updateGroupCacheForProjectSecurityUser(String userOrGroup) {
    updateGroupCacheForProjectSecurityUser(userOrGroup, new HashSet<String>());
  }

  private void updateGroupCacheForProjectSecurityUser(String userOrGroup, Set<String> visited) {
    // The visited set makes each name processed once per walk, so cycles end; for A containing B
    // containing A, the walk visits A, then B, and the second A returns at once.
    if (!visited.add(userOrGroup)) {
      return;
    }
    // Groups are expanded into their members, and only names that are not groups are fetched and
    // cached here.
    if (TDSService.doesGroupExist(userOrGroup)) {
      try {
        List<DisplayName> members = LdapGroupUtils.getGroupMembers(userOrGroup, true);
        // This will make sure cache is updated for in case any group is provided for security
        // groups within nested group.
        for(DisplayName displayName : members) {
          updateGroupCacheForProjectSecurityUser(displayName.getName(), visited);
        }
      } catch (NamingException e) {
        log.error("Unable to fetch information for the group: " + userOrGroup);
      } catch (Exception e) {
        log.error("EXCEPTION: Unable to fetch information for the group: " + userOrGroup, e);
      }
      
    } else {
      //fetch user info from LDAP
      fetchGroupsFromLDAP(userOrGroup);
    }
  }
}
