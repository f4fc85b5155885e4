/*
 * Serves the calls a central server and its users make on this remote server, and turns each call
 * into work on local databases and server settings. Registration, unregistration, pinging and
 * database listing are checked against the cluster guid held in system data, and they update
 * RemoteServerConfiguration and ServiceUtils state that later calls read. Token-based calls first
 * turn a router or authentication token into a UserInfo. They then build a LocalDatabaseAccess or
 * RelationApi around a fresh PTError and read any failure text back from that PTError. Query calls
 * wrap their work in a RequestTracker long request that is always ended in a finally block, so
 * cancelRemoteLongRequests can end the same ids. Export calls accept only users whose role is
 * exactly "Admin".
 */
package com.torlavex.cs.internal.services;

import com.caucho.services.server.ServiceContext;
import com.torlavex.cm.jrfc.objreg.JEvent;
import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.InvalidTokenException;
import com.torlavex.cs.RelationApi;
import com.torlavex.cs.api.Attribute;
import com.torlavex.cs.api.ChangeObject;
import com.torlavex.cs.api.ChangeRequest;
import com.torlavex.cs.api.CreateException;
import com.torlavex.cs.api.Task;
import com.torlavex.cs.audit.AuditConstants;
import com.torlavex.cs.audit.AuditLogger;
import com.torlavex.cs.audit.AuditServerDetails;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.RemoteServerConfiguration;
import com.torlavex.cs.config.ServerUtils;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.dbaccess.LocalDatabaseAccess;
import com.torlavex.cs.errors.DatabaseError;
import com.torlavex.cs.errors.ErrorConstants;
import com.torlavex.cs.errors.Errors;
import com.torlavex.cs.internal.api.ApiUtils;
import com.torlavex.cs.internal.api.TypeConverter;
import com.torlavex.cs.internal.services.types.ClusterInfo;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.internal.services.types.DatabaseListboxRequest;
import com.torlavex.cs.internal.services.types.DatabaseListboxResponse;
import com.torlavex.cs.internal.services.types.FileDownloadInfo;
import com.torlavex.cs.internal.services.types.ListboxRequestInfo;
import com.torlavex.cs.internal.services.types.ListboxResponseInfo;
import com.torlavex.cs.internal.services.types.QueryResultBean;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.or.OrEvent;
import com.torlavex.cs.or.OrException;
import com.torlavex.cs.remote.RemoteServer;
import com.torlavex.cs.report.QueryException;
import com.torlavex.cs.request.LongRequest;
import com.torlavex.cs.request.RequestTracker;
import com.torlavex.cs.scripting.ObjectNotReadableException;
import com.torlavex.cs.scripting.TaskNotReadableException;
import com.torlavex.cs.scripting.TaskNotWritableException;
import com.torlavex.cs.sync.Snapshot;
import com.torlavex.cs.task.ClusterTask;
import com.torlavex.cs.user.CmRoleAssignments;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.ChallengeResponseStrings;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.IoUtils;
import com.torlavex.cs.util.LoginException;
import com.torlavex.cs.util.LoginUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

public class RemoteServerServiceImpl implements RemoteServerService
{
    /**
     * Shared by all instances; used for debug notes on skipped events and failed lookups, errors
     * on file capture and release-level saving, and a warning when disabling databases fails.
     */
    final static Logger log = Logger
            .getLogger(RemoteServerServiceImpl.class);
    
    // -----------------------------------------------------------------------
    @Override
    public boolean validateChallengeResponseString(String serverChallengeResponseString)
    {
        
        // Checks the string locally through ChallengeResponseStrings, whereas authorizeOnDatabase
        // and unregisterWithRemoteServer ask the default central server connection to validate the
        // string they receive.
        return ChallengeResponseStrings.validate(serverChallengeResponseString);
    }
    
    
    // -----------------------------------------------------------------------
    @Override
    public String authorizeOnDatabase( String serverChallengeResponseString,
                                          String database,
                                          String password,
                                          String remoteUser )
            throws RemoteServerLoginException
    {
        // Verify the request came from the central server
        if ( ! ServiceLocator.centralServerFactory().connectToDefault().validateChallengeResponseString( serverChallengeResponseString ) )
        {
            // A rejected string stops the call before any login is tried, so no token is created.
            throw new RemoteServerLoginException( "Server challenge-response string is invalid; unable to verify request came from the central server." );
        }
        
        // Perform authentication for given user/database to receive a token.
        try
        {
            // Only a login matching the database admin keeps the remote user;
            //  otherwise log in as "_InternalUser".
            boolean isAdminDatabaseLogin = ServiceLocator.getLocalAdminService().getDatabaseAdmin().equals( database );
            // Only a database equal to the configured database admin keeps the caller's name. If
            // the admin database is "dbA", a login to "dbA" runs as remoteUser, and a login to
            // "dbB" runs as "_InternalUser" whatever remoteUser was.
            String localUser = isAdminDatabaseLogin ? remoteUser : "_InternalUser";
            
            // Returns the token made by LoginUtils; any LoginException is rewrapped below, so
            // callers see only RemoteServerLoginException.
            return LoginUtils.authorizeOnLocalDatabase( database, password, null, localUser );
    
        }
        catch ( LoginException loginException )
        {
            throw new RemoteServerLoginException( loginException );
        }
    }
    
    
    // -----------------------------------------------------------------------
    @Override
    public List<DatabaseEntry> getDatabaseList( String clusterGuid )
            throws RemoteServerException
    {
        // Null cluster info means this server is not tied to any central server. It is checked
        // first because validateClusterGuid reads the cluster info without a null check.
        final ClusterInfo clusterInfo = PTUtility.getSystemData().getClusterInfo();
        if( clusterInfo == null )
        {
            throw new RemoteServerException(
                PTUtility.getSystemData().getResourceString( "remoteServerNotAssociated" ) );
        }
        
        // A guid that differs from the stored one throws, with a message that names the central
        // server this server is tied to.
        validateClusterGuid( clusterGuid );
        
        // The list comes straight from ServiceUtils, so this method adds no filtering of its own.
        return ServiceUtils.getValidDatabases();
    }


