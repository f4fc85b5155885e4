/*
 * A background thread keeps a full-text search index in step with the change requests ("problem"
 * items) and tasks of each database. Each cycle it checks marker files in the search directory:
 * enabled.tmr, create.tmr, and search.lock, which names the owning server. For each database it
 * runs a stored query that writes changed ids to an "_cr.idx" or "_tsk.idx" list file, then
 * consumes those lists 100 ids at a time, loads attributes in bulk and passes SearchItem arrays to
 * SearchIndex. Blocks that fail go to "_cr.redo" or "_tsk.redo" files, which the second loop of
 * each cycle merges back into the lists after the timer sleep. Per-database query times persist in
 * searchInformation.dat through searchIndexInfo. Other threads steer the loop through volatile
 * flags and interrupt(), which cuts any of its sleeps short.
 */
package com.torlavex.cs.search;

import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.api.TokenException;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.dbaccess.DatabaseAccessFactory;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.util.PTDebug;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.date.CsDateFormat;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Start it with start(). The public setters and request methods are called from other threads,
 * which is why the flags they share with the loop are volatile.
 */
public class SearchIndexerThread extends Thread {
	final static Logger log = Logger.getLogger(SearchIndexerThread.class);

	private final static String CreateTmr = "create.tmr";
	private final static String EnabledTmr = "enabled.tmr";

	private final static String CreateCRQuery = "search_tool_create_cr_query";
	private final static String UpdateCRQuery = "search_tool_update_cr_query";
	private final static String CreateTskQuery = "search_tool_create_tsk_query";
	private final static String UpdateTskQuery = "search_tool_update_tsk_query";

	private final static String SEARCH_INFORMATION = "searchInformation.dat";
	private final static String CR_IDX = "_cr.idx";
	private final static String CR_REDO = "_cr.redo";
	private final static String TSK_IDX = "_tsk.idx";
	private final static String TSK_REDO = "_tsk.redo";
	private final static String SEARCH_LOCK = "search.lock";

	/**
	 * True only while SearchIndex.doIndex and the trimming of the list file run for one block; the
	 * shutdown hook polls it so the process does not exit in the middle of that write.
	 */
	private volatile boolean indexOpen = false;

	/**
	 * Once true, canIndex fails, so every loop stops at its next checkpoint, and the main loop
	 * ends; it is set by the shutdown hook or setStopState.
	 */
	private volatile boolean stopState = false;
	/**
	 * True for the whole of indexDocuments or redoDocuments; UpdateIndex and wakeUpIndexer refuse
	 * to interrupt while it is set.
	 */
	private volatile boolean busyIndexing = false;
	/**
	 * Value reported by getCurrentDatabaseBeingIndexed; it holds a database name during a pass and
	 * is reset to this resource label between passes.
	 */
	private String currentDatabase = PTUtility.getSystemData().getResourceString("lbl00159");
	private volatile boolean pauseIndexing = false;
	/**
	 * Read from PackageInstaller at startup and changed through the setter; while false, canIndex
	 * fails and no block is indexed.
	 */
	private volatile boolean isCRProcessInstalled = false;

	/**
	 * Keys are the CR and task attribute names whose configured data type is 172, built by
	 * getCCMUserAttrs; only containsKey is used, and the values are empty strings.
	 */
	private HashMap ccm_user_attrs = null;
	/**
	 * Rebuilt on every owner cycle as the reportable attributes followed by the searchable ones,
	 * with duplicates kept.
	 */
	private Vector cr_attrs = null;
	private Vector task_attrs = null;

	/**
	 * Set by CreateIndex so that canIndex fails and running work stops; run clears it once it
	 * finds create.tmr missing and starts the rebuild.
	 */
	private volatile boolean recreatePending = false;

	private PTDebug iLog = null;
	private CsDateFormat logDateFormat = new CsDateFormat("HH:mm:ss MM/dd/yyyy");

	/**
	 * Replaced by initSearchIndexInfo at the top of every owner cycle, so any change to it must be
	 * saved with saveSearchIndexInfo before the next cycle or it is lost.
	 */
	private SearchIndexInformation searchIndexInfo;

	/**
	 * Selects which of the three per-database timestamps updateDatabaseTime writes.
	 */
	enum SearchTimes {
		CR_QUERY_TIME, TASK_QUERY_TIME, INDEX_COMPLETE_TIME
	}

	/** Creates a new instance of SearchIndexerThread */
	public SearchIndexerThread() {
		setName("Search Indexer");
	}

