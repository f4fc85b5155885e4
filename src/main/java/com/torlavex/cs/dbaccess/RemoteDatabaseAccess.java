/*
 * Forwards each database operation for one named remote database to a remote server whose URL is
 * looked up once, at construction, from the database name. Most methods get a task token for the
 * calling user or the request owner, turn local form data into an attribute array or a CVID
 * integer array, and call the matching method on a connection from the remote server factory. The
 * reply is then written back into the caller's form data or returned as a query result bean. Where
 * failures are caught, form lookups and edits record the message in the error holder given at
 * construction and return false, an empty list or the message, while query methods rethrow them as
 * query exceptions. Read and write checks on tasks and objects run locally, after the data has
 * arrived.
 */
package com.torlavex.cs.dbaccess;

import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.FormData;
import com.torlavex.cs.api.Attribute;
import com.torlavex.cs.api.CreateException;
import com.torlavex.cs.api.IdException;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.internal.api.TypeConverter;
import com.torlavex.cs.internal.services.RemoteServerException;
import com.torlavex.cs.internal.services.types.FileDownloadInfo;
import com.torlavex.cs.internal.services.types.QueryResultBean;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.or.OrEvent;
import com.torlavex.cs.or.OrException;
import com.torlavex.cs.remote.RemoteServer;
import com.torlavex.cs.report.QueryException;
import com.torlavex.cs.request.LongRequest;
import com.torlavex.cs.scripting.GroupSecurity;
import com.torlavex.cs.scripting.ObjectNotReadableException;
import com.torlavex.cs.scripting.TaskNotReadableException;
import com.torlavex.cs.scripting.TaskNotWritableException;
import com.torlavex.cs.sync.Snapshot;
import com.torlavex.cs.api.Task;
import com.torlavex.cs.internal.services.types.QueryResultItemBean;
import com.torlavex.cs.task.ClusterTask;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.IoUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Implements access to databases that are on other servers.
 */
public class RemoteDatabaseAccess implements DatabaseAccess
{
	private static final Logger log = Logger.getLogger(RemoteDatabaseAccess.class); 
	/**
	 * Name of the remote database, used to look up task tokens, to label empty query results and
	 * in toString.
	 */
	private String remoteDatabase;
	/**
	 * Remote server URL found from the database name in the constructor; every remote call in this
	 * class connects to it.
	 */
	private String url;
	/**
	 * Error holder shared with the caller; the lookup and edit methods put failure messages here
	 * instead of throwing.
	 */
	private PTError ptError;
	
	/**
	 * Looks up the URL once and throws ChangeRuntimeException when the provider has none, so the
	 * constructor never completes without a URL.
	 */
	public RemoteDatabaseAccess(String remoteDatabase, PTError ptError)
	{
		this.remoteDatabase = remoteDatabase;
		this.ptError = ptError;
		url = ServiceLocator	// UI-SAFE
				.databaseInfoProvider()
				.getRemoteServerUrlFromDatabaseName(remoteDatabase);
		if (url == null)
			throw new ChangeRuntimeException("No URL for database '" + remoteDatabase + "'.");
	}
	
	@Override
	public String getDatabase()
	{
		return remoteDatabase;
	}

	/**
	 * Remote and runtime failures both record their message and fall through to the empty list, so
	 * an empty result alone does not show whether the query failed; the error holder does.
	 */
	@Override
	public List<String> queryForCvids(String token, String query)
	{
		if (url == null)
			return Collections.emptyList();

		try {
			return ServiceLocator	// UI-SAFE
					.remoteServerFactory()
					.connectTo(url)
					.queryForCvids(token, query);
		}
		catch (RemoteServerException e) {
			ptError.setGeneralError(e.getMessage());
		}
		catch (ChangeRuntimeException e) {
			ptError.setGeneralError(e.getMessage());
		}
		return Collections.emptyList();
	}

