package com.torlavex.cs.sync;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.ServiceLocator;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.apache.log4j.Logger;

/**
 * Log of sync events, split into slices of a fixed number of events. Slices
 * are loaded from the log directory as needed and only a limited number of
 * them is kept in memory.
 */
@Version("@(#) %full_filespec: SyncLog.java,19:java:W#1 %")
class SyncLog implements Closeable {
    private static final Logger log = Logger.getLogger(SyncLog.class);

    /**
     * Number of event IDs per slice file, default 25000.
     */
    private static final int SLICE_SIZE = (int) ServiceLocator.syncSettings()
            .getAbsLong("sync_log.slice_size", 25000);

    /**
     * We will keep this many slices in memory at any time.
     */
    private static final int MAX_IN_MEM_SLICES = (int) ServiceLocator.syncSettings()
            .getAbsLong("sync_log.slices_in_memory", 3);

    /**
     * To avoid out-of-memory because someone is asking for a lot of events,
     * this is the maximum # of events that should be fetched into memory.
     */
    private static final int MAX_EVENT_THRESHOLD = (int) ServiceLocator.syncSettings()
            .getAbsLong("sync_log.max_read_size", 500);

    private final File syncLogDir;
    private final int maxInMemSlices;
    private final int sliceSize;

    private final SavedId nextId;
    /**
     * Keyed by ID range. getSlice evicts before adding, so the map never grows past
     * maxInMemSlices.
     */
    private final Map<IdRange, SyncEventSlice> slices = new HashMap<IdRange, SyncEventSlice>(2);

    private boolean closed = false;

    /**
     * @param maxInMemSlices - how many slices to keep in memory at once
     * @param sliceSize - how many events per slice
     */
    SyncLog(File syncLogDir, int maxInMemSlices, int sliceSize) throws IOException {
        // Fails if the path is a regular file or the directory cannot be created.
        if (syncLogDir.isFile() || (!syncLogDir.exists() && !syncLogDir.mkdirs())) {
            throw new IOException("Could not create sync event log directory at '"
                    + syncLogDir.getAbsolutePath() + "'.");
        }
        this.syncLogDir = syncLogDir;
        this.maxInMemSlices = maxInMemSlices;
        this.sliceSize = sliceSize;
        File nextIdFile = new File(syncLogDir, "central_database.next_id");
        this.nextId = new SavedId(nextIdFile);
    }

    /**
     * A sync log that cannot be created is treated as fatal and turned into an Error.
     */
    public static SyncLog forDirectory(File syncLogDir) {
        try {
            return new SyncLog(syncLogDir, MAX_IN_MEM_SLICES, SLICE_SIZE);
        } catch (IOException e) {
            String msg = "Failed to created sync event log.";
            log.fatal(msg, e);
            throw new Error("Could not create required sync log directory '" + syncLogDir + "'.", e);
        }
    }

    /**
     * After this, saveEvent throws IllegalStateException.
     */
    @Override
    public void close() {
        for (SyncEventSlice slice : slices.values()) {
            slice.close();
        }
        slices.clear();
        nextId.close();
        closed = true;
    }

    private void checkNotClosed() {
        if (closed) {
            throw new IllegalStateException(
                    "Sync event log is already closed. No more changes can be made.");
        }
    }

    /**
     * Save the event right next to the previously saved event.
     *
     * @throws IOException if the slice for the event could not be loaded
     */
    public void saveEvent(String crid) throws IOException {
        checkNotClosed();

        // The ID is taken before the slice is loaded. If loading fails, the ID is still used up
        // and the log holds no event for it.
        long nextAvailableId = nextId.getAndIncrement();
        SyncEvent event = new SyncEvent(nextAvailableId, System.currentTimeMillis(), crid);
        getSlice(rangeForId(nextAvailableId)).putEvent(event);
    }

    /**
     * Gets up to {@link #MAX_EVENT_THRESHOLD} events since (and including) the
     * event with {@code startingFromId}.
     *
     * @param startingFromId - where in the log to start
     */
    public List<SyncEvent> getEventsSince(long startingFromId) {
        List<SyncEvent> events = Generic.arrayList();
        // An ID equal to nextId is valid and returns an empty list. Only a higher ID means the
        // caller is ahead of this log and must restart from 0.
        if (startingFromId > nextId.get()) {
            // their ID is too high - we need to reset to a lower value
            throw new ResetNextIdException(0);
        }

        // since we will be iterating quite linearly, we can check every
        // startingFromId + SLICE-SIZE to see if the event will be in the next
        // slice
        for (long i = rangeForId(startingFromId).firstId(); i < nextId.get(); i += sliceSize) {
            IdRange range = rangeForId(i);
            // Clamps to the requested start and to the last written event, because nextId is one
            // past it.
            long from = Math.max(range.firstId(), startingFromId);
            long to = Math.min(range.lastId(), nextId.get() - 1 /* inclusive */);

            try {
                SyncEventSlice slice = getSlice(range);
                events.addAll(slice.getEvents(from, to));
                // Whole slice chunks are added before this check, so the list can exceed the
                // threshold; it is cut back at the return.
                if (events.size() > MAX_EVENT_THRESHOLD) {
                    break;
                }
            } catch (IOException e) {
                log.warn("Could not fully read sync events between " + range);
                log.debug("Could not load slice for range " + range, e);
                // Stop before the gap; with nothing read yet, an empty list would reset the caller
                // past every later slice, so the missing one is skipped as before.
                if (!events.isEmpty()) {
                    break;
                }
            }
        }

        // Events should exist but none were read, so the caller is told to jump to the current
        // next ID.
        if (events.size() == 0 && nextId.get() > startingFromId) {
            // something is off - maybe the database was reset?
            // throw specific exception for this case
            throw new ResetNextIdException(nextId.get());
        }

        // With a threshold of 500 and 700 events read, the first 500 are returned.
        return events.size() < MAX_EVENT_THRESHOLD ? events : events.subList(0,
                MAX_EVENT_THRESHOLD);
    }

    /**
     * Closes and removes slices until fewer than maxInMemSlices remain, leaving room for the slice
     * about to be loaded.
     */
    private void evictOldSlicesFromMemory() {
        if (slices.size() >= maxInMemSlices) {
            // close slices until fewer than the limit are left in memory
            Queue<IdRange> oldestSlicesFirst = new LinkedList<IdRange>(slices.keySet());
            while (!oldestSlicesFirst.isEmpty()) {
                slices.remove(oldestSlicesFirst.poll()).close();
                if (slices.size() < maxInMemSlices) {
                    break;
                }
            }
        }
    }

    /**
     * The ID the next saved event will get; nothing is reserved.
     */
    public long peekNextId() {
        return nextId.get();
    }

    private SyncEventSlice getSlice(IdRange range) throws IOException {
        SyncEventSlice slice = slices.get(range);
        if (slice == null) {
            evictOldSlicesFromMemory();
            slice = SyncEventSlice.load(range, syncLogDir);
            slices.put(range, slice);
        }
        return slice;
    }

    private IdRange rangeForId(long id) {
        // Rounds down to the start of the slice: with slice size 25000, ID 53210 falls in the
        // range starting at 50000.
        long startId = id - (id % sliceSize);
        return new IdRange(startId, this.sliceSize);
    }
}
