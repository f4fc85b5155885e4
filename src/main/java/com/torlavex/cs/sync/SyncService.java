/*
 * Records CR ids as events in a sync log and hands each consuming database the snapshots for
 * events after a given event id. Ids enter through sync, syncStaleTasks or syncAll. Every write is
 * made while holding the syncLog monitor and ends with notifyAll, which wakes awaitSnapshotsSince;
 * that method blocks on the same monitor until events appear or a timeout passes. The matching
 * snapshots come from the snapshot buffer, which start runs on the single background thread, and
 * are then filtered down to CRs modifiable in the central database. Per-database progress is
 * recorded so that waitUntilCurrent and reportStatus can compare it with the log's next id.
 */
package com.torlavex.cs.sync;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.api.ChangeRequest;
import com.torlavex.cs.api.SyntaxException;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.dbaccess.AccentApi;
import com.torlavex.cs.dbaccess.RelationshipApi;
import com.torlavex.cs.internal.api.ApiUtils;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.ldap.TDSService;
import com.torlavex.cs.request.LongRequest;
import com.torlavex.cs.request.RequestTracker;
import com.torlavex.cs.session.NamedThreadFactory;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.AlphanumComparator;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.JApiCSQuery;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.TimedWait;
import com.torlavex.cs.wslet.PTLoadData;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

@Version("@(#) %full_filespec: SyncService.java,42.1.2:java:W#1 %")
public class SyncService
{

	private static final Logger log = Logger.getLogger(SyncService.class);

	/**
	 * The setting is read in minutes with a default of 5 and converted to milliseconds, so the
	 * default is 5 * 60 * 1000 = 300000.
	 */
	private static final long WAIT_TIMEOUT_MILLIS =
			ServiceLocator.appSettings().getAbsLong("remote_wait_timeout_mins", 5) * 60 * 1000;

	private static final String EXTRA_ATTRIBUTES = "ghost_cr.extra_attributes";

	/**
	 * Only one thread exists; it runs the snapshot buffer handed over by start, and shutdownNow in
	 * stop interrupts it.
	 */
	private final ExecutorService threads =
			Executors.newSingleThreadExecutor(new NamedThreadFactory("Sync Service"));

	private final SnapshotBuffer snapshotBuffer;
	private final SyncProgress progress = new SyncProgress();
	private final SyncLog syncLog;
	private final AccentApi accent;

	/**
	 * Volatile so that a value cached by one thread is seen by the others; it stays null until a
	 * lookup succeeds, so a failed lookup is retried on the next call.
	 */
	private volatile String cachedCentralId;

	/**
	 * Package-private so the collaborators can be supplied directly; forCentralServer builds the
	 * standard set from a data directory.
	 */
	SyncService(SyncLog syncLog, SnapshotBuffer snapshotBuffer, AccentApi accent) {
		this.syncLog = syncLog;
		this.snapshotBuffer = snapshotBuffer;
		this.accent = accent;
	}

	public static SyncService forCentralServer(File dataDirectory) {
		SyncLog syncLog = SyncLog.forDirectory(dataDirectory);
		SnapshotBuffer snapBuffer = SnapshotBuffer.forCentralServer();
		AccentApi accent = new AccentApi();
		return new SyncService(syncLog, snapBuffer, accent);
	}

	public void start() {
		log.info("Starting sync service...");
		threads.execute(snapshotBuffer);
	}

	public void stop() {
		log.info("Stopping sync service...");
		// The buffer thread is interrupted first, and the log is then closed under its own
		// monitor, so no sync or wait holding that monitor is using it at the moment it closes.
		threads.shutdownNow();
		synchronized (syncLog) {
			syncLog.close();
			log.info("Closed sync event log.");
		}
		log.info("Sync service has stopped.");
	}

