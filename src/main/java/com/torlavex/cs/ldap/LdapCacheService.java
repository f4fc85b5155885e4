/*
 * Serves user preferences, profiles, display names, home pages, browsable queries, their
 * system-wide assignments and last-viewed lists, reading and writing LDAP through TDSService and
 * the Ldap*Mgr classes and keeping results in static caches. Preferences and profiles live in the
 * shared LdapUserInfoCache. The other data lives in UserExtAttributesCache, under a user name and
 * an AttributeType, next to a cache time stamp. Reads use a fresh cache entry as is, and reload
 * from LDAP when the entry is missing or stale and the LDAP time stamp differs. Writes either
 * touch only the cache or write XML to LDAP and then recache. Last-viewed additions build up in
 * the cache, flagged as modified, until addLastViewedListToLDAP or flushCachedDataToLdapServer
 * writes them out.
 */
package com.torlavex.cs.ldap;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.homepage.BrowsableQueries;
import com.torlavex.cs.homepage.BrowsableQueriesAssignment;
import com.torlavex.cs.homepage.BrowsableQueryAssignments;
import com.torlavex.cs.homepage.HomePageAssignment;
import com.torlavex.cs.homepage.HomePageAssignments;
import com.torlavex.cs.homepage.HomePages;
import com.torlavex.cs.homepage.HomePagesFactory;
import com.torlavex.cs.report.LastViewed;
import com.torlavex.cs.user.CentralPreferenceUpgrader;
import com.torlavex.cs.user.DisplayName;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.LoginException;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.tds.common.TDSException;
import com.torlavex.tds.common.TDSPasswordExpiredException;
import com.torlavex.tds.common.TDSPasswordResetException;
import com.torlavex.tds.engine.ldap.jndi.TDSUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;
import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

/**
 * Manages access to LDAP data
 *
 */
@Version("%full_filespec: LdapCacheService.java,24.2.17:java:W#1 %")
public class LdapCacheService
{
    static final Logger log = Logger.getLogger(LdapCacheService.class);
    
    /**
     * One process-wide preference and profile cache, used by every method here and handed out by
     * getLdapUserInfoCache; the shared-preferences time stamp is a static field on its class
     * rather than on this instance.
     */
    private static LdapUserInfoCache ldapUserInfoCache = new LdapUserInfoCache();
    /**
     * Holds attribute maps per user and AttributeType; callers judge an entry complete by its
     * size, 2 (data plus time stamp) for home pages, browse data and both assignment kinds, and 3
     * for last viewed, which adds a modified flag.
     */
    private static final UserExtAttributesCache userExtAttributesCache = new UserExtAttributesCache();
    /**
     * Filled by getProfileBeans with the profile map of every user a search returns, keyed by user
     * name, and read by getUserProfileFromTempCache; no method in this class removes entries, and
     * the synchronized wrapper only makes single get and put calls atomic.
     */
    private static final Map<String, Map<String, String>> temporaryProfileCache = Collections.synchronizedMap(new HashMap<String, Map<String, String>>());
    
    
    /**
     * Returns the shared instance itself, so anything a caller changes through it is seen by every
     * method in this class.
     */
    public static LdapUserInfoCache getLdapUserInfoCache()
    {
        return ldapUserInfoCache;
    }
    
    /**
     * Caches the user's preferences and returns them as a serializable map for the local store.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static Map<String, Object> setAndGetPreference(String username, Map preferences)
    {
        // A null argument yields an empty map; as Hashtable rejects null keys and values, a
        // preferences map holding either makes this copy throw NullPointerException.
        Map<String, Object> copy = preferences == null ? new Hashtable<String, Object>() : new Hashtable<String, Object>(preferences);
        ldapUserInfoCache.setPreferences(username, copy);
        return copy;
    }
    
    /**
     * With readOnly the cached map is served when present; otherwise the preferences are loaded
     * from LDAP, merged with any pending cached changes and recached.
     */
    public static Map<String, Object> getUserPreferences(String username, boolean readOnly, boolean isAdmin) throws NamingException
    {
        return readOnly ? getUserPreferencesForRead(username, isAdmin) : getUserPreferencesForWrite(username, isAdmin);
    }
    
    private static Map<String, Object> getUserPreferencesForWrite(String username, boolean isAdmin) throws NamingException
    {
        Map<String, Object> userPreferences;
        // Stays Long.MIN_VALUE unless a server time stamp is read; for the shared user with a null
        // server stamp, that value is what the non-merge branch below stores locally.
        long sharedPreferencesTimestamp = Long.MIN_VALUE;
        // Only the special shared-preferences name, with the outsourcer enabled, may skip the LDAP
        // read by comparing time stamps.
        if(ServiceLocator.sharedPreferencesOutsourcer().isEnabled() && "_SHARED_PREFERENCES".equals(username))
        {
        	// reuse the cached shared preferences while their timestamp is unchanged
        	String timestamp = TDSService.getSharedPreferencesTimeStamp();
        	if(timestamp != null)
        	{
        		// The server stamp must be a decimal long; a non-numeric value throws
        		// NumberFormatException, which is not caught here.
        		sharedPreferencesTimestamp = Long.parseLong(timestamp);
        		// Both checks are needed: equal stamps alone do not prove a cached map exists. For
        		// example, with a local stamp of 5000, a server stamp of "5000" and a cached
        		// entry, the cached map is returned and LDAP is not read.
        		if(LdapUserInfoCache.sharedPreferencesTimestamp == sharedPreferencesTimestamp && ldapUserInfoCache.getPreferences(username) != null)
        		{
        			// shared preferences have not changed
        			return ldapUserInfoCache.getPreferences(username);
        		}
        	}
        }
    
        // From here on, every path reads the preferences from LDAP.
        userPreferences = TDSService.getUserPreferences(username);

        if (isAdmin)
        {
            // Only admins get the upgrade step, and the upgraded map replaces the one read from
            // LDAP for the merge and caching that follow.
            CentralPreferenceUpgrader upgrader = new CentralPreferenceUpgrader(username, userPreferences);
            userPreferences = upgrader.upgradePreferences();
        }

        // When the cache holds changes that alter the LDAP map, the merged map is written back,
        // which also clears the user's modified mark and, for shared preferences, sets a new time
        // stamp; otherwise the LDAP map is only cached.
        if (ldapUserInfoCache.mergeCachedAndLdapPreferenceData(username, userPreferences)) // Preferences modified
            setUserPreferences(username, userPreferences, true);
        else
        {
            ldapUserInfoCache.setPreferences(username, userPreferences);
            if(ServiceLocator.sharedPreferencesOutsourcer().isEnabled() && "_SHARED_PREFERENCES".equals(username))
            {
            	// Records the server stamp read above, so the next write-path call for shared
            	// preferences can return the cached map while the server stamp is unchanged.
            	setSharedPreferencesTimestamp(sharedPreferencesTimestamp);
            }
        }

        return userPreferences;
    }

    /**
     * A cache miss falls through to the write path, which fills the cache, so a second read for
     * the same user is served from memory.
     */
    private static Map<String, Object> getUserPreferencesForRead(String username, boolean isAdmin) throws NamingException
    {
        Map<String, Object> userPreferences = ldapUserInfoCache.getPreferences(username);
        if (userPreferences == null)
            userPreferences = getUserPreferencesForWrite(username, isAdmin);
        return userPreferences;
    }
    
