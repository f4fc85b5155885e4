/*
 * Builds a snapshot of this server's load: its name, whether it is central, and for each local
 * database a DatabaseObject with the users logged in to it, the active user count and, when a
 * session pool exists, the open engine session count. Users and counts come from the session
 * table's UserTable.
 */
package com.torlavex.cs.internal.services;

import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.config.ServerUtils;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.user.UserTable;
import com.torlavex.cs.util.DatabaseObject;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Reads this server's own load for the status summary.
 */
public class ServerPropertyUtils {

	private static final Logger log = Logger.getLogger(ServerPropertyUtils.class);

	/**
	 * This server's name, its type and, for each local database, the users logged in to it and
	 * the number of engine sessions open on it.
	 */
	public static ServerSystemInfo getServerSystemInfo() {
		ServerSystemInfo info = new ServerSystemInfo();
		info.setServerName(ServerUtils.getServerName());
		// Any server that is not remote is marked central, a stand-alone server included.
		info.setCentral(!ServiceLocator.getServerTypeService().isRemoteServer());

		UserTable userTable = PTUtility.getSessionTable().getUserTable();
		List<DatabaseObject> databases = new ArrayList<DatabaseObject>();
		for (DatabaseEntry db : ServiceLocator.databaseInfoProvider().getAllLocalDatabases()) {
			List<User> users = new ArrayList<User>();
			for (UserInfo userInfo : userTable.getCollapsedActiveUsers()) {
				if (db.getName().equals(userInfo.getDatabase()))
					users.add(new User(userInfo));
			}
			DatabaseObject dbObject = new DatabaseObject(db.getName(), db.getLabel(), users);
			dbObject.setActiveUserCount(userTable.activeUserCount(db.getName()));
			try {
				// A database without a session pool throws here; the error is logged at debug, the
				// session count stays unset and the database is still listed.
				dbObject.setCmSessionCount(new CcmApi().getPoolFor(db.getName()).getSessions().size());
			} catch (RuntimeException e) {
				log.debug("No session pool for database '" + db.getName() + "'.", e);
			}
			databases.add(dbObject);
		}
		info.setDatabaseObjects(databases);
		return info;
	}
}
