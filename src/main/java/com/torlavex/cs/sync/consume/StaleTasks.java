package com.torlavex.cs.sync.consume;

import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.dbaccess.LocalDatabaseAccess;
import com.torlavex.cs.internal.api.ApiUtils;
import com.torlavex.cs.internal.services.types.QueryResultItemBean;
import com.torlavex.cs.request.LongRequest;
import com.torlavex.cs.request.RequestTracker;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.ServiceLocator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Finds the tasks of a local task database changed since the last check and asks the central
 * server to sync the CRs they are associated with again, so ghost CRs do not go stale when a
 * task's relationships change without the central server knowing.
 */
class StaleTasks
{
	private static final Logger log = Logger.getLogger(StaleTasks.class);

	private final Map<String, Date> lastChecks = new ConcurrentHashMap<String, Date>();

	void syncStaleTasks(String database) {
		Date since = lastChecks.containsKey(database) ? lastChecks.get(database) : new Date(0);
		Date now = new Date();
		try {
			UserInfo admin = ApiUtils.activateUser(new CcmApi().activateDatabaseAdmin(database));
			List<String> taskNumbers = new ArrayList<String>();
			LongRequest request = RequestTracker.instance().beginRequest(admin, "Stale task check");
			try {
				for (QueryResultItemBean task : new LocalDatabaseAccess(database, new PTError()).queryForTasks(request,
						"modify_time >= '" + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(since) + "'",
						Collections.singletonList("task_number"), "task_number").getQueryResultItemBeans()) {
					taskNumbers.add(task.getAttribute("task_number").getValue());
				}
			} finally {
				RequestTracker.instance().endRequest(request);
			}
			if (!taskNumbers.isEmpty()) {
				if (ServiceLocator.getServerTypeService().isRemoteServer())
					ServiceLocator.centralServerFactory().connectToDefault().syncStaleTasks(taskNumbers);
				else
					ServiceLocator.syncService().syncStaleTasks(taskNumbers);
			}
			lastChecks.put(database, now);
		} catch (Exception e) {
			log.debug("Could not check for stale tasks in '" + database + "'.", e);
		}
	}
}
