/*
 * Loads, merges, rebuilds and saves one user's browsable queries. These live in a directory entry
 * as two attributes: scBrowse, holding the XML from BrowsableQueries.toXml, and scBrowseTimeStamp,
 * holding the save time in milliseconds. A static cache keyed by user name sits in front of the
 * directory; getBrowsableQueries reuses a cached object only while its timestamp equals the
 * directory's, and save refreshes the cache after a successful write. overRideCurrent builds the
 * new set and its ConfigFile from the current one but writes nothing, so its result must be passed
 * to save to persist it. An instance created with asAdmin works on the shared _SYSTEM_PREFERENCES
 * entry, whose assigned queries are merged into ordinary users' lists.
 */
package com.torlavex.cs.homepage;

import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.config.MissingConfigEntryException;
import com.torlavex.cs.config.SystemData;
import com.torlavex.cs.ldap.TDSService;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Cache;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

public class BrowsableQueriesMgr {

    private static final Logger LOG = Logger.getLogger(BrowsableQueriesMgr.class);
    /**
     * Static, so every instance shares it. Entries are keyed by userName, and the admin instance's
     * entry sits under _SYSTEM_PREFERENCES.
     */
    static private Cache cache = new Cache(); 

    private String userName; // may be _SYSTEM_PREFERENCES if this is an admin only utility
    private UserInfo userInfo;
    private boolean asAdmin;
    
    
    public BrowsableQueriesMgr(UserInfo userInfo, boolean asAdmin) {
        if (asAdmin) {
            this.userName = "_SYSTEM_PREFERENCES";
        } else {
            this.userName = userInfo.getUser();
        }
        this.asAdmin = asAdmin;
        this.userInfo = userInfo;
    }

    public BrowsableQueries getBrowsableQueries(boolean includeAdminPrefs) {
        BrowsableQueries brQueries = null;
        // Even on a cache hit, the directory timestamp is read below to check that the entry is
        // current.
        if (cache.containsKey(userName)) {
            brQueries = (BrowsableQueries)cache.get(userName);
        }
        
        if (brQueries == null) {
            brQueries = getLdapBrowsableQueries();
            if (brQueries != null) {
                cache.put(this.userName, brQueries);
            }
        } else {
            // Any difference forces a reload, including the Long.MIN_VALUE returned when the
            // timestamp cannot be read; a failed reload evicts the stale entry.
            if (getLdapBrowseTimeStamp() != brQueries.getTimeStamp()) {
                brQueries = getLdapBrowsableQueries();
                if (brQueries != null) {
                    cache.put(this.userName, brQueries);
                } else {
                    cache.remove(this.userName);
                }
            }
        }
        
        
        if (includeAdminPrefs) {
            if (brQueries == null) {
                return mergeUserWithAdminDefined(null);
            }
            // For the admin user the merge returns its argument, so passing a copy keeps the
            // cached instance out of the caller's hands.
            return mergeUserWithAdminDefined(new BrowsableQueries(brQueries));
        } else {
            // May be null when nothing is stored or the stored data could not be read.
            return brQueries;
        }
    }

    public BrowsableQueries overRideCurrent(BrowsableQueries browsableQueries) throws MissingConfigEntryException {
        BrowsableQueries currentBrowsableQueries = getBrowsableQueries(false);
        if (currentBrowsableQueries == null) {
            // With no current set, every requested query is looked up afresh.
            return createBrowsableQueries(browsableQueries);
        } else {
            ConfigFile currentQueries = currentBrowsableQueries.getConfigFile();
            
            List<BrowsableQuery> oldQueries = currentBrowsableQueries.getBrowsableQueries();
            List<BrowsableQuery> newQueries = browsableQueries.getBrowsableQueries();
            
            //remove queries that are no longer in the new list
            for (int i = oldQueries.size() - 1; i > -1; --i) {
                BrowsableQuery oldQuery = oldQueries.get(i);

                boolean queryRemoved = true;
                for (int j = 0; j < newQueries.size(); ++j) {
                    BrowsableQuery newQuery = newQueries.get(j);
                    if (oldQuery.getName().equals(newQuery.getName())) {
                        queryRemoved = false;
                        break;
                    }
                }
                if (queryRemoved) {
                    currentQueries.DeleteQueryEntry(oldQuery.getName());
                    oldQueries.remove(i);
                }
            }
            
            //add any new queries, remove and re-add queries who's configuration changed
            boolean addQuery;
            SystemData sd = PTUtility.getSystemData();
            for (int i = 0; i < newQueries.size(); ++i) {
                BrowsableQuery newQuery = newQueries.get(i);
                addQuery = true;
                // Names match ignoring case here. A match with the same config type is kept as is,
                // while one with a different type is deleted and falls through to be re-added.
                for (int j = 0; j < oldQueries.size(); ++j) {
                    BrowsableQuery oldQuery = oldQueries.get(j);
                    if (newQuery.getName().equalsIgnoreCase(oldQuery.getName())) {
                        if (newQuery.getConfigType() != oldQuery.getConfigType()) {
                            currentQueries.DeleteQueryEntry(newQuery.getName());
                            oldQueries.remove(j);
                        } else {
                            addQuery = false;
                        }
                        break;
                    }
                }
                if (addQuery) {
                    
                    // Fetches the query definition with the user's token; the PTError passed in is
                    // not read afterwards.
                    ConfigEntry ce = sd.GetQueryItem(newQuery.getName(), 
                                                userInfo.getToken(), 
                                                newQuery.getConfigType(), 
                                                new PTError());
                    if (ce == null) {
                        String message = PTUtility.getSystemData().getResourceString("missingQueryEntryX", newQuery.getName());
                        // The exception stops the rebuild part way; nothing has been written,
                        // since this method only builds the returned object.
                        throw new MissingConfigEntryException(message);
                    }
                    currentQueries.NewQuery(newQuery.getName(), 
                                               ce.GetQryString(), 
                                               ce.GetQryTemplate(), 
                                               ce.GetDescription());
                    // Re-added and new queries are stored with config type 6 and asAdmin as their
                    // admin flag, whatever type they were requested with.
                    oldQueries.add(new BrowsableQuery(newQuery.getName(), 6, this.asAdmin));
                }
            }
            
            // Example: current [A, B] and requested [B, C], with B's type unchanged, gives A
            // deleted, B kept, and C looked up and appended. The result keeps the current
            // timestamp.
            return new BrowsableQueries(oldQueries, currentQueries, currentBrowsableQueries.getTimeStamp()); 
        }
    }