    /**
     * LDAP is written before the cache, so if TDSService.setUserPreferences throws
     * NamingException, neither the modified mark, the time stamp nor the cache is changed; with
     * updateLDAP false only the cache (and, for shared preferences, the stamps) change.
     */
    public static void setUserPreferences(String username, Map<String, Object> preferences, boolean updateLDAP) throws NamingException
    {
        if (updateLDAP)
        {
            TDSService.setUserPreferences(username, preferences);
            ldapUserInfoCache.removeUserFromModifiedPref(username);
        }
        if(ServiceLocator.sharedPreferencesOutsourcer().isEnabled() && "_SHARED_PREFERENCES".equals(username))
        {
        	// need to update shared preferences timestamp when they are set
        	String timestamp = String.valueOf(System.currentTimeMillis());
        	TDSService.setSharedPreferencesTimeStamp(timestamp);
        	setSharedPreferencesTimestamp(Long.parseLong(timestamp));
        }
        ldapUserInfoCache.setPreferences(username, preferences);
    }
    
    /**
     * Rereads LDAP before merging, so pending cached changes are applied on top of the current
     * directory data instead of replacing it; users without a modified mark cause no LDAP access,
     * and a NamingException is only logged.
     */
    public static void saveCachedUserPreferencesInLdap(String username)
    {
        try
        {
            if (ldapUserInfoCache.isUserPreferenceModified(username))
            {
                Map<String, Object> userPreferences = TDSService.getUserPreferences(username);
                if (ldapUserInfoCache.mergeCachedAndLdapPreferenceData(username, userPreferences)) // Preferences modified
                    setUserPreferences(username, userPreferences, true);
                else
                    ldapUserInfoCache.setPreferences(username, userPreferences);
            }
        }
        catch(NamingException e)
        {
            log.error(e.getMessage());
        }
    }
    
    /**
     * Changes only the in-memory cache; LDAP sees these values only if a later merge in
     * saveCachedUserPreferencesInLdap or the write path finds them, and the former acts only when
     * the cache reports the user as modified.
     */
    public static void setSpecificUserPreferences(String username, Map<String, Object> preferencesToUpdate) throws NamingException
    {
        ldapUserInfoCache.setSpecificPreferenceAttributes(username, preferencesToUpdate);
    }
    
    /**
     * Returns a new map, so callers may change it without touching the cached profile this method
     * reads.
     */
    public static Map<String, String> getUserProfileWithLdapMappings(String username, String databasePath, boolean useCache) throws NamingException
    {
        // Get the user profile, possibly from the cache.
        // The map returned may be the cached instance, so do not alter it!
        Map<String, String> userProfile = getUserProfile(username, useCache);
        
        // Now return a profile augmented with mapped data.
        Map<String, String> ldapProfile = new Hashtable<String, String>(userProfile.size());
        
        // Each key is stored once under its own name and at most once more: under its LDAP alias
        // when a non-empty alias is configured, or else under a database-specific key when the
        // profile entry uses the database.
        for (String key : userProfile.keySet())
        {
            String value = userProfile.get(key);
            
            // Always put in a direct mapping
            ldapProfile.put(key, value);
            
            // Also store under the LDAP alias, if one is configured
            ConfigEntry ldapMapping = PTUtility.getSystemData().GetLdapMappingEntry(key);
            String ldapAlias = null;
            if (ldapMapping != null)
                ldapAlias = ldapMapping.GetLDAPAlias();
            if (ldapAlias != null && !ldapAlias.isEmpty())
                ldapProfile.put(ldapAlias, value);
            else
            {
               // Database dependent entries are stored under key + "_" + database path
               ConfigEntry userProfileItem = PTUtility.getSystemData().GetUserProfileEntry(key);
               if (userProfileItem != null && userProfileItem.GetUseDB())
               {
                   // For example, key "k" with no alias, GetUseDB true and path "/p" is stored
                   // under both "k" and "k_/p"; a key with an alias never gets this second form.
                   String dbDependentValue = key + "_" + databasePath;
                   ldapProfile.put(dbDependentValue, value);
               }
            }                  
        }

        return ldapProfile;
    }
    
    /**
     * The user name must be non-null, as equals is called on it before any other check.
     */
    public static Map<String, String> getUserProfile(String username, boolean useCache) throws NamingException
    {
        Map<String, String> userProfile = null;
        
        // The two special preference names and the database admin never touch LDAP or the cache;
        // each call gets a new empty map.
        if (!username.equals("_SHARED_PREFERENCES") &&
            !username.equals("_SYSTEM_PREFERENCES") &&
            !username.equals(ServiceLocator.getLocalAdminService().getDatabaseAdmin()))
        {
            if (useCache)
                userProfile = ldapUserInfoCache.getProfile(username);
            
            if (userProfile == null)
            {
                // The cache is handed the LDAP result before null is replaced, so a user without a
                // profile is stored as null while the caller gets an empty map.
                userProfile = TDSService.getUserProfile(username);
                ldapUserInfoCache.setProfile(username, userProfile);
                if(userProfile == null){  
                	userProfile = new Hashtable<String, String>();
                }
            }
        }
        else
            userProfile = new Hashtable<String, String>();

        return userProfile;
    }
    
    /**
     * With deleteFromLdap the directory is cleared first; if that throws, the cache entry for the
     * user stays in place.
     */
    public static void deletePreferences(String username, boolean deleteFromLdap) throws NamingException
    {
        if (deleteFromLdap)
            TDSService.deleteAllPreferences(username);

        ldapUserInfoCache.clearCacheForAUser(username);
    }
    
    /**
     * When global is true the system-preference name is used and userInfo is never read, so it may
     * be null; otherwise userInfo must be non-null.
     */
    public static HomePages getHomePages(UserInfo userInfo, boolean global, boolean useCache)
    {
        String username = (global) ? "_SYSTEM_PREFERENCES" : userInfo.getUser();
        HomePages homePages = null;

        // Home pages are cached separately from general user preferences.
        if (useCache) // Use the cached data unless it is missing or timed out
        {
            Map<String, Object> userExtAttributes = userExtAttributesCache.getUserExtAttribtes(username, UserExtAttributesCache.AttributeType.HOMEPAGE);
            
            // Two entries mean both the cached pages and their cache time stamp are present;
            // anything else counts as no usable entry and forces an LDAP read.
            if (userExtAttributes.size() == 2) // Check the LDAP modified vs local modified
            {
                long timeStamp = (Long)userExtAttributes.get("scHomePageTimeStamp");
                Object cachedData = userExtAttributes.get("scHomePage");
                if (cachedData != null)
                    homePages = (HomePages)cachedData;
                
                // A fresh entry is used without contacting LDAP. A stale one reloads the pages
                // only when their own time stamp differs from the one stored in LDAP, and is then
                // recached in either case.
                if (!UserExtAttributesCache.isCacheFresh(timeStamp))
                {
                    try
                    {
                        long ldapTimeStamp = LdapHomePageMgr.getLdapHomePageTimeStamp(username);
                        // If reading the stamp or the pages throws, homePages keeps the cached
                        // value, which is then stored again.
                        if (homePages == null || homePages.getTimeStamp() != ldapTimeStamp) // Out of Sync
                            homePages = LdapHomePageMgr.getLdapHomePages(username);
                    }
                    catch(Exception e)
                    {
                    }
                    homePages = homePages == null ? null : new HomePages(homePages);
                    userExtAttributesCache.setUserExtAttribtes(username, homePages, UserExtAttributesCache.AttributeType.HOMEPAGE);
                }
            }
            else // No complete cache entry
            {
                try
                {
                    homePages = LdapHomePageMgr.getLdapHomePages(username);
                    homePages = homePages == null ? null : new HomePages(homePages);
                    userExtAttributesCache.setUserExtAttribtes(username, homePages, UserExtAttributesCache.AttributeType.HOMEPAGE);
                }
                catch(Exception e)
                {
                }
            }
        }
        else // Always get from LDAP
        {
            try
            {
                homePages = LdapHomePageMgr.getLdapHomePages(username);
            }
            catch(Exception e)
            {
            }
            homePages = homePages == null ? null : new HomePages(homePages);
            userExtAttributesCache.setUserExtAttribtes(username, homePages, UserExtAttributesCache.AttributeType.HOMEPAGE);
        }
        
        // Only per-user requests are merged with admin-defined pages, and the merge gets a new
        // HomePages, so it cannot change the object held in the cache.
        if (!global)
            homePages = LdapHomePageMgr.mergeUserWithAdminDefined(homePages == null ? null : new HomePages(homePages), userInfo);
        
        // Callers always get a new HomePages built from the result, never the cached object
        // itself.
        return homePages == null ? null : new HomePages(homePages);
    }
    
