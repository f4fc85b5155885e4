package com.torlavex.cs.sync;

import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.internal.api.ApiUtils;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/**
 * Loads the snapshots of the central CRs named by sync events. Requests are queued and served
 * one after the other by the thread that runs this buffer, so the central database is read by
 * one thread however many databases wait for CRs.
 */
class SnapshotBuffer implements Runnable
{
	private static final Logger log = Logger.getLogger(SnapshotBuffer.class);

	private final BlockingQueue<FutureTask<List<Snapshot>>> requests =
			new LinkedBlockingQueue<FutureTask<List<Snapshot>>>();

	static SnapshotBuffer forCentralServer() {
		return new SnapshotBuffer();
	}

	public void run() {
		try {
			while (!Thread.currentThread().isInterrupted()) {
				requests.take().run();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * The snapshots of the events' CRs, in event order, each carrying its event's ID. Gives an
	 * empty list when they are not loaded within the timeout.
	 */
	List<Snapshot> awaitSnapshots(final List<SyncEvent> events, long timeout, TimeUnit unit)
			throws InterruptedException, SyncException
	{
		FutureTask<List<Snapshot>> request = new FutureTask<List<Snapshot>>(new Callable<List<Snapshot>>() {
			public List<Snapshot> call() {
				return loadSnapshots(events);
			}
		});
		requests.put(request);
		try {
			return request.get(timeout, unit);
		} catch (ExecutionException e) {
			throw new SyncException(e.getCause());
		} catch (TimeoutException e) {
			log.warn("Timed out loading " + events.size() + " CR snapshots.");
			request.cancel(false);
			return Collections.emptyList();
		}
	}

	private static List<Snapshot> loadSnapshots(List<SyncEvent> events) {
		UserInfo admin = ApiUtils.activateUser(new CcmApi().activateDatabaseAdmin(
				PTUtility.getSystemData().getCentralCrDatabase()));
		List<String> extraAttributes = ServiceLocator.syncService().getExtraAttributes();
		List<Snapshot> snapshots = new ArrayList<Snapshot>(events.size());
		for (SyncEvent event : events) {
			Snapshot snapshot = ServiceLocator.accentApi().loadImmediateSnapshot(admin, event.getCrid(), extraAttributes);
			snapshot.setSyncEventId(event.getEventId());
			snapshots.add(snapshot);
		}
		return snapshots;
	}
}
