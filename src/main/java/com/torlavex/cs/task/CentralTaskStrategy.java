package com.torlavex.cs.task;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.api.CreateException;
import com.torlavex.cs.api.ModifyException;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.dbaccess.AccentApi;
import com.torlavex.cs.dbaccess.DatabaseAccess;
import com.torlavex.cs.dbaccess.DatabaseAccessFactory;
import com.torlavex.cs.homepage.BrowseUtilsAjax;
import com.torlavex.cs.internal.api.ApiUtils;
import com.torlavex.cs.internal.api.TypeConverter;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.sync.Snapshot;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

@Version("@(#) %full_filespec: CentralTaskStrategy.java,37:java:W#1 %")
public class CentralTaskStrategy implements TaskStrategy
{
	private static final Logger log = Logger.getLogger(CentralTaskStrategy.class);	
	
	/**
	 * Associates the given ghost task with the given CR and pushes the CR's snapshot to the
	 * online task databases.  If this fails, the association on the central server is removed again.
	 */
	public void addTask(UserInfo reqInfo, String crId, ClusterTask ghostTask) throws ModifyException {
		AccentApi aapi = ServiceLocator.accentApi();
		boolean success=false;
		// success is set only after both steps, so any exception, checked or not, removes the
		// association again and then propagates. The rollback runs as the database admin, not the
		// requester.
		try {
			aapi.addGhostTaskToCr(reqInfo, ghostTask, crId);
			pushSnapshotToTaskDatabases(reqInfo, crId);
			success = true;
		} finally {
			if (!success) {
				try {
					aapi.removeGhostTaskFromCr(adminUser(), ghostTask, crId);
				} catch (Exception e) {
					log.error("Could not break relationship between " + crId + " and task " + ghostTask.taskId() + '.', e);
				}
			}
		}
		
	}
	
	/**
	 * Submits a task with all of "formData"'s attributes set.
	 */
	public ClusterTask submitTask(UserInfo reqInfo, FormData formData) throws CreateException {
	    Map attrs = TypeConverter.convertTaskFormDataToAttributes(formData, formData.getAttributeNameList(), true);
		return DatabaseAccessFactory.getTaskDatabaseAccess(reqInfo, new PTError()).submitTask(reqInfo, attrs.values());
	}
	
	
	/**
	 * Removes the given ghost task from the given CR and pushes the CR's snapshot to the
	 * online task databases.  If the push fails, the association is added back.
	 */
	public void removeTask(UserInfo reqInfo, String crId, ClusterTask ghostTask) throws ModifyException {
		AccentApi aapi = ServiceLocator.accentApi();
		boolean success=false;
		// Removal happens before the try, so if it throws, nothing has changed and nothing is
		// re-added.
		aapi.removeGhostTaskFromCr(adminUser(), ghostTask, crId);
		try {
			pushSnapshotToTaskDatabases(reqInfo, crId);
			success = true;
		} finally {
			if (!success) {
				try {
					aapi.addGhostTaskToCr(reqInfo, ghostTask, crId);
				} catch (Exception e) {
					// A failed rollback is only logged at debug level, and the original exception
					// still propagates.
					log.debug("Couldn't roll back remove of ghost task", e);
				} 
			}
		}
		
	}
		
	/**
	 * Loads the CR's snapshot from the central server and pushes it to each of the
	 * user's online task databases in parallel.
	 * @param reqInfo used to get the list of task databases to push to
	 * @param crId identifies object to load from central server
	 */
	private void pushSnapshotToTaskDatabases(final UserInfo reqInfo, String crId) {
		AccentApi aapi = ServiceLocator.accentApi();
		// 1. load snapshot, with all needed attrs for per-db push conditions
		final Snapshot crSnapshot = aapi.loadImmediateSnapshot(adminUser(), crId, ServiceLocator.syncService().getExtraAttributes());
		// 2. push to each online task database and wait for all pushes to finish
		
		ExecutorService executor = ServiceLocator.getGenericThreadPool();
		List<Future<?>> futures = new ArrayList<Future<?>>();
		for (final String tdb : reqInfo.getOnlineTaskDatabases()) {
			// A fresh access object and PTError are created per database before its push is
			// submitted.
			final DatabaseAccess taskDatabaseAccess = DatabaseAccessFactory.getDatabaseAccess(tdb, new PTError());
			futures.add(executor.submit(new Runnable() {
				public void run() {
					taskDatabaseAccess.pushSnapshot(crSnapshot);
				}
			}));
		}
		// This waits for each push. Interrupts and push failures are logged and rethrown unchecked,
		// so callers roll back when any push does not complete.
		for (Future<?> f : futures) {
			try {
				f.get();
			} catch (InterruptedException e) {
				log.error(e.getMessage());
				Thread.currentThread().interrupt();
				throw new RuntimeException(e);
			} catch (ExecutionException e) {
				log.error(e.getMessage());
				throw new RuntimeException(e.getCause());
			}
		}
	}
	