    public static boolean setHomePages(UserInfo userInfo, String pushedTabData, boolean global, boolean updateLDAP)
    {
        boolean success = false;

        try
        {
            // The parsed pages take the current time as their time stamp; any failure, in parsing
            // or in saving, is logged and reported as false.
            HomePages homePages = new HomePagesFactory(pushedTabData, System.currentTimeMillis()).getHomePages();
            success = setHomePages(userInfo, homePages, global, updateLDAP);
        }
        catch(Exception e)
        {
            log.error("Unable to save home page XML to LDAP." + e.getMessage()); //$NON-NLS-1$
        }
        
        return success;
    }
    
    /**
     * When global is true, user is never read and may be null.
     */
    public static boolean setHomePages(UserInfo user, HomePages pushedTabData, boolean global, boolean updateLDAP)
    {
        boolean success = false;
        String username = (global) ? "_SYSTEM_PREFERENCES" : user.getUser();
        String xmlData = null;

        // Clone pushed data to protect against mutation
        HomePages cloned = new HomePages(pushedTabData);

        // A cache-only update always reports success and keeps the time stamp the pushed pages
        // already carry.
        if (!updateLDAP)
        {
            userExtAttributesCache.setUserExtAttribtes(username, cloned, UserExtAttributesCache.AttributeType.HOMEPAGE);
            return true;
        }
        
        try
        {
            // Only the system-preference entry is serialized with toXml(true); per-user pages use
            // toXml(false).
            if (username.equals("_SYSTEM_PREFERENCES"))
                xmlData = cloned.toXml(true);
            else
                xmlData = cloned.toXml(false);
    
            success = LdapHomePageMgr.setLdapHomePages(username, xmlData);

            if (success)
            {
                // Rebuild from the XML string that was written
                HomePages withNewTimeStamp = new HomePagesFactory(xmlData, System.currentTimeMillis()).getHomePages();
                userExtAttributesCache.setUserExtAttribtes(username, withNewTimeStamp, UserExtAttributesCache.AttributeType.HOMEPAGE);
            }
        }
        catch(Exception e)
        {
            log.error("Unable to save home page XML to LDAP." + e.getMessage()); //$NON-NLS-1$
        }
        
        return success;
    }
    
    /**
     * A user qualifies as a process admin, or through a privilege whose name equals the configured
     * home-page admin role.
     */
    public static boolean isHomePageAdmin(UserInfo userInfo)
    {
        String homePageAdminRole = PTUtility.getSystemData().getHomePageAdminRole();
        return userInfo.isCrProcessAdmin() || userInfo.getPrivileges().contains(homePageAdminRole);
    }
    
    /**
     * Follows the same cache rules as getHomePages, but for the single system-wide entry, and
     * makes no copies, so without saveIfOutOfSync the caller gets the same object this method put
     * in or read from the cache.
     */
    public static HomePageAssignments getHomePageAssignments(boolean useCache, boolean saveIfOutOfSync)
    {
        HomePageAssignments assignments = null;
            
        if (useCache)
        {
            Map<String, Object> userExtAttributes = userExtAttributesCache.getUserExtAttribtes("_SYSTEM_PREFERENCES", UserExtAttributesCache.AttributeType.HOMEPAGE_ASSIGNMENTS);
            if (userExtAttributes.size() == 2)
            {
                long timeStamp = (Long)userExtAttributes.get("scHomePageAssignmentsTimeStamp");
                Object cachedData = userExtAttributes.get("scHomePageAssignments");
                if (cachedData != null)
                    assignments = (HomePageAssignments)cachedData;
                
                if (!UserExtAttributesCache.isCacheFresh(timeStamp)) // Cache out of date
                {
                    try
                    {
                        long ldapTimeStamp = LdapHomePageAssignmentMgr.getLdapHomePageAssignmentsTimeStamp();
                        if (assignments == null || assignments.getTimeStamp() != ldapTimeStamp) // Out of sync with LDAP
                            assignments = LdapHomePageAssignmentMgr.getLdapHomePageAssignments();
                    }
                    catch(Exception e)
                    {
                    }
                    // When the LDAP read throws, the stale assignments, or null, are stored again
                    // under the cache entry.
                    userExtAttributesCache.setUserExtAttribtes("_SYSTEM_PREFERENCES", assignments, UserExtAttributesCache.AttributeType.HOMEPAGE_ASSIGNMENTS);
                }
            }
            else
            {
                try
                {
                    assignments = LdapHomePageAssignmentMgr.getLdapHomePageAssignments();
                    userExtAttributesCache.setUserExtAttribtes("_SYSTEM_PREFERENCES", assignments, UserExtAttributesCache.AttributeType.HOMEPAGE_ASSIGNMENTS);
                }
                catch(Exception e)
                {
                }
            }
        }
        else // Not use cache
        {
            try
            {
                assignments = LdapHomePageAssignmentMgr.getLdapHomePageAssignments();
                userExtAttributesCache.setUserExtAttribtes("_SYSTEM_PREFERENCES", assignments, UserExtAttributesCache.AttributeType.HOMEPAGE_ASSIGNMENTS);
            }
            catch(Exception e)
            {
            }
        }
        
        // With saveIfOutOfSync set, the cleaned assignments are written to LDAP on every call
        // that has assignments, even when no user was removed.
        if (saveIfOutOfSync && assignments != null)
        {
            // The cleaned object is new, with the current time as its time stamp, and is what the
            // caller receives; the boolean returned by the save is ignored.
            assignments = cleanUserHomePageAssignments(assignments);
            setHomePageAssignments(assignments, true);
        }
        
        return assignments;
    }
    