	/**
	 * Converts the form into an attribute map using the current process, sends those attributes to
	 * the remote CR lookup and writes the returned change requests back into the same form;
	 * returns true only when both the remote call and the conversion finish.
	 */
	@Override
	public boolean bulkCrLookUp(String token, FormData formToFill)
	{
		if (url == null)
			return false;
		CrProcess process = ServiceLocator.processService().getProcess();
		Map<String,Attribute> formDataAsAttributes = TypeConverter.convertCrFormDataToAttributes(
				formToFill, formToFill.getAttributeNameList(), process, false);

		// Copies the map values into an array sized to the key count, in the map's key iteration
		// order; a map of three attributes gives a three-element array.
		Set<String> keys = formDataAsAttributes.keySet();
		Attribute[] attributes = new Attribute[keys.size()];
		int i = 0;
		for (String key : keys)
		{
			Attribute a = formDataAsAttributes.get(key);
			attributes[i] = a;
			i++;
		}

		try {
			TypeConverter.convertChangeRequestsToFormData(
					ServiceLocator	// UI-SAFE
							.remoteServerFactory()
							.connectTo(url)
							.bulkCrLookUp(token, attributes),
					formToFill);
							
			return true;
		}
		catch (RemoteServerException e) {
			ptError.setGeneralError(e.getMessage());
		}
		catch (ChangeRuntimeException e) {
			ptError.setGeneralError(e.getMessage());
		}

		return false;
	}

	/**
	 * Same flow as the CR lookup, but uses the task conversion with its flag set to true and needs
	 * no process.
	 */
	@Override
	public boolean bulkTaskLookUp(String token, FormData formToFill)
	{
		if (url == null)
			return false;
		Map<String,Attribute> formDataAsAttributes = TypeConverter.convertTaskFormDataToAttributes(
				formToFill, formToFill.getAttributeNameList(), true);

		Set<String> keys = formDataAsAttributes.keySet();
		Attribute[] attributes = new Attribute[keys.size()];
		int i = 0;
		for (String key : keys)
		{
			Attribute a = formDataAsAttributes.get(key);
			attributes[i] = a;
			i++;
		}

		try {
			Task[] ctasks =
				ServiceLocator	// UI-SAFE
					.remoteServerFactory()
					.connectTo(url)
					.bulkTaskLookUp(token, attributes);
			TypeConverter.convertTasksToFormData(ctasks, formToFill);
							
			return true;
		}
		catch (RemoteServerException e) {
			ptError.setGeneralError(e.getMessage());
		}
		catch (ChangeRuntimeException e) {
			ptError.setGeneralError(e.getMessage());
		}

		return false;
	}

	/**
	 * Fetches the task named by the form's task_number attribute into the form, then runs the
	 * optional security checks on the fetched values. A remote failure records its message and
	 * returns false. A runtime failure is logged at debug level and replaced by a localized
	 * message that names the task number and the remote server's name.
	 */
	@Override
	public boolean showTask(UserInfo user, FormData formToFill,
			boolean doReadCheck, boolean doWriteCheck, boolean throwIfNotWritable)
					throws IdException, TaskNotReadableException, TaskNotWritableException
	{
		if (url == null)
			return false;
		String token = ServiceLocator	// UI-SAFE
				.taskTokens()
				.getTaskToken(user, remoteDatabase);

		List<String> attributeNames = formToFill.getAttributeNameList();
		String taskNumber = formToFill.getAttribute("task_number").getValue();

		try {
			TypeConverter.convertAttributeMapToFormData(
					ServiceLocator	// UI-SAFE
							.remoteServerFactory()
							.connectTo(url)
							.showTask(token, taskNumber, attributeNames),
					formToFill);
		}
		catch (IdException e) {
			// Catching IdException first passes it straight to the caller, ahead of the handlers
			// below that turn failures into a false return.
			throw e;
		}
		catch (RemoteServerException e) {
			ptError.setGeneralError(e.getMessage());
			return false;
		}
		catch (ChangeRuntimeException e) {
			if (log.isDebugEnabled())
				log.debug(e);
			RemoteServer remoteServer = ServiceLocator	// UI-SAFE
					.remoteServers()
					.getRemoteServer(url);
			String msg = PTUtility.getSystemData().getResourceString(
					"cannotLookupTaskRemoteDown", // NOI18N
					taskNumber, remoteServer.getName());
			ptError.setGeneralError(msg);
			return false;
		}

		// Security is checked locally on the fetched data.
		GroupSecurity g = new GroupSecurity(user, 1);
		// A failed read check always throws. A failed write check throws only when
		// throwIfNotWritable is set. Otherwise it marks every attribute of the form read-only and
		// still returns true. Example: doWriteCheck true, throwIfNotWritable false and an
		// unwritable task give a fully read-only form and a result of true.
		if (doReadCheck) {
			boolean isReadable = g.isObjectReadable(formToFill);
			if (!isReadable)
				throw new TaskNotReadableException(
						PTUtility.getSystemData().getResourceString("java0328"));
		}
		if (doWriteCheck) {
			boolean isWritable = g.isObjectWritable(formToFill);
			if (!isWritable) {
				if (throwIfNotWritable)
					throw new TaskNotWritableException(
							PTUtility.getSystemData().getResourceString("taskNotWritable"));
				for (Enumeration<String> e = formToFill.enumKeys(); e.hasMoreElements();) {
					String key = e.nextElement();
					formToFill.getAttribute(key).setReadOnly();
				}
			}
		}
		return true;
	}

