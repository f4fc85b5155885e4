/*
 * Starts and stops one sync consumer task per task database, in response to online, offline and
 * relationships-deleted events from a database broadcaster. start registers this object as a
 * listener, and stop unregisters it and shuts the thread pool down. Running tasks are kept in the
 * workers map, keyed by the trimmed database name, and every access to that map holds lockWorkers.
 * Each consumer is built around a next-id file under syncLogDir/task_databases. That file is
 * deleted only when a database's relationships are deleted. The central CR database never gets a
 * consumer.
 */
package com.torlavex.cs.sync.consume;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.session.DatabaseBroadcaster;
import com.torlavex.cs.session.DatabaseListener;
import com.torlavex.cs.session.NamedThreadFactory;
import com.torlavex.cs.sync.SavedId;
import com.torlavex.cs.util.PTUtility;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

@Version("@(#) %full_filespec: SyncEventConsumers.java,17:java:W#2 %")
public class SyncEventConsumers implements DatabaseListener {

	private static final Logger log =
		Logger.getLogger(SyncEventConsumers.class);

	/**
	 * A cached pool starts a new thread for each submitted consumer when none is idle, and
	 * shutdownNow in stop interrupts those threads.
	 */
	private final ExecutorService threads =
		Executors.newCachedThreadPool(new NamedThreadFactory("Sync Event Consumer"));

	// synchronize on this any access to workers
	private final Object lockWorkers = new Object();
	
	// active sync runners - only synchronize on this access (see above)
	final Map<String, Future<?>> workers =
		new HashMap<String, Future<?>>();

	private final File syncLogDir;
	private final DatabaseBroadcaster notifier;
	private final GhostCrUpdater updater;

	public SyncEventConsumers(
		DatabaseBroadcaster notifier, File syncLogDir, GhostCrUpdater updater)
	{
		this.notifier = notifier;
		this.syncLogDir = syncLogDir;
		this.updater = updater;
	}

	/**
	 * Wires the session pool in as the broadcaster, and takes the sync log directory from
	 * PTUtility.
	 */
	public static SyncEventConsumers forCentralOrRemoteServer() {
		return new SyncEventConsumers(
			PTUtility.getSessionTable().getSessionPool(),
			PTUtility.getSyncLogDir(), new GhostCrUpdater());
	}

	public void start() {
		log.info("Syncing change requests with central server...");
		this.notifier.addDatabaseListener(this);
	}

	public void stop() {
		log.info("Stopping change request syncing...");
		this.notifier.removeDatabaseListener(this);
		// Running consumers are interrupted before the map is cleared, so no entry outlives the
		// pool that ran it.
		this.threads.shutdownNow();
		synchronized (this.lockWorkers) {
			this.workers.clear();
		}
		try {
			// The wait is capped at 10 seconds, and the boolean result is ignored, so the info
			// line is logged whether or not every task has finished.
			this.threads.awaitTermination(10, TimeUnit.SECONDS);
			log.info("Stopped change request syncing.");
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller can still see that it was interrupted.
			Thread.currentThread().interrupt();
		}
	}

	public void databaseOffline(String database) {
		removeDatabase(database, false);
	}

	/**
	 * Keys are trimmed, so " db1 " and "db1" name the same worker. Any failure is logged rather
	 * than thrown to the broadcaster.
	 */
	private void removeDatabase(String database, boolean deleteRelationships) {
		String dbNoWs = database.trim();
		try {
			synchronized (this.lockWorkers) {
				// The entry is removed before it is cancelled, so a later databaseOnline sees no
				// worker and submits a new one.
				Future<?> worker = this.workers.remove(dbNoWs);
				if (worker != null) {
					// This runs while lockWorkers is held, so a concurrent databaseOnline or
					// activeDatabases call for any database blocks until it returns.
					cancelAndWait(worker, 10, TimeUnit.SECONDS);
				}

				if (deleteRelationships) {
					File f = getNextIdFile(dbNoWs);
					// A file that does not exist needs no work. Only a delete that fails is
					// logged.
					if (f.exists() && !f.delete()) {
						String message =
							"Could not remove all task relationships " +
								"for '" + dbNoWs + "'. Resync all CRs, " +
								"or manually delete the file '" + f + "'.";
						log.error(message);
					}
				}
			}
		} catch (Exception e) {
			log.error("Could not stop syncing CRs to '" + dbNoWs + "'.", e);
		}
	}

	/**
	 * cancel(true) interrupts the task if it is running. Any exception from get is swallowed,
	 * including the CancellationException that a cancelled future gives and a timeout.
	 */
	private static void cancelAndWait(
		Future<?> worker, long timeout, TimeUnit unit)
	{
		worker.cancel(true);
		try {
			worker.get(timeout, unit);
		} catch (Exception ignored) {
		}
	}

	public void databaseRelationshipsDeleted(String database) {
		removeDatabase(database, true);
	}

	public void databaseOnline(String database) {
		// The comparison uses the raw name, before the trim below.
		if (isCcrdb(database)) return;

		String dbNoWs = database.trim();
		synchronized (this.lockWorkers) {
			Future<?> worker = this.workers.get(dbNoWs);
			// A live worker is kept. A worker that has finished, failed or been cancelled is
			// replaced by a new submission.
			if (worker != null && !worker.isDone()) return;

			try {
				// If building the consumer throws IOException, no entry is stored, so the next
				// online event for this database tries again.
				workers.put(
					dbNoWs, this.threads.submit(newDatabaseConsumer(dbNoWs)));
			} catch (IOException e) {
				log.error("Could not start synchronizing change requests " +
					"for '" + dbNoWs + "'. Will try again later.", e);
			}
		}
	}

	private boolean isCcrdb(String database) {
		String ccr =
			PTUtility.getSystemData().getCentralCrDatabase();
		// When no central CR database is configured, no database is excluded.
		return ccr == null ? false : ccr.equals(database);
	}

	Set<String> activeDatabases() {
		synchronized (this.lockWorkers) {
			// Returns a copy made under the lock, so callers can iterate it without holding
			// lockWorkers.
			return new HashSet<String>(this.workers.keySet());
		}
	}

	/**
	 * URL-encodes the name as UTF-8 so it can be used as a file name, for example "my db/x"
	 * becomes "my+db%2Fx". UTF-8 support is required on every Java platform.
	 */
	public static String legalFilename(String fname) {
		try {
			return URLEncoder.encode(fname, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Each consumer shares the single updater, and gets a SavedId backed by that database's
	 * next-id file.
	 */
	PerDatabaseConsumer newDatabaseConsumer(String database)
		throws IOException
	{
		return new PerDatabaseConsumer(
			database, this.updater, new SavedId(getNextIdFile(database)));
	}

	private File getNextIdFile(String database) {
		File taskdbSaveDir = new File(syncLogDir, "task_databases");
		// The mkdirs result is ignored, and a directory that already exists is fine. For example,
		// database "prod" maps to syncLogDir/task_databases/prod.next_id.
		taskdbSaveDir.mkdirs();
		return new File(taskdbSaveDir, legalFilename(database) + ".next_id");
	}
}