    /**
     * Returns new assignments that keep every group assignment and every user assignment except
     * those whose name LDAP does not know.
     */
    private static HomePageAssignments cleanUserHomePageAssignments(HomePageAssignments assignments)
    {
        List<HomePageAssignment> chkUsers = new ArrayList<HomePageAssignment>();
        // Collect all users to be verified
        Set<String> verifyUsers = new HashSet<String>();
        for (HomePageAssignment assignment : assignments.getUserAssignments())
        {
            // Names with a cached profile count as valid without a query, and "{Everyone Else}" is
            // never checked; the set also drops duplicate names, so each is queried once.
            if (!ldapUserInfoCache.doesCacheContainProfileEntry(assignment.getName())) // skip users in cache already
            {
                // ignore {Everyone Else}
            	if (!"{Everyone Else}".equals(assignment.getName()))
            	{
                	verifyUsers.add(assignment.getName());
            	}
            }
        }
        
        // For example, with user assignments for A (cached), B and C, where LDAP returns only B,
        // the set sent is {B, C}, the set returned is {C}, and the result keeps A and B.
        Set<String> invalidUsers = findUsersNotInRDS(verifyUsers);
        // Save assignments list if there are invalid users
        if (!invalidUsers.isEmpty())
        {            
            for (HomePageAssignment assignment : assignments.getUserAssignments())
            {
                // Every assignment carrying an invalid name is dropped, including duplicates of
                // it.
                if (!invalidUsers.contains(assignment.getName())) // Valid user or group
                    chkUsers.add(assignment);
            }
        }		
        else
        {
            // With nothing invalid, the result reuses the original user list object rather than a
            // copy.
            chkUsers = assignments.getUserAssignments();
        }
        
        return new HomePageAssignments(chkUsers, assignments.getGroupAssignments(), System.currentTimeMillis());
    }
    
    /**
     * A cache-only update always returns true; otherwise the cache changes only after a successful
     * LDAP write.
     */
    public static boolean setHomePageAssignments(HomePageAssignments assignments, boolean updateLDAP)
    {
        boolean success = false;

        if (!updateLDAP)
        {
            userExtAttributesCache.setUserExtAttribtes("_SYSTEM_PREFERENCES", assignments, UserExtAttributesCache.AttributeType.HOMEPAGE_ASSIGNMENTS);
            return true;
        }
        
        try
        {
            // A new object built from the argument is serialized, but on success the cache stores
            // the argument itself; only XMLStreamException is caught here, and any other exception
            // reaches the caller.
            HomePageAssignments clone = new HomePageAssignments(assignments);
            success = LdapHomePageAssignmentMgr.setLdapHomePageAssignments(clone.toXml());
            if (success)
            {
                userExtAttributesCache.setUserExtAttribtes("_SYSTEM_PREFERENCES", assignments, UserExtAttributesCache.AttributeType.HOMEPAGE_ASSIGNMENTS);
            }
        }
        catch (XMLStreamException e)
        {
            log.error("Unable to save homepage assignments XML to LDAP." + e.getMessage());
        }
        
        return success;
    }
    
    /**
     * Uses the same cache rules as getHomePages; the merge with admin-defined queries runs only
     * for a per-user request with merge set, and when global is true userInfo is never read.
     */
    public static BrowsableQueries getBrowsableQueries(UserInfo userInfo, boolean global, boolean merge, boolean useCache)
    {
        String username = (global) ? "_SYSTEM_PREFERENCES" : userInfo.getUser();
        BrowsableQueries browsable = null;
         
        if (useCache)
        {
            Map<String, Object> userExtAttributes = userExtAttributesCache.getUserExtAttribtes(username, UserExtAttributesCache.AttributeType.BROWSE);
            if (userExtAttributes.size() == 2)
            {
                // The cache time stamp decides whether to recheck LDAP; the queries' own time
                // stamp is what gets compared with getLdapBrowseTimeStamp.
                long timeStamp = (Long)userExtAttributes.get("scBrowseTimeStamp");
                Object cachedData = userExtAttributes.get("scBrowse");
                if (cachedData != null)
                    browsable = (BrowsableQueries)cachedData;
                
                if (!UserExtAttributesCache.isCacheFresh(timeStamp))
                {
                    try
                    {
                        long ldapTimeStamp = LdapBrowsableQueriesMgr.getLdapBrowseTimeStamp(username);
                        if (browsable == null || browsable.getTimeStamp() != ldapTimeStamp) // Out of Sync
                            browsable = LdapBrowsableQueriesMgr.getLdapBrowsableQueries(username);
                    }
                    catch(Exception e)
                    {
                    }
                    browsable = browsable == null ? null : new BrowsableQueries(browsable);
                    userExtAttributesCache.setUserExtAttribtes(username, browsable, UserExtAttributesCache.AttributeType.BROWSE);
                }
            }
            else
            {
                try
                {
                    browsable = LdapBrowsableQueriesMgr.getLdapBrowsableQueries(username);
                    browsable = browsable == null ? null : new BrowsableQueries(browsable);
                    userExtAttributesCache.setUserExtAttribtes(username, browsable, UserExtAttributesCache.AttributeType.BROWSE);
                }
                catch(Exception e)
                {
                }
            }
        }
        else // Always get from LDAP
        {
            try
            {
                browsable = LdapBrowsableQueriesMgr.getLdapBrowsableQueries(username);
            }
            catch(Exception e)
            {
            }
            browsable = browsable == null ? null : new BrowsableQueries(browsable);
            userExtAttributesCache.setUserExtAttribtes(username, browsable, UserExtAttributesCache.AttributeType.BROWSE);
        }
        
        // Merge user queries with the admin defined ones
        if (!global && merge)
            browsable = LdapBrowsableQueriesMgr.mergeUserWithAdminDefined(browsable == null ? null : new BrowsableQueries(browsable), userInfo);
        
        return browsable == null ? null : new BrowsableQueries(browsable);
    }
    
    public static boolean setBrowsableQueries(UserInfo user, String xml, boolean global, boolean updateLDAP)
    {
        boolean success = false;

        try
        {
            // The parsed queries take the current time as their time stamp; any exception is
            // logged and turned into false.
            BrowsableQueries browsable = new BrowsableQueries(xml, System.currentTimeMillis());
            success = setBrowsableQueries(user, browsable, global, updateLDAP);
        }
        catch(Exception e)
        {
            log.error("Unable to save home page XML to LDAP." + e.getMessage());
        }
        
        return success;
    }
    
    /**
     * When global is true, user is never read and may be null.
     */
    public static boolean setBrowsableQueries(UserInfo user, BrowsableQueries browsable, boolean global, boolean updateLDAP)
    {
        boolean success = false;
        String username = (global) ? "_SYSTEM_PREFERENCES" : user.getUser();
        
        if (!updateLDAP)
        {
            userExtAttributesCache.setUserExtAttribtes(username, browsable, UserExtAttributesCache.AttributeType.BROWSE);
            return true;
        }
        
        try
        {
            // The XML comes from a new object built from the argument, while the cache gets the
            // caller's object itself, with whatever time stamp it carries.
            BrowsableQueries clone = new BrowsableQueries(browsable);
            success = LdapBrowsableQueriesMgr.setLdapBrowsableQueries(username, clone.toXml());
            if (success)
            {
                userExtAttributesCache.setUserExtAttribtes(username, browsable, UserExtAttributesCache.AttributeType.BROWSE);
            }
        }
        catch (XMLStreamException e)
        {
            log.error("Unable to save Browsable queries XML to LDAP." + e.getMessage());
        }
        
        return success;
    }
    