	/**
	 * Checked before nearly every step, so a flag changed by another thread stops work at the next
	 * checkpoint rather than at once.
	 */
	private boolean canIndex() {
		if (getStopState()) {
			return false;
		}
		if (getPauseIndexing()) {
			return false;
		}
		if (!isIndexingEnabled()) {
			return false;
		}
		if (!getisCRProcessInstalled()) {
			return false;
		}
		if (recreatePending) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the first reason that blocks CreateIndex, checked in the order stop, pause, no CR
	 * process, or null if none applies. Unlike canIndex it ignores the enabled flag, which
	 * CreateIndex sets itself, and ignores recreatePending, so a repeated create request is
	 * accepted.
	 */
	private String getCanCreateIndexMessage() {
		if (getStopState()) {
			return PTUtility.getSystemData().getResourceString("searchThreadExpiring");
		}
		if (getPauseIndexing()) {
			return PTUtility.getSystemData().getResourceString("searchPaused");
		}
		if (!getisCRProcessInstalled()) {
			return PTUtility.getSystemData().getResourceString("searchNoCRProcess");
		}
		return null;
	}

	public boolean getBusyIndexing() {
		return busyIndexing;
	}

	private void setBusyIndexing(boolean b) {
		busyIndexing = b;
		log("Setting busy indexing: " + busyIndexing + ".");
	}

	private boolean getisCRProcessInstalled() {
		return isCRProcessInstalled;
	}

	public void setisCRProcessInstalled(boolean installed) {
		isCRProcessInstalled = installed;
		log("Setting cr process installed: " + isCRProcessInstalled + ".");
	}

	private boolean getPauseIndexing() {
		return pauseIndexing;
	}

	public void setPauseIndexing(boolean pause) {
		pauseIndexing = pause;
		log("Setting pause indexing: " + pauseIndexing + ".");
	}

	public String getCurrentDatabaseBeingIndexed() {
		return currentDatabase;
	}

	/**
	 * A server that does not own the lock rereads the file on every call, because the owner is the
	 * one writing it. The object is also loaded lazily when it is still null. isSearchOwner()
	 * returns true when no lock file exists.
	 */
	public SearchIndexInformation getSearchIndexInformation() {
		if (!isSearchOwner() || searchIndexInfo == null) {
			initSearchIndexInfo();
		}
		return searchIndexInfo;
	}

	private boolean getStopState() {
		return stopState;
	}

	public void setStopState(boolean reset) {
		stopState = reset;
		log("Setting stop indexing: " + stopState + ".");
	}

	/**
	 * Opens the PTDebug log in the log directory on first use; both log methods call this, so
	 * logging works even before run creates the log.
	 */
	private void createLog() {
		if (iLog == null) {
			iLog = new PTDebug("search.log", "search.old", PTUtility.getLogDir());
		}
	}

	private void log(String s) {
		if (iLog == null) {
			createLog();
		}
		iLog.logMessage(logDateFormat.format(new Date()) + ": " + s);
	}

	private void log(Throwable t) {
		if (iLog == null) {
			createLog();
		}
		iLog.logError(t);
	}

	/**
	 * Override the run() method to tell the thread what to do. Don't call run()
	 * directly. Use start() which will result in run() being called. The thread
	 * ends when the run() method returns.
	 */
	public void run() {
		try {

			// The log is created lazily, so this message is written even on a remote server, and
			// the finally block then logs the stop and closes it.
			if (ServiceLocator.getServerTypeService().isRemoteServer()) {
				log("Search indexer not available on remote servers.");
				return;
			}

			createLog();

			log("Starting indexer thread.");

			/*
			 * let the server finish initializing while we sleep and wait, no
			 * real work to do yet anyway.
			 */
			TimeUnit.SECONDS.sleep(10);

			// The analyzer is set before any index work in this thread.
			SearchIndex.setAnalyzer();

			setisCRProcessInstalled(PackageInstaller.isCRProcessInstalled());

			// At JVM shutdown the hook sets stopState, deletes search.lock if this server owns it,
			// and waits for an in-progress doIndex to finish.
			MyShutdownHook myShutdown = new MyShutdownHook();
			Runtime.getRuntime().addShutdownHook(myShutdown);

			// This first load gives getSearchIndexInformation data before the first owner cycle
			// reloads it.
			initSearchIndexInfo();

			// Each pass waits while paused, disabled or not the owner. It then refreshes the
			// attribute lists, rebuilds the index if create.tmr is missing, queries and indexes
			// every online database, and records the completion time. After the timer sleep it
			// replays the redo lists.
			while (!getStopState()) {
				// While paused it polls every 3 seconds. An interrupt skips the continue and falls
				// through into a full pass; there canIndex blocks every index step, but the
				// completion times are still stored and saved.
				if (getPauseIndexing()) {
					try {
						sleep(3000);
						continue;
					} // check every 3 second when search paused
					catch (InterruptedException e) {
						// we got interrupted, so go on with the checks below
					}
				}

				if (!isIndexingEnabled()) {
					try {
						sleep(300000);
					} // check every 5 mins when disabled
					catch (InterruptedException e) {
						// we got interrupted, so check all over again
					}
					continue;
				}

				// isSearchOwner(true) claims a free lock by writing this server's base URL into
				// search.lock. If another server holds the lock, this one waits a full timer
				// period and checks again.
				if (!isSearchOwner(true)) {
					try {
						sleep(PTUtility.getSystemData().GetSearchIndexTimer());
					} // check again after the configured index timer
					catch (InterruptedException e) {
						// we got interrupted, so check all over again
					}
					continue;
				}

				/* reload the stored search index information */
				initSearchIndexInfo();

				// An interrupt during this sleep falls through into the pass without refreshing
				// the attributes; canIndex still blocks indexing while no CR process is installed.
				if (!getisCRProcessInstalled()) {
					log("A CR Process is not installed; indexing will not proceed until one is installed.");
					try {
						sleep(PTUtility.getSystemData().GetSearchIndexTimer());
						continue;
					} // sleep again if CR process is not installed
					catch (InterruptedException e) {
						// we got interrupted, so go on with the steps below
					}
				} else {
					log("Caching search attributes.");
					// new Vector copies the reportable list, so appending the searchable
					// attributes does not change the configured entry; for example, reportable
					// [a,b] and searchable [b,c] give [a,b,b,c].
					Vector searchAttrs = PTUtility.getSystemData().GetValueListBoxEntry("SEARCHABLE_ATTRIBUTES").GetValues();
					cr_attrs = new Vector(PTUtility.getSystemData().GetValueListBoxEntry("REPORTABLE_ATTRIBUTES").GetValues());
					for (int i = 0; i < searchAttrs.size(); i++) {
						cr_attrs.add(searchAttrs.get(i));
					}

					task_attrs = PTUtility.getSystemData().GetValueListBoxEntry("REPORTABLE_TASK_ATTRIBUTES").GetValues();
					// getCCMUserAttrs reads both cr_attrs and task_attrs, so it must run after
					// both are loaded.
					ccm_user_attrs = getCCMUserAttrs();
				}

				// The list is fetched once per pass and reused by the redo loop after the sleep,
				// so a database added during the sleep is first seen on the next pass.
				List allDatabases = ServiceLocator.databaseInfoProvider().getAllDatabases();

				/*
				 * create fresh index if currently don't have one and not
				 * currently waiting to get one
				 */
				File tmrFile = new File(SearchIndex.getSearchDir(), CreateTmr);
				// A missing create.tmr means there is no baseline index: either this is the first
				// run or CreateIndex deleted the marker. recreatePending must be cleared first,
				// because cleanIndexes returns without doing anything while canIndex fails.
				if (!tmrFile.exists()) {
					recreatePending = false;
					cleanIndexes();
				}

				/* we recreate and/or load the index once at the start */
				Iterator dbIterator = allDatabases.iterator();
				// Offline databases are skipped, and the loop stops at the first canIndex failure,
				// leaving the rest for a later pass.
				while (dbIterator.hasNext() && canIndex()) {
					DatabaseEntry dbEntry = (DatabaseEntry) dbIterator.next();
					String dbName = dbEntry.getName();
					if (!dbEntry.isOnline()) {
						continue;
					}

					log("Indexing database: " + dbName);
					currentDatabase = dbName;
					indexDocuments(dbEntry);
				}
				// These times are stored even if the loop above stopped early; for example, a pass
				// ending at T with a 600000 ms timer sets the next index time to T+600000.
				Date myDate = new Date();
				currentDatabase = PTUtility.getSystemData().getResourceString("lbl00159");
				searchIndexInfo.setLastIndexCompleteTime(myDate.getTime());
				searchIndexInfo.setNextIndexTime(myDate.getTime() + PTUtility.getSystemData().GetSearchIndexTimer());
				saveSearchIndexInfo();

				if (getStopState()) {
					break;
				}

				/* now, we can loop on redoing documents */
				if (recreatePending) {
					// A create request arrived during the pass. Going back to the top at once,
					// without the sleep, lets the missing marker trigger the rebuild.
					continue;
				}

				// Interrupts from CreateIndex, UpdateIndex or wakeUpIndexer land here, and either
				// way execution goes on into the redo loop.
				try {
					sleep(PTUtility.getSystemData().GetSearchIndexTimer());
				} catch (InterruptedException e) {
					// we got interrupted, so check all over again
				}

				/*
				 * we sleep until the timer goes off but get interrupted if a
				 * recreate/reindex is requested
				 */
				dbIterator = allDatabases.iterator();
				// Unlike the first loop, this one does not check isOnline; it only skips entries
				// with a null name.
				while (dbIterator.hasNext() && canIndex()) {
					DatabaseEntry dbEntry = (DatabaseEntry) dbIterator.next();
					String dbName = dbEntry.getName();
					if (dbName == null)
						continue;
					currentDatabase = dbName;
					redoDocuments(dbName);
				}
				currentDatabase = PTUtility.getSystemData().getResourceString("lbl00159");
			}

			log("Indexer loop terminated.");
		} catch (Exception e) {
			log("Exception in indexing.");
			log(e);
		} finally {
			log("Stopping indexer thread.");
			if (iLog != null) {
				iLog.close();
			}
		}
	}

	public boolean isSearchOwner() {
		return isSearchOwner(false);
	}

	/**
	 * Ownership means the text in search.lock equals this server's base URL; when no lock exists
	 * the result is true, and with createOwner the lock is written first. The write path is
	 * getSearchDir() with the name appended, while the read uses File(dir, name); the two name the
	 * same file when getSearchDir ends in a separator.
	 */
	private boolean isSearchOwner(boolean createOwner) {
		File file = new File(SearchIndex.getSearchDir(), SEARCH_LOCK);
		String owner = PTUtility.getBaseUrl();

		if (!file.exists()) {
			if (createOwner)
				PackageInstaller.WriteFile(SearchIndex.getSearchDir() + SEARCH_LOCK, owner);
			return true;
		} else {
			String currentOwner = PackageInstaller.ReadFile(file.getPath(), false);
			if (currentOwner.equals(owner))
				return true;
			return false;
		}
	}

	/**
	 * Returns "" when no lock file exists; otherwise returns the base URL of the owning server.
	 */
	public String getSearchOwnerUrl() {
		File file = new File(SearchIndex.getSearchDir(), SEARCH_LOCK);
		if (!file.exists()) {
			return "";
		} else {
			return PackageInstaller.ReadFile(file.getPath(), false);
		}
	}

	/**
	 * Indexing is enabled exactly when enabled.tmr exists; an exception counts as disabled.
	 */
	public boolean isIndexingEnabled() {
		try {
			File enabledFile = new File(SearchIndex.getSearchDir(), EnabledTmr);
			return enabledFile.exists();
		} catch (Exception e) {
			log(e);
		}
		return false;
	}

	/**
	 * Creates the search directory if it is missing. Enabling writes the current time into
	 * enabled.tmr only when the file is absent, and disabling deletes it. The run loop notices the
	 * change within its 5-minute disabled sleep.
	 */
	public synchronized void setEnabled(boolean enabled) {
		try {
			File dirFile = new File(SearchIndex.getSearchDir());
			if (!dirFile.exists()) {
				dirFile.mkdirs();
			}
			File enabledFile = new File(SearchIndex.getSearchDir(), EnabledTmr);
			if (enabled) {
				if (!enabledFile.exists()) {
					PackageInstaller.WriteFile(SearchIndex.getSearchDir() + EnabledTmr, Long.toString(new Date().getTime()));
				}
			} else {
				if (enabledFile.exists()) {
					enabledFile.delete();
				}
			}
			log("Setting indexing enabled: " + enabled + ".");
		} catch (Exception e) {
			log(e);
		}
	}

	/**
	 * Turns indexing on, then fails with the reason from getCanCreateIndexMessage if one applies.
	 * Deleting create.tmr and setting recreatePending make the running pass stop at its next
	 * canIndex check, and the loop's missing-marker branch then rebuilds everything; interrupt
	 * wakes any sleep so this happens promptly.
	 */
	public synchronized void CreateIndex() throws SearchException {
		if (!isIndexingEnabled()) {
			setEnabled(true);
		}
		String msg = getCanCreateIndexMessage();
		if (msg != null) {
			log(msg);
			throw new SearchException(msg);
		}

		File tmrFile = new File(SearchIndex.getSearchDir(), CreateTmr);
		if (tmrFile.exists()) {
			tmrFile.delete();
		}

		recreatePending = true;
		interrupt();
	}

	/**
	 * Claims the lock if it is free, and interrupts only when the thread is idle and able to
	 * index, which cuts the timer sleep short so the redo loop and the next pass run early.
	 */
	public synchronized void UpdateIndex() {
		if (!isIndexingEnabled()) {
			setEnabled(true);
		}

		if (!isSearchOwner(true)) {
			log("This server is not the owner of the search index, cannot update index at this time.");
			return;
		}

		if (!canIndex() || getBusyIndexing()) {
			log("Update index request; Cannot update the index at this time.");
			return;
		}

		interrupt();
	}

	/**
	 * Unlike UpdateIndex, this neither checks nor claims ownership, and it still interrupts when
	 * canIndex fails, only logging that; it returns early only when indexing is disabled or a pass
	 * is busy.
	 */
	public synchronized void wakeUpIndexer() {
		if (!isIndexingEnabled()) {
			return;
		}

		if (!canIndex()) {
			log("Wake up indexer request; Indexer is not able to index at this time.");
		}

		if (getBusyIndexing()) {
			log("Wake up indexer request; Indexer is already active.");
			return;
		}

		interrupt();
	}

	/**
	 * Returns false on a failed query or an exception, which keeps the old query time. It also
	 * returns false when keyword expansion yields null because indexing can no longer proceed.
	 */
	private boolean doQuery(long queryTime, String fileName, String token, DatabaseEntry dbEntry, String queryName) {
		String querySpec;

		try {
			if (!canIndex()) {
				return false;
			}

			// The stored query text may hold the placeholders %modifiable_in, %modify_time and
			// %last_run, which are filled from the database id and queryTime.
			querySpec = PTUtility.getSystemData().GetQueryEntry(queryName).GetQryString();

			/* expand last run keyword(s) */
			String expandedKwQuery = expandSearchKeywords(querySpec, dbEntry.getDbid(), queryTime);

			/* indexing can no longer proceed */
			if (expandedKwQuery == null)
				return false;

			PTError error = new PTError();
			// Query problems are reported through the PTError flags rather than by exception,
			// hence the check right after the call.
			List cvids = DatabaseAccessFactory.getDatabaseAccess(dbEntry.getName(), error).queryForCvids(token, expandedKwQuery);

			if (error.isFatalError() || error.isSyntaxError() || error.isMaxQueryError()) {
				log("Search index: Query failed: " + error.getMessage());
				return false;
			}

			/*
			 * write if nothing at all bad happened. All is not lost, this query
			 * can just hit the old query time and be retried again
			 */
			StringBuilder data = new StringBuilder();

			log("Query '" + expandedKwQuery + "' found: " + cvids.size() + " items.");

			// reverse the order of the cvids
			Collections.reverse(cvids);

			Iterator cvidIterator = cvids.iterator();
			while (cvidIterator.hasNext()) {
				String cvid = (String) cvidIterator.next();
				data.append(cvid + PTUtility.Line_Separator);
			}
			PackageInstaller.WriteFile(fileName, data.toString(), true);
		} catch (Exception e) {
			log("Fatal error while indexing.");
			log(e);
			return false;
		}
		return true;
	}

	/**
	 * Rebuilds from scratch. It deletes the marker, info and list files, calls
	 * SearchIndex.doCleanup, and reloads the info, which now starts every local database at time 0
	 * so that the create queries run. It then writes create.tmr with the current time. If canIndex
	 * fails, nothing is deleted and no marker is written, so the next pass tries again.
	 */
	private void cleanIndexes() {
		log("Creating index.");
		if (!isIndexingEnabled()) {
			setEnabled(true);
		}

		if (!canIndex()) {
			return;
		}

		cleanUpFiles();

		SearchIndex.doCleanup();
		initSearchIndexInfo();
		PackageInstaller.WriteFile(SearchIndex.getSearchDir() + CreateTmr, Long.toString(new Date().getTime()));

		log("Cleared index files.");
	}

	/**
	 * searchInformation.dat is removed along with the marker, so the next initSearchIndexInfo
	 * starts every database from zero times. Only files ending in the four list and redo suffixes
	 * are removed from the directory.
	 */
	private void cleanUpFiles() {
		/* remove the create marker */
		File tmrFile = new File(SearchIndex.getSearchDir(), CreateTmr);
		if (tmrFile.exists()) {
			tmrFile.delete();
		}

		File fileIndexInfo;

		// get rid of this thing so there is no chance the search indexer
		// tries to recreate based on old information
		fileIndexInfo = new File(SearchIndex.getSearchDir(), SEARCH_INFORMATION);
		if (fileIndexInfo.exists()) {
			fileIndexInfo.delete();
		}

		/* delete query and index/redo files */
		File searchDir = new File(SearchIndex.getSearchDir());
		File[] files = searchDir.listFiles();
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			String name = file.getName();
			if (name.endsWith(CR_IDX) || name.endsWith(CR_REDO) || name.endsWith(TSK_IDX) || name.endsWith(TSK_REDO)) {
				file.delete();
			}
		}
	}

