package com.torlavex.cs.internal.services;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.InvalidTokenException;
import com.torlavex.cs.api.Attribute;
import com.torlavex.cs.api.ChangeObject;
import com.torlavex.cs.api.ChangeRequest;
import com.torlavex.cs.api.CreateException;
import com.torlavex.cs.api.IdException;
import com.torlavex.cs.api.Task;
import com.torlavex.cs.errors.DatabaseError;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.internal.services.types.DatabaseListboxRequest;
import com.torlavex.cs.internal.services.types.DatabaseListboxResponse;
import com.torlavex.cs.internal.services.types.FileDownloadInfo;
import com.torlavex.cs.internal.services.types.QueryResultBean;
import com.torlavex.cs.or.OrEvent;
import com.torlavex.cs.or.OrException;
import com.torlavex.cs.remote.RemoteServer;
import com.torlavex.cs.sync.Snapshot;
import com.torlavex.cs.task.ClusterTask;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Callers get instances from RemoteServerServiceFactory, which creates a Hessian proxy to the
 * remote RemoteService endpoint and wraps it with RemoteExceptionHandler, so every method here is
 * a remote call. RemoteServerPinger uses pingRemoteServer, getDatabaseList and
 * disableInvalidDatabases; it passes the cluster GUID to each, and for disableInvalidDatabases it
 * sends the whole collision list.
 */
@Version("%full_filespec: RemoteServerService.java,52.1.3:java:W#1 %")
public interface RemoteServerService {

    /**
     * Dispatches OpenRoute events.
     * @param database
     * @param events contains the events to be dispatched.
     * @throws OrException 
     */
    void dispatchOrEvents(String database, Collection<? extends OrEvent> events) throws OrException;

    /**
     * Checks if the challenge-response string in input is in the correct format
     * @param challengeResponseString
     * @return true if format is valid, false if not
     */
    public boolean validateChallengeResponseString(String challengeResponseString);

    /**
     * Authorizes the remote user. Authorization includes authentication.
     * @param challengeString
     * @param passwordHash
     * @param sessionToken
     * @param databaseName
     * @return success token
     * @throws RemoteServerLoginException
     */
    String authorizeOnDatabase(String challengeString, String passwordHash, String sessionToken, String databaseName) throws RemoteServerLoginException;

    /**
     * Returns a list of {@link DatabaseEntry} on the current server.
     * @param clusterGuid 
     * @return List of databases (DatabaseEntry)
     * @throws RemoteServerException
     */
    List<DatabaseEntry> getDatabaseList(String clusterGuid) throws RemoteServerException;

    /**
     * Returns the details of a {@link RemoteServer}.
     * @param clusterGuid
     * @return RemoteServer.
     * @throws RemoteServerException
     */
    RemoteServer getRemoteServer(String clusterGuid) throws RemoteServerException;

    /**
     * Registers with the remote server.
     * @param remoteServerConfigurationList
     */
    void registerWithRemoteServer(Map<String, Object> remoteServerConfigurationList) throws RemoteServerException;

    /**
     * Unregisters with the remote server.
     * @param remoteServerConfigurationList
     */
    public void unregisterWithRemoteServer(Map<String, Object> remoteServerConfigurationList) throws RemoteServerException;

    /**
     * Returns the listbox data for the requested database listboxes.
     * @param sessionToken
     * @param databaseListboxes
     */
    List<DatabaseListboxResponse> getDatabaseListboxes(String sessionToken, List<DatabaseListboxRequest> databaseListboxes) throws InvalidTokenException;

    /**
     * Performs a query on the remote server & returns CVIDs
     * @param sessionToken
     * @param query - query to be run on the remote server
     * @return list of matching CVIDs
     * @throws InvalidTokenException 
     */
    List<String> queryForCvids(String sessionToken, String query) throws InvalidTokenException, RemoteServerException;

    /**
     * Performs bulk lookup of Change Requests
     * @param sessionToken
     * @param attributesList
     * @throws InvalidTokenException
     * @throws RemoteServerException
     */
    ChangeRequest[] bulkCrLookUp(String sessionToken, Attribute[] attributesList) throws InvalidTokenException, RemoteServerException;

