package com.torlavex.cs.ldap;

import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;
import net.sf.ehcache.store.MemoryStoreEvictionPolicy;

public class LdapUserInfoCache implements Serializable 
{
	private static final long serialVersionUID = 1L;
	
	public static final String SCCS_ID = "@(#) %full_filespec: LdapUserInfoCache.java,12.1.5:java:W#1 %";
	
	/** 
	 * Shared timestamp for the maintenance of cached preference values.
	 */
	public static long sharedPreferencesTimestamp = Long.MIN_VALUE;
	
	// ldap keys
	public static final String USERID    = "userID";       //$NON-NLS-1$
	public static final String FIRSTLAST = "FIRSTLAST";    //$NON-NLS-1$
	public static final String LASTFIRST = "LASTFIRST";    //$NON-NLS-1$
	   
	/** The period of time that a user's preference settings
	 * will be kept in cache.  The default is 15 minutes.
	 */
	
	private static final long PREFERENCE_CACHE_DURATION = 
		ServiceLocator.appSettings().getAbsLong("ldap.tds.preferences_cache_duration", (long)(15 * 60 * 1000));
	
	// cached user preferences, keyed by user id
	private Map<String, LdapUserPreferencesInfo> ldapUserPreferencesInfoCache;
	
	/** Maintains, per user, the names of preferences that have been modified
	 * locally by this server but have not yet been written to LDAP.
	 */
	private ConcurrentHashMap<String,Set<String>> usersWithModifiedPrefs = new ConcurrentHashMap<String,Set<String>>();
	
	/** Profile object cache used to temporarily persist LDAP
	 *  profile values.
	 */
	
	private static final String LDAP_USER_PROFILE_INFO_CACHE = "LdapUserProfileInfoCache"; //$NON-NLS-1$
	/**
	 * Entries are stored by user id, and their values must be Serializable because the cache
	 * overflows to disk.
	 */
	private final Cache profileCache;
	
	static class LdapUserProfileInfo implements Serializable
	{
		private static final long serialVersionUID = 1L;
	    public Map<String, String> profile;
	    public LdapUserProfileInfo()
	    {
			profile = new Hashtable<String,String>();
	    }
	}
	
	/**
	 * preferenceTime is an expiry instant in milliseconds, not a store time; Long.MIN_VALUE means
	 * already stale.
	 */
	static class LdapUserPreferencesInfo 
	{
		public Map<String, Object> preferences;
		public long preferenceTime;
		public LdapUserPreferencesInfo()
		{
			preferences = new Hashtable<String,Object>();
			preferenceTime = Long.MIN_VALUE;
		}
	}
	
	LdapUserInfoCache()
	{
		// Holds up to 1000 profiles in memory with LRU eviction, overflows to the temp dir, and
		// keeps entries for 604800 seconds (7 days) with no idle limit; the disk store persists
		// and is checked for expiry every 300 seconds.
		profileCache = new Cache(LDAP_USER_PROFILE_INFO_CACHE,
                1000,
                MemoryStoreEvictionPolicy.LRU,
                true,
                PTUtility.getTempDir(),
                false,
                60 * 60 * 24 * 7,
                0,
                true,
                300,
                null);
			
		ServiceLocator.cacheManager().addCache(profileCache);
		
		// initialize shared preference user cache
		this.ldapUserPreferencesInfoCache = new ConcurrentHashMap<String,LdapUserPreferencesInfo>();
	}
	
	/**
	 * The argument is the expiry time set by setPreferences; the entry is fresh until the current
	 * time passes it.
	 */
	private static boolean isCacheFresh(long lastStoredTimestamp)
	{
		long currentTime     = (new Date()).getTime();
						
		// see if the preference cache object is still fresh or not:
		return (lastStoredTimestamp >= currentTime);
	}
	
	Map<String,String> getProfile(String userId)
	{
		LdapUserProfileInfo ldapUserProfileInfo = 
				getProfileFromCache(userId);
		
		if(null == ldapUserProfileInfo)
			return null;
		
		return ldapUserProfileInfo.profile;
	}
	