	/**
	 * Consumes the CR id list in blocks of 100. getNextBlock reads the first block, the block is
	 * loaded and indexed, and only then does cleanLastBlock remove those ids from the file. A stop
	 * between reading and trimming leaves the block in the file to be indexed again. With doRedo,
	 * the redo list is first appended to the id list.
	 */
	private void indexCRs(boolean doRedo, String dbName) {
		if (!canIndexCRsForDb(dbName)) {
			return;
		}

		CcmApi api = new CcmApi();
		String token = api.activateDatabaseAdmin(dbName);
		try {
			if (!canIndex()) {
				return;
			}

			String fileName = fileNameFilter(dbName);
			String redoFileName = SearchIndex.getSearchDir() + fileName + CR_REDO;
			String idxFileName = SearchIndex.getSearchDir() + fileName + CR_IDX;
			// Each document id joins the filtered database name, "problem" and the problem_number
			// with File_Separator.
			String baseName = fileName + PTUtility.File_Separator + "problem" + PTUtility.File_Separator;

			if (doRedo) {
				copyRedoToIndexList(redoFileName, idxFileName);
			}

			while (canIndex()) {
				Vector cvids = getNextBlock(idxFileName, doRedo);

				if (cvids == null) {
					break;
				}

				// Reached only if the flag changes after getNextBlock's own canIndex check. The
				// block moves to the redo file instead of being dropped, and the loop's canIndex
				// test then ends the loop.
				if (!getisCRProcessInstalled()) {
					log("CR Process has been uninstalled, cannot index block.");

					cleanLastBlock(idxFileName);
					addToRedo(redoFileName, cvids);
					continue;
				}

				// SearchAttrs prepares a FormData for these ids and the cached CR attributes, and
				// bulkCrLookUp fills in the values.
				FormData data = PTUtility.getCRProcessSecurity().SearchAttrs(cvids, "COMPVER_ARR", cr_attrs);

				PTError err = new PTError();
				if (!DatabaseAccessFactory.getDatabaseAccess(dbName, err).bulkCrLookUp(token, data)) {
					log("Failed to load details for block of CVS.");

					cleanLastBlock(idxFileName);
					addToRedo(redoFileName, cvids);
					continue;
				}

				Enumeration enVals = data.enumValues();

				// The array is sized from data.size(), and the enumeration below fills one slot
				// per item.
				SearchItem[] items = new SearchItem[data.size()];

				int i = 0;
				while (enVals.hasMoreElements()) {
					FormItem item = (FormItem) enVals.nextElement();
					String cvid = item.getAttribute("problem_number").getValue();
					items[i] = new SearchItem(baseName + cvid);
					items[i].addAttr("dbpath", dbName);
					items[i].addAttr("cvtype", "problem");

					int attrCount = item.attributeCount();
					for (int attrIndex = 0; attrIndex < attrCount; attrIndex++) {
						FormAttribute attr = item.getAttribute(attrIndex);
						String attrName = attr.getName();
						String attrValue = attr.getValue();

						/*
						 * transition_log is the only multiline field that needs
						 * this treatment
						 */
						if (attrName.equals("transition_log")) {
							attrValue = removeSpecialChars(attrValue);
						}

						// Empty values are not indexed. A user attribute also gets a companion
						// attribute named with a leading underscore that holds the display name
						// from LdapCacheService; for example, "resolver"="u1" adds "_resolver"
						// with the display name of u1 and keeps "resolver"="u1".
						if (attrValue.length() > 0) {
							/*
							 * allow to add ccm user display name based on
							 * ccm_user_attrs
							 */
							if (ccm_user_attrs.containsKey(attrName)) {
								String dispAttr = "_" + attrName;
								String displayName;
								displayName = LdapCacheService.getUserDisplayName(attrValue);

								items[i].addAttr(dispAttr, displayName);
							}
							items[i].addAttr(attrName, attrValue);
						}
					}
					i++;
				}

				if (!canIndex()) {
					break;
				}

				// indexOpen covers both doIndex and the trimming of the list, so the shutdown hook
				// waits until the file matches what was indexed.
				indexOpen = true;
				try {
					SearchIndex.doIndex(items);
					cleanLastBlock(idxFileName);
					log("Finished cr index block.");
				} finally {
					indexOpen = false;
				}
			}
		} catch (Exception e) {
			log("Fatal error while indexing CRs.");
			log(e);
		}
	}

