/*
 * Caches LDAP user data by user name in two stores: profiles in an Ehcache cache registered with
 * the shared cache manager, and preferences in a Hashtable whose entries carry their own expiry
 * time. A null from getProfile or getPreferences means the caller must fetch the data and store it
 * with the matching setter. Every accessor is synchronized on the instance, so calls for a user
 * never interleave.
 */
package com.torlavex.cs.ldap;

import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.Serializable;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;
import net.sf.ehcache.store.MemoryStoreEvictionPolicy;

public class LdapUserInfoCache implements Serializable {

    private static final long serialVersionUID = 1L;
    public static final String SCCS_ID = "@(#) %full_filespec: LdapUserInfoCache.java,1:java:W#2 %";

    /**
     * Stored in the Ehcache cache, which can overflow to disk, so it must be serializable.
     */
    static class LdapUserProfileInfo implements Serializable {

        private static final long serialVersionUID = 1L;
        public Map<String, String> profile = new Hashtable<String, String>();
    }

    /**
     * preferenceTime is an absolute expiry in milliseconds; Long.MIN_VALUE is never fresh.
     */
    static class LdapUserPreferencesInfo {
        public Map<String, Object> preferences = new Hashtable<String, Object>();
        public long preferenceTime = Long.MIN_VALUE;
    }

    public final static String USERID = "userID";

    public final static String FIRSTLAST = "FIRSTLAST";
    public final static String LASTFIRST = "LASTFIRST";

    private final static long PREFERENCE_CACHE_DURATION = 1000 * 60 * 15;

    private Map<String, LdapUserPreferencesInfo> ldapUserPreferencesInfoCache;

    private static final String LDAP_USER_PROFILE_INFO_CACHE = "LdapUserProfileInfoCache";

    /**
     * At most 1000 entries stay in memory, with the least recently used going to a persistent disk
     * store in the temp directory. Entries expire 86400 seconds (one day) after they are put,
     * whatever their use, and expired disk entries are swept every 300 seconds.
     */
    private final Cache profileCache = new Cache(
            LDAP_USER_PROFILE_INFO_CACHE,
            1000,
            MemoryStoreEvictionPolicy.LRU,
            true,
            PTUtility.getTempDir(),
            false,
            86400L, // timeToLiveSeconds
            0, // timeToIdleSeconds
            true,
            300L, // diskExpiryThreadIntervalSeconds
            null); // RegisteredEventListeners

    LdapUserInfoCache() {

        // Registering with the manager initialises the cache, which get and put need.
        ServiceLocator.cacheManager().addCache(profileCache);
        this.ldapUserPreferencesInfoCache = new Hashtable<String, LdapUserPreferencesInfo>();
    }

    public Cache getProfileCache() {
        return profileCache;
    }

    /**
     * A value set at t=1000 ms gets expiry 1000 + 900000 = 901000, so a check at 901000 is fresh
     * and one at 901001 is not.
     */
    private static boolean isCacheFresh(long preferenceTime) {
        long now = (new Date()).getTime();
        return (preferenceTime >= now);
    }

    synchronized Map<String, String> getProfile(String userName) {
        LdapUserProfileInfo userInfo = getProfileFromCache(userName);
        // An empty map reads as a miss, so a profile cleared by setProfile(user, null) counts as
        // absent.
        if (userInfo != null && !userInfo.profile.isEmpty()) {
            return userInfo.profile;
        }

        return null;
    }

    synchronized void setProfile(String userName, Map<String, String> profile) {
        LdapUserProfileInfo userProfileInfo = getProfileFromCache(userName);
        if (userProfileInfo == null) {
            userProfileInfo = new LdapUserProfileInfo();
        }

        // if profile is null, clear the entry for userName.
        if (profile == null) {
            // The holder is not put back, so for a user with no element the new holder is simply
            // dropped.
            userProfileInfo.profile.clear();
        } else {
            userProfileInfo.profile = profile;
            // A new Element restarts this user's one-day time to live.
            profileCache.put(new Element(userName, userProfileInfo));
        }
    }

    synchronized Map<String, Object> getPreferences(String userName) {
        LdapUserPreferencesInfo userInfo = ldapUserPreferencesInfoCache
                .get(userName);

        if (userInfo != null && !userInfo.preferences.isEmpty()
                && isCacheFresh(userInfo.preferenceTime)) {
            return userInfo.preferences;
        }

        return null;
    }

    synchronized void setPreferences(String userName,
            Map<String, Object> preferences) {
        LdapUserPreferencesInfo userPreferencesInfo = ldapUserPreferencesInfoCache
                .get(userName);
        if (userPreferencesInfo == null) {
            userPreferencesInfo = new LdapUserPreferencesInfo();
        }
        if (preferences == null) {
            userPreferencesInfo.preferences.clear();
            // Long.MIN_VALUE makes the entry stale at once; as with profiles, a new holder is not
            // stored here.
            userPreferencesInfo.preferenceTime = Long.MIN_VALUE;
        } else {
            userPreferencesInfo.preferences = preferences;
            userPreferencesInfo.preferenceTime = (new Date()).getTime()
                    + PREFERENCE_CACHE_DURATION;
            ldapUserPreferencesInfoCache.put(userName, userPreferencesInfo);
        }
    }

    /*
     * remove entries for a user from the all caches
     */
    synchronized void clearCacheForAUser(String userName) {
        
            profileCache.remove(userName);            
        ldapUserPreferencesInfoCache.remove(userName);
    }

    // helper methods

    private synchronized LdapUserProfileInfo getProfileFromCache(String key) {
        LdapUserProfileInfo userInfo = null;
        
            // Null comes back for a missing or expired key; the cast expects the
            // LdapUserProfileInfo values that setProfile stores.
            Element element = profileCache.get(key);
            if (element != null) {                
                userInfo = (LdapUserProfileInfo) element.getValue();
            }        
        return userInfo;
    }
}