    // -----------------------------------------------------------------------
    @Override
    public RemoteServer getRemoteServer( String clusterGuid )
                                        throws RemoteServerException
    {
        // Validate request came from central server
        if( clusterGuid == null || clusterGuid.equals( "" ) ) {
            // A null or empty guid is rejected even when this server is not associated, so an
            // empty guid never reaches validateClusterGuid.
            throw new RemoteServerException(
                PTUtility.getSystemData().getResourceString( "requestNotFromCentralServer" ) );
        }
        
        // With no cluster info stored, any non-empty guid is accepted and the server details are
        // still returned.
        if( PTUtility.getSystemData().getClusterInfo() != null ) {
            // If this server is associated with a cluster, validate cluster guid received from request
            validateClusterGuid( clusterGuid );
        }
        
        // Builds the reply from this server's base URL, its configured name, the valid databases
        // and the configuration timestamp.
        final RemoteServer remoteServer =
                new RemoteServer(
                        PTUtility.getBaseUrl(),
                        RemoteServerConfiguration.getInstance().getServerName(),
                        ServiceUtils.getValidDatabases(),
                        ServerUtils.getRemoteServerConfigurationTimeStamp() );
        
        // The same fixed release level is also set on the reply from pingRemoteServer.
        remoteServer.setReleaseLevel( 175 );
        
        return remoteServer;
    }

    // -----------------------------------------------------------------------
    @Override
    public void registerWithRemoteServer(Map<String, Object> connectionInfoMap)
            throws RemoteServerException
    {
        // Validate objects received in connectionInfoMap; identifies request came from a central server
        ClusterInfo clusterInfo = (ClusterInfo) connectionInfoMap.get( "CLUSTER_INFO" );
        // Map values are cast directly, so a value of the wrong type fails with ClassCastException
        // before any validation message is built.
        String centralServerUrl = (String) connectionInfoMap.get( "CENTRAL_SERVER_URL" );
        // The URL is rebuilt with the caller's remote address from the current service request
        // before the checks below, so they test the rebuilt value and not the raw map entry.
        centralServerUrl = ServiceUtils.constructExternalUrl( centralServerUrl, ServiceContext.getContextRequest().getRemoteAddr());
        // The request counts as not coming from a central server when the cluster info or URL is
        // missing, or when the URL, cluster guid or central server name is an empty string.
        if( clusterInfo == null || centralServerUrl == null ||
            "".equals( centralServerUrl ) || "".equals( clusterInfo.getClusterGuid() ) ||
            "".equals( clusterInfo.getCentralServerName() ) )
        {
            throw new RemoteServerException(
                PTUtility.getSystemData().getResourceString( "requestNotFromCentralServer" ) );
        }
        
        // Validate character encodings match
        Object charEncoding = connectionInfoMap.get( "ENCODING" );
        // A missing ENCODING entry gives null, which never equals the server charset, so it fails
        // just like a charset that differs.
        if ( ! PTUtility.getSystemData().GetJavaStringCharSet().equals(charEncoding) )
        {
            throw new RemoteServerException(
                PTUtility.getSystemData().getResourceString( "serverEncodingMismatch" ) );
        }
        
        // The guid and name are copied out so that a new ClusterInfo can be built from them for
        // registration.
        String clusterGuid = clusterInfo.getClusterGuid();
        String centralServerName = clusterInfo.getCentralServerName();
        
        // firstRegister starts false and changes only in the associated branch below, when no
        // central server URL is configured; its value is passed on to registerCentralServer.
        boolean firstRegister = false;
        // If object is null, server not associated with central server yet
        if( PTUtility.getSystemData().getClusterInfo() != null )
        {
            // Verify cluster guids match
            validateClusterGuid( clusterGuid );
            // If central server url hasn't changed,
            // throw exception; server is already registered.
            String centralServerLocalUrl = RemoteServerConfiguration.getInstance().getCentralServerUrl();
            // The same guid with the same URL is refused as a repeat registration, while the same
            // guid with a different URL goes on and registers the new URL.
            if( centralServerUrl.equals( centralServerLocalUrl ) )
            {
                throw new RemoteServerException(
                    PTUtility.getSystemData().getResourceString( "remoteServerXAlreadyRegistered", PTUtility.getBaseUrl() ) );
            }
            
            // If object is null, server not associated with central server yet
            if ( RemoteServerConfiguration.getInstance().getCentralServerUrl() == null )
            {
                firstRegister = true;
            }
        }
        
        AuditLogger auditLogger = null;
        // Audit details are built only when admin auditing is on; otherwise a null auditLogger is
        // passed to registerCentralServer.
        if (PTUtility.getSystemData().adminAuditEnabled())
        {
            Map operMap = new HashMap();
            AuditServerDetails details = new AuditServerDetails();
            details.setInitiatingServerUrl(centralServerUrl);
            operMap.put(AuditConstants.ServerOperation.REGISTER, details);
            // The auditing user is read from the USER_ID entry, so the audit record carries
            // whatever id the central server sent.
            auditLogger = new AuditLogger ((String)connectionInfoMap.get("USER_ID"), AuditConstants.OperationType.SERVER, operMap);
        }
        
        // RELEASE_LEVEL is cast to Integer, and a missing entry passes null, because casting null
        // succeeds.
        ServiceUtils.registerCentralServer( centralServerUrl,
                   new ClusterInfo( clusterGuid, centralServerName ),
                   firstRegister, auditLogger , (Integer)connectionInfoMap.get("RELEASE_LEVEL") );
        
    }

    // -----------------------------------------------------------------------
    @Override
    public void unregisterWithRemoteServer(Map<String, Object> connectionInfoMap)
            throws RemoteServerException
    {
        // Unlike registration, unregistering first has the central server validate a
        // challenge-response string taken from the map.
        String challengeResponseString = (String)connectionInfoMap.get( "CHALLENGE_RESPONSE_STRING" );
        
        // Validation happens through the default central server connection, so a failure there
        // stops the call before any guid check.
        if ( ! ServiceLocator.centralServerFactory().connectToDefault().validateChallengeResponseString(challengeResponseString) )
        {
            throw new RemoteServerException(
                PTUtility.getSystemData().getResourceString( "unableToVerifyRequestFromCentralServer" ) );
        }
        
        // Validate cluster guid recieved from request is same as cluster guid this server is associated with
        String clusterGuid = (String) connectionInfoMap.get( "CLUSTER_GUID" );
        // A null or empty guid is rejected before any association check, the same as in
        // getRemoteServer.
        if( clusterGuid == null || clusterGuid.equals( "" ) )
        {
            throw new RemoteServerException(
                PTUtility.getSystemData().getResourceString( "requestNotFromCentralServer" ) );
        }
        
        // When this server holds no cluster info there is nothing to unregister, and the call
        // returns without error.
        if( PTUtility.getSystemData().getClusterInfo() != null )
        {
            // The audit record keeps the central server URL as configured before unregistering,
            // because unregistering may change that setting.
            AuditLogger auditLogger = null;
            if (PTUtility.getSystemData().adminAuditEnabled())
            {
                Map operMap = new HashMap();
                AuditServerDetails details = new AuditServerDetails();
                details.setInitiatingServerUrl(RemoteServerConfiguration.getInstance().getCentralServerUrl());
                operMap.put(AuditConstants.ServerOperation.UNREGISTER, details);
                auditLogger = new AuditLogger ((String)connectionInfoMap.get("USER_ID"), AuditConstants.OperationType.SERVER, operMap);
            }
            // The guid is checked after the audit logger is built but before unregistering, so a
            // mismatch throws and leaves the registration as it was.
            validateClusterGuid( clusterGuid );
            ServiceUtils.unregisterCentralServer(auditLogger);
        }
    }

