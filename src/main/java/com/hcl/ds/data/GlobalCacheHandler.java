/*
 * Serializes writes to an Ehcache store behind one lock and logs each write, tagging every log
 * line with a reference the caller supplies. Callers get the lazily created singleton and pass the
 * cache, element and reference to updateCache, which puts, flushes and logs.
 */
package com.hcl.ds.data;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.log4j.Logger;

public class GlobalCacheHandler
{
    private static final Logger log = Logger.getLogger(GlobalCacheHandler.class);
    /**
     * Belongs to the single shared instance, so updateCache calls made through getInstance run one
     * at a time.
     */
    private final Object cacheLock = new Object();

    private static GlobalCacheHandler globalCacheHandler;

    public static synchronized GlobalCacheHandler getInstance()
    {
        if (null == globalCacheHandler)
            init();
        return globalCacheHandler;
    }

    public static void init()
    {
        globalCacheHandler = new GlobalCacheHandler();
        log.info("Global Cache handler initialised.");
    }

    /**
     * Failures are logged under the reference and are not rethrown, so the caller carries on as if
     * the write succeeded.
     */
    void updateCache(Cache cache, Element element, String reference)
    {
        synchronized (cacheLock)
        {
            try
            {
                logMessage("GlobalCache Update Start...", "I", reference);
                cache.put(element);
                cache.flush();
                logMessage("GlobalCache Update Finished.", "I", reference);
            }
            catch (Exception e)
            {
                logMessage("Error while updating Global Cache. Error :- " + e.getMessage(), "E", reference);
                logMessage("Reference : " + reference, "E", reference);
            }
        }
    }

    /**
     * Only "E" and "I" produce output; any other type is dropped without a log line.
     */
    public void logMessage(String message, String messageType, String reference)
    {
        if (messageType.equals("E"))
            log.error("[" + reference + "]" + message);
        else if (messageType.equals("I"))
            log.info("[" + reference + "]" + message);
    }

}