	/**
	 * Follows the same block protocol as indexCRs, with three differences. The token comes from
	 * getAdminTaskToken, and an unavailable database is skipped. No transition_log cleanup is
	 * done. A user attribute's value is replaced by its display name with a leading space, instead
	 * of a companion attribute being added.
	 */
	private void indexTasks(boolean doRedo, String dbName) {
		if (!canIndexTasksForDb(dbName)) {
			return;
		}

		String token;
		try {
			token = getAdminTaskToken(dbName);
		} catch (TokenException e) {
			log("Skipped indexing of tasks on unavailable '" + dbName + "'. Will try again soon.");
			// The stack trace goes into search.log only when the Log4j logger has debug enabled.
			if (log.isDebugEnabled()) {
				log(e);
			}
			return;
		}
		try {
			if (!canIndex()) {
				return;
			}

			String fileName = fileNameFilter(dbName);
			String redoFileName = SearchIndex.getSearchDir() + fileName + TSK_REDO;
			String idxFileName = SearchIndex.getSearchDir() + fileName + TSK_IDX;
			String baseName = fileName + PTUtility.File_Separator + "task" + PTUtility.File_Separator;

			if (doRedo) {
				copyRedoToIndexList(redoFileName, idxFileName);
			}

			while (canIndex()) {
				Vector cvids = getNextBlock(idxFileName, doRedo);

				if (cvids == null) {
					break;
				}

				if (!getisCRProcessInstalled()) {
					log("CR Process has been uninstalled, cannot index block.");

					cleanLastBlock(idxFileName);
					addToRedo(redoFileName, cvids);
					continue;
				}

				FormData data = PTUtility.getTaskProcessSecurity().SearchAttrs(cvids, "COMPVER_ARR", task_attrs);

				PTError err = new PTError();
				if (!DatabaseAccessFactory.getDatabaseAccess(dbName, err).bulkTaskLookUp(token, data)) {
					log("Failed to load details for block of CVS.");
					log(err.getMessage());

					cleanLastBlock(idxFileName);
					addToRedo(redoFileName, cvids);
					continue;
				}

				Enumeration enVals = data.enumValues();

				SearchItem[] items = new SearchItem[data.size()];

				int i = 0;
				while (enVals.hasMoreElements()) {
					FormItem item = (FormItem) enVals.nextElement();
					String cvid = item.getAttribute("task_number").getValue();
					items[i] = new SearchItem(baseName + cvid);
					items[i].addAttr("dbpath", dbName);
					items[i].addAttr("cvtype", "task");

					int attrCount = item.attributeCount();
					for (int attrIndex = 0; attrIndex < attrCount; attrIndex++) {
						FormAttribute attr = item.getAttribute(attrIndex);
						String attrName = attr.getName();
						String attrValue = attr.getValue();

						if (attrValue.length() > 0) {
							/*
							 * allow to add ccm user display name based on
							 * ccm_user_attrs
							 */
							if (ccm_user_attrs.containsKey(attrName)) {
								// For example, value "u1" whose display name is "User One" is
								// stored as " User One" under the original attribute name.
								String dispAttr = " " + LdapCacheService.getUserDisplayName(attrValue);
								items[i].addAttr(attrName, dispAttr);
							} else {
								items[i].addAttr(attrName, attrValue);
							}
						}
					}
					i++;
				}

				if (!canIndex()) {
					break;
				}

				indexOpen = true;
				try {
					SearchIndex.doIndex(items);
					cleanLastBlock(idxFileName);
					log("Finished task index block.");
				} finally {
					indexOpen = false;
				}
			}
		} catch (Exception e) {
			log("Fatal error while indexing tasks.");
			log(e);
		}
	}