    // -----------------------------------------------------------------------
    /** 
     * @throws InvalidTokenException 
     */
    @Override
    public List<DatabaseListboxResponse> getDatabaseListboxes
        ( String routerToken, List<DatabaseListboxRequest> databaseListboxRequests )
        throws InvalidTokenException
    {
        // The returned UserInfo is not used; the call only makes an invalid token throw before any
        // database is touched.
        activateUser( routerToken );
        
        final List<DatabaseListboxResponse> listboxResponses =
            new ArrayList<DatabaseListboxResponse>();
        
        for ( final DatabaseListboxRequest listboxRequest : databaseListboxRequests )
        {
            final String databasePath = listboxRequest.getDatabase();
            final String adminToken;
            try {
                // Each database gets its own admin token. Any failure skips that database
                // completely, so no response entry appears for it and the remaining databases are
                // still processed.
                adminToken = new CcmApi().activateDatabaseAdmin(databasePath, false);
            } catch (Exception e) {
                continue;
            }
            
            final List<ListboxRequestInfo> listboxRequestInfos = listboxRequest.getListboxes();
            
            final DatabaseListboxResponse databaseListboxResponse =
                new DatabaseListboxResponse( databasePath );
            
            for ( final ListboxRequestInfo listboxRequestInfo : listboxRequestInfos )
            {
                // The rows are copied into a new ArrayList so the response owns its own list,
                // separate from whatever DbUtils returned.
                final List<String> rows =
                    new ArrayList<String>( DbUtils.loadDatabaseListbox(
                            listboxRequestInfo.getListboxName(),
                            listboxRequestInfo.getDatabaseAttribute(),
                            adminToken ) );
                // Empty listboxes are left out, but the database entry is still added. Two
                // requested listboxes where one loads no rows give a database response that holds
                // a single listbox.
                if ( rows.isEmpty() == false )
                {
                    final ListboxResponseInfo listboxResponse = 
                        new ListboxResponseInfo( listboxRequestInfo.getListboxName(), rows );
                    databaseListboxResponse.addListboxResponse( listboxResponse );
                }
            }
            
            listboxResponses.add( databaseListboxResponse );
        }
        
        return listboxResponses;
    }

    // -----------------------------------------------------------------------
    /**
     * Activates or reactivates a router token and returns the user info.
     * @throws InvalidTokenException 
     */
    private UserInfo activateUser( String routerToken )
        throws InvalidTokenException
    {
        try {
            // Callers such as showTask declare no checked exceptions, so InvalidTokenException
            // must be unchecked for this method to compile in those places.
            return new CcmApi().getActiveUserInfo( routerToken );
        }
        catch ( InvalidTokenException e ) {
            // An InvalidTokenException is rethrown as is, so it is not wrapped a second time by
            // the general catch below.
            throw e;
        }
        catch ( Exception e ) {
            // Any other failure during lookup is reported as an invalid token for this token, with
            // the original exception kept as the cause.
            throw new InvalidTokenException( routerToken, e );
        }
    }

    @Override
    public void dispatchOrEvents( String database, Collection<? extends OrEvent> events )
    throws OrException
    {
        final String appName;
        try
        {
            // A ChangeRuntimeException here marks the database as offline; its events are dropped
            // with a debug note and no error reaches the caller.
            appName = ServiceLocator.enginePaths().getEnginePath( database );
        }
        catch( ChangeRuntimeException e )
        {
            // log and move on
            log.debug( "Skipping OR events for offline database '" + database + "'." );
            return;
        }
        
        try
        {
            // The registrar always receives an empty cluster name.
            final String clpClusterName = "";
            // Conversion runs inside this try, so failures from conversion or reporting all
            // surface as OrException.
            ServiceLocator.objectRegistrars().getObjectRegistrar( database ).
                reportEvents( appName, clpClusterName, asRfcEvents( database, events ) );
        }
        catch( Exception e )
        {
            throw new OrException( e );
        }
    }
    
    private static JEvent[] asRfcEvents( String databasePath, Collection<? extends OrEvent> events )
    {
        // Builds the list first because the number of events that convert successfully is not
        // known until the loop ends.
        final List<JEvent> rfcEvents = Generic.arrayList();
        for( OrEvent eachOrEvent : events )
        {
            try
            {
                // An event whose conversion throws a RuntimeException is left out, and the
                // remaining events are still converted.
                rfcEvents.add( eachOrEvent.toRfcEvent( databasePath ) );
            }
            catch( RuntimeException e )
            {
                // skip events that cannot be converted
            }
        }
        // The array is sized to the converted events only; five events with one failing conversion
        // give an array of four.
        return rfcEvents.toArray( new JEvent[ rfcEvents.size() ] );
    }
    
    @Override
    public List<String> queryForCvids(String routerToken, String query)
    throws RemoteServerException
    {
        final UserInfo activeUser = activateUser( routerToken );
        
        // The PTError is filled by LocalDatabaseAccess and read after the query returns, so each
        // call needs its own instance.
        final PTError error = new PTError();
        final LocalDatabaseAccess database =
            new LocalDatabaseAccess( activeUser.getDatabase(), error );
        
        final List<String> cvids = database.queryForCvids( routerToken, query );
        
        // Only fatal errors throw; after a non-fatal error the cvids are still returned to the
        // caller.
        if( error.isFatalError() ) {
            throw new RemoteServerException( error.getMessage() );
        }
        
        return cvids;
    }

