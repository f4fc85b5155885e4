package com.torlavex.cs.caching;

import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

/**
 * A cache of the databases on remote PT servers. This ehcache is only used for CS server types and is used to store
 * information on what CR (and CM) databases are available remotely.
 */
class RemoteDatabaseCache {
	private static final String DATABASE_CACHE = "databaseCache";
	private final Cache cache;

	/**
	 * Constructor used to instantiate a new RemoteDatabaseCache object.
	 */
	public RemoteDatabaseCache() {
		// The ehcache addCache call throws if a cache of this name already exists, so only one
		// instance can be built per cache manager.
		ServiceLocator.cacheManager().addCache(DATABASE_CACHE);
		cache = ServiceLocator.cacheManager().getCache(DATABASE_CACHE);
	}

	/**
	 * Gets the list of databases for the specified remote server url.
	 * 
	 * @param serverUrl The specified remote server URL.
	 * @return The list of databases for the specified remote server URL.
	 */
	@SuppressWarnings("unchecked")
	public List<DatabaseEntry> getRemoteServerDatabaseList(String serverUrl) {
		Element element = cache.get(serverUrl);
		// Never null: an unknown server gives an empty list. The result is a read-only view over
		// the stored list, not a copy.
		return Collections.unmodifiableList((List<DatabaseEntry>) (element != null ? element.getValue() : Collections.EMPTY_LIST));
	}

	/**
	 * Gets a list of all the detected remote databases for all the remote servers defined in the EHCache.
	 * 
	 * @return The list of all the detected remote databases for all the remote servers defined in the EHCache.
	 */
	@SuppressWarnings("unchecked")
	public List<DatabaseEntry> getAllDatabases() {
		List<String> serverUrls = cache.getKeys();
		List<DatabaseEntry> allDatabases = new ArrayList<DatabaseEntry>();
		for (String serverUrl : serverUrls) {
			allDatabases.addAll(getRemoteServerDatabaseList(serverUrl));
		}
		return allDatabases;
	}

	/**
	 * Gets the remote server url for the specified database name.
	 * 
	 * @param databaseName The name of the database to get its remote server url.
	 * @return The remote server url for the specified database name.
	 */
	@SuppressWarnings("unchecked")
	public String getRemoteServerUrlFromDatabaseName(String databaseName) {
		// Returns the first server, in cache key order, whose list holds the name ignoring case.
		// That order is unspecified, so a name on two servers may resolve to either.
		List<String> serverUrls = cache.getKeys();
		List<DatabaseEntry> databaseList = null;

		for (String serverUrl : serverUrls) {
			databaseList = getRemoteServerDatabaseList(serverUrl);

			for (DatabaseEntry database : databaseList) {
				if (database.getName().equalsIgnoreCase(databaseName) == true) {
					return serverUrl;
				}
			}
		}

		return null;
	}

	/**
	 * Puts the specified list of databases to the EHCache for the specified remote server url.
	 * 
	 * @param serverUrl The remote server url.
	 * @param databaseList The list of databases.
	 */
	public void put(String serverUrl, List<DatabaseEntry> databaseList) {
		// Replaces the whole list for the server, stored as passed in. determineRemovedDatabases
		// must run first or removals go unnoticed.
		cache.put(new Element(serverUrl, databaseList));
	}

	/**
	 * Gets the database entry for the specified database name. If the database name is not found in the EHCache
	 * then null is returned.
	 * 
	 * @param databaseName The database name to get the entry for.
	 * @return The database entry object.
	 */
	@SuppressWarnings("unchecked")
	public DatabaseEntry getDatabaseEntry(String databaseName) {
		List<String> serverUrls = cache.getKeys();
		List<DatabaseEntry> databaseList = null;

		for (String serverUrl : serverUrls) {
			databaseList = getRemoteServerDatabaseList(serverUrl);

			for (DatabaseEntry database : databaseList) {
				if (database.getName().equalsIgnoreCase(databaseName) == true) {
					return database;
				}
			}
		}

		return null;
	}

	/**
	 * Removes the cache of databases from the EHCache for the specified server URL.
	 * 
	 * @param serverUrl The remote server URL to remove.
	 */
	public void removeDatabasesForRemoteServer(String serverUrl) {
		cache.remove(serverUrl);
	}
	
	/**
	 * Each database cached for serverUrl but missing from the new list is dropped from search and
	 * from the privilege cache. Membership uses DatabaseEntry equality. An unknown server has an
	 * empty old list, so nothing is removed.
	 */
	void determineRemovedDatabases(String serverUrl, List<DatabaseEntry> databaseList) {
		// Determine if there are any removed db's and removed from and invalidate caches where needed
		List<DatabaseEntry> oldDbs = getRemoteServerDatabaseList(serverUrl);
		
		for (DatabaseEntry dbEntry : oldDbs) {
			if (!databaseList.contains(dbEntry)) {
				PTUtility.getSessionTable().getSearchMgr().databaseRemoved(dbEntry.getName());
				ServiceLocator.cmPrivilegeProvider().removeDatabase(dbEntry.getName());
			}
		}
	}
}
