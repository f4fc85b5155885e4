/*
 * After a Cache is constructed, at least one live JVM thread named "Cache cleaner thread" must
 * exist, and each such thread must be a daemon.
 */
package com.torlavex.cs.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CacheTest
{
    @Test
    public void cleanerThreadDoesNotKeepTheJvmRunning()
    {
        new Cache();
        int cleaners = 0;
        for (Thread t : Thread.getAllStackTraces().keySet())
        {
            if (t.getName().equals("Cache cleaner thread"))
            {
                assertTrue(t.isDaemon());
                cleaners++;
            }
        }
        // The count stops the test from passing with nothing checked when no cleaner thread exists
        // at all.
        assertTrue(cleaners > 0);
    }
}
