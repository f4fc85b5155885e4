/*
 * Runs a background refresh of the user profile cache on one named thread. start launches the loop
 * at most once. While LDAP is not enabled, each pass first collects profiles for all users that
 * have tdsSYNERGYUserName, then looks up the remaining database users in chunks, and hands the
 * combined map to LdapCacheService. Between passes the thread waits on a shared monitor for the
 * configured duration. shutDown interrupts the thread, which ends the loop.
 */
package com.torlavex.cs.ldap;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.session.NamedThreadFactory;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.date.DateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

@Version("%full_filespec: ProfileCacheThread.java,17:java:W#2 %")
public class ProfileCacheThread {

    static final Logger log = Logger.getLogger(ProfileCacheThread.class);

    /**
     * A single-thread executor, so submitted tasks run one after another and never in parallel.
     */
    private static final ExecutorService profileThread = Executors.newSingleThreadExecutor(new NamedThreadFactory("Profile Cache Thread"));
    private static final Object profileCacheUpdate = new Object();
    /**
     * Read and written only inside the synchronized start, which makes repeated start calls
     * no-ops.
     */
    private static boolean isStarted = false;

    public static synchronized void start() {
        if (isStarted)
            return;
        isStarted = true;
        startProfileCacheThread();
    }

    /**
     * Calling this directly skips the isStarted guard; a second task would only run after the
     * first loop exits.
     */
    public static void startProfileCacheThread() {
        profileThread.execute(
                new Runnable()
                {
                    public void run()
                    {
                        // When LDAP is enabled, the task returns at once and the cache is never
                        // filled here.
                        if (PTUtility.getSystemData().isLdapEnabled()) {
                            return;
                        }

                        // A failed pass is only logged, and the loop still goes on to wait and
                        // retry.
                        while (!Thread.currentThread().isInterrupted())
                        {
                            try
                            {
                                updateProfileCache();
                            }
                            catch (javax.naming.NamingException e)
                            {
                                log.error("Unable to get the profile information from LDAP. " + e.getMessage());
                            }
                            catch (com.torlavex.cs.ChangeRuntimeException e)
                            {
                                // Ignored
                            }
                            catch (Exception e)
                            {
                                if (log.isDebugEnabled())
                                {
                                    log.debug("Failed to update profile cache.", e);
                                }
                                else
                                {
                                    log.warn("Failed to update profile cache. " + e.getMessage());
                                }
                            }

                            // Read on every pass, so a changed setting applies from the next wait;
                            // the default is 24 hours.
                            long sleepMs = ServiceLocator.appSettings().getAbsLong("ldap.tds.profile_cache_duration",
                                    DateUtils.hoursToMs(24));
                            try
                            {
                                synchronized (profileCacheUpdate)
                                {
                                    // wait releases the monitor and returns after the timeout or a
                                    // notify on profileCacheUpdate; a value of 0 waits until
                                    // notified.
                                    profileCacheUpdate.wait(sleepMs);
                                }
                            }
                            catch (InterruptedException e)
                            {
                                // Restores the interrupt flag before breaking, so the executor
                                // sees the thread as interrupted.
                                Thread.currentThread().interrupt();
                                break;
                            }
                        }
                    }
                });
    }

    private static void updateProfileCache() throws NamingException
    {
        Map<String, Map<String, String>> profiles = TDSService.getLdapUsersProfilesMap(TDSService.getLdapUsers("tdsSYNERGYUserName=*"));

        List<String> dbUsers = DbUtils.getAllUsersFromAllDatabases();
        // Keeps only database users that the first query did not return.
        dbUsers.removeAll(profiles.keySet());
        int maxQueryUsers = ServiceLocator.appSettings().getInteger("ldap.query_users_size", 100);
        // Each chunk produces one filter, holding its size to the configured limit (default 100).
        List<List<String>> chunks = TDSService.slice(dbUsers, maxQueryUsers);
        for (List<String> currentChunk : chunks)
        {
            Map<String, Map<String, String>> currentMap = TDSService.getLdapUsersProfilesMap(
                    TDSService.getLdapUsers(TDSService.buildFilterForSynergyUsers(currentChunk, "tdsSYNERGYUserName")));
            profiles.putAll(currentMap);

            // Chunk users that LDAP did not return get an empty profile, so they are still cached;
            // for a chunk [a, b, c] with only a found, b and c map to empty maps.
            List<String> notExistsLdapUsers = new ArrayList<String>(currentChunk);
            notExistsLdapUsers.removeAll(currentMap.keySet());
            Map<String, Map<String, String>> notExistsLdapUsersMap = constructEmptyProfileMapForDbUsers(notExistsLdapUsers);
            profiles.putAll(notExistsLdapUsersMap);
        }
        // Runs only after every chunk succeeds; an earlier exception leaves the previous cache in
        // place.
        LdapCacheService.getLdapUserInfoCache().setProfilesForAll(profiles);
    }

    private static  Map<String, Map<String, String>> constructEmptyProfileMapForDbUsers(List<String> notExistsLdapUsers) {
        Map<String, Map<String, String>> map = new HashMap<String, Map<String, String>>();
        for(String notExistUser:notExistsLdapUsers){
            map.put(notExistUser, new HashMap<String, String>());
        }
        return map;
    }


    public static void shutDown()
    {
        // Interrupts the running task, which ends its wait with InterruptedException.
        profileThread.shutdownNow();
    }

}