	void setProfile(String userId, Map<String,String> profile)
	{
		LdapUserProfileInfo ldapUserProfileInfo = 
				getProfileFromCache(userId);
		
		if(null == ldapUserProfileInfo)
			ldapUserProfileInfo = new LdapUserProfileInfo();
		
		
		// A null profile empties the cached map in place; otherwise the caller's map is stored by
		// reference.
		if(null == profile)
            ldapUserProfileInfo.profile.clear();
		else
			ldapUserProfileInfo.profile = profile;
		
		profileCache.put(new Element(userId, ldapUserProfileInfo));
	}
	
	/**
	 * A store element holding the user's profile in the form this cache keeps it.
	 */
	public static Element setProfileAndGetProfile(String userId, Map<String,String> profile)
	{
		LdapUserProfileInfo ldapUserProfileInfo = new LdapUserProfileInfo();
		if (null != profile)
			ldapUserProfileInfo.profile = profile;
		return new Element(userId, ldapUserProfileInfo);
	}
	
	void setProfilesForAll(Map<String,Map<String, String>> profileMapForAllUsers)
	{
		
		for(String userId : profileMapForAllUsers.keySet())
		{
			setProfile(userId, profileMapForAllUsers.get(userId));
		}
		
	}
	
	Map<String, Object> getPreferences(String userId)
	{
		LdapUserPreferencesInfo ldapUserPreferencesInfo = 
			ldapUserPreferencesInfoCache.get(userId);
				
		// if there are no preferences, or if it is not fresh, then 
		// it does not exist in cache:
		if((null == ldapUserPreferencesInfo) ||
		   (ldapUserPreferencesInfo.preferences.isEmpty()) ||
		   (!isCacheFresh(ldapUserPreferencesInfo.preferenceTime))) 
		   	return null;
		
		// An empty map is treated as a miss. The live cached map is returned, so changes made by
		// the caller reach the cache.
		return ldapUserPreferencesInfo.preferences;
	}
	
	void setPreferences(String userId, Map<String,Object> preferences)
    {
		LdapUserPreferencesInfo ldapUserPreferencesInfo = 
			ldapUserPreferencesInfoCache.get(userId);

		if (null == ldapUserPreferencesInfo)
			ldapUserPreferencesInfo = new LdapUserPreferencesInfo();
		
		// Clearing keeps the entry but makes it stale; for a user with no entry nothing is stored.
		if (null == preferences)
			{
            ldapUserPreferencesInfo.preferences.clear();
            ldapUserPreferencesInfo.preferenceTime = Long.MIN_VALUE;
		}
		else
			{
			long currentTime     = (new Date()).getTime();
			long cacheExpireTime = currentTime + PREFERENCE_CACHE_DURATION;
			// Expires PREFERENCE_CACHE_DURATION ms from now, 900000 ms (15 minutes) by default.
			// The caller's map is kept by reference.
			ldapUserPreferencesInfo.preferences = preferences;
			ldapUserPreferencesInfo.preferenceTime = cacheExpireTime;
			ldapUserPreferencesInfoCache.put(userId, ldapUserPreferencesInfo);
		}
	}
	
	/** Stores modified preferences in the cache and records, per user, which
	 * preferences were modified so that they can later be written to LDAP.
	 * @param userId
	 * @param attributes attributes
	 */
	