	/**
	 * Delegates with doCheck false; the read check that raises ObjectNotReadableException runs
	 * only when doCheck is true, which is why the catch below is empty.
	 */
	@Override
	public void showObject(UserInfo user, FormData formToFill)
			throws IdException
	{
		try {
			showObject(user, formToFill, false);
		}
		catch (ObjectNotReadableException e) {
			// will never happen
		}
	}
	
	/**
	 * Fetches the object named by the form's cvid attribute into the form, then checks readability
	 * only when doCheck is set. Remote failures other than IdException are not caught here and
	 * reach the caller.
	 */
	@Override
	public void showObject(UserInfo user, FormData formToFill, 
			boolean doCheck)
			throws IdException, ObjectNotReadableException
	{
		String token = ServiceLocator	// UI-SAFE
				.taskTokens()
				.getTaskToken(user, remoteDatabase);

		List<String> attributeNames = formToFill.getAttributeNameList();
		String cvid = formToFill.getAttribute("cvid").getValue(); //$NON-NLS-1$

		try {
			TypeConverter.convertAttributeMapToFormData(
					ServiceLocator	// UI-SAFE
							.remoteServerFactory()
							.connectTo(url)
							.showObject(token, cvid, attributeNames),
					formToFill);
		}
		catch (IdException e) {
			throw e;
		}

		GroupSecurity g = new GroupSecurity(user, 2);
		if (doCheck) {
			boolean isReadable = g.isObjectReadable(formToFill);
			if (!isReadable)
				throw new ObjectNotReadableException(
						PTUtility.getSystemData().getResourceString("java0334"));
		}
	}

	/**
	 * Downloads the object source, writes its bytes to a file in the temporary directory under the
	 * name the remote server supplied, and returns that bare name rather than a full path.
	 */
	@Override
	public String getObjectSource(UserInfo user, String cvid)
	{
		String token = ServiceLocator	// UI-SAFE
				.taskTokens()
				.getTaskToken(user, remoteDatabase);

		FileDownloadInfo fdi =
			ServiceLocator 	// UI-SAFE
					.remoteServerFactory()
					.connectTo(url)
					.getObjectSource(token, cvid);

		DataOutputStream out = null;
		try {
			// The name is appended directly to the temporary directory text, so the check below
			// only passes when that text ends in a separator or the name starts with one.
			String tempDir = "" + PTUtility.getTempDir();
			File file = new File(tempDir + fdi.getFileName());
			// Rejects names that resolve outside the temporary directory, for example one with
			// leading "../" segments. The IOException thrown here is turned into a
			// ChangeRuntimeException by the catch below, and the finally block closes the stream
			// whether or not it was opened.
			if (!isInsideDirectory(new File(tempDir), file))
				throw new IOException("Object source file name is outside the temporary directory: "
						+ fdi.getFileName());
			out = new DataOutputStream(new FileOutputStream(file));
			out.write(fdi.getBinaryFile());
		}
		catch (IOException e) {
			log.info("Failed to create temporary object source file", e);
			throw new ChangeRuntimeException(
					"Failed to create temporary object source file: " + e.getMessage());
		}
		finally {
			IoUtils.closeQuietly(out);
		}
		return fdi.getFileName();
	}

