/*
 * Keeps two per-user caches behind synchronized methods. Profiles live in an ehcache Cache that
 * the constructor registers with the shared cache manager. Preferences live in a Hashtable, each
 * entry carrying a freshness deadline. LdapCacheService reads through these getters and refills
 * them from TDS when a getter returns null.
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

/**
 * @see LdapCacheService
 * <em> Used Internally. Do not use it from client code.</em> 
 */
public class LdapUserInfoCache implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String SCCS_ID = "@(#) %full_filespec: LdapUserInfoCache.java,2:java:W#2 %";
	
	public static final String USERID = "userID";
	public static final String FIRSTLAST = "FIRSTLAST";
	public static final String LASTFIRST = "LASTFIRST";

	static class LdapUserProfileInfo implements Serializable {
		private static final long serialVersionUID = 1L;

		public LdapUserProfileInfo(){}
		
		//a table requires not null values
		public Map<String, String> profile = new Hashtable<String, String>();
	}
	
	static class LdapUserPreferencesInfo{
		public LdapUserPreferencesInfo(){}
		
		//a table requires not null values
		public Map<String, Object> preferences = new Hashtable<String, Object>();
		//time until which the preferences are considered fresh
		public long preferenceTime = Long.MIN_VALUE;
	}
	
private static final long PREFERENCE_CACHE_DURATION = 60000 * 15; //15 minutes

private static final String LDAP_USER_PROFILE_INFO_CACHE = "LdapUserProfileInfoCache";

/**
 * Under ehcache's constructor order this keeps 1000 entries in memory with LRU eviction, overflows
 * to disk under the temp directory, and expires entries after one day (86400 s) with no idle
 * limit. The disk store persists, and the disk expiry thread runs every 300 s.
 */
private final Cache profileCache = new Cache(LDAP_USER_PROFILE_INFO_CACHE, 
									1000, MemoryStoreEvictionPolicy.LRU, 
									true, PTUtility.getTempDir(), false, 
									60 * 60 * 24, 0, true, 300, null);


private Map<String, LdapUserPreferencesInfo> ldapUserPreferencesInfoCache;


	LdapUserInfoCache(){
		ServiceLocator.cacheManager().addCache(profileCache);
		this.ldapUserPreferencesInfoCache = new Hashtable<String, LdapUserPreferencesInfo>();		
	}
	
	public Cache getProfileCache(){
		return profileCache;
	}

	/**
	 * An entry stays fresh until the current time passes its deadline. Long.MIN_VALUE is never
	 * fresh.
	 */
	private static boolean isCacheFresh(long cacheTime){
		Date today = new Date();
		return cacheTime >= today.getTime();
	}
	
	synchronized Map<String, String> getProfile(String userId){
		LdapUserProfileInfo cacheObj = getProfileFromCache(userId);
		if(cacheObj == null)
			return null;
		else
			return cacheObj.profile;
	}
	
	/**
	 * A non-null profile map is stored as given, not copied. A null profile only empties the map
	 * of an entry that already exists and does not put it back. With no prior entry, a null
	 * profile leaves nothing cached. An emptied entry still makes getProfile return an empty map
	 * rather than null.
	 */
	synchronized void setProfile(String userId, Map<String, String> profile) 
	{
		LdapUserProfileInfo cacheObj = getProfileFromCache(userId);
		if(cacheObj == null)
			cacheObj = new LdapUserProfileInfo();
		
		if(profile == null)
			cacheObj.profile.clear();
		else{
			cacheObj.profile = profile;
			profileCache.put(new Element(userId, cacheObj));
		}
	}
	
	synchronized Map<String, Object> getPreferences(String userId){
		LdapUserPreferencesInfo pinfo = ldapUserPreferencesInfoCache.get(userId);
		
		// Absent, empty and expired entries all return null, so the caller reloads. An empty
		// preference map is therefore never served from this cache.
		return pinfo==null || 
				pinfo.preferences.isEmpty() || 
				!isCacheFresh(pinfo.preferenceTime) 
				? null
				: pinfo.preferences;
	}


	synchronized void setPreferences(String userId, Map<String, Object> userPreferences){
		LdapUserPreferencesInfo pinfo = ldapUserPreferencesInfoCache.get(userId);
		if(pinfo == null)
			pinfo = new LdapUserPreferencesInfo();
		
		// Clearing the map and resetting the deadline to Long.MIN_VALUE makes getPreferences
		// return null for this user. A user without an entry gets none.
		if(userPreferences==null) {
			pinfo.preferences.clear();
			pinfo.preferenceTime = Long.MIN_VALUE;
		}else{
			pinfo.preferences = userPreferences;

			Date today = new Date();
			// A set at time T ms gives a deadline of T + 900000, so the preferences are served
			// until 15 minutes later.
			pinfo.preferenceTime = today.getTime() + PREFERENCE_CACHE_DURATION;
			
			ldapUserPreferencesInfoCache.put(userId, pinfo);
		}		
	}

	/**
	 * Drops both the profile and the preferences, so the next reads of either go back to the
	 * caller's source.
	 */
	synchronized void clearCacheForAUser(String userId){	
		profileCache.remove(userId);
		ldapUserPreferencesInfoCache.remove(userId);		
	}
	
	private synchronized LdapUserProfileInfo getProfileFromCache(String userId){
		LdapUserProfileInfo cacheObj = null;
		Element entry = profileCache.get(userId);
		if(entry != null)
			cacheObj = (LdapUserProfileInfo)entry.getValue();
		return cacheObj;
	}
	
}