    private BrowsableQueries createBrowsableQueries(BrowsableQueries browsableQueries) throws MissingConfigEntryException {
        // Builds a fresh ConfigFile. The first query without a ConfigEntry aborts the whole build
        // with MissingConfigEntryException, and the result is stamped with the current time.
        ConfigFile newCf = new ConfigFile();
        SystemData sd = PTUtility.getSystemData();
        List<BrowsableQuery> newBrowsableQueries = browsableQueries.getBrowsableQueries();
        List<BrowsableQuery> newQueries = new ArrayList<BrowsableQuery>();
        for (BrowsableQuery newBrowsableQuery : newBrowsableQueries) {
            newQueries.add(new BrowsableQuery(newBrowsableQuery.getName(), 6, this.asAdmin));
            ConfigEntry ce = sd.GetQueryItem(newBrowsableQuery.getName(), 
                                        this.userInfo.getToken(), 
                                        newBrowsableQuery.getConfigType(), 
                                        new PTError());
            if (ce == null) {
                String message = PTUtility.getSystemData().getResourceString("missingQueryEntryX", newBrowsableQuery.getName());
                throw new MissingConfigEntryException(message);
            }
            newCf.NewQuery(newBrowsableQuery.getName(), 
                           ce.GetQryString(), 
                           ce.GetQryTemplate(), 
                           ce.GetDescription());
            
        }
        return new BrowsableQueries(newQueries, newCf, System.currentTimeMillis());
    }

    private BrowsableQueries getLdapBrowsableQueries() {
        String filter = getSynergyPersonExtFilter();
        BrowsableQueries ret = null;
        try {
            String browseTag    = "scBrowse";
            String timeStampTag = "scBrowseTimeStamp";
            String[] tags = {browseTag, timeStampTag};
            // Reads both attributes in one lookup from the user's Ext entry under the preferences
            // branch.
            Map<String, String> userProfile = TDSService.getObjectAttribtes(filter, 
                                                                        "ou=Preferences,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com", 
                                                                        tags);
            String xml = null;
            long timeStamp = 0;
            if (userProfile.containsKey(browseTag)) {
                xml = userProfile.get(browseTag);
            } else {
                // A missing XML attribute and a missing timestamp both mean no stored set, which
                // is reported as null.
                return null;
            }
            if (userProfile.containsKey(timeStampTag)) {
                timeStamp = Long.parseLong(userProfile.get(timeStampTag));
            } else {
                return null;
            }
            
            ret = new BrowsableQueries(xml, timeStamp);
        } catch (Exception e) {
            // Lookup, XML and number-format failures all end here, so null also covers unreadable
            // data.
            LOG.error("Failed to parse users home page xml. " + e);
        }
        return ret;
    }

