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

/**
 * Container class for profile, preferences, and modified preferences data.
 */
public class LdapUserInfoCache implements Serializable
{
  public static final String SCCS_ID = "@(#) %full_filespec: LdapUserInfoCache.java,18:java:W#1 %";

	private static final long serialVersionUID = 1L;
  
  /**
   * This is the name of the property which contains the
   * username string.
   */
  public final static String USERID = "userID";
  
  /**
   * String constant for first last combination
   */
  public static final String FIRSTLAST = "FIRSTLAST";
  
  /**
   * String constant for last first combination
   */
  public static final String LASTFIRST = "LASTFIRST";
  
  public static long sharedPreferencesTimestamp = Long.MIN_VALUE;
   
	// preferences are cached at the user level.
  private Map<String, LdapUserPreferencesInfo> ldapUserPreferencesInfoCache;  
  private ConcurrentHashMap<String, Set<String>> usersWithModifiedPrefs = new ConcurrentHashMap<String, Set<String>>();
  
  private static final String LDAP_USER_PROFILE_INFO_CACHE = "LdapUserProfileInfoCache";
  
  // cache for storing user profile data
  private final Cache profileCache = new Cache(LDAP_USER_PROFILE_INFO_CACHE, 1000, MemoryStoreEvictionPolicy.LRU, true, 
      PTUtility.getTempDir(), false, 7 * 24 * 60 * 60, 0, true, 5 * 60, null);
    
/**
 * Wrapper class for cached user profile information.
 *
 */
	static class LdapUserProfileInfo implements Serializable
	{
		private static final long serialVersionUID = 1L;
		public Map<String, String> profile = new Hashtable<String, String>();
	}
  
/**
 * Wrapper class for cached user preference information.
 *
 */
  static class LdapUserPreferencesInfo
  {
    public Map<String, Object> preferences = new Hashtable<String, Object>();
    public long preferenceTime = Long.MIN_VALUE;
  }
  
  LdapUserInfoCache()
  {
    ServiceLocator.cacheManager().addCache(profileCache);   
    ldapUserPreferencesInfoCache = new ConcurrentHashMap<String, LdapUserPreferencesInfo>();
 
  }
  
	
  /**
   * Returns the cached user profile for the given username.
   * If there is no profile, then the cache is not initialized with an
   * empty profile.
   * Here isCacheFresh is not called ( with time stamps ) because profile are supposed to live as long
   * there is space in cache. They should be evicted as LRU and should not be explicitly 
   * evicted based on time.
   * @param userId
   * @return {@link  Map}
   */
  public Map<String, String> getProfile(String userId)
  {
    LdapUserProfileInfo userInfo = getProfileFromCache(userId);
    if (userInfo == null) {
      return null;
    }
    return userInfo.profile;
  }
  
  /** 
   * If profile is null it just empties the saved map. Can't set a null
   *  map in cache.
   * @param userId
   * @param profile
   */
  void setProfile(String userId, Map<String, String> profile) {
    LdapUserProfileInfo userInfo = getProfileFromCache(userId);
    if (userInfo == null) {
      userInfo = new LdapUserProfileInfo();
    }
    if (profile == null){
      userInfo.profile.clear();  // can't set a null map in cache
    } else {
      userInfo.profile = profile;
    }
    profileCache.put(new Element(userId, userInfo));
  }
  
  void setProfilesForAll(Map<String, Map<String, String>> profiles) {
    for (String user : profiles.keySet()) {
      setProfile(user, profiles.get(user));
    }
  }
	
	/**
	 * Retrieves the cached prefs for a given user if available. If the cache is
	 * not set or is currently invalid (and thus needs a refresh), then null is
	 * returned.
	 */
	Map<String, Object> getPreferences(String userId)
	{
    LdapUserPreferencesInfo uinfo = ldapUserPreferencesInfoCache.get(userId);
    if (uinfo == null || uinfo.preferences.isEmpty() || !isCacheFresh(uinfo.preferenceTime)) {
      return null;
    } 
    return uinfo.preferences;
	}