    /**
     * Performs bulk lookup of Tasks
     * @param sessionToken
     * @param attributesList
     * @throws InvalidTokenException
     * @throws RemoteServerException
     */
    Task[] bulkTaskLookUp(String sessionToken, Attribute[] attributesList) throws InvalidTokenException, RemoteServerException;

    /**
     * Returns map of live cm privileges for the logged on user.
     * @param sessionToken
     * @return Map of attributes.
     * @throws InvalidTokenException
     * @throws RemoteServerException
     */
    Map<String, List<String>> getLiveCmPrivilegesUpdateCache(String sessionToken) throws InvalidTokenException, RemoteServerException;

    /**
     * This method is to show a specified task.
     * @param clientToken
     * @param taskId
     * @param attrNames
     * @return Attribute map.
     * @throws IdException
     * @throws InvalidTokenException
     * @throws RemoteServerException
     */
    Map<String, Attribute> showTask(String clientToken, String taskId, List<String> attrNames) throws InvalidTokenException, IdException, RemoteServerException;

    /**
     * This method is to show a specified object.
     * @param clientToken
     * @param objectId contains the Admin pool name as well as the CVID of the object
     * @param attrNames
     * @return Attribute map.
     * @throws IdException
     * @throws InvalidTokenException
     */
    Map<String, Attribute> showObject(String clientToken, String objectId, List<String> attrNames) throws InvalidTokenException, IdException;

    /**
     * This method allows to get the reference of the file object for download.
     * @param clientToken
     * @param objectCvId
     * @return Object file info.
     */
    FileDownloadInfo getObjectSource(String clientToken, String objectCvId);

    /**
     * Checks if the central and remote server are compatible with each other
     * @param clusterGuid
     * @param clientVersion Version of this client
     * @return {@link RemoteServerPingResponse} object.
     */
    RemoteServerPingResponse pingRemoteServer(String clusterGuid, int clientVersion);

    /**
     * Get system information from the remote server.
     * @param clientToken
     * @return ServerSystemInfo object
     * @throws RemoteServerException
     */
    ServerSystemInfo getServerSystemInfo(String clientToken) throws RemoteServerException;

    /**
     * Run the specified relationship query and return the resulting Tasks.
     * @param clientToken
     * @param taskId
     * @param attrNames		- attribute names to be fetched
     * @param	relationship - name of the relationship
     * @param relationType
     * @param maxRows		    - the returned number of records
     * @throws InvalidTokenException
     * @throws RemoteServerException
     */
    Task[] lookupTaskRelationshipInfo(String clientToken, String taskId, List<String> attrNames, String relationship, int relationType, int maxRows)
            throws InvalidTokenException, RemoteServerException;

    /**
     * Run the specified relationship query and return the resulting ChangeObjects.
     * @param clientToken
     * @param objectId		- Central server CV Id
     * @param attrNames		- attribute names to be fetched
     * @param	relationship - name of the relationship
     * @param relationType
     * @param maxRows		    - the returned number of records
     * @throws InvalidTokenException
     * @throws RemoteServerException
     */
    ChangeObject[] lookupObjectRelationshipInfo(String clientToken, String objectId, List<String> attrNames, String relationship, int relationType, int maxRows)
            throws InvalidTokenException, RemoteServerException;

    /**
     * This method is to get cvid's of central server CRs related to remote server Task with id as taskId
     * @param clientToken
     * @param taskId
     * @param maxRows
     * @return	list of cvids
     * @throws InvalidTokenException
     * @throws RemoteServerException
     */
    List<String> getCentralCrCvidsFromTask(String clientToken, String taskId, int maxRows) throws InvalidTokenException,
            RemoteServerException;

    /**
     * The task to change is given only by its attributes; unlike showTask there is no separate
     * task id.
     */
    String modifyTask(String clientToken, Attribute[] taskAttrs) throws InvalidTokenException, RemoteServerException;

    /**
     * Same signature as modifyTask: the task is given by its attributes and a String is returned.
     */
    String transitionTask(String clientToken, Attribute[] taskAttrs) throws InvalidTokenException, RemoteServerException;

