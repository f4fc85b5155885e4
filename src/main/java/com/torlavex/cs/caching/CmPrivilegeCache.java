/*
 * Keeps an ehcache region that maps each database path to an unmodifiable map of user names to
 * role lists, and records the users of each database as transition users in system data. A refresh
 * handles local databases first and then, on a central server only, remote ones. Each online
 * database gets its own task on the generic thread pool, and the caller blocks until every task in
 * that group has finished. A failed fetch is logged and leaves any earlier entry in place. Readers
 * get an empty map when an entry is missing or holds null.
 */
package com.torlavex.cs.caching;

import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.user.CmRoleAssignments;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.log4j.Logger;

public class CmPrivilegeCache {
	final static Logger log = Logger.getLogger(CmPrivilegeCache.class);
	
	private static final String CMPRIVILEGECACHE = "CmPrivilegeCache";
	
	private final Cache cache;
	
	public CmPrivilegeCache() {
		// The region is registered under a fixed name and then looked up, so every instance of
		// this class works on the same named cache.
		ServiceLocator.cacheManager().addCache(CMPRIVILEGECACHE);
		cache = ServiceLocator.cacheManager().getCache(CMPRIVILEGECACHE);
	}
	
	public Cache getCache() {
		return cache;
	}
	
	/**
	 * Updates the privilege caches of all local databases and, on a central server, of all remote databases.
	 */
	public void updateAllDatabases() {
		// Each phase waits for its own tasks, so remote refreshes begin only after all local tasks
		// have ended.
		updateLocalDatabases();
		
		if (ServiceLocator.getServerTypeService().isCentralServer()) {
			updateRemoteDatabases();
		}
	}

	
	private void updateLocalDatabases() {
		List<DatabaseEntry> localDatabases = ServiceLocator.databaseInfoProvider().getAllLocalDatabases();
		
		List<Future> futures = Generic.arrayList();
		for (DatabaseEntry databaseEntry : localDatabases) {
			// An offline database is skipped, so its existing cache entry is neither refreshed nor
			// removed.
			if (!databaseEntry.isOnline()) {
				log.debug("Skipping privilege cache update of local '" + databaseEntry.getName() + "'.");
				continue;
			}
			
			log.debug("Updating privilege cache of local '" + databaseEntry.getName() + "'.");
						
			futures.add(createLocalDatabaseCache(databaseEntry.getName()));			
		}
		
		awaitFutures(futures);
	}
	
	private void updateRemoteDatabases() {
		List<DatabaseEntry> remoteDatabases = ServiceLocator.databaseInfoProvider().getAllRemoteDatabases();
	
		List<Future> futures = Generic.arrayList();
		for (DatabaseEntry databaseEntry : remoteDatabases) {
			if (!databaseEntry.isOnline()) {
				log.debug("Skipping privilege cache update of remote '" + databaseEntry.getName() + "'.");
				continue;
			}
			
			log.debug("Updating privilege cache of remote '" + databaseEntry.getName() + "'.");
						
			futures.add(createRemoteDatabaseCache(databaseEntry.getName()));			
		}
		
		awaitFutures(futures);
	}

	/**
	 * Waits on the futures in order. If the thread is interrupted, it restores the interrupt flag
	 * and stops waiting, but the remaining tasks keep running.
	 */
	private void awaitFutures(List<Future> futures) {
		for (Future future : futures) {
			try {
				future.get();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			} catch (ExecutionException e) {
				// The tasks catch their own exceptions, so this branch only sees failures raised
				// before their try blocks, such as obtaining the admin token.
				log.debug("Error while updating privilege cache.", e);
			}
		}
	}
	