    /**
     * Follows the same cache and clean-up rules as getHomePageAssignments, for the browsable-query
     * assignments under the system-preference entry.
     */
    public static BrowsableQueryAssignments getBrowsableQueryAssignments(boolean useCache, boolean saveIfOutOfSync)
    {
        BrowsableQueryAssignments assignments = null;
            
        if (useCache)
        {
            Map<String, Object> userExtAttributes = userExtAttributesCache.getUserExtAttribtes("_SYSTEM_PREFERENCES", UserExtAttributesCache.AttributeType.BROWSE_ASSIGNMENTS);
            if (userExtAttributes.size() == 2)
            {
                long timeStamp = (Long)userExtAttributes.get("scBrowseAssignmentsTimeStamp");
                Object cachedData = userExtAttributes.get("scBrowseAssignments");
                if (cachedData != null)
                    assignments = (BrowsableQueryAssignments)cachedData;
                
                if (!UserExtAttributesCache.isCacheFresh(timeStamp)) // Out of date
                {
                    try
                    {
                        long ldapTimeStamp = LdapBrowsableQueryAssignmentMgr.getLdapBrowsableQueryAssignmentsTimeStamp();
                        if (assignments == null || assignments.getTimeStamp() != ldapTimeStamp) // Out of sync with LDAP
                            assignments = LdapBrowsableQueryAssignmentMgr.getLdapBrowsableQueryAssignments();
                    }
                    catch(Exception e)
                    {
                    }
                    // When the LDAP read throws, the stale assignments, or null, are stored again.
                    userExtAttributesCache.setUserExtAttribtes("_SYSTEM_PREFERENCES", assignments, UserExtAttributesCache.AttributeType.BROWSE_ASSIGNMENTS);
                }
            }
            else
            {
                try
                {
                    assignments = LdapBrowsableQueryAssignmentMgr.getLdapBrowsableQueryAssignments();
                    userExtAttributesCache.setUserExtAttribtes("_SYSTEM_PREFERENCES", assignments, UserExtAttributesCache.AttributeType.BROWSE_ASSIGNMENTS);
                }
                catch(Exception e)
                {
                }
            }
        }
        else // Not use cache
        {
            try
            {
                assignments = LdapBrowsableQueryAssignmentMgr.getLdapBrowsableQueryAssignments();
                userExtAttributesCache.setUserExtAttribtes("_SYSTEM_PREFERENCES", assignments, UserExtAttributesCache.AttributeType.BROWSE_ASSIGNMENTS);
            }
            catch(Exception e)
            {
            }
        }
        
        // With saveIfOutOfSync set, the cleaned assignments are written to LDAP on every call
        // that has assignments, even when no user was removed.
        if (saveIfOutOfSync && assignments != null)
        {
            assignments = cleanUserBrowsableQueryAssignments(assignments);
            setBrowsableQueryAssignments(assignments, true);
        }
        
        return assignments;
    }
    
    /**
     * Matches cleanUserHomePageAssignments: cached profiles and "{Everyone Else}" skip
     * verification, group assignments pass through, and the user list is reused as is when nothing
     * is invalid.
     */
    private static BrowsableQueryAssignments cleanUserBrowsableQueryAssignments(BrowsableQueryAssignments assignments)
    {
        List<BrowsableQueriesAssignment> cleanedList = new ArrayList<BrowsableQueriesAssignment>();
        
        // Collect all users to be verified
        Set<String> verifyUsers = new HashSet<String>();

        for (BrowsableQueriesAssignment assignment : assignments.getUserAssignments())
        {
            if (!ldapUserInfoCache.doesCacheContainProfileEntry(assignment.getName())) // skip users in cache already
            {
                // if not everyone else add to list to check
                if (!"{Everyone Else}".equals(assignment.getName()))
                {
                    verifyUsers.add(assignment.getName());
                }
            }
        }
        
        Set<String> invalidUsers = findUsersNotInRDS(verifyUsers);        
        // Save assignments list if there are invalid users
        if (!invalidUsers.isEmpty())
        {            
            for (BrowsableQueriesAssignment assignment : assignments.getUserAssignments())
            {
                if (!invalidUsers.contains(assignment.getName())) // Valid user or group
                    cleanedList.add(assignment);
            }
        }
        else
        {
            cleanedList = assignments.getUserAssignments();
        }
        
        // The new time stamp is the current time, so it can differ from any stamp held in LDAP.
        return new BrowsableQueryAssignments(cleanedList, assignments.getGroupAssignments(), System.currentTimeMillis());
    }
    
    /**
     * A cache-only update always returns true; otherwise the cache is updated only after LDAP
     * reports success, and it stores the argument rather than the serialized clone.
     */
    public static boolean setBrowsableQueryAssignments(BrowsableQueryAssignments assignments, boolean updateLDAP)
    {
        boolean success = false;

        if (!updateLDAP)
        {
            userExtAttributesCache.setUserExtAttribtes("_SYSTEM_PREFERENCES", assignments, UserExtAttributesCache.AttributeType.BROWSE_ASSIGNMENTS);
            return true;
        }
        
        try
        {
            BrowsableQueryAssignments clone = new BrowsableQueryAssignments(assignments);
            success = LdapBrowsableQueryAssignmentMgr.setLdapBrowsableQueryAssignments(clone.toXml());
            if (success)
            {
                userExtAttributesCache.setUserExtAttribtes("_SYSTEM_PREFERENCES", assignments, UserExtAttributesCache.AttributeType.BROWSE_ASSIGNMENTS);
            }
        }
        catch (XMLStreamException e)
        {
            log.error("Unable to save Browsable Query Assignments XML to LDAP." + e.getMessage());
        }
        
        return success;
    }
    
    /**
     * Mutates and returns the same set: names found in LDAP are removed, leaving those not found.
     * When a chunk's query fails, an info message is logged and the set is emptied, so callers
     * remove no names. An empty set is returned without any query.
     */
    private static Set<String> findUsersNotInRDS(Set<String> users)
    {
    	// For example, {a, b, c} split into two filters: if the first returns a and the second
    	// returns c, the result is {b}; if the second throws instead, the set is cleared and no
    	// later filter runs.
    	if (!users.isEmpty()) // some users not found from cache
        {
            // Break into chunks, then build queries
            List<String> usersList = new ArrayList<String>(users);
            List<String> queries = getQueries(usersList);
            
            for(String query : queries)
            {
                try
                {
                    List<TDSUser> ldapUsers = TDSService.getLdapUsers(query);
                    // Loop through all the users and remove the valid users from the users collection
                    for(TDSUser ldapUser : ldapUsers)
                    {
                        // Matches on the same attribute that getQueries uses to build the filters,
                        // so a returned entry can only remove the name it was found by.
                        users.remove(ldapUser.getAttrIdVal("tdsSYNERGYUserName"));
                    }
                    
                }
                catch(NamingException e)
                {
                    log.info("Failed to retrieve user profile information." + e.getMessage());
                    users.clear();
                    break;
                }
            }
        }      	
    	return users;
    }
    
    /**
     * Writes pending last-viewed additions first and then any cached preference changes; neither
     * step reports failure to the caller.
     */
    public static void flushCachedDataToLdapServer(UserInfo userInfo)
    {
        addLastViewedListToLDAP(userInfo);
        saveCachedUserPreferencesInLdap(userInfo.getUser());
    }
    