    /**
     * Returns a QueryResultBean rather than arrays as bulkTaskLookUp does.
     */
    QueryResultBean queryForTasks(String clientToken, String requestId, String query, List<String> attrNames, String maxResults)
            throws InvalidTokenException, RemoteServerException;

    /**
     * Same parameters as queryForTasks, for change requests.
     */
    QueryResultBean queryForChangeRequests(String clientToken, String requestId, String query, List<String> attrNames, String maxResults)
            throws InvalidTokenException, RemoteServerException;

    /**
     * Looks tasks up by an int array of CVIDs, whereas queryForCvids returns CVIDs as strings.
     */
    QueryResultBean cvidLookUpForTasks(String clientToken, String requestId, int[] cvids, List<String> attrNames)
            throws InvalidTokenException, RemoteServerException;

    /**
     * Declares no checked exceptions, unlike the other query methods, so callers are not made to
     * handle InvalidTokenException.
     */
    QueryResultBean bulkRelationQueryForTasks(String clientToken, String requestId, String relationship, String queryString, List<String> attrNames,
            List<String> sourceIds, int sourceType);

    /**
     * Same parameters as queryForTasks, for objects.
     */
    QueryResultBean queryForObjects(String clientToken, String requestId, String query, List<String> attrNames,
            String maxResults) throws InvalidTokenException, RemoteServerException;

    /**
     * Object counterpart of cvidLookUpForTasks, with the same parameters.
     */
    QueryResultBean cvidLookUpForObjects(String clientToken, String requestId, int[] cvids, List<String> attrNames)
            throws InvalidTokenException, RemoteServerException;

    /**
     * Like bulkRelationQueryForTasks, declares no checked exceptions.
     */
    QueryResultBean bulkRelationQueryForObjects(String clientToken, String requestId, String relationship, String queryString, List<String> attrNames,
            List<String> sourceIds, int sourceType);

    /**
     * Cancel the Long Running Request on the remote Server denoted by the given list of identifiers.
     * @param requestIds List of Identifiers whose corresponding background Requests 
     *                    on the remote server are to be cancelled.
     */
    void cancelRemoteLongRequests(List<String> requestIds);

    /**
     * Submit the given task onto the cluster.
     * @param clientToken
     * @param attrMap attributes of the task to be submitted.
     * @return ClusterTask
     * @throws CreateException
     */
    ClusterTask submitTask(String clientToken, Collection<Attribute> attrMap) throws CreateException;

    /**
     * Returns nothing and declares no checked exceptions.
     */
    void pushSnapshot(String clientToken, Snapshot snapshot);

    /**
     * Disables DBs on any/all remote instances of Torlavex Change which end up having a collision when compared to DBs on Central Server.
     * @param databaseError
     * @param clusterGuid
     * @throws RemoteServerException
     */
    void disableInvalidDatabases(List<DatabaseError> databaseError, String clusterGuid) throws RemoteServerException;

    /**
     * Takes a token named localTokenId, unlike the session or client tokens of the other methods.
     */
    List<DatabaseError> getRemoteDatabaseErrors(String localTokenId) throws RemoteServerException;

    /**
     * Takes only a task token id and returns nothing.
     */
    void makeTaskTokensIdle(String taskTokenId);

    /**
     * Reports the result as a boolean rather than throwing InvalidTokenException.
     */
    boolean validateRouterToken(String remoteTokenId, String sessionToken, String user);

    /**
     * Returns CVIDs as Integer values, which exportCrs takes back as crCvids.
     */
    List<Integer> getExportCandidates(String token, String databaseName);

    /**
     * The databaseName given here should match the one later passed to finishExport.
     */
    List<File> exportCrs(String token, String databaseName, List<Integer> crCvids, String query, String migrationBundleName);

    /**
     * Named for the last step of an export; takes the same databaseName as exportCrs.
     */
    void finishExport(String token, String databaseName);

    /**
     * gets admin username for given token.
     * @param token 
     * @return username
     */
    String getAdminUsernameForToken(String token);

    /**
     * gets base url.
     * @return base URL
     */
    String getBaseUrl();

    /**
     * @return map of all ccm properties
     */
    Map<String, String> getCcmProperties();
}
