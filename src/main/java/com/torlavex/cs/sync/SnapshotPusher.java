/*
 * Runs a loop that waits for snapshots newer than a persisted event ID, writes them into one task
 * database, and moves that ID past the last one written. continueFromSavedId builds the pusher
 * from a per-database next-id file, seeding it from the legacy ID stored in the task database when
 * the file does not exist yet. run keeps calling awaitSnapshotsAndPushOnce until the thread is
 * interrupted. Failures lead to one of three paths: a retry after a delay, an immediate retry on
 * socket timeout, or a reset of the saved ID when the sync service reports that it is ahead. The
 * SavedId is the only state carried from one round to the next.
 */
package com.torlavex.cs.sync;

import com.caucho.hessian.client.HessianRuntimeException;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.dbaccess.DatabaseAccessFactory;
import com.torlavex.cs.internal.services.RuntimeConnectException;
import com.torlavex.cs.internal.services.types.ChangeHessianProxyFactory;
import com.torlavex.cs.sync.consume.SyncEventConsumers;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Once started, keeps consuming snapshots and pushes them into a task
 * database.
 */
@Version("%full_filespec: SnapshotPusher.java,3:java:W#1 %")
public class SnapshotPusher implements Runnable {
    private static final Logger log = Logger.getLogger(SnapshotPusher.class);

    /**
     * Delay in seconds between retries after a failure, read from the app settings with a default
     * of 30.
     */
    private static final long REMOTE_UNAVAILABLE_RETRY_EVERY_SECS = ServiceLocator.appSettings()
            .getAbsLong("remote_unavailable.retry_every_secs", 30);

    private final String taskDatabase;

    private final SavedId nextId;
    private final SyncService syncService;

    SnapshotPusher(String taskDatabase, SavedId nextId, SyncService syncService) {
        this.taskDatabase = taskDatabase;
        this.nextId = nextId;
        this.syncService = syncService;
    }

    /**
     * The file sits inside the progress directory, which is created if needed; its name is the
     * task database name made legal by legalFilename, followed by a .next_id suffix.
     */
    private static File getNextIdFile(File dbSyncProgressDir, String taskDatabase) {
        dbSyncProgressDir.mkdirs();
        dbSyncProgressDir.mkdirs();
        return new File(dbSyncProgressDir, SyncEventConsumers.legalFilename(taskDatabase)
                + ".next_id");
    }