	/**
	 * Canonical paths resolve "." and ".." segments before the prefix test. Adding the separator
	 * rejects siblings that share a prefix: for dir /tmp/a and file /tmp/ab/x, the base "/tmp/a/"
	 * is not a prefix, so the result is false. The directory itself also gives false, since
	 * "/tmp/a" does not start with "/tmp/a/".
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException
	{
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator))
			base += File.separator;
		return file.getCanonicalPath().startsWith(base);
	}
	
	
	/**
	 * Chooses the remote call by relType. Three values fetch related tasks, three fetch related
	 * objects and one fetches related CRs through their CVIDs. Two throw
	 * UnsupportedOperationException, and any other value makes no remote call and returns true.
	 */
	@Override
	public boolean lookupRelationshipInfo(
			UserInfo user,
			String cvid,
			FormData formToFillWithChild,
			String relTitle,
			int relType,
			int maxRows)
	{
		if (url == null)
			return false;
		String token = ServiceLocator	// UI-SAFE
				.taskTokens()
				.getTaskToken(user, remoteDatabase);
		List<String> attributeNames = formToFillWithChild.getAttributeNameList();
		
		try {
			// The process is fetched before the switch for every relType but is only used in the
			// CR branch.
			CrProcess crProcess = ServiceLocator.processService().getProcess();
			
			switch (relType)
			{
			case 62:
			case 65:
			case 68:
				TypeConverter.convertTasksToFormData(
					ServiceLocator	// UI-SAFE
							.remoteServerFactory()
							.connectTo(url)
							.lookupTaskRelationshipInfo(
									token,
									cvid,
									attributeNames,
									relTitle,
									relType,
									maxRows),
					formToFillWithChild);
				return true;

			case 63:
			case 66:
			case 69:
				TypeConverter.convertChangeObjectsToFormData(
					ServiceLocator	// UI-SAFE
							.remoteServerFactory()
							.connectTo(url)
							.lookupObjectRelationshipInfo(
									token,
									cvid,
									attributeNames,
									relTitle,
									relType, maxRows),
					formToFillWithChild);
				return true;

			case 64:
                // Logging a new Exception puts the current stack trace in the warning, so the log
                // shows who reached this branch.
                log.warn(
                    "Internal error. This method of looking up CRs from tasks may be unreliable. ",
                    new Exception());
                
                // Only the CVIDs come from the remote server. The attributes are then fetched
                // through the common API for those CVIDs. The form is emptied with reuse() and
                // refilled with every item of the result, so earlier contents are not kept.
                List<String> cvidStrings =
                    ServiceLocator.remoteServerFactory()
                        .connectTo(url)
                        .getCentralCrCvidsFromTask(token, cvid, maxRows);

                FormData fd = ServiceLocator.commonApi()	// UI-SAFE
                    .getBulkCrAttributes(user, asCvs(cvidStrings), attributeNames, crProcess);
                formToFillWithChild.reuse();
                for (String key : Collections.list(fd.enumKeys()))
                    formToFillWithChild.addItem(key, fd.getItem(key));
                return true;
                
			case 61:
			case 67:
				// UnsupportedOperationException matches neither catch clause below, so it reaches
				// the caller instead of being recorded.
				throw new UnsupportedOperationException();
			}
			return true;
		}
		catch (RemoteServerException e) {
			ptError.setGeneralError(e.getMessage());
		}
		catch (ChangeRuntimeException e) {
			ptError.setGeneralError(e.getMessage());
		}
		return false;
	}
	
    /**
     * Parses each string with Integer.parseInt, keeping the order, so "42" becomes a CV for 42. A
     * non-numeric string throws NumberFormatException, which the catch clauses of
     * lookupRelationshipInfo do not handle.
     */
    private List<CV> asCvs(List<String> cvidStrings)
    {
        List<CV> cvs = Generic.arrayList(cvidStrings.size());
        for (String cvidString : cvidStrings) {
            cvs.add(new CV(Integer.parseInt(cvidString)));
        }
        return cvs;
    }

	
	/**
	 * Returns the remote server's string result. On failure it records the message and also
	 * returns it, so the caller gets a string either way and must check the error holder to tell
	 * failure from success.
	 */
	@Override
	public String modifyTask(UserInfo user, FormData taskToModify)
	{
		if (url == null)
			return null;
		String token = ServiceLocator	// UI-SAFE
				.taskTokens()
				.getTaskToken(user, remoteDatabase);
		Map<String,Attribute> formDataAsAttributes = TypeConverter.convertTaskFormDataToAttributes(
				taskToModify, taskToModify.getAttributeNameList(), true);

		Set<String> keys = formDataAsAttributes.keySet();
		Attribute[] attributes = new Attribute[keys.size()];
		int i = 0;
		for (String key : keys)
		{
			Attribute a = formDataAsAttributes.get(key);
			attributes[i] = a;
			i++;
		}
		
		try {
			return ServiceLocator.remoteServerFactory()	// UI-SAFE
						.connectTo(url)
						.modifyTask(token, attributes);
		}
		catch (RemoteServerException e) {
			ptError.setGeneralError(e.getMessage());
			return e.getMessage();
		}
		catch (ChangeRuntimeException e) {
			ptError.setGeneralError(e.getMessage());
			return e.getMessage();
		}
	}
	