    /**
     * An entry is complete with three values (list, modified flag and cache time stamp); anything
     * less leads to an LDAP read.
     */
    private static List<LastViewed> getLastViewedList(UserInfo userInfo, boolean useCache)
    {
        String username = userInfo.getUser();
        List<LastViewed> lastViewedList = null;
        
        if (useCache)
        {
            Map<String, Object> userExtAttributes = userExtAttributesCache.getUserExtAttribtes(username, UserExtAttributesCache.AttributeType.LAST_VIEWED);
            if (userExtAttributes.size() == 3)
            {
                Object cachedData = userExtAttributes.get("scLastViewed");
                if (cachedData != null)
                    lastViewedList = (List<LastViewed>)cachedData;
                
                boolean modified = (Boolean)userExtAttributes.get("scLastViewedListModified");
                // A modified list holds additions not yet in LDAP, so it is returned regardless of
                // age; reloading would lose them.
                if (!modified)
                {
                    long timeStamp = (Long)userExtAttributes.get("scLastViewedTimeStamp");
                    // Unlike home pages, no LDAP time stamp is compared: a stale, unmodified list
                    // is simply reloaded, and if the read throws, the old list is stored again
                    // with modified false.
                    if (!UserExtAttributesCache.isCacheFresh(timeStamp)) // cache needs to be cleaned
                    {
                        try
                        {
                            lastViewedList = LdapLastViewedMgr.getLdapLastViewed(username);
                        }
                        catch(Exception e)
                        {
                        }
                        userExtAttributesCache.setUserExtAttribtes(username, lastViewedList, UserExtAttributesCache.AttributeType.LAST_VIEWED, false); // We got data from LDAP
                    }
                }
            }
            else // No complete cache entry, get data from LDAP
            {
                try
                {
                    lastViewedList = LdapLastViewedMgr.getLdapLastViewed(username);
                    userExtAttributesCache.setUserExtAttribtes(username, lastViewedList, UserExtAttributesCache.AttributeType.LAST_VIEWED, false); // We got data from LDAP
                }
                catch(Exception e)
                {
                }
            }
        }
        else
        {
            // Always get from LDAP, after writing any pending additions
            addLastViewedListToLDAP(userInfo);
            try
            {
                lastViewedList = LdapLastViewedMgr.getLdapLastViewed(username);
            }
            catch(Exception e)
            {
            }
            userExtAttributesCache.setUserExtAttribtes(username, lastViewedList, UserExtAttributesCache.AttributeType.LAST_VIEWED);
        }
        
        return lastViewedList;
    }
    
    public static void addLastViewedListToLDAP(UserInfo userInfo)
    {
        String username = userInfo.getUser();
        Map<String, Object> userExtAttributes = userExtAttributesCache.getUserExtAttribtes(username, UserExtAttributesCache.AttributeType.LAST_VIEWED);
        // The && short-circuits, so the modified flag is unboxed only for a complete entry; lists
        // that are not marked modified cause no LDAP write.
        if (userExtAttributes.size() == 3 && (Boolean)userExtAttributes.get("scLastViewedListModified"))
        {
            Object cachedData = userExtAttributes.get("scLastViewed");
            if (cachedData != null)
            {
                List<LastViewed> lastViewedList = (List<LastViewed>)cachedData;
                setLastViewedList(new ArrayList<LastViewed>(lastViewedList), userInfo, true);
            }
        }
    }
    
    /**
     * The copy made here is shallow: the list is new, but its LastViewed objects are the same ones
     * the caller holds.
     */
    private static void setLastViewedList(List<LastViewed> lastViewedList, UserInfo userInfo, boolean writeToLdap)
    {
        String username = userInfo.getUser();
        
        // Clone list to protect against mutation!
        List<LastViewed> cloned = new ArrayList<LastViewed>(lastViewedList);
        
        if (writeToLdap)
        {
            try
            {
                LdapLastViewedMgr.setLdapLastViewed(username, LdapLastViewedMgr.toXml(cloned));
            }
            catch(XMLStreamException e)
            {
                log.error("Failed to add last viewed list to ldap " + e);
            }
            // Runs even when toXml throws, so after a failed serialization the cache still holds
            // the list with modified false and no pending write remains.
            userExtAttributesCache.setUserExtAttribtes(username, cloned, UserExtAttributesCache.AttributeType.LAST_VIEWED, false); // Refresh after writing
        }
        else
            userExtAttributesCache.setUserExtAttribtes(username, cloned, UserExtAttributesCache.AttributeType.LAST_VIEWED, true); // mark as modified

    }
    
    /**
     * Looks up the active user's info, loads the list (from LDAP when useCache is false), and
     * returns the CR ids of the first entry whose database path equals getDatabase; null when
     * there is no list or no matching entry.
     */
    public static CV[] getLastViewedCrCvidList(String username, boolean useCache) throws CcmApiException
    {
        UserInfo userInfo = new CcmApi().GetActiveUserInfo(username);
        List<LastViewed> lastViewedList = getLastViewedList(userInfo, useCache);
        if (lastViewedList != null)
        {
            for(int i = 0; i < lastViewedList.size(); i++)
            {
                LastViewed lastViewed = lastViewedList.get(i);
                if (lastViewed.getDatabasePath().equals(userInfo.getDatabase()))
                {
                    return lastViewed.getCrCvids();
                }
            }
        }
        return null;
    }
    
    /**
     * Same lookup as the CR variant, but matches on getContextDatabase and returns the task ids.
     */
    public static CV[] getLastViewedTaskCvidList(String username, boolean useCache) throws CcmApiException
    {
        UserInfo userInfo = new CcmApi().GetActiveUserInfo(username);
        List<LastViewed> lastViewedList = getLastViewedList(userInfo, useCache);
        
        if (lastViewedList != null)
        {
            for(int i = 0; i < lastViewedList.size(); i++)
            {
                LastViewed lastViewed = lastViewedList.get(i);
                
                if (lastViewed.getDatabasePath().equals(userInfo.getContextDatabase()))
                {
                    return lastViewed.getTaskCvids();
                }
            }
        }
        return null;
    }
    
    
    /**
     * Changes only the cache: the list is loaded through the cache path, the entry for the user's
     * getDatabase path gets the id (or a new entry is appended), and the list is stored back
     * marked as modified.
     */
    public static void addLastViewedCRCvid(String username, int cvid) throws CcmApiException
    {
        UserInfo userInfo = new CcmApi().GetActiveUserInfo(username);
        List<LastViewed> lastViewedList = getLastViewedList(userInfo, true);
        LastViewed currentLastViewedUser = null;
        if (lastViewedList != null)
        {
            for(int i = 0; i < lastViewedList.size(); i++)
            {
                LastViewed lastViewed = lastViewedList.get(i);
                if (lastViewed.getDatabasePath().equals(userInfo.getDatabase()))
                {
                    currentLastViewedUser = lastViewed;
                    break;
                }
            }
        }
        else
            lastViewedList = new ArrayList<LastViewed>();
        
        if (currentLastViewedUser == null)
        {
            lastViewedList.add(new LastViewed(userInfo.getDatabase(), cvid, 0));
        }
        else
        {
            currentLastViewedUser.addCrCvid(cvid);
        }
        
        setLastViewedList(lastViewedList, userInfo, false); // Don't write back to LDAP, just modify the in memory cache
    }
    
