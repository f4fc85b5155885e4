/*
 * Serves every DatabaseAccess call for a database whose engine runs on this server, mostly through
 * ChangeApi, RelationshipApi and the service locator. Form-based calls fill or change the caller's
 * FormData, and most of their failures are written to the shared ptError instead of being thrown.
 * The query family funnels CR, task and object lookups through one private query method, with kind
 * 0, 1 or 2 choosing the identifier attribute and the engine call. That method then splits each
 * returned line back into attributes. Relation lookups build engine query strings from a relation
 * name and a from/to kind, and cancellation of the LongRequest is checked between source ids.
 */
package com.torlavex.cs.dbaccess;

import com.torlavex.cm.jrfc.objreg.JEvent;
import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.api.Attribute;
import com.torlavex.cs.api.CreateException;
import com.torlavex.cs.api.IdException;
import com.torlavex.cs.api.ModifyException;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.internal.api.ApiUtils;
import com.torlavex.cs.internal.api.TypeConverter;
import com.torlavex.cs.internal.services.types.QueryResultAttributeBean;
import com.torlavex.cs.internal.services.types.QueryResultBean;
import com.torlavex.cs.internal.services.types.QueryResultItemBean;
import com.torlavex.cs.or.OrEvent;
import com.torlavex.cs.or.OrException;
import com.torlavex.cs.report.QueryException;
import com.torlavex.cs.report.QuerySyntaxException;
import com.torlavex.cs.request.LongRequest;
import com.torlavex.cs.scripting.GroupSecurity;
import com.torlavex.cs.scripting.ObjectNotReadableException;
import com.torlavex.cs.scripting.TaskNotReadableException;
import com.torlavex.cs.scripting.TaskNotWritableException;
import com.torlavex.cs.sync.Snapshot;
import com.torlavex.cs.task.ClusterTask;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.IoUtils;
import com.torlavex.cs.util.JApiCSQuery;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Access to a database this server serves, through its engine sessions.
 */
public class LocalDatabaseAccess implements DatabaseAccess
{
	private static final Logger log = Logger.getLogger(LocalDatabaseAccess.class);
	/**
	 * Joins the identifier and attribute placeholders in the query format, so each result line can
	 * be split back. This is the file separator control character doubled, which keeps ordinary
	 * attribute text from splitting a value.
	 */
	private static final String SEPARATOR = "\u001C\u001C";

	private final String database;
	/**
	 * Receives the messages of failures that the boolean or list returning methods swallow.
	 */
	private final PTError ptError;

	public LocalDatabaseAccess(String database, PTError ptError)
	{
		this.database = database;
		this.ptError = ptError;
	}

	public String getDatabase()
	{
		return database;
	}

	/** @return the cvids of the objects of the query, run as the token's user */
	public List<String> queryForCvids(String token, String query)
	{
		ChangeApi api = new ChangeApi(ptError);
		JApiCSQuery found;
		try
		{
			// The token is turned into the active user, and the query runs as that user.
			found = api.ccmCVQuery(api.GetActiveUserInfo(token), query);
		}
		catch (CcmApiException e)
		{
			// Failure is recorded in ptError and returns an empty list, which callers cannot tell
			// apart from a query with no hits by the return value alone.
			ptError.setGeneralError(e.getMessage());
			return Collections.emptyList();
		}
		if (found == null)
		{
			return Collections.emptyList();
		}
		// Engine messages of the query are copied into ptError, but the cvids are read regardless.
		found.interrogateErrorResults(ptError, false);
		List<String> cvids = new ArrayList<String>();
		for (CV cv : found.ret_cvs.getValue())
		{
			cvids.add(String.valueOf(cv.getCvid()));
		}
		return cvids;
	}

	/** Fills the form with one item per CR of its COMPVER_ARR, keyed by cvid. */
	public boolean bulkCrLookUp(String token, FormData formToFill)
	{
		return new ChangeApi(ptError).ccmObjectShowBulk(token, formToFill);
	}

	public boolean bulkTaskLookUp(String token, FormData formToFill)
	{
		// Same call as bulkCrLookUp: the content of the form, not this method, decides what is
		// looked up.
		return new ChangeApi(ptError).ccmObjectShowBulk(token, formToFill);
	}