    @Override
    public ChangeRequest[] bulkCrLookUp( String     userToken,
                                         Attribute[] bulkLookupInputAttributes )
    throws RemoteServerException
    {
        final UserInfo userInfo = activateUser( userToken );
        
        // The current lifecycle process is needed both to build the form data and to turn the
        // results back into change requests.
        final CrProcess process = ServiceLocator.processService().getProcess();
        
        final FormData formData =
            TypeConverter.convertCrAttributesToFormData(bulkLookupInputAttributes, process);
        
        PTError error = new PTError();
        LocalDatabaseAccess db = new LocalDatabaseAccess(userInfo.getDatabase(), error);
        // The requested names are taken from the input form before the lookup fills it.
        List<String> requestedAttributeNames = formData.getAttributeNameList();
        // COMPVER_ARR is removed from the names handed to conversion, so it is never returned as a
        // change request attribute.
        requestedAttributeNames.remove( "COMPVER_ARR" );
        // A false result means the lookup failed, and the text the database access stored in the
        // shared PTError becomes the exception message.
        if ( ! db.bulkCrLookUp(userToken, formData) )
        {
            throw new RemoteServerException( error.getMessage() );
        }

        // Only the names kept in requestedAttributeNames are converted from the filled form data.
        return TypeConverter.convertFormDataToChangeRequests( process, formData, requestedAttributeNames);
    }
    
    @Override
    public Task[] bulkTaskLookUp( String     userToken,
                                  Attribute[] bulkLookupInputAttributes )
    throws RemoteServerException
    {
        final UserInfo userInfo = activateUser( userToken );
        
        final FormData formData =
            TypeConverter.convertTaskAttributesToFormData( bulkLookupInputAttributes );
        
        // Unlike bulkCrLookUp, the names are captured before the database access is built; either
        // way they come from the form before the lookup.
        List<String> requestedAttributeNames = formData.getAttributeNameList();
        requestedAttributeNames.remove( "COMPVER_ARR" );
        
        PTError error = new PTError();
        LocalDatabaseAccess db = new LocalDatabaseAccess(userInfo.getDatabase(), error);
        if ( ! db.bulkTaskLookUp(userToken, formData) )
        {
            throw new RemoteServerException( error.getMessage() );
        }

        // Tasks are converted with a null first argument instead of a lifecycle process.
        return TypeConverter.convertFormDataToTasks(null, formData, requestedAttributeNames);
    }
    
    @Override
    public Map<String, List<String>> getLiveCmPrivilegesUpdateCache(String        clientTokenKey)
                                                                    throws RemoteServerException
    {
        // explicitly update the cache before retrieving roles
        ServiceLocator.cmPrivilegeProvider().performOnDemandUpdate();
        
        // Convert router key to user info.
        final UserInfo userInfo = activateUser( clientTokenKey );
        // Only the token user's own database is used; the role lookup is limited to this single
        // database.
        final String databaseLogicalPath = userInfo.getDatabase();
        
        final CmRoleAssignments roleAssignments;
        
        try
        {
            roleAssignments =
                CmRoleAssignments.forLocalDatabases( clientTokenKey, Collections.singleton( databaseLogicalPath ) );
        }
        catch ( CcmApiException ccmApiException )
        {
            // The CcmApiException is replaced by a message that names the database, and the
            // original exception is not attached.
            throw new RemoteServerException( "Unable to update cached CM privileges for '" + databaseLogicalPath + "'." );
        }
        // Returns the users-to-roles map for this one database; if the mappings have no entry for
        // it, the result is null.
        return (Map) roleAssignments.getDatabaseToUsersToRolesMappings().get( databaseLogicalPath );
    }
    
    @Override
    public RemoteServerPingResponse pingRemoteServer(String clusterGuid, int centralServerReleaseLevel)
    {
        // Outcome: no cluster info gives NOT_REGISTERED; a guid mismatch gives
        // REGISTERED_TO_ANOTHER; a matching guid with no configured central URL gives
        // NOT_REGISTERED; otherwise the result stays OK.
        ServiceUtils.RemoteServerResponse responseCode = ServiceUtils.RemoteServerResponse.OK;
        if( PTUtility.getSystemData().getClusterInfo() != null )
        {
            try
            {
                // Throws an exception if cluster guids do not match
                validateClusterGuid( clusterGuid );
                
                // Make sure central server is set in conf file
                if( RemoteServerConfiguration.getInstance().getCentralServerUrl() == null )
                {
                    responseCode = ServiceUtils.RemoteServerResponse.NOT_REGISTERED;
                }
            }
            catch( RemoteServerException e )
            {
                // The mismatch exception is turned into a response code, so pinging never throws
                // for a foreign guid.
                responseCode = ServiceUtils.RemoteServerResponse.REGISTERED_TO_ANOTHER;
            }
        }
        else
        {
            responseCode = ServiceUtils.RemoteServerResponse.NOT_REGISTERED;
        }

        // The central release level is stored only when the ping is OK and the value has changed,
        // which avoids rewriting the file on every ping.
        if ( responseCode == ServiceUtils.RemoteServerResponse.OK ) {
            if ( centralServerReleaseLevel != RemoteServerConfiguration.getInstance().getCentralReleaseLevel() ) {
                // The new level is set in memory before saving, so it stays in effect for this
                // process even if the save below fails.
                RemoteServerConfiguration.getInstance().setCentralReleaseLevel( centralServerReleaseLevel );
                try {
                    RemoteServerConfiguration.getInstance().saveToFile();
                }
                catch ( XMLStreamException e )
                {
                    // A failed save is only logged, and the ping still returns normally.
                    log.error("Failed to save central server release level." + e);
                }
            }
        }
        
        // Every reply carries the configuration timestamp, the computed response code and the
        // fixed release level.
        RemoteServerPingResponse response = new RemoteServerPingResponse();
        response.setRemoteServerConfigurationTimeStamp( ServerUtils.getRemoteServerConfigurationTimeStamp() );
        response.setRemoteResponse( responseCode );
        response.setRemoteReleaseLevel( 175 );
        return response;
    }
    
