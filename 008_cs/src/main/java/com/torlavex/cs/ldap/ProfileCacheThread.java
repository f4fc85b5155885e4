/*
 * Brings the shared LDAP profile cache in line with the users known to all databases, on a single
 * named worker thread. start() submits one pass. The isStarted flag stops further passes from
 * being queued while one is pending or running, and the finally block clears it so the next
 * start() can run again. Each pass loads missing profiles first, then evicts users no longer
 * listed.
 */
package com.torlavex.cs.ldap;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.session.NamedThreadFactory;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.sf.ehcache.Cache;

import org.apache.log4j.Logger;

@Version("%full_filespec: ProfileCacheThread.java,2.2.1:java:W#2 %")
public class ProfileCacheThread {
    static final Logger log = Logger.getLogger(ProfileCacheThread.class);

    private static final ExecutorService profileThread = Executors.newSingleThreadExecutor(new NamedThreadFactory(
            "Profile Cache Thread"));

    /**
     * Volatile so that the worker's reset, done outside the lock, is seen by the next start().
     */
    private static volatile boolean isStarted = false;

    public static synchronized void start() {
        if (isStarted) {
            return;
        }
        isStarted = true;
        startProfileCacheThread();
    }

    private static void startProfileCacheThread() {
        profileThread.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    updateProfileCache();
                } catch (Exception e) {
                    // A failure ends the pass without rethrowing; the stack trace is logged only
                    // at debug level.
                    if (log.isDebugEnabled()) {
                        log.debug("Failed to update profile cache.", e);
                    } else {
                        log.warn("Failed to update profile cache. " + e.getMessage());
                    }
                } finally {
                    isStarted = false;
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static void updateProfileCache() {
        List<String> cmUsers = ServiceLocator.cmPrivilegeProvider().getAllUsersFromAllDatabases();

        Cache cache = LdapCacheService.ldapUserInfoCache.getProfileCache();

        List<String> toAdd = new ArrayList<String>();

        for (String user : cmUsers) {
            // Users already cached are not fetched again in this pass.
            if (!cache.isKeyInCache(user)) {
                toAdd.add(user);
            }
        }

        if (!toAdd.isEmpty()) {
            setProfileForUsers(toAdd);
        }

        List<String> cacheUsers = cache.getKeys();
        List<String> toDelete = new ArrayList<String>();
        for (String user : cacheUsers) {
            if (!cmUsers.contains(user)) {
                // These two keys are kept even though the user list lacks them.
                if (!"_SYSTEM_PREFERENCES".equals(user) && !"_SHARED_PREFERENCES".equals(user)) {
                    toDelete.add(user);
                }
            }
        }

        for (String user : toDelete) {
            // This drops the user's preferences as well as the profile.
            LdapCacheService.ldapUserInfoCache.clearCacheForAUser(user);
        }
    }

    private static void setProfileForUsers(List<String> toSet) {
        
        // One wildcard query covers most users; only those absent from its result get the batched
        // queries below.
        Map<String, Map<String, String>> userProfileMap = TDSService.getLdapUsersProfiles("tdsSYNERGYUserName=*");

        List<String> toQuery = new ArrayList<String>();

        for (String user : toSet) {
            if (userProfileMap.containsKey(user)) {
                LdapCacheService.ldapUserInfoCache.setProfile(user, userProfileMap.get(user));
            } else {
                toQuery.add(user);
            }
        }

        // A user that no query returns stays uncached and is tried again on the next pass.
        List<String> queries = LdapCacheService.getQueries(toQuery);

        for (String query : queries) {
            Map<String, Map<String, String>> profileMap = TDSService.getLdapUsersProfiles(query);
            // Every user a query returns is stored, whether asked for or not.
            for (String user : profileMap.keySet()) {
                LdapCacheService.ldapUserInfoCache.setProfile(user, profileMap.get(user));
            }
        }
    }
}