    /**
     * Same steps as addLastViewedCRCvid, but the entry is chosen by the caller's databasePath
     * rather than by a path taken from the user info, and a new entry is created with 1 rather
     * than 0 as its last argument.
     */
    public static void addLastViewedTaskCvid(String username, int cvid, String databasePath) throws CcmApiException
    {
        UserInfo userInfo = new CcmApi().GetActiveUserInfo(username);
        List<LastViewed> lastViewedList = getLastViewedList(userInfo, true);
        LastViewed currentLastViewedUser = null;
        if (lastViewedList != null)
        {
            for(int i = 0; i < lastViewedList.size(); i++)
            {
                LastViewed lastViewed = lastViewedList.get(i);
                if (lastViewed.getDatabasePath().equals(databasePath))
                {
                    currentLastViewedUser = lastViewed;
                    break;
                }
            }
        }
        else
            lastViewedList = new ArrayList<LastViewed>();
        
        if (currentLastViewedUser == null)
        {
            lastViewedList.add(new LastViewed(databasePath, cvid, 1));
        }
        else
        {
            currentLastViewedUser.addTaskCvid(cvid);
        }
        
        setLastViewedList(lastViewedList, userInfo, false); // Don't write back to LDAP, just modify the in memory cache
    }
    
    /**
     * The "userID" format and the database admin return the name unchanged; otherwise
     * getUserProfile may load from LDAP. The special preference names get an empty profile, so the
     * formatter sees null first and last names.
     */
    public static String getUserDisplayName(String username)
    {
        String displayedName = null;
        String format = PTUtility.getSystemData().getUserNameFormat();
        try
        {
            if (format.equals("userID")
            		|| username.equals(ServiceLocator.getLocalAdminService().getDatabaseAdmin())
            		)
                displayedName = username;
            else
                displayedName = constructDisplayNameFromProfile(username, getUserProfile(username, true));
        }
        catch(NamingException e)
        {
            // A failed profile lookup still yields a usable name, the user name itself.
            displayedName = username;
            log.error("Failed to retrieve username cache information.", e); //$NON-NLS-1$
        }
        return displayedName;
    }
    
    /**
     * Never contacts LDAP: a user without a cached profile gets null here, and
     * constructDisplayNameFromProfile then falls back to the user name.
     */
    public static String getUserDisplayNameFromCache(String username)
    {
    	String format= PTUtility.getSystemData().getUserNameFormat();
    	if("userID".equals(format) 
    		|| username.equals(ServiceLocator.getLocalAdminService().getDatabaseAdmin()) 
    		|| username.equals("_SHARED_PREFERENCES")
    		|| username.equals("_SYSTEM_PREFERENCES")
    		)
    	{
    		return username;
    	}
    	Map<String, String> profile = ldapUserInfoCache.getProfile(username);
    	return constructDisplayNameFromProfile(username, profile);
    }

    /**
     * Runs the caller's filter directly and drops any user already listed in scenarioUsers.
     */
    public static List<ProfileBean> getLdapUsersProfileBeans(String filter, List<String> scenarioUsers) throws NamingException
    {
      List<TDSUser> tdsUsers = TDSService.getLdapUsers(filter);
      return getProfileBeans(tdsUsers, scenarioUsers);
    }

    /**
     * Each chunk's failure is logged and skipped, so the list can be partial; the combined list is
     * sorted again because getProfileBeans sorts each chunk on its own.
     */
    public static List<ProfileBean> getLdapUsersProfileBeans(List<String> users)
    {
        List<ProfileBean> allUsers = new ArrayList<ProfileBean>();
        List<String> queries = getQueries(users);
        for( String query : queries )
        {
            try
            {
                List<TDSUser> tdsUsers = TDSService.getLdapUsers(query);
                allUsers.addAll(getProfileBeans(tdsUsers, Collections.<String> emptyList()));
            }
            catch(NamingException e)
            {
                log.info("Failed to retrieve user profile information." + e.getMessage()); //$NON-NLS-1$
            }
        }
        Collections.sort(allUsers, new Comparator<ProfileBean>() {
            @Override
            public int compare(ProfileBean profile1, ProfileBean profile2)
            {
                return profile1.getDisplayName().compareTo(profile2.getDisplayName());
            }});
        return allUsers;
    }
    
    /**
     * Returns the group's members, passing recursive through to TDSService, minus the users in
     * scenarioUsers.
     */
    public static List<ProfileBean> getLdapGroupMembersProfileBeans(String group, List<String> scenarioUsers, boolean recursive) throws NamingException
    {
        List<TDSUser> tdsUsers = TDSService.getLdapGroupMembers(group, recursive);
        return getProfileBeans(tdsUsers, scenarioUsers);
    }
    
    /**
     * Both lists are sorted by display name, so every ProfileBean here needs a non-null display
     * name.
     */
    private static List<ProfileBean> getProfileBeans(List<TDSUser> tdsUsers, List<String> scenarioUsers) throws NamingException
    {
      List<ProfileBean> profiles = new ArrayList<ProfileBean>();
      
      for(TDSUser tdsUser : tdsUsers)
      {
          String username = tdsUser.getAttrIdVal("tdsSYNERGYUserName");
          
          // Not add Users that are already existed in the scenario, and non-null username.
          if(!scenarioUsers.contains(username) && !"".equals(username) && null != username)
          {
              ProfileBean profile = TDSService.createUserProfile(tdsUser);
              if(profile != null)  profiles.add(profile);
              
              // The profile map is stored even when no bean was created; a user returned twice
              // keeps the map from its last occurrence.
              temporaryProfileCache.put(username, TDSService.getUserProfileMap(tdsUser));
          }
      }
      
      Collections.sort(profiles, new Comparator<ProfileBean>() {
          @Override
          public int compare(ProfileBean p1, ProfileBean p2)
          {
              return p1.getDisplayName().compareTo(p2.getDisplayName());
          }});
  
      return profiles;
    }
    
    /**
     * Moves the entry into the main cache unchanged, so a user no search has returned is stored
     * there as null and null is returned.
     */
    public static Map<String, String> getUserProfileFromTempCache(String username)
    {
        Map<String, String> profile = temporaryProfileCache.get(username);
        // Also store the profile in the user info cache
        ldapUserInfoCache.setProfile(username, profile);
        return profile;
    }
    
    /**
     * Uses the read path without admin rights, so a cached map is served when present; a missing
     * value gives an empty string.
     */
    public static String getReadSecurityValue(String username) throws NamingException
    {
        String value = (String)getUserPreferences(username, true, false).get("user_read_security_value");
        return value == null ? "" : value; //$NON-NLS-1$
    }
    
    public static TDSUser authenticateUser(String username, String password) throws LoginException
    {
        // Authentication runs first; its failure reaches the caller, while a failure to load the
        // profile afterwards only skips caching and does not fail the login.
        TDSUser tdsUser = TDSService.authenticateUser(username, password);
        try
        {
            // When getTDSMode returns 2, no profile is cached after authentication.
            if (TDSClient.getInstance().getTDSMode() != 2)
                ldapUserInfoCache.setProfile(username, TDSService.getUserProfileMap(tdsUser));
        }
        catch(NamingException e)
        {
            // ignore
            log.info("Failed to retrieve user profile information." + e.getMessage()); //$NON-NLS-1$
        }        
        catch (TDSException e) 
        {
            // ignore
        }
        
        return tdsUser;
    }
    