    /**
     * Throws an exception if the given cluster guid does not match the current
     * remote server cluster guid - implies requests are from an unregistered central server
     * 
     * @param clusterGuid
     * @throws RemoteServerException
     */
    private void validateClusterGuid( final String clusterGuid )
            throws RemoteServerException
    {
        // Requires stored cluster info and a non-null clusterGuid, because both are dereferenced
        // here; callers check the cluster info before calling.
        if( ! clusterGuid.equals( PTUtility.getSystemData().getClusterInfo().getClusterGuid() ) )
        {
            // The message names the central server this server is currently tied to.
            throw new RemoteServerException(
                PTUtility.getSystemData().getResourceString( "remoteServerAssociatedWithAnotherCentralX",
                        PTUtility.getSystemData().getClusterInfo().getCentralServerName() ) );
        }
    }


    @Override
    public Map<String, Attribute> showTask( String        authenticationToken,
                                            String        taskCvId,
                                            List<String>  requestedAttributeNames )
    {
        // The token must be valid before any database access is built for the user's database.
        final UserInfo userInfo = activateUser( authenticationToken );
        
        PTError error = new PTError();
        LocalDatabaseAccess db = new LocalDatabaseAccess(userInfo.getDatabase(), error);
        
        // Each requested name is added as an attribute without a value, so the show call can fill
        // in the values.
        final FormData formData = new FormData();
        for ( String requestedAttributeName : requestedAttributeNames )
        {
            formData.addAttribute( new FormAttribute( requestedAttributeName, false ) );
        }
        
        // The task is identified by adding its cvid as task_number next to the requested
        // attributes.
        formData.addAttribute( new FormAttribute( "task_number", taskCvId, false ) );
        
        try
        {
            // Read and write refusals are ignored, so the caller gets whatever the form data holds
            // after the call, possibly only the attributes without values.
            db.showTask(userInfo, formData, false, false, false);
        }
        catch ( TaskNotReadableException ignored ) { }
        catch ( TaskNotWritableException ignored ) { }
        
        // Conversion uses the requested names, so the result map keys follow what the caller asked
        // for.
        return TypeConverter.convertTaskFormDataToAttributes( formData, requestedAttributeNames, true );
    }
    
    @Override
    public Map<String, Attribute> showObject( String        authenticationToken,
                                              String        objectCvId,
                                              List<String>  requestedAttributeNames )
    {
        final UserInfo userInfo = activateUser( authenticationToken );
        
        PTError error = new PTError();
        LocalDatabaseAccess db = new LocalDatabaseAccess(userInfo.getDatabase(), error);
        
        final FormData formData = new FormData();
        for ( String requestedAttributeName : requestedAttributeNames )
        {
            formData.addAttribute( new FormAttribute( requestedAttributeName, false ) );
        }
        
        // The object is identified by its cvid in the same form data that holds the requested
        // attributes.
        formData.addAttribute( new FormAttribute( "cvid", objectCvId, false ) );
        
        try
        {
            // A read refusal is ignored, the same as in showTask, and the form data is converted
            // regardless.
            db.showObject(userInfo, formData, false);
        }
        catch ( ObjectNotReadableException ignored ) { }
        
        return TypeConverter.convertObjectFormDataToAttributes( formData, requestedAttributeNames, true );
    }
    
    @Override
    public FileDownloadInfo getObjectSource(String authToken, String objectCvId)
    {
        final UserInfo userInfo = activateUser( authToken );
        
        PTError error = new PTError();
        LocalDatabaseAccess db = new LocalDatabaseAccess(userInfo.getDatabase(), error);
        
        
        // The database access writes the source to a file and returns its name, which is resolved
        // against the temporary directory below.
        String fileName = db.getObjectSource(userInfo, objectCvId);
        
        // Read the object source into memory so the temporary file can be removed.
        byte[] buffer = new byte[0];
        DataInputStream dataInputStream = null;
        File file = null;
        try
        {
            // The path is built by joining the temporary directory and the file name as plain
            // strings.
            file = new File(PTUtility.getTempDir() + fileName);
            dataInputStream = new DataInputStream(new FileInputStream(file));
            // The buffer is sized from the file length cast to int, and readFully fills it
            // completely or throws.
            buffer = new byte[(int)file.length()];
            dataInputStream.readFully(buffer);
        }
        catch (IOException e)
        {
            log.error("Failed to capture object source in memory.", e);
            // The IOException is logged with its cause and replaced by an unchecked exception with
            // a fixed message.
            throw new ChangeRuntimeException("Failed to capture object source in memory.");
        }
        finally
        {
            IoUtils.closeQuietly(dataInputStream);
            // The temporary file is deleted whether the read succeeded or failed, except in debug
            // mode, where it is kept.
            if(file != null && !PTUtility.getDebug())
            {
                file.delete();
            }
        }

        // The whole source is returned in memory together with the file name, so the temporary
        // file is no longer needed.
        return new FileDownloadInfo(fileName, buffer);
    }

    @Override
    public ServerSystemInfo getServerSystemInfo(String authToken)
                                                throws RemoteServerException {
        final UserInfo userInfo = activateUser( authToken );
        
        ServerSystemInfo returnVal = null;
        // Only the roles "Admin" and "_InternalUser" receive system info; every other role gets
        // null instead of an exception.
        String role = userInfo.getRole();
        if( "Admin".equals( role ) ||
            "_InternalUser".equals( role ) )
        {
            returnVal = ServerPropertyUtils.getServerSystemInfo();
        }
        return returnVal;
    }


    @Override
    public Task[] lookupTaskRelationshipInfo( String authToken,
                                              String linkCvId,
                                              List<String> requestedAttributeNames,
                                              String relationName,
                                              int relationType,
                                              int maxRows )
                                              throws RemoteServerException
    {
        final UserInfo userInfo = activateUser( authToken );

        PTError error = new PTError();
        // RelationApi writes its failures into the same PTError that supplies the exception
        // message below.
        RelationApi relationApi = new RelationApi( error );
        FormData formData = new FormData();
        
        // The requested names are added as attributes without values, so the lookup can fill them
        // for each related task.
        for ( String requestedAttributeName : requestedAttributeNames )
        {
            formData.addAttribute( new FormAttribute( requestedAttributeName, false ) );
        }
        
        // Each accepted relationType value selects one RelationApi lookup, and a false result
        // throws with the PTError message. Any other value fails with the
        // invalidRelationshipTypeForRelationX message, which names the relation.
        switch ( relationType )
        {
        case 62:
            if( !relationApi.lookupProblemToTaskRelationship(
                     userInfo,
                     formData,
                     relationName,
                     linkCvId,
                     maxRows ) ) {
                throw new RemoteServerException( error.getMessage() );
            }
            break;
        
        case 64:
            if( !relationApi.lookupTaskToProblemRelationship(
                     userInfo,
                     formData,
                     relationName,
                     linkCvId,
                     maxRows ) ) {
                throw new RemoteServerException( error.getMessage() );
            }
            break;
        
        case 65:
            if( !relationApi.lookupTaskToTaskRelationship(
                     userInfo,
                     formData,
                     relationName,
                     linkCvId,
                     maxRows ) ) {
                throw new RemoteServerException( error.getMessage() );
            }
            break;
    
        case 68:
            if( !relationApi.lookupObjectToTaskRelationship(
                     userInfo,
                     formData,
                     relationName,
                     linkCvId,
                     maxRows ) ) {
                throw new RemoteServerException( error.getMessage() );
            }
            break;
    
        default:
            throw new RemoteServerException(
                      PTUtility.getSystemData().getResourceString(
                              "invalidRelationshipTypeForRelationX", relationName ) );
        }

        // Converts with a null first argument, the same as bulkTaskLookUp, limited to the
        // requested names.
        return TypeConverter.convertFormDataToTasks(null, formData, requestedAttributeNames);
    }
        
