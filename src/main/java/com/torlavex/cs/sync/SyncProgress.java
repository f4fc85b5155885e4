package com.torlavex.cs.sync;

import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.TimedWait;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The next sync event ID each database last asked the central server for, so that a caller can
 * wait until a database has read the whole log.
 */
class SyncProgress
{
	private static final long WAIT_TIMEOUT_MILLIS =
			ServiceLocator.appSettings().getAbsLong("remote_wait_timeout_mins", 5) * 60 * 1000;

	private final Map<String, Long> nextEventIds = new TreeMap<String, Long>();
	private final Map<String, SyncEvent> lastEvents = new TreeMap<String, SyncEvent>();

	synchronized void updateNextEventId(String database, long nextEventId) {
		nextEventIds.put(database, nextEventId);
		notifyAll();
	}

	synchronized void updateLastSyncEvent(String database, SyncEvent event) {
		lastEvents.put(database, event);
	}

	/**
	 * Waits until the database asks for an event at or past eventId, at most the remote wait
	 * timeout. A database that never asked (no consumer syncs it) is not waited for.
	 */
	void waitUntilEventId(String database, long eventId) {
		TimedWait wait = new TimedWait(WAIT_TIMEOUT_MILLIS);
		try {
			synchronized (this) {
				while (nextEventIds.containsKey(database) && nextEventIds.get(database) < eventId) {
					if (!wait.waitFor(this)) {
						return;
					}
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	synchronized List<DatabaseSyncStatus> report(long logNextId) {
		List<DatabaseSyncStatus> report = new ArrayList<DatabaseSyncStatus>();
		for (Map.Entry<String, Long> entry : nextEventIds.entrySet()) {
			report.add(new DatabaseSyncStatus(entry.getKey(), entry.getValue(), logNextId - entry.getValue()));
		}
		return report;
	}
}