	/**
	 * For each task number, looks up the CRs linked through has_associated_task and collects their
	 * problem_number values into a set, so a CR shared by several tasks is queued only once. A
	 * failed lookup skips only that task, and all collected ids go to a single sync call.
	 */
	public void syncStaleTasks(List<String> taskNumbers) throws SyncException {
		UserInfo admin = getChangeAdmin();
		PTError e = new PTError();
		RelationshipApi relationshipApi = new RelationshipApi(admin, e);
		Set<String> crids = Generic.hashSet();
		for (String taskNumber : taskNumbers) {
			FormData relationships = new FormData();
			relationships.addAttribute(new FormAttribute("problem_number"));
			if (!relationshipApi.lookupRelationship(admin.getToken(), relationships,
					"has_associated_task", 62, "task_number", taskNumber, Integer.MAX_VALUE))
			{
				continue;
			}
			for (FormItem item :
					Collections.list(relationships.<FormItem>enumValues())) {
				crids.add(item.getAttribute("problem_number").getValue());
			}
		}
		sync(crids);
	}

	/**
	 * Throws SyncException when the central CR database is offline, before any admin session is
	 * activated.
	 */
	UserInfo getChangeAdmin() throws SyncException {
		String centralDatabase = PTUtility.getSystemData().getCentralCrDatabase();
		if (!ServiceLocator.databaseInfoProvider().isDatabaseOnline(centralDatabase)) {
			throw new SyncException(PTUtility.getSystemData()
					.getResourceString("cannotPerformSyncingForX", centralDatabase));
		}
		return ApiUtils.activateUser(new CcmApi().activateDatabaseAdmin(centralDatabase));
	}

	/**
	 * Combines the CRs that exist with numbered ids that may have been deleted, then sorts them in
	 * reverse alphanumeric order so that higher numbers are logged first; for example, an id
	 * ending in 10 comes before one ending in 9, where plain text order would put it after.
	 */
	public void syncAll() throws SyncException {
		log.info("Resyncing all CRs. Finding CRs to sync. This may take a while...");
		Set<String> crids = Generic.hashSet();
		crids.addAll(getAllExistingCrids());
		crids.addAll(guessDeletedCrids());
		List<String> sortedBackwardsCrids = Generic.arrayList(crids);
		Collections.sort(sortedBackwardsCrids, Collections.reverseOrder(new AlphanumComparator()));
		log.info("Resyncing all CRs. Updating sync log with all CRs...");
		sync(sortedBackwardsCrids);
		log.info("Resyncing all CRs. All ghost CRs are now being updated.");
	}

	/**
	 * Builds an id for each number from 1 up to, but not including, the next CR number, as dbid +
	 * delimiter + number; a next number of 4 gives ids ending in 1, 2 and 3. It returns without
	 * adding ids when the number is negative or when the central name, dbid or delimiter is null.
	 */
	private List<String> guessDeletedCrids() throws SyncException {
		int highestCrNum = accent.getNextCrNumber(getChangeAdmin());
		if (highestCrNum < 0) {
			return Collections.emptyList();
		}
		List<String> dcmCrids = Generic.arrayList(highestCrNum);
		String centralDb = PTUtility.getSystemData().getCentralCrDatabase();
		if (centralDb == null) {
			return dcmCrids;
		}
		DatabaseEntry poolEntry =
				ServiceLocator.databaseInfoProvider().getDatabase(centralDb);
		String dbid = poolEntry.getDbid();
		String dcmDelim = poolEntry.getDcmDelimiter();

		if (dbid == null || dcmDelim == null) {
			return dcmCrids;
		}

		for (int i = 1; i < highestCrNum; i++) {
			dcmCrids.add(dbid + dcmDelim + i);
		}
		return dcmCrids;
	}