    @Override
    public ChangeObject[] lookupObjectRelationshipInfo( String authToken,
                                                        String linkCvId,
                                                        List<String> requestedAttributeNames,
                                                        String relationName,
                                                        int relationType,
                                                        int maxRows )
                                                        throws RemoteServerException
    {
        final UserInfo userInfo = activateUser( authToken );
    
        PTError error = new PTError();
        RelationApi relationApi = new RelationApi( error );
        FormData formData = new FormData();
        for( String requestedAttributeName : requestedAttributeNames )
        {
            formData.addAttribute( new FormAttribute( requestedAttributeName, false ) );
        }

        // Three relationType values are accepted here, and they are not the ones that
        // lookupTaskRelationshipInfo accepts.
        switch ( relationType )
        {
            case 63:
                if ( !relationApi.lookupProblemToObjectRelationship(
                        userInfo,
                        formData,
                        relationName,
                        linkCvId,
                        maxRows ) ) {
                    throw new RemoteServerException( error.getMessage() );
                }
                break;
                    
            case 66:
                // The task-to-object lookup takes an extra argument, which is passed as null.
                if ( !relationApi.lookupTaskToObjectRelationship(
                        userInfo,
                        formData,
                        relationName,
                        linkCvId,
                        null,
                        maxRows ) ) {
                    throw new RemoteServerException( error.getMessage() );
                }
                break;

            case 69:
                if( !relationApi.lookupObjectToObjectRelationship(
                         userInfo,
                         formData,
                         relationName,
                         linkCvId,
                         maxRows ) ) {
                    throw new RemoteServerException( error.getMessage() );
                }
                break;
        
            default:
                throw new RemoteServerException(
                          PTUtility.getSystemData().getResourceString(
                              "invalidRelationshipTypeForRelationX", relationName ) );
        }

        // The filled form data becomes change objects, limited to the requested names.
        return TypeConverter.convertFormDataToChangeObjects(null, formData, requestedAttributeNames);
    }


    @Override
    public List<String> getCentralCrCvidsFromTask( String authToken,
                                                   String taskCvId,
                                                   int maxRows )
                                                   throws InvalidTokenException, RemoteServerException {
        final UserInfo activeUser = activateUser( authToken );

        PTError error = new PTError();

        RelationApi relationApi = new RelationApi( error );
        FormData formData = new FormData();
        // Only central_cvid is requested, because that attribute is the only one read back from
        // each result.
        formData.addAttribute(
                  new FormAttribute(
                          "central_cvid", false ) );
        // Uses the fixed relation name has_associated_task with the task cvid as the link.
        if( !relationApi.lookupTaskToProblemRelationship(
                 activeUser,
                 formData,
                 "has_associated_task",
                 taskCvId,
                 maxRows ) ) {
            // Lookup failed; log it and return no cvids
            log.debug( error.getMessage() );
            // Unlike the relationship lookups above, a failure here is only logged and an empty
            // list is returned instead of throwing.
            return Collections.<String>emptyList();
        }

        final List<String> appNums = Generic.arrayList();
        // Every form item produced by the lookup adds one central_cvid value to the result, in
        // enumeration order.
        for( @SuppressWarnings( "unchecked" )
             Iterator<FormItem> i = Collections.list( formData.<FormItem>enumValues() ).iterator(); i.hasNext(); ) {
            FormItem entry = i.next();
            FormAttribute attribute = entry.getAttribute( "central_cvid" );
            appNums.add(
                attribute.getValue() );
        }

        return appNums;
    }
    


    @Override
    public String modifyTask( String authToken, Attribute[] attributes )
    {
        final UserInfo userInfo = activateUser( authToken );
        
        PTError error = new PTError();
        LocalDatabaseAccess db = new LocalDatabaseAccess(userInfo.getDatabase(), error);
        // The database access's string result is returned as is; the PTError is never checked
        // here.
        return db.modifyTask(
                userInfo,
                TypeConverter.convertTaskAttributesToFormData( attributes ) );
    }


    @Override
    public String transitionTask( String authToken, Attribute[] attributes )
    {
        final UserInfo userInfo = activateUser( authToken );
        
        PTError error = new PTError();
        LocalDatabaseAccess db = new LocalDatabaseAccess(userInfo.getDatabase(), error);
        // Same flow as modifyTask, but the converted attributes go to transitionTask.
        return db.transitionTask(
                userInfo,
                TypeConverter.convertTaskAttributesToFormData( attributes ) );
    }


    @Override
    public QueryResultBean queryForTasks( String        authenticationToken,
                                          String        requestId,
                                          String        queryAfql,
                                          List<String>  requestedAttributeNames,
                                          String        maxResults )
                                          throws RemoteServerException
    {
        final UserInfo userInfo = activateUser( authenticationToken );
        
        PTError error = new PTError();
        final LocalDatabaseAccess db = new LocalDatabaseAccess( userInfo.getDatabase(),
                                                                error );
        
        // Registers the request under requestId so that cancelRemoteLongRequests can end it while
        // the query runs.
        final LongRequest longRequest = RequestTracker.instance().beginRequest(
                userInfo, "queryForTasks", requestId );
        try
        {
            return db.queryForTasks( longRequest,
                                     queryAfql,
                                     requestedAttributeNames,
                                     maxResults );
        }
        catch ( QueryException e )
        {
            // A query failure reaches the caller as RemoteServerException, with the QueryException
            // as its cause.
            throw new RemoteServerException( e );
        }
        finally
        {
            // Ending in finally removes the request from the tracker after success or failure.
            RequestTracker.instance().endRequest( longRequest );
        }
    }