	/**
	 * Same conversion, token and error handling as modifyTask, but calls the remote transition
	 * operation.
	 */
	@Override
	public String transitionTask(UserInfo user, FormData taskToTransition)
	{
		if (url == null)
			return null;
		String token = ServiceLocator	// UI-SAFE
				.taskTokens()
				.getTaskToken(user, remoteDatabase);
		Map<String,Attribute> formDataAsAttributes = TypeConverter.convertTaskFormDataToAttributes(
				taskToTransition, taskToTransition.getAttributeNameList(), true);

		Set<String> keys = formDataAsAttributes.keySet();
		Attribute[] attributes = new Attribute[keys.size()];
		int i = 0;
		for (String key : keys)
		{
			Attribute a = formDataAsAttributes.get(key);
			attributes[i] = a;
			i++;
		}

		try {
			return ServiceLocator.remoteServerFactory()	// UI-SAFE
						.connectTo(url)
						.transitionTask(token, attributes);
		}
		catch (RemoteServerException e) {
			ptError.setGeneralError(e.getMessage());
			return e.getMessage();
		}
		catch (ChangeRuntimeException e) {
			ptError.setGeneralError(e.getMessage());
			return e.getMessage();
		}
	}

	/**
	 * Runs a CR query on the remote server as a child of the given long request, using a token for
	 * the request's owner.
	 */
	@Override
	public QueryResultBean queryForChangeRequests(LongRequest parentRequest, String query, List<String> intrinsicFields,
			String maxResults) throws QueryException
	{
		if (url == null)
			return new QueryResultBean(new ArrayList<QueryResultItemBean>(), remoteDatabase);
		RemoteServer remoteServer = ServiceLocator	// UI-SAFE
				.remoteServers()
				.getRemoteServer(url);

		// Servers whose release level is below 150 are refused. This exception is thrown before
		// the try block, so it stays a ChangeRuntimeException and is not wrapped in a
		// QueryException.
		int version = remoteServer.getReleaseLevel();
		if (version < 150)
			throw new ChangeRuntimeException(
					StringBundle.forName("51_patch").getResourceString(
							"remoteServerLessThan51-02"));
		
		String token = ServiceLocator	// UI-SAFE
				.taskTokens()
				.getTaskToken(parentRequest.getOwner(), remoteDatabase);

		// The child request id comes from the parent request and goes to the remote server along
		// with the query.
		String parentRequestId = parentRequest.createRemoteChildRequest();

		try {
			return ServiceLocator	// UI-SAFE
						.remoteServerFactory()
						.connectTo(url)
						.queryForChangeRequests(
								token, parentRequestId, query, intrinsicFields,
								maxResults);
		}
		catch (RemoteServerException e) {
			// A QueryException carried as the cause of a remote failure is rethrown unchanged,
			// keeping its own message; any other cause is wrapped.
			if (e.getCause() instanceof QueryException)
				throw (QueryException) e.getCause();
			throw new QueryException(e.getMessage(), e);
		}
		catch (ChangeRuntimeException e) {
			throw new QueryException(e.getMessage(), e);
		}
	}
	