	private UserInfo adminUser() {
		// Every call activates a new admin session on the central CR database.
		return ApiUtils.activateUser(new CcmApi().activateDatabaseAdmin(PTUtility.getSystemData().getCentralCrDatabase()));
	}
	
	/**
	 * Returns the array returned when "crId", which was taken from "reqInfo"'s database,
	 * is broken into a database name and an object name based on the DCM delimiter for the database.
	 * 
	 */
	private static String[] splitCrid(UserInfo reqInfo, String crId) {		
		DatabaseEntry dbEntry = ServiceLocator.databaseInfoProvider().getDatabase(reqInfo.getDatabase());
		
		String dcmDelimiter = null;

		// "#" is used when the database is unknown or has no delimiter configured.
		if (dbEntry == null) {
			log.warn("Unknown DCM delimiter for database " + reqInfo.getDatabase() + ".");
			dcmDelimiter = "#";
		} else {
			dcmDelimiter = dbEntry.getDcmDelimiter();
			if (dcmDelimiter == null) {
				log.warn("Unknown DCM delimiter for database " + reqInfo.getDatabase() + ".");
				dcmDelimiter = "#";
			}
		}
		
        // The delimiter is quoted so it matches literally. For example, "dbA#108" with "#" gives
        // ["dbA", "108"].
        return crId.split(Pattern.quote(dcmDelimiter));
	}

	private FormData tasksToFormData(List<Map<String, String>> tasks)
	{
		FormData res = new FormData();
		int i=0;
		for (Map<String, String> aTask : tasks)
		{
			FormItem item = new FormItem();
			for (Map.Entry<String, String> pair : aTask.entrySet())
			{
				FormAttribute attr = new FormAttribute(pair.getKey(), pair.getValue(), true);
				// Only attributes with a configuration entry are kept.
				if (attr.getConfigEntry() != null)
					item.addAttribute(attr);
			}
			// Items are keyed "0", "1", and so on, in query result order.
			res.addItem(String.valueOf(i++), item);
		}		
		return res;
	}
	
	
	public FormData getTasks(UserInfo reqInfo, String crId, FormData ghostTasks, PTError err)
	{
		RequestParameters params = new RequestParameters();
		params.addParameter("database", reqInfo.getDatabase());
		params.addParameter("token", reqInfo.getToken());
		params.addParameter("QUERY_STRING", createIsAssociatedTaskOfQuery(reqInfo, crId));
		params.addParameter("ATTRIBUTES_0", PTUtility.join(ghostTasks.getAttributeNameList(), "|"));
		params.addParameter("QUERY_DBS", "");
		params.addParameter("SORT_ORDER_0", "task_number");
		
		List<Map<String, String>> tasks = BrowseUtilsAjax.performRelationQueryOptionalTitle(reqInfo, "Data_Report_Task", params, false, err);
		// Convert the query result rows into form data
		return tasksToFormData(tasks);
	}
	
	/**
	 * Creates a query string such as is_associated_task_of('dbname/problem/problem108/1')
	 */
	private static String createIsAssociatedTaskOfQuery(UserInfo reqInfo, String crId)
	{
		// crid should contain a database, then delimiter, then the CR number.
		String[] split = splitCrid(reqInfo, crId);
		StringBuilder s = new StringBuilder();
		s.append("is_associated_task_of('");
		s.append(split[0]);
		s.append('/');
		s.append("problem");
		s.append('/');
		// For split ["dbA", "108"] this builds is_associated_task_of('dbA/problem/problem108/1').
		// A crId without the delimiter has no split[1] and throws ArrayIndexOutOfBoundsException.
		s.append("problem").append(split[1]); 
		s.append('/');
		s.append("1");
		s.append("')");
		return s.toString();
	}
}