    @Override
    public QueryResultBean queryForChangeRequests( String        authenticationToken,
                                                   String        requestId,
                                                   String        cmQuery,
                                                   List<String>  requestedAttributeNames,
                                                   String        maxResults )
                                                   throws RemoteServerException
    {
        final UserInfo userInfo = activateUser( authenticationToken );
        
        final PTError error = new PTError();
        final LocalDatabaseAccess db = new LocalDatabaseAccess( userInfo.getDatabase(),
                                                                error );
        
        final LongRequest longRequest = RequestTracker.instance().beginRequest(
                userInfo, "queryForChangeRequests", requestId );
        try
        {
            return db.queryForChangeRequests( longRequest,
                                              cmQuery,
                                              requestedAttributeNames,
                                              maxResults );
        }
        catch ( QueryException e )
        {
            throw new RemoteServerException( e );
        }
        finally
        {
            RequestTracker.instance().endRequest( longRequest );
        }
    }
    

    @Override
    public QueryResultBean cvidLookUpForTasks( String        authenticationToken,
                                               String        requestId,
                                               int []        cvids,
                                               List<String>  requestedAttributeNames )
                                               throws RemoteServerException
    {
        final UserInfo userInfo = activateUser( authenticationToken );

        final PTError error = new PTError();
        final LocalDatabaseAccess db = new LocalDatabaseAccess( userInfo.getDatabase(),
                                                                error );
        
        final LongRequest longRequest = RequestTracker.instance().beginRequest(
                userInfo, "cvidLookUpForTasks", requestId );
        
        // Converts the plain ints into CV objects before the tracked lookup runs.
        final CV[] cvObjects = convertCvIntArrayToCvArray( cvids );
        try
        {
            return db.cvidLookUpForTasks( longRequest,
                                          cvObjects,
                                          requestedAttributeNames );
        }
        catch ( QueryException e )
        {
            throw new RemoteServerException( e );
        }
        finally
        {
            RequestTracker.instance().endRequest( longRequest );
        }
    }
    
    @Override
    public QueryResultBean bulkRelationQueryForTasks(String authenticationToken, String requestId, String relationName, String queryString, List<String> requestedAttributeNames, List<String> sourceIds, int sourceType) {
        final UserInfo userInfo = activateUser( authenticationToken );

        final PTError error = new PTError();
        final LocalDatabaseAccess db = new LocalDatabaseAccess( userInfo.getDatabase(),
                                                                error );
        
        final LongRequest longRequest = RequestTracker.instance().beginRequest(
                userInfo, "bulkRelationQueryForTasks", requestId );
        
        try
        {
            // This method has no QueryException catch, so failures propagate unchanged; the
            // finally block still ends the request.
            return db.bulkRelationQueryForTasks(longRequest, relationName, queryString,
                    requestedAttributeNames, sourceIds, sourceType);
        }
        finally
        {
            RequestTracker.instance().endRequest( longRequest );
        }
    }

    @Override
    public QueryResultBean bulkRelationQueryForObjects(String authenticationToken, String requestId, String relationName, String queryString, List<String> requestedAttributeNames, List<String> sourceIds, int sourceType) {
        final UserInfo userInfo = activateUser( authenticationToken );

        final PTError error = new PTError();
        final LocalDatabaseAccess db = new LocalDatabaseAccess( userInfo.getDatabase(),
                                                                error );
        
        final LongRequest longRequest = RequestTracker.instance().beginRequest(
                userInfo, "bulkRelationQueryForObjects", requestId );
        
        try
        {
            // Same as bulkRelationQueryForTasks, but objects are queried instead of tasks.
            return db.bulkRelationQueryForObjects(longRequest, relationName, queryString,
                    requestedAttributeNames, sourceIds, sourceType);
        }
        finally
        {
            RequestTracker.instance().endRequest( longRequest );
        }
    }


    @Override
    public QueryResultBean queryForObjects( String        authenticationToken,
                                            String        requestId,
                                            String        queryAfql,
                                            List<String>  requestedAttributeNames,
                                            String        maxResults )
                                            throws RemoteServerException
    {
        final UserInfo userInfo = activateUser( authenticationToken );
        
        PTError error = new PTError();
        final LocalDatabaseAccess db = new LocalDatabaseAccess( userInfo.getDatabase(),
                                                                error );
        
        final LongRequest longRequest = RequestTracker.instance().beginRequest(
                userInfo, "queryForObjects", requestId );
        try
        {
            return db.queryForObjects( longRequest,
                                       queryAfql,
                                       requestedAttributeNames,
                                       maxResults );
        }
        catch ( QueryException e )
        {
            throw new RemoteServerException( e );
        }
        finally
        {
            RequestTracker.instance().endRequest( longRequest );
        }
    }
    

    @Override
    public QueryResultBean cvidLookUpForObjects( String        authenticationToken,
                                                 String        requestId,
                                                 int []        cvids,
                                                 List<String>  requestedAttributeNames )
                                                 throws RemoteServerException
    {
        final UserInfo userInfo = activateUser( authenticationToken );

        final PTError error = new PTError();
        final LocalDatabaseAccess db = new LocalDatabaseAccess( userInfo.getDatabase(),
                                                                error );
        
        final LongRequest longRequest = RequestTracker.instance().beginRequest(
                userInfo, "cvidLookUpForObjects", requestId );
        
        final CV[] cvObjects = convertCvIntArrayToCvArray( cvids );
        try
        {
            return db.cvidLookUpForObjects( longRequest,
                                            cvObjects,
                                            requestedAttributeNames );
        }
        catch ( QueryException e )
        {
            throw new RemoteServerException( e );
        }
        finally
        {
            RequestTracker.instance().endRequest( longRequest );
        }
    }


    @Override
    public void cancelRemoteLongRequests( List<String> requestIds )
    {        
        RequestTracker tracker = RequestTracker.instance();
        for ( String requestId : requestIds )
        {
            // Ends each id in list order, using the same tracker the query methods register with.
            tracker.endRequest( requestId );
        }
    }


