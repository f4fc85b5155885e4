/*
 * Checks SyncLog across a close and a reopen over the same directory. Events get ids from 0 in
 * save order, and getEventsSince reads from a given id. The tests also cover a slice file that
 * cannot be read and an id beyond the log. Each test registers fresh sync settings in
 * ServiceLocator before creating a log.
 */
package com.torlavex.cs.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.Settings;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The central server's sync log, from which remote servers read the changed CRs. */
public class SyncLogTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void changedCrsAreReadBackAfterRestartFromTheAskedId() throws Exception
    {
        ServiceLocator.setSyncSettings(new Settings(folder.newFolder("system"), Settings.SYNC_FILENAME));
        File dir = folder.newFolder("sync");
        SyncLog log = new SyncLog(dir, 2, 2);
        log.saveEvent("12");
        log.saveEvent("13");
        log.saveEvent("14");
        log.close();

        SyncLog reopened = new SyncLog(dir, 2, 2);
        // The three events got ids 0, 1 and 2; asking from 1 yields ids 1 and 2, so the asked id
        // is included, and the next id after the reopen is 3.
        List<SyncEvent> events = reopened.getEventsSince(1);
        assertEquals(2, events.size());
        assertEquals("13", events.get(0).getCrid());
        assertEquals(2, events.get(1).getEventId());
        assertEquals(3, reopened.peekNextId());
        reopened.close();
    }

    @Test
    public void aConsumerStopsBeforeAnUnreadableSliceAndThenGoesOnPastIt() throws Exception
    {
        ServiceLocator.setSyncSettings(new Settings(folder.newFolder("system"), Settings.SYNC_FILENAME));
        File dir = folder.newFolder("sync");
        SyncLog log = new SyncLog(dir, 3, 2);
        for (int crid = 10; crid < 16; crid++)
            log.saveEvent(Integer.toString(crid));
        log.close();
        File slice = new File(dir, "sync_events.2");
        assertTrue(slice.delete() && slice.mkdir()); // the slice of events 2 and 3 can no longer be read

        SyncLog reopened = new SyncLog(dir, 3, 2);
        // From 0 only ids 0 and 1 come back, because the read stops before the unreadable slice;
        // asked from 2, the log goes past it and returns ids 4 and 5.
        assertEquals(2, reopened.getEventsSince(0).size());
        List<SyncEvent> events = reopened.getEventsSince(2);
        assertEquals(2, events.size());
        assertEquals(4, events.get(0).getEventId());
        reopened.close();
    }

    @Test
    public void aConsumerAheadOfTheLogIsResetToZero() throws Exception
    {
        ServiceLocator.setSyncSettings(new Settings(folder.newFolder("system"), Settings.SYNC_FILENAME));
        SyncLog log = new SyncLog(folder.newFolder("sync"), 2, 2);
        log.saveEvent("12");
        try
        {
            // Only id 0 exists, so asking from 5 is ahead of the log; the exception gives 0 as the
            // id to restart from.
            log.getEventsSince(5);
            fail();
        }
        catch (ResetNextIdException e)
        {
            assertEquals(0, e.getNewNextId());
        }
        log.close();
    }
}
