/*
 * Declares the operations the rest of the program runs against one named database.
 * DatabaseAccessFactory returns the local implementation when the system data lists a ccm database
 * of that name, and the remote one otherwise. Callers either pass a FormData that is filled in
 * place, receive QueryResultBean items keyed by problem_number, task_number or cvid, or push
 * snapshots, new tasks and object-registrar events into the database. Several methods report
 * failure through false, null or an empty result instead of an exception, so callers must look at
 * the PTError given to the factory.
 */
package com.torlavex.cs.dbaccess;

import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.FormData;
import com.torlavex.cs.api.Attribute;
import com.torlavex.cs.api.CreateException;
import com.torlavex.cs.api.IdException;
import com.torlavex.cs.internal.services.types.QueryResultBean;
import com.torlavex.cs.or.OrEvent;
import com.torlavex.cs.or.OrException;
import com.torlavex.cs.report.QueryException;
import com.torlavex.cs.request.LongRequest;
import com.torlavex.cs.scripting.ObjectNotReadableException;
import com.torlavex.cs.scripting.TaskNotReadableException;
import com.torlavex.cs.scripting.TaskNotWritableException;
import com.torlavex.cs.sync.Snapshot;
import com.torlavex.cs.task.ClusterTask;
import com.torlavex.cs.user.UserInfo;

import java.util.Collection;
import java.util.List;

/**
 * Access to the data of one database, on this server (LocalDatabaseAccess) or on another one
 * (RemoteDatabaseAccess).
 */
public interface DatabaseAccess
{
	String getDatabase();

	/**
	 * In LocalDatabaseAccess the cvids come back as decimal strings, and a failed query gives an
	 * empty list, the same as no hits.
	 */
	List<String> queryForCvids(String token, String query);

	boolean bulkCrLookUp(String token, FormData formToFill);

	boolean bulkTaskLookUp(String token, FormData formToFill);

	/**
	 * Locally, a task that does not exist throws IdException, while other show failures return
	 * false; with throwIfNotWritable false, an unwritable task is returned with every attribute
	 * made read-only.
	 */
	boolean showTask(UserInfo user, FormData formToFill, boolean doReadCheck, boolean doWriteCheck,
			boolean throwIfNotWritable) throws IdException, TaskNotReadableException, TaskNotWritableException;

	void showObject(UserInfo user, FormData formToFill) throws IdException;

	void showObject(UserInfo user, FormData formToFill, boolean doCheck) throws IdException, ObjectNotReadableException;

	String getObjectSource(UserInfo user, String cvid);

	/**
	 * @param relType 61 to 69: the from/to kinds (CR, task, object) of the relation
	 */
	boolean lookupRelationshipInfo(UserInfo user, String cvid, FormData formToFillWithChild, String relTitle,
			int relType, int maxRows);

	String modifyTask(UserInfo user, FormData taskToModify);

	String transitionTask(UserInfo user, FormData taskToTransition);

	/**
	 * Locally, a maxResults that is null or not integer text is replaced by "-1".
	 */
	QueryResultBean queryForChangeRequests(LongRequest parentRequest, String query, List<String> intrinsicFields,
			String maxResults) throws QueryException;

	/**
	 * Locally, an empty cvids array returns an empty result without running a query.
	 */
	QueryResultBean cvidLookUpForChangeRequests(LongRequest parentRequest, CV[] cvids, List<String> intrinsicFields)
		throws QueryException;

	QueryResultBean queryForTasks(LongRequest parentRequest, String query, List<String> intrinsicFields,
			String maxResults) throws QueryException;

	QueryResultBean cvidLookUpForTasks(LongRequest parentRequest, CV[] cvids, List<String> intrinsicFields)
		throws QueryException;

	/**
	 * Locally, sourceType 17, 18 or 19 reads each source id as a problem_number, task_number or
	 * cvid, and a null relationName makes queryString the relation name.
	 */
	QueryResultBean bulkRelationQueryForChangeRequests(LongRequest parentRequest, String relationName, String queryString,
			List<String> attributes, List<String> sourceIds, int sourceType);

	QueryResultBean bulkRelationQueryForTasks(LongRequest parentRequest, String relationName, String queryString,
			List<String> attributes, List<String> sourceIds, int sourceType);

	QueryResultBean bulkRelationQueryForObjects(LongRequest parentRequest, String relationName, String queryString,
			List<String> attributes, List<String> sourceIds, int sourceType);

	QueryResultBean queryForObjects(LongRequest parentRequest, String query, List<String> intrinsicFields,
			String maxResults) throws QueryException;

	QueryResultBean cvidLookUpForObjects(LongRequest parentRequest, CV[] cvids, List<String> intrinsicFields)
		throws QueryException;

	void pushSnapshot(Snapshot snapshot);

	ClusterTask submitTask(UserInfo user, Collection<Attribute> attributes) throws CreateException;

	void dispatchOrEvents(Collection<? extends OrEvent> events) throws OrException;

	boolean validateRouterToken(UserInfo user, String routerName, String token);
}
