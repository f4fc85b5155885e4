package com.torlavex.cs.internal.services;

import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.audit.AuditConstants;
import com.torlavex.cs.audit.AuditLogger;
import com.torlavex.cs.audit.AuditServerDetails;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.config.RemoteServerConfiguration;
import com.torlavex.cs.config.ServerTypeService;
import com.torlavex.cs.config.ServerUtils;
import com.torlavex.cs.errors.DatabaseError;
import com.torlavex.cs.errors.ErrorConstants;
import com.torlavex.cs.errors.ErrorUtils;
import com.torlavex.cs.errors.RemoteServerError;
import com.torlavex.cs.internal.services.types.ClusterInfo;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.internal.services.types.DatabaseListboxRequest;
import com.torlavex.cs.internal.services.types.DatabaseListboxResponse;
import com.torlavex.cs.internal.services.types.ListboxRequestInfo;
import com.torlavex.cs.internal.services.types.ListboxResponseInfo;
import com.torlavex.cs.remote.RemoteServer;
import com.torlavex.cs.remote.RemoteServers;
import com.torlavex.cs.session.CmSession;
import com.torlavex.cs.util.ChallengeResponseStrings;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

/**
 * A set of utility related to services API.
 *
 */
public class ServiceUtils {
	static final Logger log = Logger.getLogger(ServiceUtils.class);
	
	// Constants for all previous releases.
	public static final int v5_0 = 0;
	public static final int v5_0_01 = 50;
	public static final int v5_1_02 = 150;
	public static final int v5_1_03 = 175;
	
	/**
	 * Release levels grow with each release, so levels compare with < and >;
	 * unregisterCentralServer stores -1 as the central level, which is below v5_0.
	 */
	public static final int RELEASE_LEVEL = v5_1_03; // Update this field with your product release level.
	public static final int RELEASE_LEVEL_MIN = v5_0;// Update this field with oldest supported release level. 
	
	public static final String RELEASE_LEVEL_KEY = "RELEASE_LEVEL";
	public static final String CENTRAL_SERVER_URL = "CENTRAL_SERVER_URL";
	public static final String CENTRAL_ADMIN_USER = "CENTRAL_ADMIN_USER";
	public static final String CENTRAL_ADMIN_PASSWORD = "CENTRAL_ADMIN_PASSWORD";	
	public static final String CLUSTER_INFO = "CLUSTER_INFO";
	public static final String CLUSTER_GUID = "CLUSTER_GUID";
	public static final String REMOTE_SERVER = "REMOTE_SERVER";
	public static final String REMOTE_SERVER_NAME = "REMOTE_SERVER_NAME";
	public static final String CHALLENGE_RESPONSE_STRING = "CHALLENGE_RESPONSE_STRING";
	public static final String USER_ID = "USER_ID";
	public static final String ENCODING = "ENCODING";
	
	public enum RemoteServerResponse {
		OK,
		NOT_REGISTERED,
		REGISTERED_TO_ANOTHER
	};

	// Consists of four groups, matched case-insensitively:
	// Group 1 - scheme (http or https)
	// Group 2 - hostname
	// Group 3 - optional port (digits only)
	// Group 4 - optional context, possibly of several segments
	private static final Pattern URL_PATTERN = Pattern.compile('(' + "http[s]?" + ')' + ':' + "\\/\\/" + "([\\w.-]+)" + "(?::(\\d+))?" + '\\' + '/' + '?' + "([\\w./-]*?)" + '\\' + '/' + '?' + '$', Pattern.CASE_INSENSITIVE);


