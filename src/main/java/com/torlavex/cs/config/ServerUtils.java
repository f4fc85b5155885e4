/*
 * Keeps a two-line cluster info file in the system directory (cluster GUID first, then central
 * server name) in step with the ClusterInfo object held by system data. Updates change that shared
 * object first, write it through saveClusterInfo, and then pass the new central server name on to
 * bulletins and local databases; readClusterInfo parses the same line layout back. It also records
 * when a remote server's configuration last changed. initializeTdsApplicationRegistry matches the
 * application registry to the known databases: a central server keeps one entry for its central CR
 * database, and a standalone server keeps one entry per local database.
 */
package com.torlavex.cs.config;

import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.caching.DatabaseInfoProvider;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.internal.services.BulletinBoard;
import com.torlavex.cs.internal.services.types.ClusterInfo;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.ldap.TdsApplicationRegistrar;
import com.torlavex.cs.ldap.TdsApplicationRegistry;
import com.torlavex.cs.ldap.TdsApplicationRegistryEntry;
import com.torlavex.cs.session.CmSession;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.IoUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.SecureFile;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.date.DateUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A utility class for read/write cluster_info.dat file
 * 
 * 
 */
public class ServerUtils
{
	final static Logger log = Logger.getLogger( ServerUtils.class );

	/**
	 * The path is the system directory string with the file name appended and no separator added,
	 * so the directory value must end in its own separator for the file to land inside it.
	 */
	private static String CLUSTER_INFO_FILE = PTUtility.getSystemDir()
		+ "cluster_info.dat";

	/**
	 * Starts at class-load time. Its only setter is private and is reached only through
	 * updateConfigurationTimeStamp on a remote server, so on other server types it keeps that
	 * initial value.
	 */
	private static long remoteServerConfigurationTimeStamp = new Date()
		.getTime();

	/*
	* Timestamp of the cluster info; -1 until it is set.
	*/
	public static long clusterInfoTimestamp = -1l;

	/*
	* Expiry time for 'clusterInfoTimestamp', read from the
	* 'internal.services.cluster_info.timestamp_expiry_mins' setting
	* (default 60 minutes)
	*/
	public final static long TIMESTAMP_EXPIRY_MS = DateUtils
		.minToMs(ServiceLocator.appSettings().getAbsLong(
			"internal.services.cluster_info.timestamp_expiry_mins", 60L));