    public static TDSUser authenticateAppUser(String userId, String password, int authenicationRetries) throws TDSPasswordExpiredException, TDSPasswordResetException, TdsAuthenticationException
    {
        TDSUser tdsUser = TDSService.authenticateAppUser(userId, password, authenicationRetries);
        try
        {
            // The profile is cached under the user id, so later getUserProfile calls for that id
            // can be served from memory.
            ldapUserInfoCache.setProfile(userId, TDSService.getUserProfileMap(tdsUser));
        }
        catch (NamingException e)
        {
            log.info("Failed to retrieve user profile information." + e.getMessage());
        }
        return tdsUser;
    }
    
    public static TDSUser authenticateAppUser(String token) throws TDSPasswordExpiredException, TDSPasswordResetException, TdsAuthenticationException
    {
        TDSUser tdsUser = TDSService.authenticateAppUser(token);
        
        try
        {
            // Here the cache key is the token string rather than a user name.
            ldapUserInfoCache.setProfile(token, TDSService.getUserProfileMap(tdsUser));
        }
        catch(NamingException e)
        {
            // ignore
            log.info("Failed to retrieve user profile information." + e.getMessage()); //$NON-NLS-1$
        }
        
        return tdsUser;
    }

    /**
     * Builds LDAP filters for the given users, each covering at most the
     * configured number of users.
     * @param usernames
     * @return the filters
     */
    public static List<String> getQueries(List<String> usernames)
    {
        List<String> userQueries = new ArrayList<String>();
        // The chunk size comes from "ldap.query_users_size" and defaults to 100; for example, 250
        // names at the default give at least three filters.
        int maxUsersPerQuery = ServiceLocator.appSettings().getInteger("ldap.query_users_size", 100);
        List<List<String>> chunks = TDSService.slice(usernames, maxUsersPerQuery);
        
        for(List<String> chunk : chunks)
        {
            // Each filter matches users on the tdsSYNERGYUserName attribute, the same one
            // findUsersNotInRDS and getProfileBeans read back.
            userQueries.add(TDSService.buildFilterForSynergyUsers(chunk, "tdsSYNERGYUserName"));
        }
        return userQueries;
    }
    
    /**
     * Resolves each name from the cache, from one full-directory map, or through chunked queries;
     * the database admin is left out of the result.
     */
    public static List<DisplayName> getUsersDisplayNames(List<String> usernames)
    {
        List<DisplayName> displayNames = new ArrayList<DisplayName>();
        List<String> usersNotInCache = new ArrayList<String>();
        int querySize = ServiceLocator.appSettings().getInteger("ldap.query_users_size", 100);
        
        /* 1 - If more than querySize users remain to be resolved, query all users
         * once rather than querying them in chunks of querySize.
         * 
         * 2 - Otherwise the remaining users are queried in chunks of querySize.
         */
        try
        {
        	Map<String, Map<String, String>> dnMap = null; // **PERFORMANCE TWEAK** only get if needed
        	
        	for (String username : usernames) 
        	{
        			// skip admin 
					if (username.equals(ServiceLocator.getLocalAdminService().getDatabaseAdmin()))
					{
						continue;
					}
					else if (ldapUserInfoCache.doesCacheContainProfileEntry(username) ) // Get from cache
					{
						Map<String, String> profile = ldapUserInfoCache.getProfile(username);
						String displayName = constructDisplayNameFromProfile(username, profile);
						displayNames.add(new DisplayName(displayName, username));
					}
					else
					{
						// If only a few entries remain, do not get the big map. Query those in chunks.
						if (usernames.size() - displayNames.size() - 1 > querySize)
						{
							// **PERFORMANCE TWEAK**
							// even if we have users not in cache, it can still be more efficient to fetch all from LDAP in one big query.
							if (dnMap == null) dnMap = TDSService.getLdapUsersProfilesMap(TDSService.getLdapUsers("tdsSYNERGYUserName=*"));
							if (dnMap.containsKey(username))
							{
								Map<String, String> profile = dnMap.get(username);									
								// A name found in the map with a null profile is not cached, and
								// its display name falls back to the user name.
								if (profile != null) // in case of non-ldap user (disabled in ldap)
									ldapUserInfoCache.setProfile(username, profile);
								String displayName = constructDisplayNameFromProfile(username, profile);
								displayNames.add(new DisplayName(displayName, username));
							}
							else // not in the full map, query it separately
							{				
								usersNotInCache.add(username);
							}
						}
						else
						{
							usersNotInCache.add(username);
						}
					}
			}
			
			// Queued names are appended after all cache and map hits, so the output order can
			// differ from the input order.
			if (!usersNotInCache.isEmpty()) {
				constructQueriesToFetchDisplayNames(usersNotInCache, displayNames);				
			}
		}
        catch (NamingException e)
        {
            log.info("Failed to retrieve user profile information." + e.getMessage()); //$NON-NLS-1$
            // A NamingException from any query keeps the names already resolved, including
            // those found in the cache.
        }
        return displayNames;
    }

    /**
     * Appends to the caller's list; a NamingException on any slice propagates, leaving the names
     * from earlier slices in place.
     */
    public static void constructQueriesToFetchDisplayNames(List<String> usersNotInCache, List<DisplayName> displayNames)
    		throws NamingException
    {
    	int querySize = ServiceLocator.appSettings().getInteger("ldap.query_users_size", 100);
    	
    	// Break into chunks, then build query to construct Display Name
    	List<List<String>> usersSlices = TDSService.slice(usersNotInCache, querySize);
    	// Every name in a slice gets a DisplayName even when LDAP returns no entry for it; such
    	// names fall back to the user name and are not cached.
    	for (List<String> usersSlice : usersSlices)
    	{
    		String query = TDSService.buildFilterForSynergyUsers(usersSlice, "tdsSYNERGYUserName");
    		List<TDSUser> tdsUsers = TDSService.getLdapUsers(query);
    		Map<String, Map<String, String>> profilesMap = TDSService.getLdapUsersProfilesMap(tdsUsers);
    		for (String username : usersSlice) {
				Map<String, String> profile = profilesMap.get(username);
				
				// Non-null profile means valid LDAP user and can set the profile in cache
				if (profile != null)
					ldapUserInfoCache.setProfile(username, profile);
				String displayName = constructDisplayNameFromProfile(username, profile);
				displayNames.add(new DisplayName(displayName, username));
			}
    	}
 
    }

    
    /**
     * A null profile yields the user name; otherwise the format is read from the system data on
     * every call and applied to the first and last name, either of which may be null.
     */
    private static String constructDisplayNameFromProfile(String username, Map<String, String> profile)
    {
        String displayName = null;
        if (profile != null)
        {
            String fname = profile.get("user_first_name");
            String lname = profile.get("user_last_name");
            String userDisplayFormat = PTUtility.getSystemData().getUserNameFormat();
            displayName = DisplayName.formatDisplayName(userDisplayFormat, username, fname, lname);
        }
        else
            displayName = username; // Fall back
        
        return displayName;
    }
    
    /**
     * Gets the locally stored time stamp of the shared preferences.
     * @return
     */
    public static long getSharedPreferencesTimestamp()
    {
    	// Returns Long.MIN_VALUE if the write path last stored the stamp while the server had
    	// none.
    	return LdapUserInfoCache.sharedPreferencesTimestamp;
    }
    
    /**
     * Stores the time stamp of the shared preferences locally.
     * @param timestamp
     */
    private static void setSharedPreferencesTimestamp(long timestamp)
    {
    	// Called by the write path after a load without merge, and by setUserPreferences after
    	// storing shared preferences.
    	LdapUserInfoCache.sharedPreferencesTimestamp = timestamp;
    }
    
}