	/**
	 * Creates a list containing the request values of the database listboxes fOr a specified database.
	 *
	 * @param	databaseName	Object name in the tool
	 * @param	info				configuration file holding the listbox entries
	 * @return		a list containing the request values of the listboxes for the database.
	 */
	static List<ListboxRequestInfo> createDatabaseListboxRequest( String databaseName, ConfigFile info )
	{
		List<ListboxRequestInfo> listboxRequestList = new ArrayList<ListboxRequestInfo>();
		// A listbox appears in the result only if it has data.
		for ( String listboxName : info.getFromDatabaseListboxNames( ) )
		{				
			ConfigEntry listbox = info.GetListBoxEntry( listboxName);
			
			String listboxData = listbox.GetDBFileName( databaseName );
			// A per-database file name wins; the shared list is the fallback, and a listbox with
			// neither is skipped.
			if ( listboxData == null || listboxData.length() == 0 )
			{
				listboxData = listbox.GetList();
			
				if ( listboxData == null || listboxData.length() == 0 )
					continue;
			}
			
			listboxRequestList.add(new ListboxRequestInfo( listboxName, listboxData ) );
		}
		
		return listboxRequestList;
	}
	
	
	/**
	 * Updates the cache for listboxes from databases.
	 *
	 * @param	listboxesForDbs		a list containing the listbox values for databases.
	 */
	static void updateDatabaseListboxes(List<DatabaseListboxResponse> listboxesForDbs) {
		ConfigFile info = PTUtility.getSystemData( ).GetPTDataStruct( );
		// Each returned value list is stored under its own database name.
		for (DatabaseListboxResponse listboxesForDb : listboxesForDbs) {
			for (ListboxResponseInfo listboxInfo : listboxesForDb.getListboxes()) {
				ConfigEntry listbox = info.GetListBoxEntry( listboxInfo.getListboxName() );
				listbox.SetDBValues(listboxInfo.getListboxValues(), listboxesForDb.getDatabase());
			}
		}
	}
	
	
	/**
	 * Registers the remote server, with the current central server.
	 *
	 * @param	newServer	reference to the RemoteServer being registered
	 * @throws	CentralServerException	thrown if the remote server details could not be saved.
	 */
	public static void registerRemoteServer( RemoteServer newServer, final AuditLogger auditLogger) throws CentralServerException 
	{		
		// Save the new remote server
		try {
			final RemoteServers remoteServers = ServiceLocator.remoteServers();
			remoteServers.add(newServer);
			// The databases are put into the provider only after the save has succeeded.
			remoteServers.saveToFile();
			ServiceLocator.databaseInfoProvider().put(newServer.getUrl(), newServer.getDatabases());
		} catch (final XMLStreamException e) {
			ServiceLocator.remoteServers().remove(newServer);
			log.error("Failed to save the remote server details.", e);
			throw new CentralServerException(PTUtility.getSystemData().getResourceString("remoteServerXRegistrationFailedY", newServer.getName(),
					PTUtility.getSystemData().getClusterInfo().getCentralServerName()));
	    }
		// Auditing runs only after a successful save, because a failed save throws before reaching
		// it.
		if( PTUtility.getSystemData().adminAuditEnabled() ) {			
		    AuditServerDetails auditObj = (AuditServerDetails)auditLogger.getDetails().get( AuditConstants.ServerOperation.REGISTER );
		    auditObj.setCentralServerName( PTUtility.getSystemData().getClusterInfo().getCentralServerName() );
		    auditObj.setCentralServerUrl( PTUtility.getBaseUrl() );
		    auditObj.setRemoteServerName( newServer.getName() );
		    auditObj.setRemoteServerUrl( newServer.getUrl() );
		    auditLogger.printAuditTrail();
		}
		
		// Ensure that the database privileges cache gets updated with
		// the new remote databases.
		refreshPrivilegesIn(5, TimeUnit.SECONDS);
	}
	