	/**
	 * Fills the form with the attributes of the task named by its task_number. Security is
	 * checked as for remote tasks.
	 */
	public boolean showTask(UserInfo user, FormData formToFill, boolean doReadCheck, boolean doWriteCheck,
			boolean throwIfNotWritable) throws IdException, TaskNotReadableException, TaskNotWritableException
	{
		String taskNumber = formToFill.getAttribute("task_number").getValue();
		ChangeApi api = new ChangeApi(ptError);
		if (!api.ccmObjectShow(user, formToFill))
		{
			// A failed show is split in two: a task that does not exist throws IdException, while
			// any other failure returns false and leaves its message in ptError.
			if (!api.ccmTaskExists(user.getToken(), taskNumber))
			{
				throw new IdException(ptError.getMessage());
			}
			return false;
		}
		GroupSecurity g = new GroupSecurity(user, 1);
		// The read check runs before the write check, so an unreadable task always throws,
		// whatever the write flags say.
		if (doReadCheck && !g.isObjectReadable(formToFill))
		{
			throw new TaskNotReadableException(PTUtility.getSystemData().getResourceString("java0328"));
		}
		if (doWriteCheck && !g.isObjectWritable(formToFill))
		{
			if (throwIfNotWritable)
			{
				throw new TaskNotWritableException(PTUtility.getSystemData().getResourceString("taskNotWritable"));
			}
			// Instead of failing, every attribute is marked read-only, so the caller still gets
			// the task's values but as a form it cannot edit.
			for (String key : Collections.list(formToFill.enumKeys()))
			{
				formToFill.getAttribute(key).setReadOnly();
			}
		}
		return true;
	}

	public void showObject(UserInfo user, FormData formToFill) throws IdException
	{
		try
		{
			// With doCheck false the overload never runs the readability check, so the catch only
			// satisfies the checked exception.
			showObject(user, formToFill, false);
		}
		catch (ObjectNotReadableException e)
		{
			// not checked
		}
	}

	/** Fills the form with the attributes of the object named by its cvid. */
	public void showObject(UserInfo user, FormData formToFill, boolean doCheck)
		throws IdException, ObjectNotReadableException
	{
		// Unlike showTask, any failed show, including a missing object, becomes an IdException.
		if (!new ChangeApi(ptError).ccmObjectShow(user, formToFill))
		{
			throw new IdException(ptError.getMessage());
		}
		if (doCheck && !new GroupSecurity(user, 2).isObjectReadable(formToFill))
		{
			throw new ObjectNotReadableException(PTUtility.getSystemData().getResourceString("java0334"));
		}
	}

	/** @return the name of a temporary copy of the object's source file in the temp directory (the callers delete it), or null */
	public String getObjectSource(UserInfo user, String cvid)
	{
		FormData fd = new FormData();
		fd.addAttribute(new FormAttribute("cvid", cvid, false));
		// The empty source attribute is filled by the show with a file name that is resolved under
		// PTUtility.getTempDir() below.
		fd.addAttribute(new FormAttribute("source", false));
		if (!new ChangeApi(ptError).ccmObjectShow(user, fd))
		{
			return null;
		}
		// The copy is created before reading so that an IOException can delete it. Only the bare
		// file name is returned, not its path.
		File copy = IoUtils.createWsTempFile("object_");
		try
		{
			IoUtils.copyFile(new File(PTUtility.getTempDir(), fd.getAttribute("source").getValue()), copy);
			return copy.getName();
		}
		catch (IOException e)
		{
			copy.delete();
			ptError.setGeneralError(e.getMessage());
			return null;
		}
	}

