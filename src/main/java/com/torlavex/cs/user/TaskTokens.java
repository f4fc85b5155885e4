/*
 * Hands out task tokens for a user on a database. Local databases are authorized anew on each
 * request, while tokens for remote databases are cached per user and database pair and reused
 * until they are cleared or refreshed. Adding or fetching a token first rejects the central
 * database with a TokenException. The cache is guarded by this object's monitor, but remote
 * authorization runs outside the lock. A stale token is refreshed by finding the pair that owned
 * it, dropping that entry and authorizing again.
 */
package com.torlavex.cs.user;

import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.api.TokenException;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.SystemData;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.LoginException;
import com.torlavex.cs.util.LoginUtils;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.Pair;
import com.torlavex.cs.util.ServiceLocator;

import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Holds on to task tokens. Tokens for remote databases are cached so that 
 * they do not have to be re-authorized.
 */
public class TaskTokens {
	
	private final static Logger log = Logger.getLogger(TaskTokens.class);
	
	/**
	 * Keyed by the (user, database) pair; only remote databases get entries, because both
	 * addTaskToken and getExactTaskToken skip local ones.
	 */
	private final Map<Pair<String,String>,String> tokenStore = Generic.hashMap();
	
	public TaskTokens() {
	}

	public void addTaskToken(String user, String database, String token) {
		ensureNotCentralDatabase(database);
		// Local tokens are never stored; getExactTaskToken always authorizes local databases
		// directly, so a cached local token would never be read.
		if (ServiceLocator.databaseInfoProvider().isDatabaseLocal(database)) {
			return;
		}
		synchronized (this) {
			tokenStore.put(pair(user, database), token);
		}
	}

	private static Pair<String, String> pair(String user, String database) {
		return new Pair<String, String>(user, database);
	}

	/**
	 * Removes all tokens for the user from the cache. 
	 * @param userName
	 */
	public synchronized void clearTaskTokens(String userName) {
		for (Iterator<Pair<String,String>> i = tokenStore.keySet().iterator(); i.hasNext();) {
			Pair<String,String> key = i.next();
			// Removal goes through the iterator so entries can be dropped during the scan without
			// a ConcurrentModificationException.
			if (userName.equals(key.getA())) {
				i.remove();
			}
		}
	}

	public synchronized void clearAllTaskTokens() {
		tokenStore.clear();
	}

	public String getDatabaseAdminTaskToken(String database) {
		return getExactTaskToken(ServiceLocator.getLocalAdminService().getDatabaseAdmin(), database, "Admin");
	}

	public String getAdminTaskToken(String rationalsoftwareDusURL) {
		// Uses the first database of the remote server.
		for (DatabaseEntry entry : ServiceLocator.databaseInfoProvider().getRemoteServerDatabaseList(rationalsoftwareDusURL)) {
			return getDatabaseAdminTaskToken(entry.getName());
		}
		// Reached only when the remote server lists no databases.
		throw new ChangeRuntimeException(PTUtility.getStringProvider().getResourceString("noValidDatabases"));
	}

	public String refreshRemoteTaskToken(String staleToken) throws LoginException {
		Pair<String, String> userAndDatabase;
		synchronized (this) {
			userAndDatabase = getUserAndDatabaseForToken(staleToken);
			if (userAndDatabase == null) {
				// Not found.
				throw new LoginException("Could not refresh stale task token. Old token not found.");
			}
			log.info("Refreshing stale task token for " + userAndDatabase.getA() + " on '" + userAndDatabase.getB() + "'.");
			// The entry is removed under the lock before reauthorizing, so if reauthorization
			// throws, the stale token is no longer cached.
			tokenStore.remove(userAndDatabase);
		}
		// The token is fetched as "Admin" only when its user equals the configured database admin
		// id; any other user is reauthorized as "_InternalUser".
		String userType = ServiceLocator.getLocalAdminService().getDatabaseAdmin().equals(userAndDatabase.getA())? "Admin" : "_InternalUser";
		return getExactTaskToken(userAndDatabase.getA(), userAndDatabase.getB(), userType);
	}

	public String getTaskToken(UserInfo userInfo, String database) {
		return getExactTaskToken(userInfo.getUser(), database, "_InternalUser");
	}

	private static void ensureNotCentralDatabase(String database) throws TokenException {
		SystemData systemData = PTUtility.getSystemData();
		// With no system data loaded, the central-database check is skipped.
		if (systemData == null) {
			return;
		}
		if (database.equals(systemData.getCentralCrDatabase())) {
			throw new TokenException(PTUtility.getStringProvider().getResourceString("noTaskOperationsInCentralServer"));
		}
	}

	private String getExactTaskToken(String user, String database, String userType) {
		ensureNotCentralDatabase(database);
		if (ServiceLocator.databaseInfoProvider().isDatabaseLocal(database)) {
			return authorizeOnLocalTaskDatabase(user, database, userType);
		}
		else {
			Pair<String, String> pair = pair(user, database);
			// Lookup and store use separate synchronized blocks so the remote call does not hold
			// the lock; two concurrent misses may both authorize, and the later put replaces the
			// earlier token.
			synchronized (this) {
				String token = tokenStore.get(pair);
				if (token != null) {
					return token;
				}
			}
			String token = authorizeOnRemoteTaskDatabase(user, database, userType);
			synchronized (this) {
				tokenStore.put(pair, token);
			}
			return token;
		}
	}

	/**
	 * Gets a token from CcmApi, falling back to LoginUtils if that fails.
	 * @param user
	 * @param database
	 * @param userType
	 * @return
	 */
	private String authorizeOnLocalTaskDatabase(String user, String database, String userType) {
		try {
			return new CcmApi().GetUserInfo(user, database, null, userType).getToken();
		}
		catch (CcmApiException e) {
			try {
				// Only a CcmApiException leads to this fallback; if the fallback fails too, its
				// exception is wrapped in a TokenException with the same message.
				return LoginUtils.authorizeOnLocalDatabase(user, database, null, userType);
			}
			catch (Exception e2) {
				throw new TokenException(e2.getMessage(), e2);
			}
		}
	}

	String authorizeOnRemoteTaskDatabase(String user, String database, String userType) {
		try {
			return LoginUtils.authorizeOnRemoteDatabase(user, database, userType);
		}
		catch (Exception e) {
			throw new TokenException(e.getMessage(), e);
		}
	}

	private Pair<String, String> getUserAndDatabaseForToken(String staleToken) {
		// Callers must hold this object's monitor; refreshRemoteTaskToken calls it inside
		// synchronized (this). The scan is linear, and if two entries hold the same token, the
		// first one met in map order wins.
		assert Thread.holdsLock(this);
		for (Map.Entry<Pair<String,String>,String> token : tokenStore.entrySet()) {
			if (staleToken.equals(token.getValue())) {
				return token.getKey();
			}
		}
		return null;
	}
}