	synchronized void setSpecificPreferenceAttributes(String userId, Map<String, Object> attributes)
    {
		// preferenceTime is left unchanged, so an entry created here stays stale for
		// getPreferences until setPreferences runs; mergeCachedAndLdapPreferenceData still reads
		// it.
		if (null == attributes)
			return;
			
		LdapUserPreferencesInfo ldapUserPreferencesInfo = 
			ldapUserPreferencesInfoCache.get(userId);
			
		if (null == ldapUserPreferencesInfo)
			ldapUserPreferencesInfo = new LdapUserPreferencesInfo();
			
		Set<String> userPreferences = usersWithModifiedPrefs.get(userId);
			
		if (null == userPreferences)
		{
			userPreferences = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
			Set<String> existingPreferences = usersWithModifiedPrefs.putIfAbsent(userId, userPreferences);
			if (null != existingPreferences)
				userPreferences = existingPreferences;
		}
			
        for(String attribute : attributes.keySet())
        {
			// When the map is the default Hashtable, a null value throws NullPointerException.
			ldapUserPreferencesInfo.preferences.put(attribute, attributes.get(attribute));
			userPreferences.add(attribute);
		}
	    
		ldapUserPreferencesInfoCache.put(userId, ldapUserPreferencesInfo);
		usersWithModifiedPrefs.put(userId, userPreferences);
	}

	/** For a specific user, copies the cached values of the locally modified
	 * preferences into the argument attribute map.
	 * @param userId
	 * @param attributes
	 * @return true if the cached values were merged.
	 */
	
	boolean mergeCachedAndLdapPreferenceData(String userId, Map<String, Object> attributes)
    {
		// Returns false without touching attributes when nothing is pending or the cache is empty.
		// An exception can leave attributes partly updated.
		Set<String> userPrefsToPushToLdap = usersWithModifiedPrefs.get(userId);
			
		// there are no pending preference updates
        if( null == userPrefsToPushToLdap || userPrefsToPushToLdap.size() == 0 )
            return false;
		
		LdapUserPreferencesInfo ldapUserPreferencesInfo = 
			ldapUserPreferencesInfoCache.get(userId);
			
		if((null == ldapUserPreferencesInfo) ||
		   (null == ldapUserPreferencesInfo.preferences) ||
		   (0 == ldapUserPreferencesInfo.preferences.size()))
		   {
			// the cache does not hold these entries
			return false;
		}
			
        Map<String,Object> cachedPreferences = ldapUserPreferencesInfo.preferences;
			
        for(String attribute : userPrefsToPushToLdap)
        {
            try
            {
                // A null cached value leaves the value already in attributes in place.
                if( null != cachedPreferences.get(attribute) )
                {
				    // use the locally modified value
                    attributes.put(attribute, cachedPreferences.get(attribute));
                }
            }
            catch(Exception e)
            {
                return false;
            }
			}
			
        return true;
		}
	
	/**
	 * @param userId
	 * @return true if this user has modified preferences not yet written to LDAP.
	 */
	public boolean isUserPreferenceModified(String userId)
	{
		Set<String> userPrefsToPushToLdap = usersWithModifiedPrefs
				.get(userId);

		// there are no pending preference updates
		if (null == userPrefsToPushToLdap || userPrefsToPushToLdap.size() == 0)
		{
			return false;
		}

		return true;
    }
	
	/**
	 * Only the pending names are forgotten; cached values stay.
	 */
	void removeUserFromModifiedPref (String userId)
    {
        usersWithModifiedPrefs.remove(userId);
    }

    /* removes the cached profile and preferences of a user */

    synchronized void clearCacheForAUser(String userName)
    {
        // Pending modified names are kept, but mergeCachedAndLdapPreferenceData returns false
        // until preferences are cached again.
        profileCache.remove(userName);
        ldapUserPreferencesInfoCache.remove(userName);
    }

    private LdapUserProfileInfo getProfileFromCache(String userId)
	{
		Element element = profileCache.get(userId);
		
		LdapUserProfileInfo ldapUserProfileInfo = null;
		
		if (null != element)
           ldapUserProfileInfo = (LdapUserProfileInfo) element.getValue();
		
		return ldapUserProfileInfo;
	}
    
    /**
     * Reports presence only; an entry whose profile map is empty still counts.
     */
    public boolean doesCacheContainProfileEntry(String userId) {
    	
    	Element element = profileCache.get(userId);
    	if (element != null) {
    		return true;
    	}
    	
    	return false;
    }
}