	/**
	 * Fills the form with the objects related to the one identified by id (problem_number,
	 * task_number or cvid by the from kind of relType).
	 * @param relation the relation name ("has_" + name for the objects relating to id)
	 * @param maxRows most objects to read (0 or less: all)
	 */
	public boolean lookupRelationshipInfo(UserInfo user, String id, FormData formToFillWithChild, String relation,
			int relType, int maxRows)
	{
		// (relType - 61) / 3 picks the from kind. For example, relType 65, relation "fixes" and id
		// "12" give source(1, "12") = task('12'), and the query "is_fixes_of(task('12'))".
		String query = RelationshipApi.relationQuery(relation, source((relType - 61) / 3, id));
		if (!relation.startsWith("has_") && !relation.startsWith("is_"))
		{
			// Only plain relation names get the to-kind filter. Continuing the example, (65 - 61)
			// % 3 = 1 appends " and cvtype='task'", while "has_" and "is_" names keep every kind.
			query = "(" + query + ")" + RelationshipApi.targetFilter(relType);
		}
		return new RelationshipApi(user, ptError).fillRelated(user.getToken(), query, formToFillWithChild, maxRows);
	}

	/** The spec of one object of a kind (0 CR, 1 task, else object). */
	private static String source(int kind, String id)
	{
		// Any kind other than 0 or 1 is treated as an object and matched by cvid.
		return kind == 0 ? "cr('" + id + "')" : kind == 1 ? "task('" + id + "')" : "cvid='" + id + "'";
	}

	public String modifyTask(UserInfo user, FormData taskToModify)
	{
		String task = taskToModify.getAttribute("task_number").getValue();
		try
		{
			// The result is a message string on success and on failure alike; a failure also
			// records its message in ptError.
			ServiceLocator.commonApi().setTaskAttributes(user, task, taskToModify);
			return PTUtility.getSystemData().getResourceString("taskModified", task);
		}
		catch (ModifyException e)
		{
			ptError.setGeneralError(e.getMessage());
			return e.getMessage();
		}
	}

	/** Moves the task named by task_number to the state of its status attribute. */
	public String transitionTask(UserInfo user, FormData taskToTransition)
	{
		String task = taskToTransition.getAttribute("task_number").getValue();
		try
		{
			// The target state is taken from the form's status attribute, and the whole form is
			// passed along with it.
			ServiceLocator.commonApi().transitionTask(user, task, taskToTransition.getAttribute("status").getValue(),
				taskToTransition);
			return PTUtility.getSystemData().getResourceString("taskTransitioned", task);
		}
		catch (ModifyException e)
		{
			ptError.setGeneralError(e.getMessage());
			return e.getMessage();
		}
	}

	public QueryResultBean queryForChangeRequests(LongRequest request, String query, List<String> attributes,
			String maxResults) throws QueryException
	{
		// The six query methods below differ only in the kind number: 0 for CRs, 1 for tasks and 2
		// for objects.
		return query(request, 0, query, attributes, maxResults);
	}

	public QueryResultBean cvidLookUpForChangeRequests(LongRequest request, CV[] cvids, List<String> attributes)
		throws QueryException
	{
		return cvidQuery(request, 0, cvids, attributes);
	}

	public QueryResultBean queryForTasks(LongRequest request, String query, List<String> attributes, String maxResults)
		throws QueryException
	{
		return query(request, 1, query, attributes, maxResults);
	}

	public QueryResultBean cvidLookUpForTasks(LongRequest request, CV[] cvids, List<String> attributes)
		throws QueryException
	{
		return cvidQuery(request, 1, cvids, attributes);
	}

	public QueryResultBean queryForObjects(LongRequest request, String query, List<String> attributes, String maxResults)
		throws QueryException
	{
		return query(request, 2, query, attributes, maxResults);
	}

	public QueryResultBean cvidLookUpForObjects(LongRequest request, CV[] cvids, List<String> attributes)
		throws QueryException
	{
		return cvidQuery(request, 2, cvids, attributes);
	}

	public QueryResultBean bulkRelationQueryForChangeRequests(LongRequest request, String relationName,
			String queryString, List<String> attributes, List<String> sourceIds, int sourceType)
	{
		return relationQuery(request, 0, relationName, queryString, attributes, sourceIds, sourceType);
	}

	public QueryResultBean bulkRelationQueryForTasks(LongRequest request, String relationName, String queryString,
			List<String> attributes, List<String> sourceIds, int sourceType)
	{
		return relationQuery(request, 1, relationName, queryString, attributes, sourceIds, sourceType);
	}