	/**
	 * Takes the fast CV query when PTLoadData.canMigrate allows it. Otherwise it queries every CR
	 * with an empty query string; a SyntaxException gives an empty list, so syncAll still goes on
	 * with the guessed ids.
	 */
	private List<String> getAllExistingCrids() throws SyncException {
		UserInfo admin = getChangeAdmin();
		if (PTLoadData.canMigrate(admin.getToken())) {
			return getAllExistingCridsFast(admin);
		}
		try {
			ChangeRequest[] requests = ServiceLocator.changeTriggerApi()
					.query(admin.getToken(), "", new String[0]);
			List<String> crids = Generic.arrayList(requests.length);
			for (ChangeRequest r : requests) {
				crids.add(r.getCrid());
			}
			return crids;
		} catch (SyntaxException e) {
			log.warn("Resync was unable to query for all CRs. Some CRs may not get synced.", e);
			return Collections.emptyList();
		}
	}

	/**
	 * Queries every CV of type problem and throws ChangeRuntimeException on a fatal error. The CVs
	 * are then converted to CR ids in slices of at most 5000 per accentApi call. The request is
	 * registered with the tracker and ended in finally on every path.
	 */
	private static List<String> getAllExistingCridsFast(UserInfo admin)
	{
		PTError e = new PTError();
		ChangeApi changeApi = new ChangeApi(e);
		LongRequest request = RequestTracker.instance().beginRequest(admin, "All CRs query");
		try {
			JApiCSQuery query =
					changeApi.ccmCRCVQuery(request, "cvtype='problem'");
			query.interrogateErrorResults(e, false);
			if (e.isFatalError()) {
				throw new ChangeRuntimeException(e.getMessage());
			}

			CV[] cvs = query.ret_cvs.getValue();
			List<CV> crs = Arrays.asList(cvs);
			List<String> crids = Generic.arrayList(cvs.length);
			for (List<CV> crSlice : TDSService.slice(crs, 5000)) {
				crids.addAll(ServiceLocator.accentApi().getCrids(admin, crSlice));
			}
			return crids;
		} catch (CcmApiException e1) {
			throw new ChangeRuntimeException(e1);
		} finally {
			RequestTracker.instance().endRequest(request);
		}
	}

	public void sync(String crid) {
		sync(Collections.singleton(crid));
	}

	/**
	 * Each id is trimmed and saved as an event. A failed save is logged and skipped, and the
	 * remaining ids are still saved. notifyAll sits in finally, so waiters are woken even when an
	 * unchecked exception ends the loop early.
	 */
	public void sync(Collection<String> crids) {
		synchronized (syncLog) {
			try {
				for (String crid : crids) {
					try {
						syncLog.saveEvent(crid.trim());
					} catch (IOException e) {
						log.warn("Could not notify remote servers of change to CR " + crid);
						log.debug("Failed to save sync event", e);
					}
				}
			} finally {
				syncLog.notifyAll();
			}
		}
	}

	/**
	 * Only wakes every thread waiting in awaitSnapshotsSince, so each one checks the log again.
	 */
	public void removedRemoteServer() {
		synchronized (syncLog) {
			syncLog.notifyAll();
		}
	}

