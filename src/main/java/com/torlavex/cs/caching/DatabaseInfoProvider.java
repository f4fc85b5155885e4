package com.torlavex.cs.caching;

import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.config.DatabaseConfigEntry;
import com.torlavex.cs.errors.DatabaseError;
import com.torlavex.cs.errors.ErrorConstants;
import com.torlavex.cs.errors.ErrorUtils;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Answers database questions from the local system data and, on a central server, from
 * RemoteDatabaseCache. Otherwise remoteDatabaseCache is null and remote lookups return an empty
 * list or null without touching it.
 */
public class DatabaseInfoProvider {

	private static final Logger log = Logger.getLogger(DatabaseInfoProvider.class);

	/**
	 * Remote database cache. Used to get information on databases hosted on other PT servers. Only used if this is a CS
	 * server.
	 */
	private final RemoteDatabaseCache remoteDatabaseCache;

	/**
	 * Whether or not this is a CS server type.
	 */
	private final boolean isCentralServer;

	/**
	 * Constructor used to instantiate a new DatabaseInfoProvider object.
	 */
	public DatabaseInfoProvider() {
		// The server type is read once at construction; a later change is not picked up.
		if (ServiceLocator.getServerTypeService().isCentralServer() == true) {
			remoteDatabaseCache = new RemoteDatabaseCache();
			isCentralServer = true;
		} else {
			remoteDatabaseCache = null;
			isCentralServer = false;
		}
	}

	/**
	 * Constructor used to instantiate a new DatabaseInfoProvider object.
	 * 
	 * @param remoteDBCache The cache of the remote databases.
	 * @param isACentralServer Whether or not this is a CS server type.
	 */
	public DatabaseInfoProvider(final RemoteDatabaseCache remoteDBCache, final boolean isACentralServer) {
		// If isACentralServer is true, remoteDBCache must not be null, because put and the remote
		// getters dereference it without checking.
		this.remoteDatabaseCache = remoteDBCache;
		this.isCentralServer = isACentralServer;
	}

	/**
	 * Adds the databases for the specified server url to the remote database cache.
	 * 
	 * @param serverUrl The specified server URL.
	 * @param databaseList The list of databases to add to the cache.
	 */
	public void put(String serverUrl, List<DatabaseEntry> databaseList) {
		if (this.isCentralServer == true) {
			// Determine if there are any removed db's and removed from and invalidate caches where needed
			determineRemovedDatabases(serverUrl, databaseList);
			
			remoteDatabaseCache.put(serverUrl, databaseList);
		}
	}

	/**
	 * Gets a list of all the databases for the specified server url.
	 * 
	 * @param serverUrl The specified server URL.
	 * @return A list of database entries for the server url.
	 */
	public List<DatabaseEntry> getRemoteServerDatabaseList(String serverUrl) {
		List<DatabaseEntry> remoteDatabaseList = new ArrayList<DatabaseEntry>();

		if (this.isCentralServer == true) {
			// On a central server this is an unmodifiable view. Otherwise it is a new, modifiable
			// empty list.
			remoteDatabaseList = remoteDatabaseCache.getRemoteServerDatabaseList(serverUrl);
		}

		return remoteDatabaseList;
	}

	/**
	 * Gets a list of all the databases from all the remote servers in the cache
	 * 
	 * @return The list of all databases from all the remote servers in the cache.
	 */
	public List<DatabaseEntry> getAllRemoteDatabases() {
		List<DatabaseEntry> remoteDatabaseList = new ArrayList<DatabaseEntry>();

		if (this.isCentralServer == true) {
			remoteDatabaseList = this.remoteDatabaseCache.getAllDatabases();
		}

		return remoteDatabaseList;
	}

	/**
	 * Gets all the database entries (both local and remote)
	 * 
	 * @return The list of all database entries (both local and remote)
	 */
	public List<DatabaseEntry> getAllDatabases() {
		List<DatabaseEntry> allDatabases = getAllLocalDatabases();
		// getAllLocalDatabases builds a new list, so appending to it is local to this call. Local
		// entries come first, and a name present both locally and remotely appears twice.
		allDatabases.addAll(getAllRemoteDatabases());
		return allDatabases;
	}

	/**
	 * Gets a list of names only for all the databases (local and remote).
	 * 
	 * @return The list of names only for all the databases (local and remote).
	 */
	public List<String> getAllDatabaseNames() {
		List<DatabaseEntry> allDatabases = getAllDatabases();
		List<String> databaseNameList = Generic.arrayList(allDatabases.size());

		for (DatabaseEntry databaseEntry : allDatabases) {
			databaseNameList.add(databaseEntry.getName());
		}

		return databaseNameList;
	}

	/**
	 * Gets a list of all the local database entries for this PT server.
	 * 
	 * @return The list of all the local database entries for this PT server.
	 */
	public List<DatabaseEntry> getAllLocalDatabases() {
		// get system data CCMDatabases list
		Hashtable<String, DatabaseConfigEntry> databaseTable = PTUtility.getSystemData().getCcmDatabases();
		// Each conversion does CcmApi pool lookups, so listing costs work per database. Order
		// follows Hashtable key iteration, which is unspecified.
		List<DatabaseEntry> localDatabaseList = new ArrayList<DatabaseEntry>(databaseTable.size());

		// Loop through system data CCMDatabases list and convert the config entries to database entries
		for (String databaseName : databaseTable.keySet()) {
			localDatabaseList.add(databaseConfigEntryToDatabaseEntry(databaseTable.get(databaseName)));
		}

		return localDatabaseList;
	}
	