	public QueryResultBean bulkRelationQueryForObjects(LongRequest request, String relationName, String queryString,
			List<String> attributes, List<String> sourceIds, int sourceType)
	{
		return relationQuery(request, 2, relationName, queryString, attributes, sourceIds, sourceType);
	}

	/**
	 * For each source item (problem_number, task_number or cvid by sourceType 17, 18, 19) an item
	 * with that identifier whose related items are the objects of the kind related to it by the
	 * relation (the mirrored attribute's relation when relationName is null).
	 */
	private QueryResultBean relationQuery(LongRequest request, int kind, String relationName, String queryString,
			List<String> attributes, List<String> sourceIds, int sourceType)
	{
		// With no relation name, queryString itself is used as the relation.
		String relation = relationName != null ? relationName : queryString;
		List<QueryResultItemBean> items = new ArrayList<QueryResultItemBean>();
		for (String id : sourceIds)
		{
			// Cancellation stops before the next source id, and the items collected so far are
			// still returned.
			if (request.isCanceled())
			{
				break;
			}
			// sourceType - 17 maps 17, 18 and 19 to the source kinds 0, 1 and 2. For example, 18
			// with id "7" gives task('7').
			String query = RelationshipApi.relationQuery(relation, source(sourceType - 17, id));
			try
			{
				// "-1" is passed so no row limit from the caller applies to each source's related
				// items.
				List<QueryResultItemBean> related = query(request, kind, query, attributes, "-1").getQueryResultItemBeans();
				// Sources with no related items are left out, so the result can have fewer items
				// than sourceIds.
				if (!related.isEmpty())
				{
					items.add(new QueryResultItemBean(id, related));
				}
			}
			catch (QueryException e)
			{
				// The QueryException is rethrown unchecked because the interface methods for bulk
				// relation queries declare no checked exception.
				throw new ChangeRuntimeException(e.getMessage(), e);
			}
		}
		return new QueryResultBean(items, database);
	}

	private QueryResultBean cvidQuery(LongRequest request, int kind, CV[] cvids, List<String> attributes)
		throws QueryException
	{
		// An empty array would otherwise build an empty query string, so an empty result is
		// returned without calling the engine.
		if (cvids.length == 0)
		{
			return new QueryResultBean(new ArrayList<QueryResultItemBean>(), database);
		}
		StringBuilder query = new StringBuilder();
		for (CV cv : cvids)
		{
			// For example, cvids 5 and 9 give "cvid='5' or cvid='9'".
			query.append(query.length() == 0 ? "" : " or ").append("cvid='").append(cv.getCvid()).append('\'');
		}
		return query(request, kind, query.toString(), attributes, "-1");
	}