	/**
	 * Always throws, with a localized message; CVID lookup of CRs is not offered for remote
	 * databases.
	 */
	@Override
	public QueryResultBean cvidLookUpForChangeRequests(LongRequest parentRequest,
			CV[] cvids, List<String> intrinsicFields)
			throws QueryException
	{
		throw new UnsupportedOperationException(
				PTUtility.getSystemData().getResourceString(
						"cvidLookupCrsRemoteServerErr")); // NOI18N
	}
	
	
	/**
	 * Same flow as the CR query but without the release level check; every remote or runtime
	 * failure is wrapped in a QueryException.
	 */
	@Override
	public QueryResultBean queryForTasks(LongRequest parentRequest, String query, List<String> intrinsicFields,
			String maxResults) throws QueryException
	{
		if (url == null)
			return new QueryResultBean(new ArrayList<QueryResultItemBean>(), remoteDatabase);

		String token = ServiceLocator	// UI-SAFE
				.taskTokens()
				.getTaskToken(parentRequest.getOwner(), remoteDatabase);

		String parentRequestId = parentRequest.createRemoteChildRequest();

		try {
			return ServiceLocator	// UI-SAFE
						.remoteServerFactory()
						.connectTo(url)
						.queryForTasks(
								token, parentRequestId, query, intrinsicFields,
								maxResults);
		}
		catch (RemoteServerException e) {
			throw new QueryException(e.getMessage(), e);
		}
		catch (ChangeRuntimeException e) {
			throw new QueryException(e.getMessage(), e);
		}
	}

	/**
	 * Gets the token, flattens the CVs to plain ints and creates the child request before the
	 * single remote call; failures are wrapped in QueryException.
	 */
	@Override
	public QueryResultBean cvidLookUpForTasks(LongRequest parentRequest,
			CV[] cvids, List<String> intrinsicFields)
			throws QueryException
	{
		if (url == null)
			return new QueryResultBean(new ArrayList<QueryResultItemBean>(), remoteDatabase);

		String token = ServiceLocator	// UI-SAFE
				.taskTokens()
				.getTaskToken(parentRequest.getOwner(), remoteDatabase);

		int[] ints = convertCvArrayToIntArray(cvids);

		String parentRequestId = parentRequest.createRemoteChildRequest();

		try {
			return ServiceLocator	// UI-SAFE
						.remoteServerFactory()
						.connectTo(url)
						.cvidLookUpForTasks(
								token, parentRequestId, ints,
								intrinsicFields);
		}
		catch (RemoteServerException e) {
			throw new QueryException(e.getMessage(), e);
		}
		catch (ChangeRuntimeException e) {
			throw new QueryException(e.getMessage(), e);
		}
	}

	/**
	 * Always throws, with a localized message; bulk relation queries for CRs are not offered for
	 * remote databases.
	 */
	@Override
	public QueryResultBean bulkRelationQueryForChangeRequests(LongRequest parentRequest,
			String relationName, String queryString, List<String> attributes,
			List<String> sourceIds, int sourceType)
	{		
		throw new UnsupportedOperationException(
				PTUtility.getSystemData().getResourceString(
						"queryingCrsRemoteServerErr")); // NOI18N
	}
	
	/**
	 * Forwards the relation query with a token for the request owner and a new child request id;
	 * this method catches nothing, so remote failures reach the caller unchanged.
	 */
	@Override
	public QueryResultBean bulkRelationQueryForTasks(LongRequest parentRequest,
			String relationName, String queryString, List<String> attributes,
			List<String> sourceIds, int sourceType)
	{
		String token = ServiceLocator	// UI-SAFE
				.taskTokens()
				.getTaskToken(parentRequest.getOwner(), remoteDatabase);
		String parentRequestId = parentRequest.createRemoteChildRequest();
		return ServiceLocator	// UI-SAFE
					.remoteServerFactory()
					.connectTo(url)
					.bulkRelationQueryForTasks(
							token, parentRequestId, relationName, queryString,
							attributes, sourceIds, sourceType);
	}
	
	/**
	 * Object counterpart of the task relation query, with the same token, child request and
	 * uncaught failure behaviour.
	 */
	@Override
	public QueryResultBean bulkRelationQueryForObjects(LongRequest parentRequest,
			String relationName, String queryString, List<String> attributes,
			List<String> sourceIds, int sourceType)
	{
		String token = ServiceLocator	// UI-SAFE
				.taskTokens()
				.getTaskToken(parentRequest.getOwner(), remoteDatabase);
		String parentRequestId = parentRequest.createRemoteChildRequest();
		return ServiceLocator	// UI-SAFE
					.remoteServerFactory()
					.connectTo(url)
					.bulkRelationQueryForObjects(
							token, parentRequestId, relationName, queryString,
							attributes, sourceIds, sourceType);
	}

