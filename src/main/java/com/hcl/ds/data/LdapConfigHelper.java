/*
 * Records and reads a last-update timestamp kept under the "UPDATETIME" key of the global
 * assignment cache that LdapDataService supplies. Writes go through GlobalCacheHandler, which puts
 * the value under its lock and flushes. Reads scan the cache keys for that entry.
 */
package com.hcl.ds.data;

import java.util.List;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.log4j.Logger;

public class LdapConfigHelper
{

    private static final Logger log = Logger.getLogger(LdapConfigHelper.class);

    private static LdapConfigHelper ldapConfigHelper;

    public static LdapConfigHelper getInstance()
    {
        if (null == ldapConfigHelper)
            init();
        return ldapConfigHelper;
    }

    public static void init()
    {
        ldapConfigHelper = new LdapConfigHelper();
        log.info("LDAP Config helper initialised.");
    }

    /**
     * Stamps the current time in epoch milliseconds. Its reference text is the same as the method
     * below uses, so log lines do not show which method wrote.
     */
    public void updateLastUpdateTime()
    {
        Cache globalCache = LdapDataService.getInstance().getGlobalAssignmentDataStore();
        long time = System.currentTimeMillis();
        Element element = new Element("UPDATETIME", Long.valueOf(time));

        GlobalCacheHandler.getInstance().updateCache(globalCache, element,
            "Update Last Update Time");
    }

    /**
     * Stores the given time unchanged and replaces any earlier stamp under the same key.
     */
    public void updateLastUpdateTimeFromRDSTOFileSystem(long time)
    {
        Cache globalCache = LdapDataService.getInstance().getGlobalAssignmentDataStore();
        Element element = new Element("UPDATETIME", Long.valueOf(time));

        GlobalCacheHandler.getInstance().updateCache(globalCache, element,
            "Update Last Update Time");
    }

    /**
     * Returns 0 when no "UPDATETIME" entry exists, otherwise the stored Long unboxed.
     */
    public long getLastUpdateTime()
    {
        Cache globalCache = LdapDataService.getInstance().getGlobalAssignmentDataStore();
        List<String> keyList = globalCache.getKeys();
        long timeValue = 0;
        if (keyList.size() > 0)
        {
            for (int i = 0; i < keyList.size(); i++)
            {
                String key = keyList.get(i);
                if (key.equals("UPDATETIME"))
                {
                    timeValue = (Long) globalCache.get(key).getValue();
                    break;
                }
            }
        }
        // Runs after the scan whether or not the key was found.
        globalCache.flush();
        return timeValue;
    }

    public void logMessage(String message, String messageType, String reference)
    {
        if (messageType.equals("E"))
            log.error("[" + reference + "]" + message);
        else if (messageType.equals("I"))
            log.info("[" + reference + "]" + message);
    }
}