	/**
	 * First records the id this database asked for. It then reads events from that id under the
	 * syncLog monitor and, while none exist, waits on the monitor until notified or until the
	 * timeout, when waitFor returns false and an empty list is returned. The last event found is
	 * recorded as progress, and the snapshots are awaited for up to 600 seconds outside the
	 * monitor, so writers are not blocked meanwhile.
	 */
	public List<Snapshot> awaitSnapshotsSince(long nextSyncEventId, String forDatabase)
			throws SyncException
	{
		progress.updateNextEventId(forDatabase, nextSyncEventId);

		List<Snapshot> snapshots = Collections.emptyList();
		TimedWait waiter = new TimedWait(WAIT_TIMEOUT_MILLIS);
		try {
			List<SyncEvent> events;
			synchronized (syncLog) {
				do {
					events = syncLog.getEventsSince(nextSyncEventId);
					if (!events.isEmpty()) {
						break;
					}
				} while (waiter.waitFor(syncLog));
				// Timed out without any new events
				if (events.isEmpty()) {
					return Collections.emptyList();
				}
			}
			SyncEvent event = events.get(events.size() - 1);
			progress.updateLastSyncEvent(forDatabase, event);
			snapshots = snapshotBuffer.awaitSnapshots(events, 600, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// The interrupt flag is restored and snapshots keeps its empty value, so the empty
			// list passes through the filter unchanged.
			Thread.currentThread().interrupt();
		}

		snapshots = filterNonCentralSnaps(snapshots);
		return snapshots;
	}

	/**
	 * Any exception from the lookup is swallowed and leaves the cache null; a null central name
	 * also returns null without caching.
	 */
	private String getCentralDatabaseId() {
		if (cachedCentralId == null) {
			try {
				String central = PTUtility.getSystemData().getCentralCrDatabase();
				if (central == null) {
					return null;
				}
				cachedCentralId = PTUtility.getSessionTable().getPoolFor(central).getDcmId();
			} catch (Exception ignored) {}
		}
		return cachedCentralId;
	}

	/**
	 * Keeps snapshots modifiable in the central database, plus deleted ones whose modifiable value
	 * is null or empty. If the central id is unknown, nothing is returned and the events are not
	 * skipped. If every snapshot is filtered out, ResetNextIdException carries the last event id
	 * plus one (41 gives 42), so the consumer moves past these events rather than asking for them
	 * again.
	 */
	private List<Snapshot> filterNonCentralSnaps(List<Snapshot> snaps) {
		if (snaps.isEmpty()) {
			return snaps;
		}

		String centralDatabase = getCentralDatabaseId();
		if (centralDatabase == null) {
			log.warn("Unable to sync some CRs. The central database DBID is not set yet.");
			return Collections.emptyList();
		}

		List<Snapshot> snapsToSync = Generic.arrayList(snaps.size());
		for (Snapshot snap : snaps) {
			if ((snap.isDeleted() && PTUtility.isNullOrEmpty(snap.getModifiableIn()))
					|| centralDatabase.equals(snap.getModifiableIn()))
			{
				snapsToSync.add(snap);
			} else if (log.isDebugEnabled()) {
				log.debug("Skipping sync of CR " + snap.getCrid() + "; only modifiable in '" +
							snap.getModifiableIn() + "'.");
			}
		}

		if (!snapsToSync.isEmpty()) {
			return snapsToSync;
		}

		Snapshot skip = snaps.get(snaps.size() - 1);
		throw new ResetNextIdException(skip.getSyncEventId() + 1);
	}

	/**
	 * Does nothing except on a central server. The next id is captured once, under the monitor,
	 * and the call blocks until progress for lookingAt reaches that id; events logged later are
	 * not waited for.
	 */
	public void waitUntilCurrent(String lookingAt) {
		if (!ServiceLocator.getServerTypeService().isCentralServer()) {
			return;
		}
		long lastEventId;
		synchronized (syncLog) {
			lastEventId = syncLog.peekNextId();
		}
		progress.waitUntilEventId(lookingAt, lastEventId);
	}

	public List<DatabaseSyncStatus> reportStatus() {
		synchronized (syncLog) {
			return progress.report(syncLog.peekNextId());
		}
	}

	public List<String> getExtraAttributes() {
		// Falls back to an empty list when nothing has been stored under the key.
		return ServiceLocator.syncSettings().getStrings(EXTRA_ATTRIBUTES, Collections.EMPTY_LIST);
	}

	/**
	 * Returns the configured extra attributes minus those in Snapshot.BUILT_IN, keeping their
	 * order.
	 */
	public List<String> getNonBuiltInExtraAttributes() {
		List<String> extras = getExtraAttributes();
		List<String> nonBuiltin = Generic.arrayList(extras.size());
		for (String s : extras) {
			if (!Snapshot.BUILT_IN.contains(s)) {
				nonBuiltin.add(s);
			}
		}
		return nonBuiltin;
	}

	public void setExtraAttributes(Collection<String> attributes) {
		ServiceLocator.syncSettings().putStrings(EXTRA_ATTRIBUTES, attributes);
	}

}
