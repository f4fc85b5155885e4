/*
 * Runs a periodic check for stale ghost CR relationships on one named background thread. On a
 * central server each pass also syncs stale CRs. For every online local database other than the
 * central CR database, each pass syncs stale tasks. The period comes from stale.run_every_mins, 30
 * by default, and SleepAid lets detectNow end a sleep early while pause holds the thread asleep.
 */
package com.torlavex.cs.sync.consume;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.session.NamedThreadFactory;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.date.DateUtils;

import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

@Version("@(#) %full_filespec: StaleDetector.java,15:java:W#1 %")
public class StaleDetector
{

	private static final Logger log = Logger.getLogger(StaleDetector.class);

	private static final long SLEEP_TIME_MINS =
			ServiceLocator.syncSettings().getAbsLong("stale.run_every_mins", 30);

	private final ExecutorService thread =
			Executors.newSingleThreadExecutor(new NamedThreadFactory("Stale Relationship Detector"));

	private final StaleTasks missedTasks = new StaleTasks();
	private final StaleChangeRequests staleCrs = new StaleChangeRequests();
	private final boolean isCentral;

	StaleDetector(boolean isCentral) {
		this.isCentral = isCentral;
	}

	public static StaleDetector forCentralServer() {
		return new StaleDetector(true);
	}

	public static StaleDetector forRemoteServer() {
		return new StaleDetector(false);
	}

	public void start() {
		thread.execute(new Runnable() {
			@Override
			public void run() {
				runDetector();
			}
		});
	}

	public void stop() {
		thread.shutdownNow();
	}

	private final SleepAid sleepAid = new SleepAid();

	/**
	 * Wake up the sleep so that stale items can be detected immediately.
	 */
	public void detectNow() {
		sleepAid.forceAwake();
	}

	/**
	 * Stay asleep or wake up and resume work.
	 */
	public void pause(boolean asleep) {
		sleepAid.stayAsleep(asleep);
	}

	private void runDetector()
	{
		log.info("Checking for stale ghost CRs every " + SLEEP_TIME_MINS + " minutes.");
		try {
			while (!Thread.currentThread().isInterrupted()) {
				try {
					// The deadline is set before detectOnce runs, so detection time comes out of
					// the sleep: with a 30-minute period and 5 minutes of work the sleep is 25
					// minutes, and a pass longer than the period gives 0.
					long when = System.currentTimeMillis() + DateUtils.minToMs(SLEEP_TIME_MINS);
					detectOnce();
					long sleepFor = Math.max(0, when - System.currentTimeMillis());
					sleepAid.sleepFor(sleepFor, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e){
					Thread.currentThread().interrupt();
					break;
				} catch (Throwable t) {
					log.error("Unexpected error while checking for stale ghost CRs.", t);
					Thread.sleep(120000);
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		log.info("Stopped checking for stale ghost CRs.");
	}

	private void detectOnce() {
		if (isCentral) {
			log.debug("Checking stale CRs...");
			staleCrs.syncStaleChangeRequests();
		}

		for (String database : getLocalTaskDatabases()) {
			log.debug("Checking stale task relationships in '" + database + "'...");
			missedTasks.syncStaleTasks(database);
		}
	}

	/**
	 * The scan starts over whenever a ConcurrentModificationException is thrown, and returns only
	 * once it completes. Offline databases and the one named as central CR database are left out.
	 */
	private static List<String> getLocalTaskDatabases() {
		while (true) {
			try {
				List<DatabaseEntry> databases = ServiceLocator.databaseInfoProvider().getAllLocalDatabases();
				List<String> crDatabases = Generic.arrayList(databases.size());
				for (DatabaseEntry database : databases) {
					if (!database.isOnline()) {
						continue;
					}
					if (database.getName().equals(PTUtility.getSystemData().getCentralCrDatabase())) {
						continue;
					}
					crDatabases.add(database.getName());
				}
				return crDatabases;
			} catch (ConcurrentModificationException ignored) {}
		}
	}

}