	/**
	 * Same flow as the task query, applied to objects; every remote or runtime failure becomes a
	 * QueryException.
	 */
	@Override
	public QueryResultBean queryForObjects(LongRequest parentRequest, String query,
			List<String> intrinsicFields, String maxResults)
			throws QueryException
	{
		if (url == null)
			return new QueryResultBean(new ArrayList<QueryResultItemBean>(), remoteDatabase);
		String token = ServiceLocator	// UI-SAFE
				.taskTokens()
				.getTaskToken(parentRequest.getOwner(), remoteDatabase);

		String parentRequestId = parentRequest.createRemoteChildRequest();
		
		try {
			return ServiceLocator	// UI-SAFE
						.remoteServerFactory()
						.connectTo(url)
						.queryForObjects(
								token, parentRequestId, query, intrinsicFields,
								maxResults);
		}
		catch (RemoteServerException e) {
			throw new QueryException(e.getMessage(), e);
		}
		catch (ChangeRuntimeException e) {
			throw new QueryException(e.getMessage(), e);
		}
	}
	
	/**
	 * Object counterpart of the task CVID lookup: the CVs are flattened to ints and failures are
	 * wrapped in QueryException.
	 */
	@Override
	public QueryResultBean cvidLookUpForObjects(LongRequest parentRequest, CV[] cvids,
			List<String> intrinsicFields) throws QueryException
	{
		if (url == null)
			return new QueryResultBean(new ArrayList<QueryResultItemBean>(), remoteDatabase);

		String token = ServiceLocator	// UI-SAFE
				.taskTokens()
				.getTaskToken(parentRequest.getOwner(), remoteDatabase);

		int[] ints = convertCvArrayToIntArray(cvids);

		String parentRequestId = parentRequest.createRemoteChildRequest();

		try {
			return ServiceLocator	// UI-SAFE
						.remoteServerFactory()
						.connectTo(url)
						.cvidLookUpForObjects(
								token, parentRequestId, ints,
								intrinsicFields);
		}
		catch (RemoteServerException e) {
			throw new QueryException(e.getMessage(), e);
		}
		catch (ChangeRuntimeException e) {
			throw new QueryException(e.getMessage(), e);
		}
	}
	
	/**
	 * Keeps length and order, so CVs for 7 and 9 become {7, 9}.
	 */
	private int[] convertCvArrayToIntArray(CV[] cvids)
	{
		int[] ints = new int[cvids.length];
		for (int i = 0; i < ints.length; i++)
			ints[i] = cvids[i].getCvid();
		return ints;
	}

	/**
	 * Pushes the snapshot to the remote database. 
	 * 
	 * @param snapshot Contains the snapshot data.
	 */
	@Override
	public void pushSnapshot(Snapshot snapshot)
	{
		// Authenticates with the database's admin task token rather than a user's token; failures
		// are not caught here.
		String databaseAdminTaskToken =
			 ServiceLocator.taskTokens().getDatabaseAdminTaskToken(remoteDatabase);  // UI-SAFE
		ServiceLocator
			.remoteServerFactory()
			.connectTo(url)
			.pushSnapshot(databaseAdminTaskToken, snapshot);
	}

	@Override
	public ClusterTask submitTask(UserInfo user, Collection<Attribute> attributes)
		throws CreateException
	{
		// Submits the attributes with the user's task token and returns the remote server's
		// cluster task; CreateException and remote failures reach the caller.
		String token = ServiceLocator	// UI-SAFE
				.taskTokens()
				.getTaskToken(user, remoteDatabase);
		return ServiceLocator	// UI-SAFE
				.remoteServerFactory()
				.connectTo(url)
				.submitTask(token, attributes);
	}
	
	@Override
	public void dispatchOrEvents(Collection<? extends OrEvent> events) throws OrException
	{
		// Sends the database name, not a task token, along with the events.
		ServiceLocator.remoteServerFactory()
			.connectTo(url)
			.dispatchOrEvents(remoteDatabase, events);
	}

	@Override
	public String toString()
	{
		// For a database named alpha this gives "alpha(remote)".
		return remoteDatabase + "(remote)"; // NOI18N
	}
	
	@Override
	public boolean validateRouterToken(UserInfo user, String routerName, String token) {
		// The user's task token goes to the remote server along with the router name and the token
		// to check; the remote answer is returned as is.
		String tasktoken = ServiceLocator.taskTokens().getTaskToken(user, remoteDatabase); // UI SAFE
		return ServiceLocator.remoteServerFactory()	// UI SAFE
				.connectTo(url)
				.validateRouterToken(tasktoken,routerName,token);
			
		}
}