	private Future createLocalDatabaseCache(final String databasePath) {
		return ServiceLocator.getGenericThreadPool().submit(new Runnable() {
			public void run() {
				// The token is obtained outside the try, so a failure here ends the task with an
				// exception that awaitFutures logs at debug level.
				String adminToken = new CcmApi().activateDatabaseAdmin(databasePath);				
				
				try {
					CmRoleAssignments cmRoleAssignments = CmRoleAssignments.forLocalDatabases(adminToken, Collections.singleton(databasePath));
					Map<String, Map<String, List<String>>> mappings = cmRoleAssignments.getDatabaseToUsersToRolesMappings();
					// This is null when the assignments hold no entry for the path. A null value
					// is cached as is and is read back as an empty map.
					Map<String, List<String>> userToRoleMapping = mappings.get(databasePath);
					userToRoleMapping = unmodifiable(userToRoleMapping);
					cache.put(new Element(databasePath, userToRoleMapping));
					setDatabaseTransitionUsers(databasePath, userToRoleMapping);
				} catch (Exception e) {
					log.warn("Unable to update privilege cache for local '" + databasePath + "'.");
					log.debug(e.getMessage(), e);
					return;
				}
			}
		});
	}
	
	/**
	 * Copies deeply so the cached data cannot be changed by later edits to the source map or by
	 * readers. For example, {"ann": ["admin"]} becomes a fresh unmodifiable map holding a fresh
	 * unmodifiable list. Null passes through as null.
	 */
	private Map<String, List<String>> unmodifiable(Map<String, List<String>> userToRoleMapping) {
		if (userToRoleMapping == null)
			return null;
		
		Map<String, List<String>> modifiableMap = Generic.hashMap();
		
		for (Map.Entry<String, List<String>> entry : userToRoleMapping.entrySet()) {
			List<String> l = Collections.unmodifiableList(new ArrayList<String>(entry.getValue()));
			modifiableMap.put(entry.getKey(), l);
		}
		
		return Collections.unmodifiableMap(modifiableMap);
	}
	
	private Future createRemoteDatabaseCache(final String databasePath) {
		return ServiceLocator.getGenericThreadPool().submit(new Runnable() {
			public void run() {
				// The token and server URL are looked up outside the try. The URL is null when no
				// cached remote server lists this database.
				String remoteAdminToken = ServiceLocator.taskTokens().getDatabaseAdminTaskToken(databasePath);
				String serverUrl = ServiceLocator.databaseInfoProvider().getRemoteServerUrlFromDatabaseName(databasePath);
				
				try {
					Map<String, List<String>> userToRoleMapping = ServiceLocator.remoteServerFactory().connectTo(serverUrl).getLiveCmPrivilegesUpdateCache(remoteAdminToken);
					userToRoleMapping = unmodifiable(userToRoleMapping);
					cache.put(new Element(databasePath, userToRoleMapping));
					setDatabaseTransitionUsers(databasePath, userToRoleMapping);
				} catch (Exception e) {
					log.warn("Unable to update privilege cache for remote '" + databasePath + "'.");
					log.debug(e.getMessage(), e);
					return;
				}
			}
		});
	}
	
	private void setDatabaseTransitionUsers(final String databasePath, final Map<String, List<String>> userToRoleMapping) {
		// A null mapping leaves the transition users for this database unchanged.
		if (userToRoleMapping != null) {
			PTUtility.getSystemData().setTransitionUsers(databasePath, new ArrayList<String>(userToRoleMapping.keySet()));
		}
	}

	@SuppressWarnings("unchecked")
	public void removeDatabase(String databasePath) {
		cache.remove(databasePath);
	}
	
	@SuppressWarnings("unchecked")
	public Map<String, List<String>> getDatabasePrivilegeMappings(String databasePath) {
		Map<String, List<String>> mappings = Collections.emptyMap();
		
		Element element = this.cache.get(databasePath);
		
		if (element != null) {
			mappings = (Map<String, List<String>>) element.getValue();
		}
		
		// The entry may exist with a null value, for example after a fetch that found no mapping,
		// and this maps that case to empty too.
		if (mappings == null) {
			mappings = Collections.emptyMap();
		}
		
		return mappings;
	}
	
	@SuppressWarnings("unchecked")
	public Map<String, Map<String, List<String>>> getAllDatabasePrivilegeMappings() {
		// The keys are read once. An entry removed before it is read appears with an empty map
		// rather than being dropped.
		List<String> keys = this.cache.getKeys();
		Map<String, Map<String, List<String>>> databasePrivs = new HashMap<String, Map<String, List<String>>>(keys.size());
		
		for (String dbName : keys) {			
			
			databasePrivs.put(dbName, getDatabasePrivilegeMappings(dbName));
		}
		
		return Collections.unmodifiableMap(databasePrivs);
	}
}
