package com.torlavex.cs.caching;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ldap.LdapGroupUtils;
import com.torlavex.cs.session.NamedThreadFactory;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.date.DateUtils;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.store.MemoryStoreEvictionPolicy;

import org.apache.log4j.Logger;

@Version("%full_filespec: LdapUserGroupCache.java,4.2.3:java:W#1 %")
public class LdapUserGroupCache {
  static final Logger log = Logger.getLogger(LdapUserGroupCache.class);
  private final ExecutorService executor;
  private Set<String> users = Collections.newSetFromMap(
      new ConcurrentHashMap<String, Boolean>());
  private static final String LDAP_USER_GROUP_CACHE = "LdapUserGroupCache";
  private final Cache groupCache;

  public LdapUserGroupCache() {
    executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(
        "Users Groups Update Thread"));
    int maxEntries = 1000;
    MemoryStoreEvictionPolicy evictionPolicy = MemoryStoreEvictionPolicy.LRU; // least
                                                                              // recently
                                                                              // used
                                                                              // first
    boolean overflowToDisk = true;
    String diskStorePath = PTUtility.getTempDir(); // location of overflowed
                                                   // element files
    boolean eternal = false;
    // 604800 seconds. Entries expire one week after being put, and idle time never expires them.
    long timeToLiveSeconds = 60 * 60 * 24 * 7; // in one week
    long timeToIdleSeconds = 0; // infinite
    boolean diskPersistent = true;
    long diskExpiryThreadIntervalSeconds = 300;
    RegisteredEventListeners registeredEventListeners = null;
    groupCache = new Cache(LDAP_USER_GROUP_CACHE, maxEntries,
        evictionPolicy, overflowToDisk, diskStorePath, eternal,
        timeToLiveSeconds, timeToIdleSeconds, diskPersistent,
        diskExpiryThreadIntervalSeconds, registeredEventListeners);
    ServiceLocator.cacheManager().addCache(groupCache);
    startUpdateThread();
  }

  /**
   * <p>
   * Add a ptquery user name to a set of LDAP user names that needs to get their
   * groups updated
   * 
   * @param pqUserName
   */
  public void updateUserGroupsCache(String pqUserName) {
    // The first request for a user blocks on LDAP. Later requests return at once and leave the
    // refresh to the background thread.
    if (groupCache.get(pqUserName) == null) {
      // Cache does not contain the user's group information, so
      // fetch immediately
      fetchGroupsFromLDAP(pqUserName);
    }
    else {
      // Put the user to the queue so that their group names can be sync'ed
      users.add(pqUserName);
    }
  }

  public List<String> getAUsersGroups(String userName, boolean includeNestedGroups) {
    return getAUsersGroups(userName);
  }
  
  /**
   * Returns group names of a particular LDAP user
   * 
   * @param userName
   * @return list of group names (strings) of a particular LDAP user
   */
  private List<String> getAUsersGroups(String userName) {
    // Unknown users and null or empty cached lists all give an empty immutable list. Otherwise a
    // read-only view of the cached list is returned.
    Element element = groupCache.get(userName);
    if (element == null) {
      return Collections.emptyList();
    }
    List<String> groupNames = (List<String>) element.getValue();
    if (groupNames == null || groupNames.size() == 0) {
      return Collections.emptyList();
    }
    else {
      return Collections.unmodifiableList(groupNames);
    }
  }

  private void fetchGroupsFromLDAP(String pqUserName) {
    List<String> groupNames = LdapGroupUtils.getUsersGroups(pqUserName);
    groupCache.put(new Element(pqUserName, groupNames));
  }

  /**
   * Starts a single thread executor that updates the groups of a set of user
   * names every 5 mins (configurable through
   * ldap.user_group_refresh_interval_mins)
   */
  private void startUpdateThread() {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        // The interval is read only once, when the single worker thread starts.
        long refreshMins = ServiceLocator.appSettings().getAbsLong(
            "ldap.user_group_refresh_interval_mins", 5);
        long refreshMills = DateUtils.minToMs(refreshMins);
        // If refresh is set to 0, do not run the thread
        if (refreshMins == 0)
          return;
        while (true) {
          try {
            Thread.sleep(refreshMills);
            // users is backed by a ConcurrentHashMap, so iterating while other threads add and
            // while this loop removes does not throw ConcurrentModificationException.
            Iterator<String> iterator = users.iterator();
            while (iterator.hasNext()) {
              String userName = iterator.next();
              fetchGroupsFromLDAP(userName);
              users.remove(userName);
            }
          }
          catch (InterruptedException ie) {
            log.info(Thread.currentThread().getName()
                + " has been shutdown");
            // set the interrupted status to true
            Thread.currentThread().interrupt();
            return;
          }
          catch (Throwable e) {
            // Other errors are logged and the loop goes on. Users not yet removed from the set are
            // retried after the next sleep.
            log.error("Unexpected error while updating user's groups: "
                + e.getMessage(), e);
          }
        }
      }
    });
  }
}