	/**
	 * Second phase for one database, with doRedo true: it merges each redo list into its id list,
	 * indexes whatever ids remain there, and then optimizes. It runs no queries, so it handles
	 * only leftover and failed ids.
	 */
	private void redoDocuments(String dbName) {
		try {
			setBusyIndexing(true);
			if (!canIndex()) {
				return;
			}

			indexCRs(true, dbName);

			if (!canIndex()) {
				return;
			}

			indexTasks(true, dbName);

			if (!canIndex()) {
				return;
			}
			SearchIndex.doOptimize();
		} catch (Exception e) {
			log("Fatal error while indexing.");
			log(e);
		} finally {
			setBusyIndexing(false);
		}
	}

	/**
	 * On a central server, CRs are indexed only from the configured central CR database, and
	 * canIndexTasksForDb below is the exact complement; on any other server both accept every
	 * database.
	 */
	private boolean canIndexCRsForDb(String dbName) {
		if (ServiceLocator.getServerTypeService().isCentralServer()) {
			String adminCrDatabase = PTUtility.getSystemData().getCentralCrDatabase();
			return adminCrDatabase.equals(dbName);
		}
		return true;
	}

	private boolean canIndexTasksForDb(String dbName) {
		if (ServiceLocator.getServerTypeService().isCentralServer()) {
			String adminCrDatabase = PTUtility.getSystemData().getCentralCrDatabase();
			return !adminCrDatabase.equals(dbName);
		}
		return true;
	}

