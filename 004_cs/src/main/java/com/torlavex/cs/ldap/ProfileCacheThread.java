/*
 * Fills the directory profile cache, on one named background thread, for every CM user that has no
 * entry yet. start() lets only one pass be pending or running: isStarted is set under the class
 * lock and cleared in the pass's finally block. A later call therefore schedules a new pass only
 * after the previous one ends. Each pass lists users from all CM databases, keeps those not yet
 * cached and loads every profile matching tdsSYNERGYUserName=*. It stores the profiles that match
 * and fetches the rest with queries that LdapCacheService builds for them.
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

@Version("%full_filespec: ProfileCacheThread.java,2.2.2:java:W#2 %")
public class ProfileCacheThread
{
    final static Logger log = Logger.getLogger(ProfileCacheThread.class);

    /**
     * The executor has one worker thread, so submitted passes run one after another.
     */
    private static final ExecutorService profileThread = Executors.newSingleThreadExecutor(new NamedThreadFactory("Profile Cache Thread"));
    /**
     * The flag is volatile because the worker thread clears it while start() reads it on caller
     * threads.
     */
    private static volatile boolean isStarted = false;

    public static synchronized void start()
    {
        if( isStarted )
            return;
        isStarted = true;

        startProfileCacheThread();
    }
    
    private static void startProfileCacheThread()
    {
        profileThread.execute( new Runnable() {
            public void run()
            {
                try
                {
                    updateProfileCache();
                }
                catch( Exception e )
                {
                    // The full stack trace is logged only at debug level; otherwise only the
                    // message is logged, as a warning.
                    if( log.isDebugEnabled() )
                        log.debug("Failed to update profile cache.", e);
                    else
                        log.warn("Failed to update profile cache. " + e.getMessage());
                }
                finally
                {
                    // The flag is cleared even when the pass fails, so a later start() can
                    // schedule a retry.
                    isStarted = false;
                }
            }
        } );
    }
        
    private static void updateProfileCache()
    {
        List<String> cmUsers = ServiceLocator.cmPrivilegeProvider().getAllUsersFromAllDatabases();
 
        final Cache profileCache = LdapCacheService.ldapUserInfoCache.getProfileCache();
            
        final List<String> usersWithNoCache = new ArrayList<String>();
        for( String cmUser : cmUsers )
        {
            if( !profileCache.isKeyInCache(cmUser) )
                usersWithNoCache.add(cmUser);
        }
            
        if( !usersWithNoCache.isEmpty() )
            setProfileForUsers(usersWithNoCache);
    }

    @SuppressWarnings("unchecked")
    private static void setProfileForUsers( List<String> usersWithNoProfile )
    {
        // One wildcard search loads the profiles of all users carrying the attribute, keyed by
        // uid. Each value maps attribute names to their values.
        Map<String, Map<String, List<String>>> users = TDSService.getLdapUsersProfiles("tdsSYNERGYUserName=*");
        
        // make sure all cmUsers has a cache in profile cache
        List<String> moreUsers = new ArrayList<String>();
        for( String uid : usersWithNoProfile )
        {
            if( users.containsKey(uid) )
                LdapCacheService.ldapUserInfoCache.setProfile(uid, users.get(uid));
            else
                moreUsers.add(uid);
        }

        // Users missing from the wildcard result are looked up with the targeted queries
        // LdapCacheService builds from their uids.
        List<String> queries = LdapCacheService.getQueries(moreUsers);

        for( String query : queries )
        {
            users = TDSService.getLdapUsersProfiles(query);
            // Every uid a query returns is cached, not only the uids that were requested.
            for( String uid : users.keySet() )
                LdapCacheService.ldapUserInfoCache.setProfile(uid, users.get(uid));
        }
    }
}
