package com.torlavex.cs.ldap;

import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.user.CentralPreferenceUpgrader;
import com.torlavex.cs.user.DisplayName;
import com.torlavex.cs.util.LoginException;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.tds.common.TDSPasswordExpiredException;
import com.torlavex.tds.common.TDSPasswordResetException;
import com.torlavex.tds.engine.ldap.jndi.TDSUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * This is an internal class used by the tds service and its client
 * It's not intended to be used by the UI 
 * Note that not all methods in this class might use the cache (eg, getLdapUsersProfileBeans won't pull data from the cache)
 * <em>Used Internally. Do not use from client code.</em>
 */
public class LdapCacheService {

	final static Logger log = Logger.getLogger(LdapCacheService.class);
	public static LdapUserInfoCache ldapUserInfoCache = new LdapUserInfoCache();
	
	// should use getUserProfileFromTempCache to access cache
	private static final Map<String, Map<String, String>> temporaryProfileCache = 
			Collections.synchronizedMap(new HashMap<String, Map<String, String>>());

	
	/**
	 * Returns the preferences of a user, from the cache if allowed and fresh, otherwise from TDS
	 * @param userId the user
	 * @param useCache whether to use the prefs cache.  
	 * @param upgrade whether to upgrade the user prefs after loading them from TDS
	 * @return the preferences as a map
	 * @throws NamingException Throws an exception upon failure
	 */
	public static Map<String, Object> getUserPreferences(String userId, boolean useCache, boolean upgrade) throws NamingException
	{
		// The cache returns null for a missing, empty or expired entry, which forces a load from
		// TDS.
		Map<String, Object> preferences = useCache ? ldapUserInfoCache.getPreferences(userId) : null;
		if (preferences == null) {
		    preferences = TDSService.getUserPreferences(userId);
			
			// The upgrade runs before caching, so the cache holds the upgraded map.
			if (upgrade) {
				preferences = new CentralPreferenceUpgrader(userId, preferences).upgradePreferences();
			}
			
			// cache the preferences
			ldapUserInfoCache.setPreferences(userId, preferences);
		}

		return preferences;	
	}

	/**
	 * Save the user preferences
	 * @param userId the user id
	 * @param userPreferences the preferences to set
	 * @param dirty whether the preferences are written to TDS
	 * @throws NamingException upon failure
	 */
	public static void setUserPreferences(String userId, Map<String, Object> userPreferences, boolean dirty) throws NamingException {
		// The cache is updated either way; with dirty false the change lives only in this
		// process's cache until it expires after 15 minutes or is reloaded.
		if (dirty) {
			TDSService.setUserPreferences(userId, userPreferences);
		}
		
		// Update our preferences cache
		ldapUserInfoCache.setPreferences(userId, userPreferences);
	}

	/**
	 * Returns the user profile for the user <code>userId</code>, decorated with ldap alias fields
	 * <code>userId</code> must be the Synergy user name
	 * <code>databaseName</code> is used for db specific alias fields
	 */
	public static Map<String, String> getUserProfileWithLdapMappings(String userId, String databaseName, boolean useCache)
	throws NamingException 
	{
		Map<String, String> profile = getUserProfile(userId, useCache);

		// Hashtable rejects null keys and values, so a null value in the profile throws
		// NullPointerException.
		Map<String, String> extraProfile = new Hashtable<String, String>(profile.size());
		for (String key : profile.keySet()) {
			String value = profile.get(key);
			extraProfile.put(key, value);

			// Every key is copied under its own name and also under its LDAP alias, or, with no
			// alias and a database-specific entry, under key_databaseName; e.g. "email" in
			// database "db1" also becomes "email_db1".
			String ldapAlias = PTUtility.getSystemData().GetLdapMappingEntry(key).GetLDAPAlias();
			if (ldapAlias == null || ldapAlias.isEmpty()) {
				ConfigEntry pe = PTUtility.getSystemData().GetUserProfileEntry(key);
				if (pe != null && pe.GetUseDB()) {
					extraProfile.put(key + "_" + databaseName, value);
				}
			} else {
				extraProfile.put(ldapAlias, value);
			}
		}
		profile = extraProfile;

		return profile;
	}

	/**
	 * Returns the user profile for the user <code>userId</code>
	 * <code>userId</code> must be the Synergy user name
	 * Returns an empty map for the shared and system preferences users and the database admin
	 * @param userId the user id
	 * @param useCache whether to use the cache
	 * @return the profile
	 * @throws NamingException
	 */
	public static Map<String, String> getUserProfile(String userId, boolean useCache) throws NamingException
	{
		Map<String, String> userProfileMap = null;
		// These users get a fresh empty map and never touch TDS or the cache.
		if (userId.equals("_SHARED_PREFERENCES") || userId.equals("_SYSTEM_PREFERENCES") || userId.equals(ServiceLocator.getLocalAdminService().getDatabaseAdmin())) {
			userProfileMap = new Hashtable<String, String>();
		}
		else {
			userProfileMap = useCache ? ldapUserInfoCache.getProfile(userId) : null;
			
			if (userProfileMap == null) {
				userProfileMap = TDSService.getUserProfile(userId);
	
				// A result loaded from TDS is always written back, even when the cache was
				// bypassed.
				ldapUserInfoCache.setProfile(userId, userProfileMap);
			}
		}					
		return userProfileMap;
	}
	
	/**
	 * Deletes the stored user preferences for this user
	 * @param userId the user to delete
	 * @param dirty whether the preferences are deleted in TDS
	 * @throws NamingException
	 */
	public static void deletePreferences(String userId, boolean dirty) throws NamingException {
		if (dirty) {
			TDSService.deleteAllPreferences(userId);
		}
		// Cached entries are removed even when TDS is left unchanged.
		ldapUserInfoCache.clearCacheForAUser(userId);
	}
	
	/**
	 * Returns the display name for this user. If the user name format is the user id,
	 * it will return the user id.
	 */
	public static String getUserDisplayName(String userId) {
		String userDisplayName = null;
		String userNameFormat = PTUtility.getSystemData().getUserNameFormat();
		
		try {				
			// With the user id format no profile lookup is needed.
			if (userNameFormat.equals(LdapUserInfoCache.USERID)) {
				return userId;
			} else if (userId.equals(ServiceLocator.getLocalAdminService().getDatabaseAdmin())) {
				return userId;
			} else {
				Map<String, String> userProfileMap = getUserProfile(userId, true);
				if (userProfileMap != null) {
					userDisplayName = DisplayName.formatDisplayName(userNameFormat, userId, userProfileMap.get("user_first_name"), userProfileMap.get("user_last_name"));
				}
			}					
		} catch (NamingException e) {
			// On a lookup failure the user id is returned instead of a formatted name.
			log.error("Failed to retrieve username cache information.", e);
			userDisplayName = userId;
		}
		return userDisplayName; 
	}
	
	/**
	 * Returns the profile beans of the LDAP users matching the search string
	 * @param searchString the LDAP search string
	 * @param excludedUsers users to leave out
	 * @return the user profile beans fetched from LDAP
	 * @throws NamingException
	 */
	public static List<ProfileBean> getLdapUsersProfileBeans(String searchString, List<String> excludedUsers) throws NamingException {
		List<TDSUser> ldapUsers = TDSService.getLdapUsers(searchString);
		return getProfileBeans(ldapUsers, excludedUsers);
	}

	public static List<ProfileBean> getLdapUsersProfileBeans(List<String> userNameList) {
		List<ProfileBean> userProfileBeans = new ArrayList<ProfileBean>();

		// Names are queried in batches of at most 100 per LDAP filter; a failing batch is logged
		// and skipped, so the result may be partial.
		for (String filter : getQueries(userNameList)) {
			try {
				List<TDSUser> ldapUsers = TDSService.getLdapUsers(filter);
		    	userProfileBeans.addAll(getProfileBeans(ldapUsers, Collections.<String>emptyList()));
		    } catch (NamingException e) {
		    	log.info("Failed to retrieve user profile information." + e.getMessage());
		    }
		}

		// Each batch is sorted on its own, so the merged list is sorted again by display name.
		Collections.sort(userProfileBeans, new Comparator<ProfileBean>() {
			@Override
			public int compare(ProfileBean o1, ProfileBean o2) {
				return o1.getDisplayName().compareTo(o2.getDisplayName());
			}
		});
		return userProfileBeans;
	}
	
	/**
	 * Returns user profiles for the lDAP group.
	 */
	public static List<ProfileBean> getLdapGroupMembersProfileBeans(String groupName, List<String> excludedUsers, boolean recursive) throws NamingException {
		List<TDSUser> ldapUsers = TDSService.getLdapGroupMembers(groupName, recursive);
		return getProfileBeans(ldapUsers, excludedUsers);
	}

	private static List<ProfileBean> getProfileBeans(List<TDSUser> ldapUsers, List<String> excludedUsers) throws NamingException {
		List<ProfileBean> userProfileBeans = new ArrayList<ProfileBean>();
		for (TDSUser tdsUser : ldapUsers) {
			String userName = tdsUser.getAttrIdVal("tdsSYNERGYUserName");
			// Users in excludedUsers or without a Synergy user name are skipped.
			if ( !excludedUsers.contains(userName) && !"".equals(userName) && userName != null) {
	    		// The raw profile map goes into the temporary cache even when no bean is created,
	    		// so getUserProfileFromTempCache can find it later.
	    		ProfileBean newProfileBean = TDSService.createUserProfile(tdsUser);
	    		if (newProfileBean!= null) {
	    			userProfileBeans.add(newProfileBean);
	    		}    			

				// Add profile to Temporary Profile Cache
	    		temporaryProfileCache.put(userName, TDSService.getUserProfileMap(tdsUser));
			}
		}

		Collections.sort(userProfileBeans, new Comparator<ProfileBean>() {
			@Override
			public int compare(ProfileBean o1, ProfileBean o2) {
				return o1.getDisplayName().compareTo(o2.getDisplayName());
			}
		});
		return userProfileBeans;
	}

	public static Map<String, String> getUserProfileFromTempCache(String userId) {
		Map<String, String> ldapUserProfileMap = temporaryProfileCache.get(userId);
		// A user missing from the temporary cache yields null, which is passed on to setProfile as
		// well.
		ldapUserInfoCache.setProfile(userId, ldapUserProfileMap);
		return ldapUserProfileMap;
	}
	
	public static String getReadSecurityValue(String userId) throws NamingException{
		// Always reloads from TDS without upgrade; the cached preferences are left untouched,
		// and a missing value becomes the empty string.
		String readSecurityValue = (String) TDSService.getUserPreferences(userId).get("user_read_security_value");
		return readSecurityValue == null ? "" : readSecurityValue;
	}
	

	public static TDSUser authenticateUser(String userId, String password) throws LoginException{
		TDSUser tdsUser = TDSService.authenticateUser(userId, password);
		try {
			// Profile caching is best effort: a failure is logged and the authenticated user is
			// still returned.
			ldapUserInfoCache.setProfile(userId, TDSService.getUserProfileMap(tdsUser));
		} catch (NamingException e) {
			log.info("Failed to retrieve user profile information." + e.getMessage());
		}
		return tdsUser;
	}
	
	/**
	 * Authenticate app_user against TDS and return the TDSUser object
	 * <br><br>Also set the ldap user info cache for this user
	 * @param userId the application user id for authentication
	 * @param password the password to check
	 * @return return the corresponding tds user object on login success
	 * @throws TDSPasswordExpiredException if password has expired (TDS policy)
	 * @throws TDSPasswordResetException if passwored has to be reset (TDS policy)
	 * @throws TdsAuthenticationException all other errors
	 */
	public static TDSUser authenticateAppUser(String userId, String password, int authenicationRetries) throws TDSPasswordExpiredException, TDSPasswordResetException, TdsAuthenticationException{
		TDSUser tdsUser = TDSService.authenticateAppUser(userId, password, authenicationRetries);
		try {
			// Profile caching is best effort: a failure is logged and the authenticated user is
			// still returned.
			ldapUserInfoCache.setProfile(userId, TDSService.getUserProfileMap(tdsUser));
		} catch (NamingException e) {
			log.info("Failed to retrieve user profile information." + e.getMessage());
		}
		return tdsUser;
	}
	
	public static List<String> getQueries(List<String> userlist) {
		// Largest number of user names handed to slice for one LDAP filter.
		int MAX_LIST_SIZE = 100;
		List<String> filterList = new ArrayList<String>();

		for (Iterator<List<String>> iterator = TDSService.slice(userlist, MAX_LIST_SIZE).iterator(); iterator.hasNext();) {
			List<String> newUserNameList = iterator.next();
			filterList.add(TDSService.buildFilterForSynergyUsers(newUserNameList, "tdsSYNERGYUserName"));
		}
		return filterList;
	}
}
