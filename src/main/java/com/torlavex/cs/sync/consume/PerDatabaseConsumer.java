/*
 * Runs one loop per database that fetches snapshots newer than a saved event id, applies them to
 * ghost CRs and then saves the id after the last one applied. On a remote server the snapshots
 * come from the central server over a remote connection; on the central server they come from the
 * local SyncService. The loop runs while the thread is not interrupted and the database has pool
 * sessions. Each kind of failure maps to its own retry behaviour: an immediate retry, a fixed
 * sleep, or an exit.
 */
package com.torlavex.cs.sync.consume;

import com.caucho.hessian.client.HessianRuntimeException;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.config.ServerTypeService;
import com.torlavex.cs.internal.services.CentralNotSetException;
import com.torlavex.cs.internal.services.types.ChangeHessianProxyFactory;
import com.torlavex.cs.session.CmSessionTable;
import com.torlavex.cs.sync.ResetNextIdException;
import com.torlavex.cs.sync.SavedId;
import com.torlavex.cs.sync.Snapshot;
import com.torlavex.cs.sync.SyncException;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

@Version("@(#) %full_filespec: PerDatabaseConsumer.java,33:java:W#1 %")
class PerDatabaseConsumer implements Runnable
{

	private static final Logger log = Logger.getLogger(PerDatabaseConsumer.class);

	/**
	 * Seconds to sleep before a retry, 120 by default.
	 */
	private static final long CENTRAL_UNAVAILABLE_RETRY_EVERY_SECS =
			ServiceLocator.appSettings().getAbsLong("central_unavailable.retry_every_secs", 120);

	private final String database;
	private final SavedId nextId;
	private final GhostCrUpdater updater;

	public PerDatabaseConsumer(String database, GhostCrUpdater updater, SavedId nextId) {
		this.database = database;
		this.nextId = nextId;
		this.updater = updater;
	}

	@Override
	public void run()
	{
		// Ensures the unavailable message is logged once per outage and the reconnect message once
		// on recovery.
		boolean waitingOnCentral = false;

		log.info("Syncing CRs for '" + database + "'...");
		while (!Thread.currentThread().isInterrupted() && isOnline()) {
			try {
				awaitSnapshotsAndUpdate();
				if (waitingOnCentral) {
					log.info("Reconnected '" + database + "' to central server.");
					waitingOnCentral = false;
				}

			} catch (ResetNextIdException e) {
				try {
					nextId.set(e.getNewNextId());
				} catch (IOException e2) {
					log.error("Could not save the ID of the most recently synced CR. " +
							"Will retry soon... ", e2);
				}

			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;

			} catch (HessianRuntimeException e) {

				if (!waitingOnCentral) {
					log.warn("Central server unavailable to '" +
							database + "'. Will try again soon...");
				}
				waitingOnCentral = true;

				// A socket timeout retries at once without sleeping; other remote errors wait for
				// the retry interval.
				if (ChangeHessianProxyFactory.isSocketTimeoutException(e)) {
					log.warn("Socket timed out waiting for central CRs.");
				} else {
					sleepUntilRetry();
				}

			} catch (CentralNotSetException e) {

				if (!waitingOnCentral) {
					log.info("Central server not set. Database '"+database+"' will connect once set.");
				}
				waitingOnCentral = true;
				sleepUntilRetry();

			} catch (Exception e) {
				log.warn("Could not sync CRs to '" +
						database + "'. Will try again soon...");
				sleepUntilRetry();

			} catch (Throwable t) {
				log.error("Unexpected error while syncing CRs to '" + database + "'.", t);
				break;
			}
		}
		// The saved id is closed once the loop ends for any reason; finalize closes it as well.
		nextId.close();
		log.info("Stopped syncing CRs for '" + database + "'.");
	}

	/**
	 * False when there is no session table, when the database's pool is empty or when the lookup
	 * throws.
	 */
	private boolean isOnline() {
		try {
			CmSessionTable sessionTable = PTUtility.getSessionTable();
			if (sessionTable == null) {
				return false;
			}
			return sessionTable.getPoolFor(database).size() > 0;
		} catch (Exception e) {
			log.error("Could not get online status of '" + database + "'.", e);
			return false;
		}
	}

	@Override
	protected void finalize() throws Throwable
	{
		nextId.close();
	}

	/**
	 * Restores the interrupt flag, so the loop condition stops the consumer after an interrupted
	 * sleep.
	 */
	private static void sleepUntilRetry() {
		try {
			TimeUnit.SECONDS.sleep(CENTRAL_UNAVAILABLE_RETRY_EVERY_SECS);
		} catch (InterruptedException e1) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * The id is saved only after updateGhostCrs returns, as the last snapshot's event id plus one
	 * (57 gives 58). If the update throws, the id stays put and the same snapshots are requested
	 * again.
	 */
	void awaitSnapshotsAndUpdate() throws InterruptedException, SyncException {
		List<Snapshot> snaps = awaitSnapshots();
		if (Thread.currentThread().isInterrupted()) {
			return;
		}

		if (snaps.isEmpty()) {
			return;
		}

		updater.updateGhostCrs(snaps, database);

		try {
			Snapshot last = snaps.get(snaps.size() - 1);
			nextId.set(last.getSyncEventId() + 1);
		} catch (IOException e) {
			log.error("Could not save the ID of the most recently updated CR. " +
					"Will retry soon... ", e);
		}
	}

	private List<Snapshot> awaitSnapshots() throws InterruptedException, SyncException {
		ServerTypeService serverType = ServiceLocator.getServerTypeService();
		if (serverType.isRemoteServer()) {
			return ServiceLocator.centralServerFactory()
					.connectToDefault().awaitSnapshotsSince(nextId.get(), database);
		} else if (serverType.isCentralServer()) {
			return ServiceLocator.syncService().awaitSnapshotsSince(nextId.get(), database);
		} else {
			throw new IllegalStateException("Running snapshot consumer in standalone server!");
		}
	}

}