	public List<String> getAllLocalDatabaseNames() {
		// get system data CCMDatabases list
		Hashtable<String, DatabaseConfigEntry> databaseTable = PTUtility.getSystemData().getCcmDatabases();
		List<String> localDatabaseNameList = new ArrayList<String>(databaseTable.size());

		// Loop through system data CCMDatabases list and collect the names of the config entries
		for (String databaseName : databaseTable.keySet()) {
			// Names come from the config entries themselves, while isDatabaseLocal tests the table
			// keys.
			localDatabaseNameList.add(databaseTable.get(databaseName).getName());
		}

		return localDatabaseNameList;
	}

	/**
	 * Converts the specified config entry to a database entry object.
	 * 
	 * @param databaseConfigEntry The specified config entry.
	 * @return The database entry object for the specified config entry.
	 */
	private DatabaseEntry databaseConfigEntryToDatabaseEntry(DatabaseConfigEntry databaseConfigEntry) {
		DatabaseEntry databaseEntry = new DatabaseEntry(databaseConfigEntry.getName());
		databaseEntry.setLabel(databaseConfigEntry.getAlias());
		databaseEntry.setDescription(databaseConfigEntry.getDescription());
		databaseEntry.setEnabled(databaseConfigEntry.isEnabled());

		final DatabaseError databaseError = ErrorUtils.getDatabaseError(databaseConfigEntry.getName());
		if (databaseError != null) {
			databaseEntry.setLastSessionError(databaseError.getErrorMessage());
		}

		databaseEntry.setInvalid(databaseConfigEntry.isInvalid());
		// valueOf throws IllegalArgumentException for a status string that matches no ErrorStatus
		// constant, and that is not caught here.
		databaseEntry.setStatus(ErrorConstants.ErrorStatus.valueOf(databaseConfigEntry.getStatus()));

		// A DCM lookup failure is only logged, and the entry is returned without dbid or
		// delimiter, so one unreachable pool does not stop a whole listing.
		try {
			final CcmApi api = new CcmApi();
			databaseEntry.setDbid(api.getPoolFor(databaseConfigEntry.getName()).getDcmId());
			databaseEntry.setDcmDelimiter(api.getPoolFor(databaseConfigEntry.getName()).GetDCMDelimiter());
		} catch (Exception ex) {
			log.error("Could not get database DCM settings for database '" + databaseConfigEntry.getName() + "'.", ex);
		}

		return databaseEntry;
	}

	/**
	 * Gets a database entry for the specified database path
	 * 
	 * @param databasePath The specified database path to get.
	 * @return The database entry for the specified database path
	 */
	public DatabaseEntry getDatabase(String databasePath) {
		DatabaseConfigEntry configEntry = PTUtility.getSystemData().getCcmDatabase(databasePath);

		// A local configuration takes precedence, so a remote database of the same name is never
		// returned. Remote names are matched ignoring case.
		if (configEntry != null) {
			return databaseConfigEntryToDatabaseEntry(configEntry);
		}

		if (this.isCentralServer == true) {
			return remoteDatabaseCache.getDatabaseEntry(databasePath);
		}

		return null;
	}

	/**
	 * Determines whether or not a database is online.
	 * 
	 * @param databasePath The database path to check.
	 * @return true if the database is online, false otherwise.
	 */
	public boolean isDatabaseOnline(String databasePath) {
		DatabaseEntry databaseEntry = getDatabase(databasePath);

		// An unknown database counts as offline.
		if (databaseEntry == null) {
			return false;
		} else if (databaseEntry.isOnline()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Removes the databases from the database cache for the specified server path.
	 * 
	 * @param serverUrl The specified server URL path.
	 */
	public void removeDatabasesForRemoteServer(String serverUrl) {
		if (this.isCentralServer == true) {
			remoteDatabaseCache.removeDatabasesForRemoteServer(serverUrl);
		}
	}

	/**
	 * Gets the remote server url for the specified database name.
	 * 
	 * @param databaseName The name of the database to get the server url for.
	 * @return The remote server url for the specified database name.
	 */
	public String getRemoteServerUrlFromDatabaseName(String databaseName) {
		if (this.isCentralServer == true) {
			return remoteDatabaseCache.getRemoteServerUrlFromDatabaseName(databaseName);
		} else {
			return null;
		}
	}
	
	void determineRemovedDatabases(String serverUrl, List<DatabaseEntry> databaseList) {
		if (this.remoteDatabaseCache != null) {
			this.remoteDatabaseCache.determineRemovedDatabases(serverUrl, databaseList);
		}
	}
	
	public boolean hasDatabase(String databaseName) {
		return (getDatabase(databaseName) != null);
	}
	
	public boolean isDatabaseLocal(String databaseName) {
		// Exact match on the table keys, unlike remote lookups, which ignore case.
		return PTUtility.getSystemData().getCcmDatabases().keySet().contains(databaseName);
	}

	/**
	 * The GUID of a configured database (its configured UID); null for an unknown database.
	 */
	public String getDatabaseGuid(String databaseName) {
		DatabaseConfigEntry configEntry = PTUtility.getSystemData().getCcmDatabase(databaseName);
		return configEntry == null ? null : configEntry.getUid();
	}

	/**
	 * The name of the configured database with the given GUID; null when none has it.
	 */
	public String getDatabaseForGuid(String guid) {
		for (DatabaseConfigEntry configEntry : PTUtility.getSystemData().getCcmDatabases().values()) {
			if (guid.equals(configEntry.getUid())) {
				return configEntry.getName();
			}
		}
		return null;
	}
}