    /**
     * In order to migrate from the old location of the "next id" in the task
     * database, the ID is read from the task database when no "next id" file
     * exists yet. Once the file exists, syncing continues where it left off.
     */
    public static SnapshotPusher continueFromSavedId(String taskDatabase, File dbSyncProgressDir,
            SyncService theSyncService) throws IOException {
        File nextIdFile = getNextIdFile(dbSyncProgressDir, taskDatabase);

        long forceId = -1;
        // The legacy ID is read only on the first start for a database; any failure while reading
        // it is rethrown as an IOException, so no pusher is created.
        if (!nextIdFile.exists()) {
            log.info("Copying next_id file for database '" + taskDatabase
                    + "' to new, central location.");
            try {
                forceId = DatabaseAccessFactory.getDatabaseAccess(taskDatabase, new PTError())
                        .getLegacyNextSyncEventId(taskDatabase, PTUtility.getBaseUrl());
                log.debug("Will starting syncing to '" + taskDatabase + "' from legacy event ID "
                        + forceId + ".");
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        SavedId savedId = new SavedId(nextIdFile);
        if (forceId != -1) {
            // -1 means "don't change anything"
            savedId.set(forceId);
        }
        return new SnapshotPusher(taskDatabase, savedId, theSyncService);
    }

    @Override
    public void run() {
        log.info("Starting to sync CRs with database '" + taskDatabase + "'.");
        // Limits the unavailable warning to one per outage and produces a single reconnect message
        // after the next successful round.
        boolean wasUnavailable = false;
        try {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    awaitSnapshotsAndPushOnce();
                    if (wasUnavailable) {
                        log.info("Reconnected to remote server for '" + taskDatabase
                                + "'. Syncing CRs.");
                        wasUnavailable = false;
                    }
                } catch (SyncException e) {
                    log.warn("Could not sync some CRs to '" + taskDatabase
                            + "'. Will try again soon. " + e.getMessage());
                    log.debug("Failed to read snapshot for '" + taskDatabase + "'.", e);
                    // Sync failures wait REMOTE_UNAVAILABLE_RETRY_EVERY_SECS before the next
                    // round.
                    sleepUntilRetry();
                } catch (ResetNextIdException e) {
                    // reset ID back to whatever central server expects
                    log.info("The central server sync log has fewer events than expected. "
                            + "Resetting next expected event ID to " + e.getNewNextId() + ".");
                    try {
                        // This path loops again without sleeping, so the next round asks for
                        // events from the corrected ID; if saving fails, the error is logged and
                        // the loop continues.
                        nextId.set(e.getNewNextId());
                    } catch (IOException e1) {
                        log.error("Could not save the ID of the most recently synced CR. "
                                + "Will retry soon. ", e1);
                    }
                } catch (RuntimeConnectException e) {
                    if (!wasUnavailable) {
                        log.warn("Remote server unavailable. Could not sync some CRs to '"
                                + taskDatabase + "'. Will try again soon.");
                    }
                    wasUnavailable = true;
                    sleepUntilRetry();
                } catch (HessianRuntimeException e) {
                    if (!wasUnavailable) {
                        log.warn("Remote server unavailable. Could not sync some CRs to '"
                                + taskDatabase + "'. Will try again soon.");
                    }
                    wasUnavailable = true;

                    // A socket timeout skips the sleep and retries at once; it still counts as
                    // unavailable, so the reconnect message appears after the next success.
                    if (ChangeHessianProxyFactory.isSocketTimeoutException(e)) {
                        // we can retry this right away
                        log.warn("Socket timed out while updating ghost CRs in '" + taskDatabase
                                + ".");
                        continue;
                    }
                    sleepUntilRetry();
                } catch (Exception e) {
                    // only will show up in error logs if something really
                    // unexpected happened (a bug)
                    log.error("Unexpected error. Could not sync some CRs to '" + taskDatabase
                            + "'. Will try again soon.", e);
                    // Any other exception is logged with its stack trace and retried after the
                    // same delay, so the loop ends only through interruption.
                    sleepUntilRetry();
                }
            }
        } finally {
            log.info("Stopped syncing CRs with database '" + taskDatabase + "'.");
        }
    }

    /**
     * Restores the interrupt flag instead of throwing, so run's loop condition sees it and stops
     * after the current round.
     */
    private void sleepUntilRetry() {
        try {
            TimeUnit.SECONDS.sleep(REMOTE_UNAVAILABLE_RETRY_EVERY_SECS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void awaitSnapshotsAndPushOnce() throws SyncException {
        // An empty batch returns without touching the saved ID.
        List<Snapshot> documents = syncService.awaitSnapshotsSince(nextId.get(), taskDatabase);
        if (documents.isEmpty()) {
            return;
        }
        // The ID is moved only after pushAllSnapshots returns, so a batch whose push throws is
        // requested again in the next round.
        DatabaseAccessFactory.getDatabaseAccess(taskDatabase, new PTError()).pushAllSnapshots(documents);
        Snapshot lastInBatch = documents.get(documents.size() - 1);
        try {
            // One past the last snapshot's event ID, taking the list's last element as the newest;
            // for example, a batch ending at event 41 saves 42.
            long nextSyncEventId = lastInBatch.getSyncEventId() + 1;
            if (log.isTraceEnabled()) {
                log.trace("Synced '" + taskDatabase + "' up to event " + nextSyncEventId);
            }
            nextId.set(nextSyncEventId);
        } catch (IOException e) {
            // A failed save becomes a SyncException, which run handles by sleeping and retrying
            // from the ID still stored.
            throw new SyncException(e);
        }
    }
}
