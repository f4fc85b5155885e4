/*
 * Tracks user sessions by token in two tables, active and idle, and moves entries between them on
 * logout, inactivity timeout, database shutdown and expiry, or drops them entirely when expired.
 * Counts of active users, collapsed so one user, role and database counts once, feed the
 * per-database license check in hasActiveUsersAvailable. State changes happen under this object's
 * monitor, while calls to remote servers and the task-token cache are made after the lock is
 * released. A background loop started by startUserUpdateThread refreshes the cached data of active
 * users every ten minutes.
 */
package com.torlavex.cs.user;

import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.config.DatabaseConfigEntry;
import com.torlavex.cs.remote.RemoteServer;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.date.DateUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class UserTable {
	static final Logger log = Logger.getLogger(UserTable.class);
	/**
	 * Runs only the refresh loop submitted by startUserUpdateThread; because it has one thread, a
	 * second submission would wait behind the endless first loop.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Both tables are keyed by session token; the moving methods remove a token from one table as
	 * they add it to the other, so after those calls a token sits in at most one of them.
	 */
	private Hashtable<String, UserInfo> activeTokens;
	private Hashtable<String, UserInfo> idleTokens;

	public UserTable(){
		this.activeTokens = new Hashtable<String, UserInfo>();
		this.idleTokens = new Hashtable<String, UserInfo>();
	}

	/**
	 * The loop sleeps before each refresh, so the first refresh comes ten minutes after this call.
	 */
	public void startUserUpdateThread() {
		this.executor.execute(new Runnable() {
			public void run() {
				long delay = DateUtils.minToMs(10);
				while (true) {
					try {
						Thread.sleep(delay);
						updateUserInfoCache();
					} catch (InterruptedException e) {
						// Restore the interrupted status
						Thread.currentThread().interrupt();
						break;
					} catch (Throwable e) {
						// Any other failure is only logged, so one bad refresh does not end the
						// loop.
						log.error("Unexpected error while updating users cache: "
								+ e.getMessage(), e);
					}
				}

			}
		});
	}

	/**
	 * Counts distinct users after collapse, so two tokens for the same user, role and database
	 * count as one except on a standalone server.
	 */
	public synchronized int activeUserCount(){
		return collapse(this.activeTokens.values()).size();
	}

	/**
	 * Used only by toString for the report line.
	 */
	private synchronized int idleUserCount() {
		return collapse(this.idleTokens.values()).size();
	}

	public int activeUserCount(String database) {
		List<UserInfo> usersForDatabase = Generic.arrayList();

		synchronized (this) {
			// We've got to copy the user info items we find, because we would otherwise be exposing
			// the contents of a UserTable object outside class UserTable.  By storing the items we
			// find in a List we can allow another thread exclusive access to the UserInfo objects
			// in the List without concern that it may cause our data to be corrupted.

			for (UserInfo info : this.activeTokens.values()) {
				// Example: tokens A and B for user bob, role X in db1 and token C in db2; for db1
				// the list holds A and B, and collapse reduces them to one, giving 1.
				if (info.getDatabase().equals(database))
					usersForDatabase.add(info);
			}
		}
		return collapse(usersForDatabase).size();
	}

	/**
	 * Determine if there are any active licenses available for a specified
	 * database and role combination.
	 *
	 * @param database Database name
	 * @param role Web-UI role name
	 * @return true if license is available, other false is returned
	 */
	public boolean hasActiveUsersAvailable(String database, String role) {
		// Admin always gets a license, even before the database-down check.
		if (role != null && role.equals("Admin"))
			return true;
		if (new CcmApi().isDatabaseDown(database, role))
			return false;
		DatabaseConfigEntry db = PTUtility.getSystemData()
				.getCcmDatabase(database);
		int maxRatio = db.getSessionRatio();
		int max = db.getMaxSessions();
		int active = activeUserCount(database);
		// Capacity is ratio times max sessions; with ratio 2 and max 5 the limit is 10, so 9
		// active gives true and 10 gives false.
		return active < maxRatio * max;
	}

	public synchronized void makeUserActive(UserInfo user){
		if(user == null) throw new NullPointerException();
        if (log.isDebugEnabled()) {
            log.debug("Adding an active user: " + user.getUser());
        }
		// Put then remove leaves the token active only, so this also reactivates an idle token.
		this.activeTokens.put(user.getToken(), user);
		this.idleTokens.remove(user.getToken());
	}
	
	/**
	 * Returns early without touching the task-token cache when the token was not active; on a
	 * central server the local task tokens are idled under the lock and remote ones afterwards.
	 */
	public void makeUserIdle(UserInfo user) {
		UserInfo info;
		boolean centralServer = ServiceLocator.getServerTypeService().isCentralServer();
		boolean safe = false;
		synchronized (this) {
			info= this.activeTokens.remove(user.getToken());
	        if (info == null)
	        	return;
	        if (log.isDebugEnabled()) {
	            log.debug("Adding an idle user: " + info.getUser());
	        }
	        idleTokens.put(info.getToken(), info);
	        // safe stays false when a non-admin session with a context database exists, and then
	        // remote servers are left alone.
	        if (centralServer)
	        	safe = makeTaskTokensIdle(info.getUser());
		}
        // Cached remote task tokens are cleared on every server type, outside the lock.
        uncacheRemoteTaskTokens(user.getUser());
        if (centralServer && safe)
        	makeRemoteTaskTokensIdle(user.getUser());
	}

	public void makeUserIdleEverywhere(UserInfo user) {
		// if it's the run-as user on the local web server, leave him alone!!!
		String runasUser = ServiceLocator.getLocalAdminService().getDatabaseAdmin();
		// The run-as admin of the local web server is never idled here.
		if (runasUser.equals(user.getUser()) && "Admin".equals(user.getRole()))
			return;

		boolean centralServer = ServiceLocator.getServerTypeService().isCentralServer();
		synchronized (this) {
			if ("Admin".equals(user.getRole())) {
				// if user is admin, only disconnect the user here
				if (log.isDebugEnabled()) {
					log.debug("Adding an idle Admin user: " + user.getUser());
				}
				this.idleTokens.put(user.getToken(), user);
				this.activeTokens.remove(user.getToken());
			} else {
				// Iterates over a copy so removing from activeTokens inside the loop cannot break
				// the iteration.
				for (Map.Entry<String, UserInfo> e : Generic.arrayList(this.activeTokens.entrySet())) {
					String token = e.getKey();
					UserInfo info = e.getValue();
					// else, disconnect same user everywhere
					// (except for admin user which stays connected)
					if ((info.getUser().equals(user.getUser()) && !"Admin".equals(info.getRole()))) {
						if (log.isDebugEnabled()) {
							log.debug("Adding an idle user: " + info.getUser());
						}
						this.idleTokens.put(token, info);
						this.activeTokens.remove(token);
					}
				}
			}
		}
        uncacheRemoteTaskTokens(user.getUser());
        // Unlike makeUserIdle, remote task tokens are idled whenever this is a central server,
        // without the local safety check.
        if (centralServer) {
        	makeRemoteTaskTokensIdle(user.getUser());
        }
	}

	/**
	 * Two passes: the scan returns false on the first non-admin session with a context database
	 * before anything is moved, so false means no change; otherwise every _InternalUser token of
	 * the user moves to idle and the result is true, even when none moved.
	 */
	public synchronized boolean makeTaskTokensIdle(String user) {
		List<String> moved = Generic.arrayList();
		UserInfo info;
		for (Map.Entry<String, UserInfo> e : Generic.arrayList(this.activeTokens.entrySet())) {
			info = e.getValue();
			if (!info.getUser().equals(user))
				continue;
			if (info.hasContextDatabase() && !"Admin".equals(info.getRole()))
				return false;
			if ("_InternalUser".equals(info.getRole()))
				moved.add(info.getToken());
		}
		for (String token : moved) {
			info = this.activeTokens.remove(token);
			if (info != null)
				this.idleTokens.put(token, info);
		}
		return true;
	}
	
	private void makeRemoteTaskTokensIdle(String user) {
		// Unavailable servers are skipped, and a failing server is only logged at debug level so
		// the rest are still tried.
		for (RemoteServer server : ServiceLocator.remoteServers().getRemoteServers()) {
			if (!server.isAvailable())
				continue;
			try {
				ServiceLocator.remoteServerFactory().connectTo(server.getUrl()).makeTaskTokensIdle(user);
			} catch (Exception e) {
				log.debug("Could not disable task tokens on remote server " + server.getName() + " for " + user + ".", e);
			}
		}
	}
	
	public UserInfo getActiveUserInfo(String token){
		// Not synchronized; relies on the Hashtable's own locking for a single lookup.
		return this.activeTokens.get(token);
	}

	public UserInfo getIdleUserInfo(String token){
		return this.idleTokens.get(token);
	}

	// active user with role
	public UserInfo getActiveUserInfo(String user, String database, String alternateDatabase, String role) {
		return getUserInfoFromTable(activeTokens, user, database, alternateDatabase, role);
	}

	// active user with out role
	public UserInfo getActiveUserInfo(String user, String database, String alternateDatabase) {
		return getUserInfoFromTable(activeTokens, user, database, alternateDatabase);
	}

	public UserInfo getActiveUserInfo(String user, String database, String alternateDatabase, String role, String appID) {
		return getUserInfoFromTable(activeTokens, user, database, alternateDatabase, role, appID);
	}

	// idle user with role
	public UserInfo getIdleUserInfo(String user, String database, String alternateDatabase, String role) {
		return getUserInfoFromTable(idleTokens, user, database, alternateDatabase, role);
	}

	// idle user with out role
	public UserInfo getIdleUserInfo(String user, String database, String alternateDatabase) {
		return getUserInfoFromTable(idleTokens, user, database, alternateDatabase);
	}

	public UserInfo getIdleUserInfo(String user, String database, String alternateDatabase, String role, String appID) {
		return getUserInfoFromTable(idleTokens, user, database, alternateDatabase, role, appID);
	}

	/**
	 * Matches only entries without an appID; enumeration order decides which of several matches is
	 * returned.
	 */
	private static UserInfo getUserInfoFromTable(Hashtable table, String user, String database, String alternateDatabase, String role) {
		for (Enumeration e = table.elements(); e.hasMoreElements(); ) {
			UserInfo info = (UserInfo)e.nextElement();
			if (info == null)
				continue;
			if ( info.getUser().equals(user) && 
				 info.getDatabase().equals(database) &&
				 equalContextDatabase(info,alternateDatabase) &&
				 info.getRole().equals(role) &&
				 info.getAppID() == null )
				 return info;
		}
		return null;
	}

	/**
	 * Ignores role and appID, returning the first entry for that user, database and context
	 * database.
	 */
	private static UserInfo getUserInfoFromTable(Hashtable table, String user, String database, String alternateDatabase) {
		for (Enumeration e = table.elements(); e.hasMoreElements(); ) {
			UserInfo info = (UserInfo)e.nextElement();
			if (info == null)
				continue;
			if (info.getUser().equals(user) && info.getDatabase().equals(database) && equalContextDatabase(info, alternateDatabase))
				return info;
		}
		return null;
	}

	private static UserInfo getUserInfoFromTable(Hashtable table, String user, String database, String alternateDatabase, String role, String appID) {
		for (Enumeration e = table.elements(); e.hasMoreElements(); ) {
			UserInfo info = (UserInfo)e.nextElement();
			if (info == null)
				continue;
			if ( info.getUser().equals(user) && 
					 info.getDatabase().equals(database) &&
					 equalContextDatabase(info,alternateDatabase) &&
					 info.getRole().equals(role) &&
					 appIDsMatch( appID, info.getAppID() ) )
					 return info;
		}
		return null;
	}

	private static boolean equalContextDatabase(UserInfo info, String alternateDatabase) {
		// A user without a context database matches only a null alternateDatabase.
		return info.hasContextDatabase() ? info.getContextDatabase().equals(alternateDatabase) : alternateDatabase == null;
	}

	/**
	 * Null-safe equality: two nulls match, one null never does.
	 */
	private static boolean appIDsMatch( String appID1, String appID2 ){
		if ( appID1 == null ){
			return appID2 == null;
		}else{ // appID1 != null
			if ( appID2 == null ){
				return false;
			}else{
				return appID1.equals( appID2 );
			}
		}
	}

	public synchronized void makeInactiveUsersIdle(){
		log.debug("Timing out inactive users...");
		Date now = new Date();
		int numInactive = 0;
		for (UserInfo user : Generic.arrayList(activeTokens.values())) {
			// While the transaction server is down every user is skipped, so nobody times out.
			if (PTUtility.getSessionTable().getTransactionServerDown())
				continue;
			// Example: last access at 1000 ms with a 600000 ms timeout goes idle once now passes
			// 601000, unless a session is in use.
			if (now.after(new Date(user.getLastAccess() +  PTUtility.getSystemData().GetActiveUserTimeout())) && !user.isUsingSession()) {
		        if (log.isDebugEnabled()) {
		            log.debug(user.getUser() + ": active --> idle");
		        }
				// The user's configuration is released before the move; makeUserIdle re-enters
				// this monitor, which is reentrant.
				PTUtility.getSystemData().releaseUserCfg( user );
				makeUserIdle(user);
				numInactive++;
			}
		}
        if (log.isDebugEnabled()) {
            log.debug(numInactive + " user(s) changed from active to idle");
	    }
	}

    /** look through the active users for the specified database
     * and make each of the logout
     * @param database
     */
	public void stopUsers(String database){
		log.info("Stopping all users in database '" + database + "'...");
		List<UserInfo> users;
		// Copies the values under the table's own lock; each makeUserIdle call then takes this
		// object's lock itself.
		synchronized (activeTokens) {
			// make a copy, to avoid CME's
			users = Generic.arrayList(activeTokens.values());			
		}
		for (UserInfo info : users) {
			if(info.getDatabase().equals(database)){
				PTUtility.getSystemData().releaseUserCfg(info);
				makeUserIdle(info);
			}
		}
	}

	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		final String Tab = "     ";

		sb.append(Tab);
		sb.append(PTUtility.getSystemData().getResourceString("activeUsers",activeUserCount()));
		sb.append(PTUtility.Line_Separator + Tab);
		sb.append(PTUtility.getSystemData().getResourceString("idleUsers",idleUserCount()));
		sb.append(PTUtility.Line_Separator + PTUtility.Line_Separator);

		// active users by database
		sb.append(PTUtility.getSystemData().getResourceString("activeDBUsers"));
		sb.append(PTUtility.Line_Separator);
		for (String db : ServiceLocator.databaseInfoProvider().getAllLocalDatabaseNames()) {
			if (db == null || new CcmApi().isDatabaseDown(db))
				continue;
			sb.append(Tab + PTUtility.getSystemData().getResourceString("activeDBUserCount",activeUserCount(db),db));
			sb.append(PTUtility.Line_Separator);
		}
		sb.append(PTUtility.Line_Separator);

		sb.append(PTUtility.getSystemData().getResourceString("activeUserInfo"));
		sb.append(PTUtility.Line_Separator);
		UserInfo uInfo;
		synchronized (this) {
			for (Enumeration e = activeTokens.elements(); e.hasMoreElements(); ) {
				uInfo = (UserInfo)e.nextElement();
				if (uInfo == null)
					continue;
				sb.append(uInfo.toString());
				sb.append(PTUtility.Line_Separator);
			}
		}

		return sb.toString();
	}

	/**
	 * A timeout of zero or less turns expiry off.
	 */
	public void expireInactiveUsers() {
		long maxLifetime = PTUtility.getSystemData().GetUserSessionTimeout();
		if (maxLifetime <= 0)
			return;

		// Example: timeout 3600000 at time 10000000 gives 6400000, so a user last seen at 6000000
		// expires.
		long expireTime = System.currentTimeMillis() - maxLifetime;
		List<UserInfo> allUsers = Generic.arrayList();

		// Snapshots both tables under the lock; expireUser takes the lock again for each user.
		synchronized (UserTable.this) {
			allUsers.addAll(activeTokens.values());
			allUsers.addAll(idleTokens.values());
		}

		for (UserInfo user : allUsers) {

			// Don't disconnect the admin user.
			if (user.getRole().equals("Admin"))
				continue;

			// If the user is performing work (e.g. checking out files) don't expire them
			if (user.isUsingSession())
				continue;

			// Expire users whose last access is older than the session timeout
			if (expireTime > user.getLastAccess())
				expireUser(user);
		}		
	}

	/**
	 * Removes the token from both tables instead of idling it, then releases configuration and
	 * clears cached task tokens outside the lock.
	 */
	public void expireUser(UserInfo user) {
		boolean safe = false;
		boolean centralServer = ServiceLocator.getServerTypeService().isCentralServer();
		synchronized (UserTable.this) {
			activeTokens.remove(user.getToken());
			idleTokens.remove(user.getToken());
			log.debug("Expiring user " + user.getUser());
			if (centralServer)
				safe = makeTaskTokensIdle(user.getUser());
		}
		PTUtility.getSystemData().releaseUserCfg(user);
        uncacheRemoteTaskTokens(user.getUser());
        if (centralServer && safe)
        	makeRemoteTaskTokensIdle(user.getUser());
	}
	
    private static void uncacheRemoteTaskTokens(String user) {
        TaskTokens taskTokens = ServiceLocator.taskTokens();
        // The task-token service may be absent, in which case nothing is cleared.
        if (taskTokens != null)
            taskTokens.clearTaskTokens(user);        
    }

	public void updateUserInfoCache() {
		Collection<UserInfo> users = Generic.arrayList();

		synchronized (this) {
			// Only active users are refreshed; idle entries keep their cached data.
			users.addAll(activeTokens.values());
		}

		// Do this out of the synchronized block so other threads aren't blocked
		for(UserInfo user : users) {
			user.updateCachedInformation();
		}
	}

	/**
	 *
	 * <code>updateReadSecurityValue</code> sets the ReadSecurity value of
	 * every active and idle entry of the specified user to the given value.
	 * @param user specifies the user to be updated
	 * @param value specifies the new ReadSecurity value
	 */
	public synchronized void updateReadSecurityValue(String user,String value){
		// Updating both tables under one lock keeps every entry of the user in step.
		updateReadSecurityValue(activeTokens,user,value);
		updateReadSecurityValue(idleTokens,user,value);
	}

	private void updateReadSecurityValue(Hashtable table,String user,String value){
		UserInfo uInfo;
		for (Enumeration e = table.elements(); e.hasMoreElements(); ) {
			uInfo = (UserInfo)e.nextElement();
			if (uInfo == null)
				continue;
			if (uInfo.getUser().equals(user))
				uInfo.setReadSecurityValue(value);
		}
	}

	public Collection<UserInfo> getCollapsedActiveUsers() {
		synchronized (this) {
			return collapse(this.activeTokens.values());		
		}
	}
	
	/**
	 * On a standalone server this only copies the users; otherwise it keeps one entry per user,
	 * role and database.
	 */
	private static Collection<UserInfo> collapse(Collection<UserInfo> users) {
		if (ServiceLocator.getServerTypeService().isStandAloneServer())
			return Generic.arrayList(users);
		Map<List<String>, UserInfo> filterMap = Generic.hashMap();
		List<String> key;
		UserInfo current;
		for (UserInfo user : users) {
			key = Arrays.asList(user.getUser(), user.getRole(), user.getDatabase());
			current = filterMap.get(key);
			// The entry with the latest last access wins; for bob, X, db1 at times 100 and 200 the
			// 200 entry is kept, and on a tie the first seen stays.
			if (current == null || user.getLastAccess() > current.getLastAccess())
				filterMap.put(key, user);
		}
		// Returns the values of a fresh map, so callers never hold a view of the token tables.
		return filterMap.values();
	}

}