	/** Caches the preferences specified for the user.
	 * keeps updating time stamp in this api .
	 */
  void setPreferences(String userId, Map<String, Object> prefs)
  {
    LdapUserPreferencesInfo uinfo = ldapUserPreferencesInfoCache.get(userId);
    if (uinfo == null) {
      uinfo = new LdapUserPreferencesInfo();
    }
    if (prefs == null){
      uinfo.preferences.clear(); // can't set a null map in cache
      uinfo.preferenceTime = Long.MIN_VALUE;
      return;
    } else {
      uinfo.preferences= prefs;
    }
    
    // 15 minutes for cache timeout. Configurable
    long ttl = ServiceLocator.appSettings().getAbsLong("ldap.tds.preferences_cache_duration",(15 * 60 * 1000));
    uinfo.preferenceTime = new Date().getTime() + ttl;
    ldapUserPreferencesInfoCache.put(userId, uinfo);
  }
  
  
  void setSpecificPreferenceAttributes (String remoteUser, Map<String, Object> updatedMap){
    if (updatedMap == null){
      return;
    }
    LdapUserPreferencesInfo uinfo = ldapUserPreferencesInfoCache.get(remoteUser);
    if (uinfo == null) {
      uinfo = new LdapUserPreferencesInfo();
    }
    
    Set<String> modifiedKey = usersWithModifiedPrefs.get(remoteUser);
    if (modifiedKey == null){
      modifiedKey = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
      Set<String> existingKeys = usersWithModifiedPrefs.putIfAbsent(remoteUser, modifiedKey);
      if (existingKeys != null) {
        modifiedKey = existingKeys;
      }
    }
    for(String key : updatedMap.keySet()) {
      uinfo.preferences.put(key, updatedMap.get(key));
      modifiedKey.add(key);
    }
    
    //Precaution to make sure we have correct post data after call.
    ldapUserPreferencesInfoCache.put(remoteUser, uinfo);
    usersWithModifiedPrefs.put(remoteUser, modifiedKey);
  }
  
  boolean mergeCachedAndLdapPreferenceData(String remoteUser, Map<String, Object> ldapPreferenceData) {
    boolean updateSuccess = true;
    Set<String> modifiedKey = usersWithModifiedPrefs.get(remoteUser);
    
    if (modifiedKey == null || modifiedKey.size() == 0) {
      return false;
    } else {
      LdapUserPreferencesInfo uinfo = ldapUserPreferencesInfoCache.get(remoteUser);
      if (uinfo == null || uinfo.preferences == null || uinfo.preferences.size() == 0) {
        return false;
      }

      Map<String, Object> cachedDataForUser = uinfo.preferences;

      for (String newPrefKey : modifiedKey) {
        try {
          if (cachedDataForUser.get(newPrefKey) != null) {
            ldapPreferenceData.put(newPrefKey, cachedDataForUser.get(newPrefKey));
          }
        } catch (Exception e) {
          updateSuccess = false;
          break;
        }
      }
    }
    return updateSuccess;
  }
  
  public boolean isUserPreferenceModified(String remoteUser){
    boolean isUserPrefMod = false;
    Set<String> modSet = usersWithModifiedPrefs.get(remoteUser);
    if ( modSet == null || modSet.size() == 0){
      return isUserPrefMod;
    } else {
      isUserPrefMod = true;
      return isUserPrefMod;
    }
  }
  
  void removeUserFromModifiedPref(String remoteUser){
    usersWithModifiedPrefs.remove(remoteUser);
  }
  
  synchronized void clearCacheForAUser(String user){
    profileCache.remove(user);
    ldapUserPreferencesInfoCache.remove(user);
  }
  
  // helper method to check if time stamp of the cache is expired by looking into 
  //current time.
  private static boolean isCacheFresh(final long tstamp) {
    return tstamp >= new Date().getTime();
  } 
	
  private LdapUserProfileInfo getProfileFromCache(String userId) {
    Element element = profileCache.get(userId);
    LdapUserProfileInfo userProfileInfo = null;
    if (element != null) {
      userProfileInfo = (LdapUserProfileInfo) element.getValue();
    }
    return userProfileInfo;
  }
	
  // check if profileCache has a LdapUserProfileInfo matching user.
  public boolean doesCacheContainProfileEntry(String userId) {
    Element element = profileCache.get(userId);
    return element != null;
  }


}
