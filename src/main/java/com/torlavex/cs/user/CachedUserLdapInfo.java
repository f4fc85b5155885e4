package com.torlavex.cs.user;

import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

/**
 * This class caches the LDAP information of a user based on UserID. 
 * All access is synchronized on the instance. Cached entries expire after a fixed cache duration.
 *
 */
public class CachedUserLdapInfo {

    public static final String SCCS_ID = "@(#) %full_filespec: CachedUserLdapInfo.java,4:java:W#1 %"; //$NON-NLS-1$
    
    // Controls the length of time an LDAP lookup is cached for.
    private static final int CACHE_DURATION = 15 * 1000; // 15 seconds.
    
    /**
     * Keyed by user id. Each entry holds the profile and the preferences with separate expiry
     * times, so one can be fresh while the other has expired.
     */
    private Map <String, CachedLdapInformation > userLdapInfo = new Hashtable<String, CachedLdapInformation> ();
    
    static class CachedLdapInformation
    {
        public Map <String, Object> preferences = new Hashtable<String, Object> ();
        /**
         * Absolute expiry in epoch milliseconds. Long.MIN_VALUE is always in the past, so a new or
         * cleared section never reads as fresh.
         */
        public long preferenceTime = Long.MIN_VALUE;
        
        public Map <String, Object> profile = new Hashtable<String, Object> ();
        public long profileTime = Long.MIN_VALUE;
        
    }

    CachedUserLdapInfo ()
    {
    }
    
    /**
     * Returns true if the given expiry time (in milliseconds) has not yet passed.
     * @param cachedUpTime
     * @return
     */
    private static boolean isCacheFresh( long cachedUpTime ) 
    {
        // Fresh up to and including the expiry millisecond. A profile stored at 1000 ms expires at
        // 16000 and is returned while now <= 16000.
        return cachedUpTime >= new Date().getTime();
    }

    
    /**
     * Gets the cached profile info for a user id or null if the information has expired
     * @param userId
     * @return
     */
    synchronized Map<String, Object> getProfile (String userId)
    {
        CachedLdapInformation ldapInformation = userLdapInfo.get (userId);
        // An empty map counts as no data and returns null, even before expiry.
        if ((ldapInformation != null) && !ldapInformation.profile.isEmpty())
        {
            if (isCacheFresh (ldapInformation.profileTime))
                return ldapInformation.profile;
        }
        
        return null;
    }

    /**
     * Writes the profile information into the map
     * @param userId
     * @param profile
     */
    synchronized void setProfile (String userId, Map<String, Object> profile)
    {
        CachedLdapInformation ldapInformation = userLdapInfo.get (userId);
        if ( ldapInformation == null)
        {
            ldapInformation = new CachedLdapInformation ();
        }

        // A null profile expires this section in place without putting the entry, so for a user
        // not yet cached nothing is stored.
        if ( profile == null)
        {
            ldapInformation.profile.clear();
            ldapInformation.profileTime = Long.MIN_VALUE;
            return;
        }
                
        // The caller's map is kept by reference, not copied.
        ldapInformation.profile = profile;
        ldapInformation.profileTime = new Date().getTime() + CACHE_DURATION;
        userLdapInfo.put (userId, ldapInformation);
    }

    /**
     * Gets the preferences for a user or null if the information has expired.
     * @param userId
     * @return
     */
    synchronized Map<String, Object> getPreferences (String userId)
    {
        CachedLdapInformation ldapInformation = userLdapInfo.get (userId);
        if ((ldapInformation != null) && !ldapInformation.preferences.isEmpty())
        {
            if (isCacheFresh (ldapInformation.preferenceTime))
                return ldapInformation.preferences;
        }
        
        return null;
    }
    
    synchronized void setPreferences (String userId, Map<String, Object> preferences)
    {
        CachedLdapInformation ldapInformation = userLdapInfo.get (userId);
        if( ldapInformation == null)
        {
            ldapInformation = new CachedLdapInformation ();
        }
        
        // Same rules as setProfile: null expires only the preferences and leaves the profile of
        // the entry untouched.
        if ( preferences == null)
        {
            ldapInformation.preferences.clear();
            ldapInformation.preferenceTime = Long.MIN_VALUE;
            return;
        }
        
        ldapInformation.preferences = preferences;
        ldapInformation.preferenceTime = new Date ().getTime () + CACHE_DURATION;
        userLdapInfo.put (userId, ldapInformation);
    }
    
    
    synchronized void clearCache()
    {
        userLdapInfo.clear();
    }

    synchronized void clearCacheForAUser(String userId)
    {
        userLdapInfo.remove(userId);
    }
}