	/**
	 * Fills the id list for CRs (true) or tasks (false). A stored time of 0 selects the create
	 * query; any other time selects the update query. The time is taken before the query runs, so
	 * the next update query covers changes from that moment on. An existing list file means an
	 * earlier run did not finish: no query runs and the time does not move, so the remaining ids
	 * are indexed first.
	 */
	private void performQuery(DatabaseEntry dbEntry, boolean performCrQuery) { // CR
																				/*
																				 * Query
																				 * for
																				 * changed
																				 * cvids
																				 * per
																				 * database
																				 */

		String dbName = dbEntry.getName();
		String fileNameFiltered = fileNameFilter(dbName);

		if (performCrQuery) { // CR
			if (!canIndexCRsForDb(dbName)) {
				return;
			}
			CcmApi api = new CcmApi();
			String crToken = api.activateDatabaseAdmin(dbName);
			String fileName = SearchIndex.getSearchDir() + fileNameFiltered + CR_IDX;

			long crLastRunTime = searchIndexInfo.getDatabaseInfo(dbName).getCrQueryTime();

			long myTime = new Date().getTime();

			/*
			 * do not override existing idx file. Allows the indexer to pickup
			 * from here if server bounced
			 */
			File idxFile = new File(fileName);
			if (!idxFile.exists()) {
				String queryName;
				if (crLastRunTime == 0) {
					queryName = CreateCRQuery;
				} else {
					queryName = UpdateCRQuery;
				}
				if (doQuery(crLastRunTime, fileName, crToken, dbEntry, queryName)) {
					updateDatabaseTime(dbName, myTime, SearchTimes.CR_QUERY_TIME);
				}
			} else {
				log("Index resuming last CR query results. Server may have been shut-down.");
			}
		} else {
			if (!canIndexTasksForDb(dbName)) {
				return;
			}
			String taskToken;
			try {
				taskToken = getAdminTaskToken(dbName);
			} catch (TokenException e) {
				log.info("Skipped indexing of tasks on unavailable '" + dbName + "'.");
				log.debug("Get search token failed.", e);
				return;
			}
			String fileName = SearchIndex.getSearchDir() + fileNameFiltered + TSK_IDX;

			long taskLastRunTime = searchIndexInfo.getDatabaseInfo(dbName).getTaskQueryTime();
			long myTime = new Date().getTime();

			/*
			 * do not override existing idx file. Allows the indexer to pickup
			 * from here if server bounced
			 */
			File idxFile = new File(fileName);
			if (!idxFile.exists()) {
				String queryName;
				if (taskLastRunTime == 0) {
					queryName = CreateTskQuery;
				} else {
					queryName = UpdateTskQuery;
				}
				if (doQuery(taskLastRunTime, fileName, taskToken, dbEntry, queryName)) {
					updateDatabaseTime(dbName, myTime, SearchTimes.TASK_QUERY_TIME);
				}
			} else {
				log("Index resuming last Task query results. Server may have been shut-down.");
			}
		}
	}

	/**
	 * First phase for one database: the CR query, the task query, CR indexing, task indexing, the
	 * completion time, then optimize, each step gated by canIndex. The completion time is stored
	 * once indexTasks returns, even if it stopped before emptying its list.
	 */
	private void indexDocuments(DatabaseEntry dbEntry) {

		String dbName = dbEntry.getName();
		try {
			setBusyIndexing(true);
			if (!canIndex()) {
				return;
			}

			performQuery(dbEntry, true); // CR - true
			if (!canIndex()) {
				return;
			}

			performQuery(dbEntry, false); // TASK = false
			if (!canIndex()) {
				return;
			}

			indexCRs(false, dbName);

			if (!canIndex()) {
				return;
			}

			indexTasks(false, dbName);

			updateDatabaseTime(dbName, new Date().getTime(), SearchTimes.INDEX_COMPLETE_TIME);

			if (!canIndex()) {
				return;
			}

			SearchIndex.doOptimize();
		} catch (Exception e) {
			log("Fatal error while indexing.");
			log(e);
		} finally {
			setBusyIndexing(false);
		}
	}

	/**
	 * A central server gets the token from the task token service, and other servers activate one
	 * through CcmApi. The callers catch TokenException; this method declares no exceptions, so
	 * that exception is unchecked.
	 */
	private String getAdminTaskToken(String dbName) {
		String taskToken;
		if (ServiceLocator.getServerTypeService().isCentralServer()) {
			taskToken = ServiceLocator.taskTokens().getDatabaseAdminTaskToken(dbName);
		} else {
			CcmApi api = new CcmApi();
			taskToken = api.activateDatabaseAdmin(dbName);
		}
		return taskToken;
	}