    private CV[] convertCvIntArrayToCvArray( int[] cvids )
    {
        // Builds one CV per int in the same order; an empty array gives an empty array.
        CV[] cvObjects = new CV[cvids.length];
        for ( int i=0; i< cvObjects.length; ++i )
        {
            cvObjects[i] = new CV( cvids[i] );
        }
        return cvObjects;
    }


    @Override
    public ClusterTask submitTask( String authenticationToken,
                                   Collection<Attribute> attributes )
            throws CreateException
    {
        // Uses ApiUtils.activateUser rather than this class's private activateUser, so any failure
        // comes from ApiUtils.
        final UserInfo userInfo = ApiUtils.activateUser( authenticationToken );
        
        // The PTError is not kept, so any failures are reported only through submitTask's result
        // or its exceptions.
        final LocalDatabaseAccess localDatabaseAccess =
            new LocalDatabaseAccess( userInfo.getDatabase(), new PTError() );
        
        return localDatabaseAccess.submitTask( userInfo, attributes );
    }


    @Override
    public void pushSnapshot( String authenticationToken, Snapshot snapshot )
    {
        final UserInfo userInfo = ApiUtils.activateUser( authenticationToken );
        
        // The single snapshot is wrapped in a list because saveSnapshots takes a list.
        List<Snapshot> snapshots = Collections.singletonList( snapshot );
        
        ServiceLocator.accentApi().saveSnapshots( userInfo, snapshots );
    }
    
    
    @Override
    public void disableInvalidDatabases(List<DatabaseError> databasesToDisable, String clusterGuid)
            throws RemoteServerException {
        final ClusterInfo clusterInfo = PTUtility.getSystemData().getClusterInfo();
        // Same association and guid checks as getDatabaseList, done before anything is disabled.
        if( clusterInfo == null )
        {
            throw new RemoteServerException(
                PTUtility.getSystemData().getResourceString( "remoteServerNotAssociated" ) );
        }
        
        validateClusterGuid( clusterGuid );
        // A null or empty list does nothing once the checks pass.
        if (databasesToDisable != null && !databasesToDisable.isEmpty())
        {
            try
            {
                ServiceUtils.disableDatabasesOnCollision(databasesToDisable);
            }
            catch (IllegalArgumentException ex)
            {
                // An IllegalArgumentException from disabling is only logged as a warning, and the
                // call returns normally.
                log.warn("Upgrade Torlavex Change.");
            }
        }
    }
    

    @Override
    public List<DatabaseError> getRemoteDatabaseErrors(String authenticationToken) throws RemoteServerException
    {
        final UserInfo activeUser = ApiUtils.activateUser( authenticationToken );

        // Callers other than Admin get null, not an empty list, so callers must handle null.
        if(!activeUser.getRole().equals( "Admin" ))
        {
            return null;
        }
        
        return Errors.getInstance().getErrors(ErrorConstants.ErrorComponent.DATABASE);
    }


    @Override
    public void makeTaskTokensIdle(String authenticationToken) {
        // No token activation happens here; the token goes straight to the session table's user
        // table.
        PTUtility.getSessionTable().getUserTable().makeTaskTokensIdle( authenticationToken );
        
    }


    @Override
    public boolean validateRouterToken(String authenticationToken, String username, String password)
    {
        // Activation throws first for a token that is not active, so ChangeApi is reached only
        // with an active token.
        ApiUtils.activateUser(authenticationToken);
        
        try
        {
            return new ChangeApi(new PTError()).validateToken(authenticationToken, username, password);
        }
        catch (CcmApiException e)
        {
            // A CcmApiException from validation is rethrown unchecked, with the original as its
            // cause.
            throw new ChangeRuntimeException(e);
        }
    }


    @Override
    public List<File> exportCrs(String adminToken, String databaseName,
            List<Integer> appNums, String databaseLogPath, String java5Dir)
    {
        UserInfo admin = ApiUtils.activateUser(adminToken);
        // Every export call checks that the role is exactly "Admin" before touching the exporter.
        ensureAdmin(admin);
        
        File outputDir = ServiceLocator.localExporter().exportCrs(admin, databaseName, appNums, databaseLogPath, java5Dir);
        // File.listFiles returns null when the path is not a directory or cannot be read, which is
        // why the next line checks for null.
        File[] files = outputDir.listFiles();
        
        return files == null ? Collections.<File>emptyList() : Arrays.asList(files);
    }
    
    @Override
    public void finishExport(String adminToken, String databaseName)
    {
        UserInfo admin = ApiUtils.activateUser(adminToken);
        ensureAdmin(admin);
        ServiceLocator.localExporter().finishExport(admin, databaseName);
    }
    
    @Override
    public List<Integer> getExportCandidates(String adminToken, String databaseName)
    {
        UserInfo admin = ApiUtils.activateUser(adminToken);
        ensureAdmin(admin);
        return ServiceLocator.localExporter().getExportCandidates(admin, databaseName);
    }


    private void ensureAdmin(UserInfo admin)
    {
        // Only the exact role "Admin" passes; "_InternalUser", which getServerSystemInfo accepts,
        // is refused here.
        if(!"Admin".equals(admin.getRole()))
        {
	        // The refusal message comes from the named string bundle, not from the system data
	        // resources used elsewhere.
	        String message = StringBundle.forName("51_patch").
	                                      getResourceString("onlyAdminsCanMigrate");
	        throw new ChangeRuntimeException(message);
        }
    }


    @Override
    public String getAdminUsernameForToken(String adminToken)
    {
        try
        {
            // Looks the token up directly through CcmApi instead of activateUser, so an invalid
            // token surfaces as ChangeRuntimeException.
            UserInfo admin = new CcmApi().getActiveUserInfo(adminToken);
            ensureAdmin(admin);
            // Returns the user name only after the role check has passed.
            return admin.getUser();
        }
        catch (CcmApiException e)
        {
            throw new ChangeRuntimeException(e);
        }
    }
    

    @Override
    public String getBaseUrl()
    {
        return PTUtility.getBaseUrl();
    }


    @Override
    public Map<String, String> getCcmProperties()
    {
        // A new map is built on each call with exactly three entries, taken from system data and
        // PTUtility.
        Map<String, String> props = new HashMap<String, String>();
        
        props.put("RELEASE", PTUtility.getSystemData().getCMRelease());
        props.put("CCM_HOME", PTUtility.getCcmHome());
        props.put("ROUTER_PORT", PTUtility.getCcmRouterPort());
        
        return props;
    }
}