	/**
	 * Runs the query for CRs (kind 0), tasks (1) or objects (2); each item is identified by the
	 * problem_number, task_number or cvid and carries the requested attributes.
	 */
	private QueryResultBean query(LongRequest request, int kind, String query, List<String> attributes, String maxResults)
		throws QueryException
	{
		String id = kind == 0 ? "problem_number" : kind == 1 ? "task_number" : "cvid";
		// For example, kind 1 with attributes [status, owner] gives "%task_number", then SEPARATOR
		// "%status", then SEPARATOR "%owner". The identifier always comes first, which is why
		// values[0] is read as the item key below.
		StringBuilder format = new StringBuilder("%").append(id);
		for (String name : attributes)
		{
			format.append(SEPARATOR).append('%').append(name);
		}
		// The limit is kept only if it is integer text: "50" stays, while null or "abc" becomes
		// "-1".
		String max = maxResults == null || !maxResults.matches("-?\\d+") ? "-1" : maxResults;
		// A private PTError collects this query's messages for the exception text; the shared
		// ptError only receives them for codes 10 and 11.
		PTError error = new PTError();
		ChangeApi api = new ChangeApi(error);
		JApiCSQuery found = kind == 0 ? api.ccmCRCVQuery(request, database, query, format.toString(), max)
			: kind == 1 ? api.ccmTaskCVQuery(request, database, query, format.toString(), max)
			: api.ccmObjectCVQuery(request, database, query, format.toString(), max);
		if (found == null)
		{
			throw new QueryException(error.getMessage());
		}
		// A missing code counts as 0, meaning the results are read.
		int code = found.code == null ? 0 : found.code.getValue();
		found.interrogateErrorResults(error, false);
		// Code 11 throws QuerySyntaxException, any code other than 0, 10 or 11 throws
		// QueryException, and code 10 still reads the results after copying its messages to
		// ptError.
		if (code == 11)
		{
			found.interrogateErrorResults(ptError, false);
			throw new QuerySyntaxException(error.getMessage());
		}
		if (code != 0 && code != 10)
		{
			throw new QueryException(error.getMessage());
		}
		if (code == 10)
		{
			found.interrogateErrorResults(ptError, false);
		}
		List<QueryResultItemBean> items = new ArrayList<QueryResultItemBean>();
		for (String line : found.ret_str.getValue())
		{
			// The -1 limit keeps trailing empty values. For example, "12", SEPARATOR "open",
			// SEPARATOR "" splits into ["12", "open", ""], so an empty last attribute keeps its
			// place.
			String[] values = line.split(SEPARATOR, -1);
			List<QueryResultAttributeBean> beans = new ArrayList<QueryResultAttributeBean>();
			for (int i = 0; i < attributes.size(); i++)
			{
				// A line with fewer fields than requested attributes gets "" for each missing one,
				// so every item carries all of the requested attribute names.
				beans.add(new QueryResultAttributeBean(attributes.get(i), i + 1 < values.length ? values[i + 1] : ""));
			}
			items.add(new QueryResultItemBean(beans, values[0]));
		}
		return new QueryResultBean(items, database);
	}

	/** Writes the snapshot into this database as a ghost CR, as the database admin. */
	public void pushSnapshot(Snapshot snapshot)
	{
		// The snapshot is saved as the database admin, who is activated here, not as any calling
		// user.
		UserInfo admin = ApiUtils.activateUser(new CcmApi().activateDatabaseAdmin(database));
		ServiceLocator.accentApi().saveSnapshots(admin, Collections.singletonList(snapshot));
	}

	public ClusterTask submitTask(UserInfo user, Collection<Attribute> attributes) throws CreateException
	{
		FormData fd = TypeConverter.convertTaskAttributesToFormData(attributes);
		ClusterTask task = new ChangeApi(ptError).ccmSubmitTask(user.getToken(), fd);
		if (task == null)
		{
			// A null task means creation failed, and its reason is taken from ptError.
			throw new CreateException(ptError.getMessage());
		}
		return task;
	}

	/** Hands the events to the object registrar of this database's engine. */
	public void dispatchOrEvents(Collection<? extends OrEvent> events) throws OrException
	{
		String enginePath;
		try
		{
			enginePath = ServiceLocator.enginePaths().getEnginePath(database);
		}
		catch (ChangeRuntimeException e)
		{
			// A database with no engine path is treated as offline: its events are dropped with a
			// debug log and nothing is thrown.
			log.debug("Skipping OR events for offline database '" + database + "'.");
			return;
		}
		List<JEvent> rfcEvents = new ArrayList<JEvent>(events.size());
		for (OrEvent event : events)
		{
			// Each event is converted for this database before the registrar receives them
			// together in one array.
			rfcEvents.add(event.toRfcEvent(database));
		}
		try
		{
			ServiceLocator.objectRegistrars().getObjectRegistrar(database)
				.reportEvents(enginePath, "", rfcEvents.toArray(new JEvent[rfcEvents.size()]));
		}
		catch (Exception e)
		{
			// Any failure of the registrar call is wrapped in OrException.
			throw new OrException(e);
		}
	}

	/** @return whether the engine's router issued the token */
	public boolean validateRouterToken(UserInfo user, String routerName, String token)
	{
		try
		{
			return new ChangeApi(ptError).validateToken(user.getToken(), routerName, token);
		}
		catch (CcmApiException e)
		{
			// A failed check returns false like a rejected token, so callers must look at ptError
			// to tell the two apart.
			ptError.setGeneralError(e.getMessage());
			return false;
		}
	}

	@Override
	public String toString()
	{
		// Returns the database name alone.
		return database;
	}
}