	/**
	 * Each call starts a new thread; an interrupt only cuts the wait short, and the update still
	 * runs.
	 */
	private static void refreshPrivilegesIn(final long timeout, final TimeUnit unit) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The interrupt is swallowed and the update below runs anyway.
					unit.sleep(timeout);
				} catch (InterruptedException ignored) {}
				ServiceLocator.cmPrivilegeProvider().performOnDemandUpdate();
			}
		}).start();
	}

	/**
	 * Unregisters the remote server with the current central server.
	 *
	 * @param	remoteServerName	name of the remote server.
	 * @throws	CentralServerException	Exception thrown if the remote server list could not be saved.
	 */
	public static void unregisterRemoteServer( String remoteServerName, final AuditLogger auditLogger) throws CentralServerException
	{		
		final RemoteServers remoteServers = ServiceLocator.remoteServers();
		final RemoteServer remoteServer = remoteServers.getRemoteServerByName(remoteServerName);
		final List<String> dbNames = new ArrayList<String>();
		// An unknown server name does nothing and throws nothing.
		if( remoteServer != null ) {
			// The names are collected before removeDatabasesForRemoteServer runs, because the
			// cleanup loop below needs them after the provider no longer holds them.
			for ( DatabaseEntry db : ServiceLocator.databaseInfoProvider().getRemoteServerDatabaseList(remoteServer.getUrl()) ) {
				dbNames.add(db.getName());
			}
			//Remove remote server and remote databases
			remoteServers.remove(remoteServer);			
			ServiceLocator.databaseInfoProvider().removeDatabasesForRemoteServer(remoteServer.getUrl());
			try {
				// By this point the server and its databases are already removed in memory; any
				// save failure becomes a CentralServerException.
				remoteServers.saveToFile();
			} catch( Exception e) {
				throw new CentralServerException(PTUtility.getSystemData().getResourceString("remoteServerXUnregistrationFailedY", remoteServer.getName(),
						PTUtility.getSystemData().getClusterInfo().getCentralServerName()));
			}

			if( PTUtility.getSystemData().adminAuditEnabled() ) {			
			    AuditServerDetails auditObj = (AuditServerDetails)auditLogger.getDetails().get( AuditConstants.ServerOperation.UNREGISTER );
			    auditObj.setCentralServerName( PTUtility.getSystemData().getClusterInfo().getCentralServerName() );
			    auditObj.setCentralServerUrl( PTUtility.getBaseUrl() );
			    auditObj.setRemoteServerName( remoteServer.getName() );
			    auditObj.setRemoteServerUrl( remoteServer.getUrl() );
			    auditLogger.printAuditTrail();
			}
			
			// Each removed database has its error, its search entries and its privileges cleared.
			for ( String dbName : dbNames ) {
				DatabaseError dbError = ErrorUtils.getDatabaseError(dbName);
				if(dbError != null) {
					ErrorUtils.removeComponentError(dbError);
				}
				PTUtility.getSessionTable( ).getSearchMgr().databaseRemoved( dbName );
				ServiceLocator.cmPrivilegeProvider().removeDatabase( dbName );
			}
	
			RemoteServerError remoteServerError = new RemoteServerError();
			remoteServerError.setName(remoteServer.getName());
			ErrorUtils.removeComponentError( remoteServerError );				
			ServiceLocator.syncService().removedRemoteServer();
		}
	}

	/**
	 * Checks whether the name of the remote server is already registered and
	 * whether its databases collide with the local databases and those of the
	 * other registered remote servers.
	 *
	 * @param	remoteServer	Reference to the RemoteServer object.
	 * @throws	CentralServerException	Exception thrown with Collision error messages.
	 */
	public static void checkNameCollision( RemoteServer remoteServer)
		throws CentralServerException
	{
		final RemoteServers allRemoteServers = ServiceLocator.remoteServers();
		// A duplicate server name is reported on its own, before any database check runs.
		if( allRemoteServers.doesRemoteServerNameExists( remoteServer.getName() ) )
			throw new CentralServerException(PTUtility.getSystemData().getResourceString("remoteServerNameXExists", remoteServer.getName()));

		List<DatabaseError> errors = checkDatabaseCollision( remoteServer.getUrl( ), remoteServer.getDatabases( ) );
		
		// Every collision message is followed by a line separator, so all of them end up in one
		// exception.
		StringBuilder errorMsgs = new StringBuilder();
		for (DatabaseError error : errors)
			errorMsgs.append(error.getErrorMessage() + PTUtility.Line_Separator);
		
		if ( errors.size() >0 )
			throw new CentralServerException( errorMsgs.toString() );
	}

	/**
	 * Checks any collision for the given list of databases with respect to all the remote and local databases. 
	 * @param url URL of the remote server whose own databases are excluded from the check
	 * @param remoteDBs List of remote databases as per the updated list.
	 * @return Error List
	 */
	public static List<DatabaseError> checkDatabaseCollision(String url, List<DatabaseEntry> remoteDBs) {
		
		// collect the local databases and those of all other remote servers
		List<DatabaseEntry> existingRemoteServerDBs = new ArrayList<DatabaseEntry>();
		existingRemoteServerDBs.addAll(ServiceLocator.databaseInfoProvider().getAllLocalDatabases());
		for ( RemoteServer server : ServiceLocator.remoteServers().getRemoteServers() ) {
			// The server with the given url is skipped, so rechecking a registered server's new
			// database list does not collide with its own current list.
			if(!server.getUrl().equals(url)) {
					existingRemoteServerDBs.addAll(ServiceLocator.databaseInfoProvider().getRemoteServerDatabaseList(server.getUrl()) );
			}
		}
		return checkDatabaseCollision(remoteDBs, existingRemoteServerDBs);
	}
	
	/**
	 * Checks for path and label collision between two collection of database entries.
	 * @param currentDbs databases to check.
	 * @param prevDbs existing databases to check against.
	 * @return Error List
	 */
	public static List<DatabaseError> checkDatabaseCollision(List<DatabaseEntry> currentDbs, List<DatabaseEntry> prevDbs) {
		
		List <DatabaseError> collisionErrors = new ArrayList<DatabaseError>();
		// Each current database is reported at most once, for the first existing entry that
		// matches by path or by label.
		for ( DatabaseEntry currentDb : currentDbs ) {
			for ( DatabaseEntry existingDb : prevDbs ) {
				// Within one existing entry the path check wins over the label check, so a pair
				// that matches on both gives DB_PATH_COLLISION.
				if ( checkPathCollision( existingDb.getName(), currentDb.getName() ) ) {
					DatabaseError dbError = new DatabaseError();
					dbError.setPath(currentDb.getName()); 
					dbError.setName(currentDb.getLabel());
					dbError.setErrorCode(ErrorConstants.ErrorCode.DB_PATH_COLLISION.toString());
					dbError.setErrorParameters( new String[]{ currentDb.getName() } );
					collisionErrors.add(dbError);
					break;
				} else if ( existingDb.getLabel().equals( currentDb.getLabel() ) ) {
					DatabaseError dbError = new DatabaseError();
					dbError.setPath(currentDb.getName()); 
					dbError.setName(currentDb.getLabel());
					dbError.setErrorCode(ErrorConstants.ErrorCode.DB_LABEL_COLLISION.toString());
					dbError.setErrorParameters( new String[]{ currentDb.getLabel() } );
					collisionErrors.add(dbError);
					break;
				}
			}
		}
		return collisionErrors;
		
	}
	
	/**
	 * Splits a path into array of strings where each string is a component of the
	 * path.
	 *
	 * @param	path	database path
	 * @return		array of strings where each string is a component of the
	 * 				path.
	 */
	private static Object[] splitPath( String path )
	{
		ArrayList<String> array = Generic.arrayList();
		// Both / and \ split the path and empty tokens are dropped, so "/a//b/" and "\a\b" both
		// give [a, b].
		Scanner scanner = new Scanner( path ).useDelimiter( "/|\\\\" );
		String token;
		while ( scanner.hasNext())
		{
			token = scanner.next( );
			if ( !token.equals( "" ) )
				array.add( token );
		}
		

		return array.toArray( );
	}

	private static boolean checkPathCollision(String path1,String path2) {
		boolean result = false;
		// Arrays.equals compares the components in order with equals, so "/A/b" and "/a/b" do not
		// collide.
		if( Arrays.equals( splitPath(path1), splitPath(path2) ) )
			result = true;
		return result;	
	}

	/**
	 * Registers the current remote server with the central server.
	 *
	 * @param	newCentralServerUrl	fully qualified URL of the central server.
	 * @param	newClusterInfo		cluster information contained by the central server.
	 * @param	localOnly			true to only save the configuration without stamping the cluster information.
	 * @param	auditLogger			given AuditLogger to be used while saving.
	 * @param	newCentralReleaseLevel	release level of the central server.
	 * @throws	RemoteServerException	Exception thrown with message from the respective server.
	 */
	public static void registerCentralServer(String newCentralServerUrl, ClusterInfo newClusterInfo, boolean localOnly, final AuditLogger auditLogger, int newCentralReleaseLevel)
		throws RemoteServerException
	{
		RemoteServerConfiguration remoteServerConfiguration = RemoteServerConfiguration.getInstance();

		remoteServerConfiguration.setCentralServerUrl(newCentralServerUrl);
		remoteServerConfiguration.setCentralReleaseLevel(newCentralReleaseLevel);
		
        try
        {
        	// The configuration is saved before the cluster info is stamped, so a later failure
        	// leaves the new URL saved and still raises RemoteServerException.
        	remoteServerConfiguration.saveToFile();
        	
        	if (!localOnly)
        	{ 
        		ServerUtils.stampClusterInfo(newClusterInfo);
	            CcmApi ccmApi = new CcmApi();
		        ChangeApi changeApi = new ChangeApi(new PTError());
		        for ( DatabaseEntry dbEntry : ServiceLocator.databaseInfoProvider().getAllLocalDatabases() ) {
		        	// The loop breaks after the first session that accepts the cluster info, so
		        	// each database is set once; a failing session is logged and the next is
		        	// tried, and a database with no sessions is skipped.
		        	for ( CmSession session : ccmApi.getPoolFor( dbEntry.getName() ).getSessions().values() ) {
		        		try {
		        			changeApi.setCentralRemoteDatabaseInfo( session, newClusterInfo.getClusterGuid(), newClusterInfo.getCentralServerName(), false );
		        			break;
		        		} catch ( CcmApiException e ) {
		        			log.info( "Failed to set cluster info in database: " + session.getDatabase(), e );
		        		}
		        	}
		        	
		        }
            } 
        }
        catch ( Exception e )
        {
        	log.error("Failed to register central server details.", e);
	    	throw new RemoteServerException(PTUtility.getSystemData().getResourceString("unableToSaveRemoteServerConfiguration"));
	    }
		
        // Auditing is reached only when saving and stamping did not throw.
        if( PTUtility.getSystemData().adminAuditEnabled() ) {			
		    AuditServerDetails auditObj = (AuditServerDetails)auditLogger.getDetails().get( AuditConstants.ServerOperation.REGISTER );
		    auditObj.setCentralServerName( newClusterInfo.getCentralServerName() );
		    auditObj.setCentralServerUrl( newCentralServerUrl );
		    auditObj.setRemoteServerName( RemoteServerConfiguration.getInstance().getServerName() );
		    auditObj.setRemoteServerUrl( PTUtility.getBaseUrl() );
		    auditLogger.printAuditTrail();
		}
        
	}

	/**
	 * Unregisters the central server from the tool.
	 *
	 * @throws	RemoteServerException	Exception thrown if the configuration could not be saved.
	 */
	public static void unregisterCentralServer(final AuditLogger auditLogger)
		throws RemoteServerException
	{
		RemoteServerConfiguration remoteServerConfiguration = RemoteServerConfiguration.getInstance();
		// The URL and name are read before they are cleared so the audit can still report the
		// former central server.
		final String centralUrl = remoteServerConfiguration.getCentralServerUrl();
		final String centralName = PTUtility.getSystemData().getClusterInfo().getCentralServerName();
		
		// A failed save throws after the in-memory values have already been cleared.
		remoteServerConfiguration.setCentralServerUrl(null);
		remoteServerConfiguration.setCentralReleaseLevel( -1 );
		try
        {
        	remoteServerConfiguration.saveToFile();
        }
        catch ( XMLStreamException e )
        {
	    	throw new RemoteServerException(PTUtility.getSystemData().getResourceString("unableToSaveRemoteServerConfiguration"));
	    }
		
		if( PTUtility.getSystemData().adminAuditEnabled() ) {			
		    AuditServerDetails auditObj = (AuditServerDetails)auditLogger.getDetails().get( AuditConstants.ServerOperation.UNREGISTER );
		    auditObj.setCentralServerName( centralName );
		    auditObj.setCentralServerUrl( centralUrl );
		    auditObj.setRemoteServerName( remoteServerConfiguration.getServerName() );
		    auditObj.setRemoteServerUrl( PTUtility.getBaseUrl() );
		    auditLogger.printAuditTrail();
		}
		
	}

	
	/**
	 * Gets all valid databases.
	 * 
	 * @return	valid databases list.
	 */
	public static List<DatabaseEntry> getValidDatabases() {
		
		List<DatabaseEntry> allLocalDatabases = ServiceLocator.databaseInfoProvider().getAllLocalDatabases();
		
		List<DatabaseEntry> validLocalDbs = new ArrayList<DatabaseEntry>();
		for(DatabaseEntry db : allLocalDatabases ) {
			if( !db.isInvalid() )
				validLocalDbs.add( db );
		}
		
		return validLocalDbs;
	}
	
	/**
	 * This checks for the alias collision among a list of databases.
	 * @param databases database list.
	 * @return collision error list 
	 */
	public static List<DatabaseError> checkDatabaseAliasCollision(List<DatabaseEntry> databases) {
		List <DatabaseError> collisionErrors = new ArrayList<DatabaseError>();
		List <String> dbLabels = new ArrayList<String>();
		for( DatabaseEntry db : databases ) {
			String label = db.getLabel();
			// The first database with a label is kept and each later one is reported, e.g. labels
			// A, B, A, A give two errors, for the third and fourth entries.
			if( dbLabels.contains( label ) ) {
				DatabaseError dbError = new DatabaseError();
				dbError.setPath(db.getName());
				dbError.setName(label);
				dbError.setErrorCode(ErrorConstants.ErrorCode.DB_LABEL_COLLISION.toString());
				dbError.setErrorParameters( new String[]{ label } );
				collisionErrors.add(dbError);
			} else {
				dbLabels.add( label );
			}
		}
		return collisionErrors;
	}
	
	public static void checkDBCollision() {
		
		//Check alias collision for local databases.
		List< DatabaseEntry> validLocalDbs = getValidDatabases();
		List<DatabaseError> errors = ServiceUtils.checkDatabaseAliasCollision(validLocalDbs);
		disableDatabasesOnCollision(errors);
		
		//If current server is 'Central Server', then check for collisions among local and remote databases.
		ServerTypeService server = ServiceLocator.getServerTypeService();
		if( server.isCentralServer() ) {
			validLocalDbs = getValidDatabases();
			List< DatabaseEntry> remoteDbs = ServiceLocator.databaseInfoProvider().getAllRemoteDatabases();
			// Without remote databases there is nothing to compare against.
			if( remoteDbs != null && remoteDbs.size() > 0 ) {
				// Only the local side is passed as currentDbs, so the databases stopped below are
				// local ones.
				errors = ServiceUtils.checkDatabaseCollision(validLocalDbs, remoteDbs);
				disableDatabasesOnCollision(errors);
			}
				
		}
	}
	
	/**
	 * Disables the list of given databases due to collision.
	 * @param collisionErrors error list
	 */
	public static void disableDatabasesOnCollision(List<DatabaseError> collisionErrors) {
		CcmApi ccmApi = new CcmApi();
		for( DatabaseError error : collisionErrors ) {
			// The stored error code must be the name of an ErrorCode constant, otherwise valueOf
			// throws IllegalArgumentException and the remaining errors are not handled.
			ccmApi.stopDatabase(error.getPath(), true, ErrorConstants.ErrorCode.valueOf(error.getErrorCode()), error.getErrorParameters());
			log.error("Database " + error.getPath() + "is disabled due to collision.");
		}
	}
	
	public static void refreshCentralLocalAdminToken() {
		ServerTypeService serverType = ServiceLocator.getServerTypeService(); 
		// Only a remote server fetches this token; a failure is logged at debug level and the
		// previous token is kept.
		if( serverType.isRemoteServer() ) {
			String serverName = RemoteServerConfiguration.getInstance().getServerName();
			CentralServerService centralServerProxy = ServiceLocator.centralServerFactory().connectToDefault();
			try {
				final String response = centralServerProxy.getLocalAdminToken( ChallengeResponseStrings.generate(), serverName );
				ServiceLocator.setCentralLocalAdminToken( response );
			} catch (CentralServerException e) {
				// failure is only logged, not rethrown
				log.debug("Failed to refresh central local admin token.", e);
			}
		}
	}
	
	/**
	 * Construct the external url based upon a modified internal url.  The returned URL may not be
	 * suitable for connecting to.
	 * 
	 * @param url the actual internal url to display in e.g. the UI
	 * @param hostname the public hostname of the server
	 * @return the public formated url
	 */
	public static String constructExternalUrl(String url, String hostname) {
		String urlComponents[] = splitUrl(url);
		StringBuilder newUrlBuff = new StringBuilder();
		newUrlBuff.append(urlComponents[0]);
		newUrlBuff.append("://");
		newUrlBuff.append(hostname);
		if( urlComponents[2] != null ) {
			newUrlBuff.append(":");
			newUrlBuff.append(urlComponents[2]);
		}
		newUrlBuff.append("/");
		if( !"".equals(urlComponents[3]) ) {
			newUrlBuff.append(urlComponents[3]);		
			newUrlBuff.append("/");
		}
		return newUrlBuff.toString();
	}

	/**
	 * Splits a URL into its components:
	 *  [0] - scheme (http or https)
	 *  [1] - hostname
	 *  [2] - Port
	 *  [3] - Context
	 * @param url the URL to split
	 * @return the components, all null if the URL does not match
	 */
	private static String[] splitUrl( String url ) {
		// matches() needs the whole string to fit; the port is optional and the context may have
		// several segments.
		final Matcher urlMatcher = URL_PATTERN.matcher(url);
		String groups[] = new String[4];
		if( urlMatcher.matches() ) {
			groups[0] = urlMatcher.group(1);
			groups[1] = urlMatcher.group(2);
			groups[2] = urlMatcher.group(3);
			groups[3] = urlMatcher.group(4);
		}
		return groups;
	}

	public static void updateRemoteDatabasesListboxCache( )
	{
		for ( RemoteServer remoteServer : ServiceLocator.remoteServers().getRemoteServers() ) {
			String remoteServerUrl = remoteServer.getUrl();
			// One request per remote server covers all of its databases.
			List<DatabaseListboxRequest> listboxRequestForDbs = new ArrayList<DatabaseListboxRequest>();
			for ( DatabaseEntry databaseEntry : ServiceLocator.databaseInfoProvider().getRemoteServerDatabaseList(remoteServerUrl) ) {
				String databaseName = databaseEntry.getName();
				List<ListboxRequestInfo> listboxRequestList = createDatabaseListboxRequest( databaseName, PTUtility.getSystemData().GetPTDataStruct( ) );
				listboxRequestForDbs.add( new DatabaseListboxRequest( databaseName, listboxRequestList ) );
			}
			
			// A failure for one server never stops the loop: connect and runtime exceptions are
			// ignored silently, and anything else, Errors included, is logged.
			try {
				final String token = ServiceLocator.taskTokens().getAdminTaskToken( remoteServerUrl );
				final List<DatabaseListboxResponse> responseOfLbRequests = ServiceLocator.remoteServerFactory().connectTo(remoteServerUrl).getDatabaseListboxes(token, listboxRequestForDbs);
				updateDatabaseListboxes(responseOfLbRequests);
			} catch (RuntimeConnectException re) {
			} catch( ChangeRuntimeException e ) {
			} catch ( Throwable e ) {
				log.error("Unexpected error while PeriodicThread is running: " + e.getMessage(), e );
			} 
		}		
	}
}