    /**
     * Need to retrieve any browsable queries that reside in the system administrators encompassed assignments
     */
    private BrowsableQueries mergeUserWithAdminDefined(BrowsableQueries userBrowsableQueries) {
        // The admin's own list is returned as is, possibly null.
        if (this.userName.equals("_SYSTEM_PREFERENCES")) {
            return userBrowsableQueries;
        }

        BrowsableQueryAssignmentMgr bqaMgr = new BrowsableQueryAssignmentMgr();
        BrowsableQueriesAssignment bqa = bqaMgr.getUsersBrowsableQueriesAssignments(this.userInfo);
        // With no assignments, the user's list is returned unmerged, possibly null.
        if (bqa == null) {
            return userBrowsableQueries;
        }
        List<String> assigned = bqa.getBrowsableQueries();
        
        BrowsableQueriesMgr adminMgr = new BrowsableQueriesMgr(this.userInfo, true);
        BrowsableQueries adminBrowsableQueries = adminMgr.getBrowsableQueries(false);
        List<BrowsableQuery> currentAdminList;
        if (userBrowsableQueries == null) {
            currentAdminList = new ArrayList<BrowsableQuery>();
        } else {
            currentAdminList = userBrowsableQueries.getBrowsableQueries();
        }
        
        for (int i = 0; i < assigned.size(); ++i) {            
            String browsableQueryName = assigned.get(i);
            boolean skip = false;

            // if the user already has this in their list, we can skip adding
            for (int j = 0; j < currentAdminList.size(); ++j) {
                BrowsableQuery currentBrowsableQuery = currentAdminList.get(j);
                // Exact, case-sensitive name match against what the user already has.
                if (browsableQueryName.equals(currentBrowsableQuery.getName())) {
                    skip = true;
                    break;
                }
            }
            // Assigned names are skipped when the admin set is missing, and names no longer in it
            // are dropped.
            if (!skip && adminBrowsableQueries != null) {
                try {
                currentAdminList.add(adminBrowsableQueries.getBrowsableQuery(browsableQueryName));
                } catch(UnknownBrowsableQueryException ubqe) {
                    if (LOG.isDebugEnabled()) {
                        LOG.error("User '" + this.userName + "' has an invalid admin browsable query '"
                                   + browsableQueryName + "' assigned. This browsable query no longer exists.");
                    }
                }
            }
        }
        // The merged result carries an empty ConfigFile and no timestamp (Long.MIN_VALUE).
        return new BrowsableQueries(currentAdminList, new ConfigFile(), Long.MIN_VALUE);
    }

    public boolean setLdapBrowsableQueries(String xmlString) {
        String filter = getSynergyPersonExtFilter();
        try {
            String dn = "ou=Preferences,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com";
            // Creates the user's Ext entry first so that the attribute write has a target.
            if (!TDSService.doesObjectExist(filter, dn)) {
                TDSService.createSynergyPersonExtEntry(this.userName);
            }
            
            Hashtable<String, String> table = new Hashtable<String, String>();
            table.put("scBrowse", xmlString);            
            // Writing a new timestamp together with the XML makes the next getBrowsableQueries for
            // this user see a mismatch and reload.
            table.put("scBrowseTimeStamp", String.valueOf(System.currentTimeMillis()));
            boolean ret = TDSService.setObjectAttribtes(filter, dn, table);
            if (!ret) {
                LOG.info("Failed to update LDAP with users home page for user: " + this.userName);
            }
            return ret;
        } catch (Exception e) {
            LOG.error("Failed to save home pages in LDAP.", e);
        }
        return false;
    }

    public boolean save(BrowsableQueries browsableQueries) {
        try {
            // Serializes a copy and caches that copy only after the directory write succeeds, so a
            // failed save leaves the cache as it was.
            BrowsableQueries newBrowsableQueries = new BrowsableQueries(browsableQueries);
            boolean ret = setLdapBrowsableQueries(newBrowsableQueries.toXml());
            if (ret) {
                cache.put(this.userName, newBrowsableQueries);
            }
            return ret;
        } catch (XMLStreamException e) {
            LOG.error("Unable to save browsable queries XML to LDAP.", e);
        }
        return false;
    }

    private long getLdapBrowseTimeStamp() {
        String filter = getSynergyPersonExtFilter();
        long timeStamp = Long.MIN_VALUE;
        try {
            String key = "scBrowseTimeStamp";
            String[] tags = {key};
            Map<String, String> timeStampMap = TDSService.getObjectAttribtes(filter, 
                                                                        "ou=Preferences,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com", 
                                                                        tags);
            if (timeStampMap.containsKey(key)) {
                timeStamp = Long.parseLong(timeStampMap.get(key));
            } else {
                // Long.MIN_VALUE stands for no readable timestamp, both here and on any exception.
                return Long.MIN_VALUE;
            }
            return timeStamp; 
        } catch (Exception e) {
            //Ignore
        }
        return Long.MIN_VALUE;
    }

    private String getSynergyPersonExtFilter() {
        // Example: user abc gives the filter (cn=abcExt), and the admin instance uses
        // (cn=_SYSTEM_PREFERENCESExt).
        return "(cn=" + this.userName + "Ext)"; 
    }

    public static boolean isBrowseAdmin(UserInfo userInfo) {
        String configBrowseAdminGroup = PTUtility.getSystemData().getHomePageAdminRole();
        // True for process admins and for holders of the configured home page admin role.
        if (userInfo.isCrProcessAdmin() || userInfo.getPrivileges().contains(configBrowseAdminGroup)) {
            return true;
        }
        return false;
    }
}
