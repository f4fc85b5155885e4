/*
 * Builds a file-backed queue of CR ids, checks blocks out, and resumes a new queue from the same
 * file to see which ids remain.
 */
package com.torlavex.cs.migrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The CRs still to migrate: a stopped migrate resumes with the blocks it did not finish. */
public class CvidQueueTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void onlyCompletedBlocksLeaveTheQueueAndItsFile() throws Exception
    {
        CvidFileStore store = new CvidFileStore(new File(folder.getRoot(), "db.migrate_cvids"));
        // The expectations fit two ids per block: the first block, 5 and 4, is completed and
        // leaves, while the second, 3, is checked in unfinished and stays.
        CvidQueue queue = CvidQueue.create(Arrays.asList(5, 4, 3), store, 2);

        CvidQueue.Block first = queue.checkOutBlock();
        first.complete();
        first.checkIn();
        CvidQueue.Block failed = queue.checkOutBlock();
        // Checked in without complete(), so this block stays in the file for resume.
        failed.checkIn();

        CvidQueue resumed = CvidQueue.resume(store, 2);
        assertEquals(1, resumed.size());
        assertEquals(Arrays.asList(3), resumed.checkOutBlock().getCvids());
    }

    @Test
    public void aFinishedMigrateHasNothingToResume() throws Exception
    {
        CvidFileStore store = new CvidFileStore(new File(folder.getRoot(), "db.migrate_cvids"));
        CvidQueue queue = CvidQueue.create(Arrays.asList(7), store, 2);
        // The only block is completed, so resume returns null rather than an empty queue.
        queue.checkOutBlock().complete();
        assertNull(CvidQueue.resume(store, 2));
    }
}