	/**
	 * Always replaces the object. With no file, every local database starts at zero times, and
	 * each of those updates saves the file; if deserializing fails, the error is logged and the
	 * fresh, empty object is kept.
	 */
	private void initSearchIndexInfo() {
		searchIndexInfo = new SearchIndexInformation();

		File fileIndexInfo = new File(SearchIndex.getSearchDir(), SEARCH_INFORMATION);
		if (!fileIndexInfo.exists()) {
			initializeAllDatabasesSearchInfo();
		} else {
			String s = PackageInstaller.ReadFile(fileIndexInfo.getPath(), false);
			try {
				searchIndexInfo.deserialize(s);
			} catch (ChangeRuntimeException e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	private void initializeAllDatabasesSearchInfo() {
		List allDatabaseNames = ServiceLocator.databaseInfoProvider().getAllLocalDatabaseNames();

		if (allDatabaseNames == null) {
			return;
		}

		Iterator iter = allDatabaseNames.iterator();
		while (iter.hasNext()) {
			String db = (String) iter.next();
			updateDatabaseTime(db, 0, SearchTimes.CR_QUERY_TIME);
			updateDatabaseTime(db, 0, SearchTimes.TASK_QUERY_TIME);
			updateDatabaseTime(db, 0, SearchTimes.INDEX_COMPLETE_TIME);
		}
	}

	private void saveSearchIndexInfo() {
		String s = searchIndexInfo.serialize();
		PackageInstaller.WriteFile(SearchIndex.getSearchDir() + SEARCH_INFORMATION, s);
	}

	/**
	 * Saves the whole info file on every update, so each time is stored at once; for example,
	 * setting up 3 databases writes the file 9 times.
	 */
	private void updateDatabaseTime(String dbName, long newtime, SearchTimes timeToUpdate) {
		SearchDatabaseInfo dbInfo = searchIndexInfo.getDatabaseInfo(dbName);

		switch (timeToUpdate) {
		case CR_QUERY_TIME:
			dbInfo.setCrQueryTime(newtime);
			break;
		case TASK_QUERY_TIME:
			dbInfo.setTaskQueryTime(newtime);
			break;
		case INDEX_COMPLETE_TIME:
			dbInfo.setIndexCompleteTime(newtime);
			break;
		}
		searchIndexInfo.setDatabaseInfo(dbName, dbInfo);
		saveSearchIndexInfo();
	}

	/**
	 * Each separator becomes a single space, so the output is as long as the input; only
	 * transition_log values pass through here.
	 */
	private String removeSpecialChars(String s) {
		/*
		 * these are separator chars (0x1C - 0x1E) that cannot even be seen in
		 * a text form; they are replaced by spaces.
		 */
		if (s.length() == 0) {
			return "";
		}

		StringBuilder sb = new StringBuilder("");
		int len = s.length();
		for (int i = 0; i < len; i++) {
			if (s.charAt(i) == (char) 0x001C || s.charAt(i) == (char) 0x001D || s.charAt(i) == (char) 0x001E) {
				sb.append(' ');
			} else {
				sb.append(s.charAt(i));
			}
		}
		return sb.toString();
	}

	/**
	 * Placeholders are detected in the original qryString but substituted into the progressively
	 * edited filter. The currentDatabase parameter shadows the field and receives the database id.
	 * %modify_time becomes a whole clause, for example "and(modify_time>time('<last run in the
	 * configured format>'))", while %last_run becomes the bare date. A lastRunTime of 0 or a
	 * failed format removes the placeholder.
	 */
	private String expandSearchKeywords(String qryString, String currentDatabase, long lastRunTime) {
		if (!canIndex()) {
			return null;
		}

		String queryFilter = qryString;

		/* expand %MODIFIABLE_IN i.e. only merge items currently in this editable db */
		int searchIndex = qryString.indexOf("%modifiable_in");

		if (searchIndex >= 0) {
			if (currentDatabase == null) {
				queryFilter = PTUtility.substitute(queryFilter, "%modifiable_in", "");
			} else {
				String newString = "and(modifiable_in='" + currentDatabase + "')";
				queryFilter = PTUtility.substitute(queryFilter, "%modifiable_in", newString);

			}
		}

		/* expand %MODIFY_TIME */
		searchIndex = qryString.indexOf("%modify_time");
		if (searchIndex >= 0) {
			/* old query of 0 */
			if (lastRunTime == 0) {
				queryFilter = PTUtility.substitute(queryFilter, "%modify_time", "");
			} else {
				try {
					CsDateFormat parser = new CsDateFormat(PTUtility.getSystemData().getAccentJavaFormat());
					String dateStr = parser.format(new Date(lastRunTime));
					String newString = "and(modify_time>time('" + dateStr + "'))";
					queryFilter = PTUtility.substitute(queryFilter, "%modify_time", newString);
				} catch (Exception e) {
					queryFilter = PTUtility.substitute(queryFilter, "%modify_time", "");
				}
			}
		}

		/* expand %LAST_RUN */
		searchIndex = qryString.indexOf("%last_run");
		if (searchIndex >= 0) {
			/* old query of 0 */
			if (lastRunTime == 0) {
				queryFilter = PTUtility.substitute(queryFilter, "%last_run", "");
			} else {
				try {
					CsDateFormat parser = new CsDateFormat(PTUtility.getSystemData().getAccentJavaFormat());
					String dateStr = parser.format(new Date(lastRunTime));
					queryFilter = PTUtility.substitute(queryFilter, "%last_run", dateStr);
				} catch (Exception e) {
					queryFilter = PTUtility.substitute(queryFilter, "%last_run", "");
				}
			}
		}

		return queryFilter;
	}

	/**
	 * Returns up to the first 100 ids without changing the file; an empty list file is deleted and
	 * null is returned. For example, 250 ids give a block of 100 and a log of 150 cached, and a
	 * second call before cleanLastBlock returns the same 100.
	 */
	private Vector getNextBlock(String fileName, boolean isRedo) {
		if (!canIndex()) {
			return null;
		}

		File file = new File(fileName);
		if (!file.exists()) {
			return null;
		}

		String allCvids;
		Vector allCvidList = null;

		allCvids = PackageInstaller.ReadFile(fileName, true);

		allCvidList = PTUtility.parseValues(allCvids, PTUtility.getSystemData().GetDelimiter());

		if (allCvidList.size() == 0) {
			file.delete();
			return null;
		}

		int iMax = 100;
		Vector nextBlock = new Vector();
		if (allCvidList.size() <= iMax) {
			int size = allCvidList.size();
			for (int i = 0; i < size; i++) {
				nextBlock.addElement(allCvidList.elementAt(i));
			}

			if (isRedo) {
				log("Redo list found: " + nextBlock.size() + " items.");
			} else {
				log("Next index list found: " + nextBlock.size() + " items.");
			}

		} else {
			for (int i = 0; i < iMax; i++) {
				nextBlock.addElement(allCvidList.elementAt(i));
			}

			if (isRedo) {
				log("Redo list found: " + iMax + " items.");
			} else {
				log("Next index list found: " + iMax + " items.");
			}

			log("Cached index list: " + (allCvidList.size() - iMax) + " items.");
		}

		return nextBlock;
	}

	/**
	 * Drops the first 100 ids and rewrites the rest, one per line, or deletes the file when 100 or
	 * fewer remain; for example, 250 ids leave 150. The 100 here must equal the block size in
	 * getNextBlock.
	 */
	private void cleanLastBlock(String fileName) {
		File file = new File(fileName);
		if (!file.exists()) {
			return;
		}

		String allCvids;
		Vector allCvidList = null;

		allCvids = PackageInstaller.ReadFile(fileName, true);

		allCvidList = PTUtility.parseValues(allCvids, PTUtility.getSystemData().GetDelimiter());

		if (allCvidList.size() == 0) {
			file.delete();
			return;
		}

		int iMax = 100;
		if (allCvidList.size() <= iMax) {
			file.delete();
		} else {
			StringBuilder newCvidStr = new StringBuilder("");
			int size = allCvidList.size();
			for (int i = iMax; i < size; i++) {
				newCvidStr.append((String) allCvidList.elementAt(i) + PTUtility.Line_Separator);
			}
			PackageInstaller.WriteFile(fileName, newCvidStr.toString());
		}
	}

	/**
	 * Appends the block's ids to the redo file, first ending the existing content with a line
	 * separator so the old last id and the first new one do not join.
	 */
	private void addToRedo(String fileName, Vector cvids) {
		StringBuilder s = new StringBuilder(PackageInstaller.ReadFile(fileName, false));
		if (s.length() > 0 && !s.toString().endsWith(PTUtility.Line_Separator)) {
			s.append(PTUtility.Line_Separator);
		}

		int size = cvids.size();
		for (int i = 0; i < size; i++) {
			s.append(cvids.get(i) + PTUtility.Line_Separator);
		}

		PackageInstaller.WriteFile(fileName, s.toString());
	}

	/**
	 * Appends the redo ids to the end of the id list and deletes the redo file, so each redo id is
	 * moved exactly once; an empty redo file is left as it is.
	 */
	private void copyRedoToIndexList(String redoFileName, String idxFileName) {

		/* ony copy over redo list once and then erase it */
		if (!new File(redoFileName).exists()) {
			return;
		}

		Vector redoList = PTUtility.parseValues(PackageInstaller.ReadFile(redoFileName, true), PTUtility.getSystemData().GetDelimiter());
		int iRedoSize = redoList.size();
		if (iRedoSize == 0) {
			return;
		}

		StringBuilder s = new StringBuilder(PackageInstaller.ReadFile(idxFileName, false));
		if (s.length() > 0 && !s.toString().endsWith(PTUtility.Line_Separator)) {
			s.append(PTUtility.Line_Separator);
		}

		for (int i = 0; i < iRedoSize; i++) {
			s.append(redoList.get(i) + PTUtility.Line_Separator);
		}

		PackageInstaller.WriteFile(idxFileName, s.toString());

		new File(redoFileName).delete();
	}

	/**
	 * Replaces every character that is not a letter, digit or dot with '_' and keeps the length;
	 * for example, "db one/x" becomes "db_one_x", and an empty name becomes "attachment".
	 * Different names can map to the same result, as "a b" and "a-b" both give "a_b".
	 */
	private String fileNameFilter(String input) {

		try {
			if (input.length() == 0) {
				return "attachment";
			} else {
				char[] newstr = new char[input.length()];

				for (int i = 0, s = input.length(); i < s; i++) {
					try {
						if (!Character.isDigit(input.charAt(i)) && !Character.isLetter(input.charAt(i)) && input.charAt(i) != '.') {
							newstr[i] = '_';
						} else {
							newstr[i] = input.charAt(i);
						}
					} catch (Exception e) {
						newstr[i] = '_';
					}
				}

				return new String(newstr);
			}
		} catch (Exception ex) {
			return input;
		}
	}

	/**
	 * Collects the names in cr_attrs and task_attrs whose attribute entry has data type 172; both
	 * lists must already be loaded.
	 */
	private HashMap getCCMUserAttrs() {
		HashMap retmap = new HashMap();
		ConfigEntry entry;
		String attr;
		for (int i = 0; i < cr_attrs.size(); i++) {
			attr = (String) cr_attrs.get(i);
			entry = PTUtility.getSystemData().GetAttributeEntry(attr);
			// 172 is the user data type
			if (entry != null && entry.GetDataType() == 172) {
				retmap.put(attr, "");
			}
		}

		for (int i = 0; i < task_attrs.size(); i++) {
			attr = (String) task_attrs.get(i);
			entry = PTUtility.getSystemData().GetAttributeEntry(attr);
			if (entry != null && entry.GetDataType() == 172) {
				retmap.put(attr, "");
			}
		}
		return retmap;
	}

	/**
	 * Runs at JVM shutdown. It sets the stop flag and deletes search.lock if this server owns it,
	 * so another server can claim the index. It then waits in 250 ms steps until indexOpen is
	 * false.
	 */
	private class MyShutdownHook extends Thread {
		MyShutdownHook() {
			super();
			this.setName("Shutdown Hook"); // NON-NLS-1
		}

		public void run() {
			log.info("Calling search indexer shutdown hook...");

			setStopState(true);

			// If we are the search owner, delete the file.
			if (isSearchOwner()) {
				if ((new File(SearchIndex.getSearchDir(), SEARCH_LOCK)).delete()) {
					log
							.info("Successfuly deleted the 'search.lock' file. Another Change installation pointing to the same search directory can take over the search indexing process."); // NON-NLS-1
				} else {
					log.info("Failed to delete the 'search.lock' file. The search index cannot be updated until this server comes back online."); // NON-NLS-1
				}
			}
			while (indexOpen) {
				try {
					sleep(250);
				} catch (java.lang.InterruptedException e) {
				}
			}
			log.info("Search indexer shutdown hook completed."); // NON-NLS-1
		}
	}

	/**
	 * Removes the database's documents from the index and its stored times, then saves the info
	 * file.
	 */
	public void databaseRemoved(String dbName) {
		log("Removing database from index: " + dbName);
		log(SearchIndex.removeDatabase(dbName) + " documents removed for database " + dbName);
		searchIndexInfo.removeDatabaseInfo(dbName);
		saveSearchIndexInfo();
	}
}