	/**
	 * Writes exactly the layout readClusterInfo expects: the GUID, a line break, then the name,
	 * with no trailing newline. The file is overwritten each time, and it is secured in the
	 * finally block even when a write fails.
	 */
	private static void saveClusterInfo( ClusterInfo clusterInfo )
		throws IOException
	{
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter( new OutputStreamWriter(
				new FileOutputStream( new File( CLUSTER_INFO_FILE ) ),
					"UTF-8"));
			writer.write( clusterInfo.getClusterGuid() );
			writer.newLine();
			writer.write( clusterInfo.getCentralServerName() );

		}
		finally
		{
			IoUtils.closeQuietly( writer );
			SecureFile.secure( CLUSTER_INFO_FILE );
		}
	}

	
	public static ClusterInfo readClusterInfo() throws IOException
	{
		String s;
		BufferedReader in = null;
		String cluster_guid = null;
		String central_server_name = null;
		int count = 0;
		try
		{
			in = new BufferedReader( new InputStreamReader(
				new FileInputStream( new File( CLUSTER_INFO_FILE ) ),
					"UTF-8"));

			// Each non-empty line is counted, but only the first two are kept, so any extra lines
			// are ignored. A file with no lines yields a ClusterInfo with both values null.
			while( ( s = in.readLine() ) != null )
			{
				if( s.length() > 0 )
				{
					if( count == 0 )
						cluster_guid = s;
					else if( count == 1 )
						central_server_name = s;
					count++;
				}
				else
				{
					// Any empty line aborts the read, including a trailing blank line after the
					// two values.
					throw new IOException(
						"The data in the cluster_info.dat file is inaccessible" );
				}
			}
			return new ClusterInfo( cluster_guid, central_server_name );
		}
		finally
		{
			IoUtils.closeQuietly( in );
		}
	}

	/**
	 * Creates the file: cluster_info.dat or updates an existing one with the
	 * clusterInfo provided
	 * 
	 */
	public static void stampClusterInfo( ClusterInfo clusterInfo )
		throws IOException
	{
		// The file is written before system data is reinitialized. The bulletin then takes the
		// name from the refreshed system data rather than from the argument.
		saveClusterInfo( clusterInfo );
		PTUtility.getSystemData().initializeClusterInfo();
		if( ServiceLocator.getServerTypeService().isCentralServer() )
		{
			addCentralServerNameBulletin( PTUtility.getSystemData()
				.getClusterInfo().getCentralServerName() );
		}
	}

	/**
	 * Erases the current cluster_info.dat file returns true if succeeds
	 * 
	 */
	public static boolean eraseClusterInfo()
	{
		// File.delete returns false when the file is absent. System data is still reinitialized in
		// that case.
		boolean succeeded = new File( CLUSTER_INFO_FILE ).delete();
		PTUtility.getSystemData().initializeClusterInfo();
		return succeeded;
	}

	public static void addCentralServerNameBulletin( String centralServerName )
	{
		BulletinBoard bb = ServiceLocator.bulletinBoard();
		// With no bulletin board registered, the name is not posted and nothing signals this.
		if( bb != null )
		{
			Map<String, Object> appData = Generic.hashMap();
			appData.put( "CENTRAL_SERVER_NAME", centralServerName );
			bb.postBulletins( appData );
		}
	}

	/*
	 * Updates the central server name in central server, posts bulletins and,
	 * unless updateDatabases is set, updates cluster information in local
	 * databases
	 */
	public static void updateCentralServerNameInCentralServer(
		String centralServerName, boolean updateDatabases )
	{
		try
		{
			// The shared in-memory ClusterInfo is changed before the save. If the save throws, the
			// new name stays in memory, while the bulletin and the database update are skipped.
			PTUtility.getSystemData().getClusterInfo().setCentralServerName(
				centralServerName );
			saveClusterInfo( PTUtility.getSystemData().getClusterInfo() );
			addCentralServerNameBulletin( centralServerName );

			// Local databases are updated only when the flag is false.
			if( !updateDatabases )
				updateAllLocalDatabases();
		}
		catch( IOException e )
		{
			log
				.error( "Failed to update cluster info on central server: "
					+ e.getMessage() );
		}
	}

	/*
	 * Updates the central server name in remote server and updates cluster
	 * information in local databases
	 */
	public static void updateCentralServerNameInRemoteServer(
		String centralServerName )
	{
		try
		{
			// Same in-memory-then-file order as the central variant. If the save fails, the
			// database update is skipped and only the exception message is logged.
			PTUtility.getSystemData().getClusterInfo().setCentralServerName(
				centralServerName );
			saveClusterInfo( PTUtility.getSystemData().getClusterInfo() );
			updateAllLocalDatabases();
		}
		catch( IOException e )
		{
			log.error( "Failed to update cluster info on remote server: "
				+ e.getMessage() );
		}
	}

	/**
	 * @return the remoteServerConfigurationTimeStamp
	 */
	public static long getRemoteServerConfigurationTimeStamp()
	{
		return remoteServerConfigurationTimeStamp;
	}

	/**
	 * @param remoteServerConfigurationTimeStamp
	 *            the remoteServerConfigurationTimeStamp to set
	 */
	private static void setRemoteServerConfigurationTimeStamp(
		long remoteServerConfigurationTimeStamp )
	{
		ServerUtils.remoteServerConfigurationTimeStamp = remoteServerConfigurationTimeStamp;
	}

	/**
	 * Updates the time stamp of remote server configuration
	 */
	public static void updateConfigurationTimeStamp()
	{
		if( ServiceLocator.getServerTypeService().isRemoteServer() )
		{
			Date d = new Date();
			setRemoteServerConfigurationTimeStamp( d.getTime() );
			log
				.debug( "Remote Server Configuration timestamp is set to : "
					+ d.getTime() );
		}
	}

	/**
	 * Returns the server's name depending on the type of the server.
	 * 
	 */
	public static String getServerName()
	{
		// Stays empty for a standalone server, and for a central server whose cluster info is
		// null.
		String serverName = "";
		if( ServiceLocator.getServerTypeService().isCentralServer() )
		{
			if( PTUtility.getSystemData().getClusterInfo() != null )
				serverName = PTUtility.getSystemData().getClusterInfo()
					.getCentralServerName();
		}
		else if( ServiceLocator.getServerTypeService().isRemoteServer() )
		{
			serverName = RemoteServerConfiguration.getInstance()
				.getServerName();
		}
		return serverName;
	}

	public static void initializeTdsApplicationRegistry()
	{
		// The registry must be placed on the locator first, because every later step, including
		// the helpers, reaches it through ServiceLocator.getTdsApplicationRegistry().
		ServiceLocator.setTdsApplicationRegistry( TdsApplicationRegistry
			.getInstance() );
		// Initialize the registrar so that it will update the registry with the
		// renames when any user
		// logs in. Note that client requests from non logged in users such as
		// logfile cannot otherwise
		// cause this object to be instantiated.
		TdsApplicationRegistrar.getInstance();
		List<TdsApplicationRegistryEntry> tdsAppEntries = ServiceLocator
			.getTdsApplicationRegistry().getTdsApplicationRegistryEntries();
		if( ServiceLocator.getServerTypeService().isCentralServer() )
		{
			// A central server looks only at the first registry entry; an empty list is passed on
			// as null so that a new entry gets added.
			TdsApplicationRegistryEntry entry = tdsAppEntries.size() == 0 ? null
				: tdsAppEntries.get( 0 );
			initializeTdsAppRegistryForCentralServer( entry );
		}
		else if( ServiceLocator.getServerTypeService().isStandAloneServer() )
		{
			initializeTdsAppRegistryForStandalone( tdsAppEntries );
		}
		// Runs for every server type, including remote servers, which skip both reconciliation
		// branches.
		ServiceLocator.getTdsApplicationRegistry().notifyRegistrar();
	}

	/**
	 * Updates all local databases with new cluster information. Runs in same
	 * thread.
	 */
	private static void updateAllLocalDatabases()
	{
		CcmApi ccmapi = new CcmApi();
		ChangeApi chapi = new ChangeApi( new PTError() );
		for( DatabaseEntry db : ServiceLocator.databaseInfoProvider()
			.getAllLocalDatabases() )
		{
			// Each pooled session is tried in turn until one succeeds; the break stops after the
			// first success for each database. A database whose pool has no sessions is left
			// unchanged.
			for( CmSession s : ccmapi.getPoolFor( db.getName() ).getSessions()
				.values() )
				try
				{
					// Marks the target as central when its name equals the configured central CR
					// database name, so only that database gets the central flag.
					boolean central = db.getName().equals(
						PTUtility.getSystemData().getCentralCrDatabase() );
					ClusterInfo ci = PTUtility.getSystemData().getClusterInfo();
					chapi.setCentralRemoteDatabaseInfo( s, ci.getClusterGuid(),
						ci.getCentralServerName(), central );
					break;
				}
				catch( CcmApiException e )
				{
					log.info( "Failed to update cluster info in database: "
						+ s.getDatabase(), e );
				}
		}
	}

	/**
	 * @param existingTdsAppEntry
	 */
	private static void initializeTdsAppRegistryForCentralServer(
		TdsApplicationRegistryEntry existingTdsAppEntry )
	{
		String centralCrdb = PTUtility.getSystemData().getCentralCrDatabase();
		DatabaseEntry centralCrdbEntry = null;
		if( centralCrdb != null )
			centralCrdbEntry = ServiceLocator.databaseInfoProvider()
				.getDatabase( centralCrdb );
		// Without a configured central CR database, or when the provider does not know it, the
		// registry is left unchanged.
		if( centralCrdbEntry == null )
			return;
		if( existingTdsAppEntry == null )
			addDatabaseToTdsRegistry( centralCrdbEntry );
		else if( ServiceLocator.databaseInfoProvider().getDatabase(
			existingTdsAppEntry.getDatabaseName() ) == null )
		{
			// An entry whose database no longer exists is flagged deleted rather than removed, and
			// the central database is added alongside it.
			existingTdsAppEntry.setDeleted( true );
			addDatabaseToTdsRegistry( centralCrdbEntry );
		}
		else if( existingTdsAppEntry.getDatabaseName().equals( centralCrdb )
			&& !existingTdsAppEntry.getDatabaseAlias().equals(
				centralCrdbEntry.getLabel() ) )
		{
			existingTdsAppEntry.setModified( true );
			existingTdsAppEntry.setDatabaseAlias( centralCrdbEntry.getLabel() );
		}
	}

	/**
	 * @param tdsAppEntries
	 */
	private static void initializeTdsAppRegistryForStandalone(
		List<TdsApplicationRegistryEntry> tdsAppEntries )
	{
		DatabaseInfoProvider dbProvider = ServiceLocator.databaseInfoProvider();
		// First pass: flag entries whose database has disappeared. The second pass then adds or
		// refreshes one entry for each local database.
		for( TdsApplicationRegistryEntry tdsEntry : tdsAppEntries )
		{
			if( dbProvider.getDatabase( tdsEntry.getDatabaseName() ) == null )
			{
				tdsEntry.setDeleted( true );
			}
		}
		for( DatabaseEntry db : ServiceLocator.databaseInfoProvider()
			.getAllLocalDatabases() )
		{
			TdsApplicationRegistryEntry entry = ServiceLocator
				.getTdsApplicationRegistry().getTdsApplicationRegistryEntry(
					db.getName() );
			if( entry == null )
				addDatabaseToTdsRegistry( db );
			else if( !entry.getDatabaseAlias().equals( db.getLabel() ) )
			{
				entry.setDatabaseAlias( db.getLabel() );
				entry.setModified( true );
			}
		}
	}

	private static void addDatabaseToTdsRegistry( DatabaseEntry dbEntry )
	{
		// Disabled databases never get an entry. An invalid one is added first and then flagged,
		// by looking up the entry just added under its name.
		if( dbEntry.isEnabled() )
		{
			ServiceLocator.getTdsApplicationRegistry().add(
				new TdsApplicationRegistryEntry( dbEntry.getName(), dbEntry
					.getLabel() ) );
			if( dbEntry.isInvalid() )
			{
				ServiceLocator.getTdsApplicationRegistry()
					.getTdsApplicationRegistryEntry( dbEntry.getName() )
					.setInvalid( true );
			}
		}
	}
}
