/*
 * Maintains the list of configuration databases stored under GLOBAL_ASSIGNMENT_DATABASE_KEY in the
 * global assignment cache from LdapDataService. Reads join the stored list into one pipe-separated
 * string. updateConfigDatabase replaces the whole list from such a string, and
 * updateOrCreateConfigDatabasesInLdap appends a single name. Both writers hand the new element to
 * GlobalCacheHandler.updateCache and then ask the privilege provider from ServiceLocator to
 * refresh its dynamic cache, so privilege data follows the stored list.
 */
package com.hcl.ds.data;

import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.log4j.Logger;

public class LdapDBHelper
{
    private static final Logger log = Logger.getLogger(LdapDBHelper.class);

    private static LdapDBHelper ldapDBHelper;

    /**
     * Static, so it spans every instance and keeps each read-modify-write in
     * updateOrCreateConfigDatabasesInLdap to one call at a time.
     */
    private static final Object DB_LIST_LOCK = new Object();

    public static LdapDBHelper getInstance()
    {
        if (null == ldapDBHelper)
            init();
        return ldapDBHelper;
    }

    public static void init()
    {
        ldapDBHelper = new LdapDBHelper();
        log.info("Global Cache handler initialised.");
    }

    /**
     * Returns an empty string when the key is absent.
     */
    public String getConfigDatabases()
    {
        Cache globalCache = LdapDataService.getInstance().getGlobalAssignmentDataStore();
        String databases = new String();
        List<String> keyList = globalCache.getKeys();

        if (keyList.size() > 0)
        {
            for (int i = 0; i < keyList.size(); i++)
            {
                String key = keyList.get(i);
                if (key.equals(LdapdataServiceConstants.GLOBAL_ASSIGNMENT_DATABASE_KEY))
                {
                    // Each name is followed by "|", so ["a","b"] builds "a|b|", and the trailing
                    // pipe is cut below to give "a|b".
                    for (String db : (List<String>) globalCache.get(key).getValue())
                        databases = databases.concat(db).concat("|");
                    if (databases.charAt(databases.length() - 1) == '|')
                        databases = databases.substring(0, databases.length() - 1);
                    break;
                }
            }
        }
        globalCache.flush();
        return databases;
    }

    /**
     * Returns true once the write and the privilege refresh finish without throwing. updateCache
     * logs its own failures, so a failed put still returns true.
     */
    public boolean updateConfigDatabase(String databases)
    {
        Cache globalCache = LdapDataService.getInstance().getGlobalAssignmentDataStore();
        boolean returnFlag = false;
        Element element = new Element("", "");

        // The pipe is regex-escaped so it splits literally: "a|b|a" yields ["a","b","a"].
        String[] dbStringArray = databases.split("\\|");
        String reference = "Updating Config DB :" + UUID.randomUUID().toString() + ":" + databases;

        try
        {
            if (dbStringArray.length > 0)
            {
                // Drops duplicates and keeps first-seen order, so ["a","b","a"] becomes ["a","b"].
                List<String> dbList = new ArrayList<String>();
                for (int i = 0; i < dbStringArray.length; i++)
                    if (!dbList.contains(dbStringArray[i]))
                        dbList.add(dbStringArray[i]);

                // Each branch below builds the same element, so the stored list is replaced by
                // dbList rather than merged with it.
                List<String> keyList = globalCache.getKeys();

                if (keyList.size() > 0)
                {
                    boolean keyFlag = false;
                    for (int i = 0; i < keyList.size(); i++)
                    {
                        String key = keyList.get(i);
                        if (key.equals(LdapdataServiceConstants.GLOBAL_ASSIGNMENT_DATABASE_KEY))
                        {
                            keyFlag = true;
                            element = new Element(LdapdataServiceConstants.GLOBAL_ASSIGNMENT_DATABASE_KEY, dbList);
                            break;
                        }
                    }
                    if (!keyFlag)
                        element = new Element(LdapdataServiceConstants.GLOBAL_ASSIGNMENT_DATABASE_KEY, dbList);
                }
                else
                    element = new Element(LdapdataServiceConstants.GLOBAL_ASSIGNMENT_DATABASE_KEY, dbList);
            }
            GlobalCacheHandler.getInstance().updateCache(globalCache, element, reference); // Items
                                                                                           // are
                                                                                           // full
                                                                                           // replaced
            returnFlag = true;
            // Runs only after updateCache returns. An exception here is caught below and turns the
            // result to false.
            ServiceLocator.privilegeProvider().updateDynamicPrivilegeCache(); // update the
                                                                              // privilege cache.
        }
        catch (Exception e)
        {
            logMessage(e.getMessage(), "E", reference);
            returnFlag = false;
        }
        return returnFlag;
    }

    /**
     * Adds one name to the stored list, or creates the list with just that name when the key is
     * absent.
     */
    public void updateOrCreateConfigDatabasesInLdap(String database)
    {
        Cache globalCache = LdapDataService.getInstance().getGlobalAssignmentDataStore();
        List<String> dbList = new ArrayList<String>();
        dbList.add(database);
        Element element = new Element("", "");

        String reference = "Updating Config DB :" + UUID.randomUUID().toString() + ":" + database;
        // Keeps the read of the current list and the write of the extended list together, so two
        // concurrent additions through this method cannot overwrite each other.
        synchronized (DB_LIST_LOCK)
        {
        try
        {
            List<String> keyList = globalCache.getKeys();

            if (keyList.size() > 0)
            {
                boolean keyFlag = false;
                for (int i = 0; i < keyList.size(); i++)
                {
                    String key = keyList.get(i);
                    if (key.equals(LdapdataServiceConstants.GLOBAL_ASSIGNMENT_DATABASE_KEY))
                    {
                        keyFlag = true;
                        // Copies the cached list before adding, so the list object held in the
                        // cache is not changed in place. For example, stored ["a","b"] plus "c"
                        // gives a new ["a","b","c"].
                        List<String> valList = new ArrayList<String>((List<String>) globalCache.get(key).getValue());
                        // If the name is already present, element keeps its empty-string key and
                        // the write below is skipped.
                        if (!valList.contains(database))
                        {
                            valList.add(database);
                            element = new Element(LdapdataServiceConstants.GLOBAL_ASSIGNMENT_DATABASE_KEY, valList);
                        }
                        break;
                    }
                }
                if (!keyFlag)
                    element = new Element(LdapdataServiceConstants.GLOBAL_ASSIGNMENT_DATABASE_KEY, dbList);
            }
            else
                element = new Element(LdapdataServiceConstants.GLOBAL_ASSIGNMENT_DATABASE_KEY, dbList);

            // Skips only the write when nothing changed; the privilege refresh after it still
            // runs.
            if (!"".equals(element.getObjectKey()))
            GlobalCacheHandler.getInstance().updateCache(globalCache, element, reference); // Items
                                                                                           // are
                                                                                           // full
                                                                                           // replaced
            ServiceLocator.privilegeProvider().updateDynamicPrivilegeCache(); // update the
                                                                              // privilege
                                                                              // cache.
        }
        catch (Exception e)
        {
            // Errors are only logged; the caller gets no result.
            logMessage(e.getMessage(), "E", reference);
        }
        }
    }

    public void logMessage(String message, String messageType, String reference)
    {
        if (messageType.equals("E"))
            log.error("[" + reference + "]" + message);
        else if (messageType.equals("I"))
            log.info("[" + reference + "]" + message);
    }
}
