package com.torlavex.cs.user;

import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.caching.CmPrivilegeProvider;
import com.torlavex.cs.caching.DatabaseInfoProvider;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.internal.services.types.ClusterInfo;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.ldap.LdapGroupUtils;
import com.torlavex.cs.ldap.TDSClient;
import com.torlavex.cs.session.CanceledSessionRequestException;
import com.torlavex.cs.session.CmSession;
import com.torlavex.cs.session.SessionException;
import com.torlavex.cs.session.UnknownDatabaseException;
import com.torlavex.cs.util.CentralLicenseException;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.LicenseManager;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.LoginUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.RemoteLicenseException;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringProvider;
import com.torlavex.licensing.LicenseException;
import com.torlavex.licensing.LicenseExpiredException;
import com.torlavex.licensing.LicenseNotAvailableException;
import com.torlavex.licensing.LicenseNotFoundException;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * This class represents information about a user
 * and handles checkout and check in of sessions.
 */
public class UserInfo {
	static final Logger log = Logger.getLogger(UserInfo.class);

    private final String role;
    private final String username;
    private final String database;
    private final String contextDatabase;
    private final String token;
    private final String appId;
    private final String license_Key;
    private final boolean isAdminTriggerUser;
    /**
     * Replaced as a whole rather than mutated, and read without a lock.
     */
    private volatile List<String> groups = Collections.emptyList();
    private volatile String readSecurityValue = "";
    private volatile long lastAccessTimeMs; 	
    private final long tokenCreationTime;

    private final ReentrantLock sessionLock = new ReentrantLock();
    private final Condition sessionFreedOrCanceled = sessionLock.newCondition();

	private static final Random	random	= new SecureRandom();


	public static UserInfo forIntegrationUser(String role, String username, String database, String contextDatabase, String appId , String license_Key) {
		return new UserInfo(role, username, database, contextDatabase,appId,license_Key);
	}

	

	public static UserInfo forChangeUser(String role, String username, String database, String contextDatabase) {
		return new UserInfo(role, username, database, contextDatabase);
	}

	protected UserInfo(String role, String username, String database, String contextDatabase) {
		// Change users carry no app id and the "standard_cs" license key.
		this(role, username, database, contextDatabase,null,"standard_cs");
	}

	private UserInfo(String role, String username, String database, String contextDatabase, String appId , String license_Key) {
		this.role = role;
		this.username = username;
		this.database = database;
		this.contextDatabase = contextDatabase;
		this.token = getNextUserToken();
		this.appId = appId;
		this.license_Key = license_Key;
		this.lastAccessTimeMs = System.currentTimeMillis();
		this.tokenCreationTime = System.currentTimeMillis();
		LocalAdminService localAdminService = ServiceLocator.getLocalAdminService();
		// The role match is case-sensitive here. It is false when no local admin service is
		// registered.
		isAdminTriggerUser = localAdminService != null && localAdminService.getDatabaseAdmin().equals(username) && "Admin".equals(role);
	}

	/**
	 * Restores the interrupt flag before converting the wait into a canceled-request error, so
	 * callers further up still see the thread as interrupted.
	 */
	private static CmSession allocateSessionFromPool(UserInfo me)
			throws SessionException {
		try {
			return PTUtility.getSessionTable().getASession(me);
		} catch (CcmApiException e) {
			throw new SessionException(e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new CanceledSessionRequestException(PTUtility.getStringProvider().getResourceString("operationCanceled"));
		}
	}

	/**
	 * Each call waits up to the full timeout, so a caller that loops on this restarts the wait
	 * after every wake-up. An interrupt restores the interrupt flag and ends the wait with a
	 * canceled-request error.
	 */
	private static void awaitCondition(Condition cond, long time, TimeUnit unit) throws SessionException {
		try {
			if (!cond.await(time, unit)) {
				throw new SessionException(PTUtility.getStringProvider().getResourceString("getSessionTimedOut"));
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new CanceledSessionRequestException(PTUtility.getStringProvider().getResourceString("operationCanceled"));
		}
	}

	/**
	 * Guarded by sessionLock. Keyed by the reserving thread, so each thread holds at most one
	 * entry.
	 */
	private final Map<Thread,RefCountedSession> allSessions = new HashMap<Thread,RefCountedSession>();

	/**
	 * Return the number of user sessions (by task thread) that may be opened
	 * by this UserInfo.
	 * @return The number of user sessions that may be opened at a time.
	 * @throws UnknownDatabaseException if the user's database is not known in the CR-DB server
	 */
	int getMaxAdminSessions() throws UnknownDatabaseException {
		// Must be called without sessionLock, since it reaches into the shared session table.
		assert !sessionLock.isHeldByCurrentThread();
		// Allow two admin sessions at a minimum.
		int poolSize = PTUtility.getSessionTable().getSessionPool().getPoolFor(database).size();
		float ratio = PTUtility.getSystemData().getAdminSessionRatio() / 100f;
		// Example: a pool of 10 and a ratio of 25 gives ceil(2.5) = 3. A pool of 4 gives ceil(1.0)
		// = 1, which is raised to the floor of 2.
		return Math.max((int)Math.ceil(poolSize * ratio), 2);
	}

	/**
	 * Called while holding the session lock, this method returns whether another session can be allocated or not.
	 * @param maxAdminSessions The number of admin sessions that can be allocated
	 * @return Whether a new session can be allocated
	 */
	private boolean canAllocateMoreSessions(int maxAdminSessions) {
		// Only the database admin in the "Admin" role may hold several sessions, one per thread.
		// Every other user is limited to one session across all of its threads.
		assert sessionLock.isHeldByCurrentThread();
		return isAdminTriggerUser ?
		          allSessions.size() < maxAdminSessions : allSessions.size() < 1;
	}

	/**
	 * Reserve a session for this user thread and return it.
	 * When a user thread is done with its session it must
	 * free it by calling {@link #freeMySession()}.
	 * @return The session for this user thread.
	 * @throws SessionException If no session can be reserved before the timeout
	 */
	public CmSession reserveMySession()
			throws SessionException {
		// Default wait of 21600 seconds, which is six hours.
		return reserveMySessionWithin(21600L, TimeUnit.SECONDS);
	}

	/**
	 * Reserve a session for this user thread and return it.
	 * If a session cannot be obtained before the timeout an exception is thrown.
	 * When a user thread is done with its session it must
	 * free it by calling {@link #freeMySession()}.
	 * @param timeout The amount of time to wait
	 * @param unit The units of the timeout
	 * @return The session for this user thread.
	 * @throws SessionException If no session can be reserved before the timeout
	 */
	CmSession reserveMySessionWithin(long timeout, TimeUnit unit)
			throws SessionException {
		touch();
		// A reserved session that is no longer active has its entry dropped, and the next pass
		// allocates a new one.
		for (;;) {
			RefCountedSession r = allocateOrReuseSession(timeout, unit);
			if (r.getSession().isStillActive()) {
				return r.getSession();
			}
			clearMySession();
		}
	}

	private void clearMySession() {
		sessionLock.lock();
		try {
			allSessions.remove(Thread.currentThread());
		} finally {
			sessionLock.unlock();
		}
	}

	private RefCountedSession allocateOrReuseSession(long timeout, TimeUnit unit)
			throws SessionException {
		final Thread thread = Thread.currentThread();
		for (;;) {
			// Read before taking sessionLock because getMaxAdminSessions asserts the lock is not
			// held.
			final int maxAdminSessions = getMaxAdminSessions();
			sessionLock.lock();
			try {
				RefCountedSession existingSession = allSessions.get(thread);
				if (existingSession != null) {
					// We already have a session; so we increment the reference count, keep the same
					// session, and return it.
					existingSession.incrementRefCount();
					return existingSession;
				}
				// No session for this thread? Wait for one to become available.
				while (!canAllocateMoreSessions(maxAdminSessions)) {
					awaitCondition(sessionFreedOrCanceled, timeout, unit);
					assert allSessions.get(thread) == null;
				}
			} finally {
				sessionLock.unlock();
			}
			// Allocate a new session outside the lock, then record it if there is still room;
			// otherwise give it back to the pool and try again.
			CmSession session = allocateSessionFromPool(this);
			sessionLock.lock();
			try {
				assert allSessions.get(thread) == null;
				// Re-check: while the lock was released, another thread of this user may have
				// filled the last slot. In that case the fresh session goes back to the pool and
				// the whole loop starts again.
				if (canAllocateMoreSessions(maxAdminSessions)) {
					RefCountedSession toReturn = new RefCountedSession(session);
					allSessions.put(thread, toReturn);
					return toReturn;
				}
			} finally {
				sessionLock.unlock();
			}
			PTUtility.getSessionTable().freeASession(session);
		}
	}

	private void touch() {
		lastAccessTimeMs = System.currentTimeMillis();
	}

	public long getLastAccess() {
		return lastAccessTimeMs;
	}

	public boolean freeMySession() {
		Thread thread = Thread.currentThread();
		CmSession session;
		sessionLock.lock();
		try {
			RefCountedSession r = allSessions.get(thread);
			touch();
			// False when this thread holds no session, for example after cancelMySession has
			// cleared the entries.
			if (r == null) return false;
            // A nested reserve on the same thread only increments the count. The session is
            // released on the last matching free.
            if (r.decrementAndGetRefCount() > 0) return true;
            session = r.getSession();
			allSessions.remove(thread);
			// Removing the entry frees one slot, so one waiter is woken. The pool release happens
			// after unlocking.
			sessionFreedOrCanceled.signal();
		} finally {
			sessionLock.unlock();
		}
		PTUtility.getSessionTable().freeASession(session);
        return true;
	}

	/**
	 * Attempt to cancel the work on all the current user sessions
	 */
	public void cancelMySession() {
		touch();
		List<CmSession> canceled;
		sessionLock.lock();
		try {
			Collection<RefCountedSession> values = new ArrayList<RefCountedSession>(allSessions.values());
			// Clears the entries of all threads. Their later freeMySession calls find nothing and
			// return false.
			allSessions.clear();
			sessionFreedOrCanceled.signalAll();
			if (values.isEmpty()) return;
			canceled = new ArrayList<CmSession>(values.size());
			for (RefCountedSession r : values) {
				canceled.add(r.getSession());
			}
		} finally {
			sessionLock.unlock();
		}
		// Busy sessions are stopped outside the lock so other threads are not blocked on
		// sessionLock.
		for (CmSession s : canceled) {
			PTUtility.getSessionTable().stopBusySession(s);
			log("Canceled operation against session " + s.getSessionId() + " for " + username);
		}
	}

	void log(String msg) {
		log.info(msg);
	}
	
    boolean isUsingSession() {
    	sessionLock.lock();
    	try {
    		return !allSessions.isEmpty();
    	} finally {
    		sessionLock.unlock();
    	}
    }

	public String getRole() {
		return role;
	}

	public String getUser() {
		return username;
	}

	public String getAppID() {
		return appId;
	}


	public String getLicenseKey() {
		return license_Key;
	}

	public String getDatabase() {
		return database;
	}

	public String getContextDatabase() {
		// Falls back to the user's own database when no context database was given.
		if (contextDatabase != null) {
			return contextDatabase;
		}
		return database;
	}

	public boolean hasContextDatabase() {
		return contextDatabase != null;
	}

	public String getcontextDatabaseToken() {
		return ServiceLocator.taskTokens().getTaskToken(this, getContextDatabase());
	}

	/**
	 * Returns the random token generated for this user.
	 * @return A user-specific token
	 */
	public String getToken() {
		return token;
	}

	public long getTokenCreationTime() {
		return tokenCreationTime;
	}

	public List<String> getGroups() {
		// Returns a copy, so callers cannot alter the cached group list.
		return new ArrayList<String>(groups);
	}

	public List<String> getPrivileges() {
		List<String> privs = ServiceLocator.cmPrivilegeProvider().getAUsersPrivilegesForADatabase(username, database);
		// When the privilege provider has nothing for this database, the roles reported by the
		// Change daemon are used instead.
		if (privs.isEmpty()) {
			privs = getCmRoles();
		}
		return Collections.unmodifiableList(privs);
	}

	@Override
	public String toString() {
		StringProvider sp = PTUtility.getStringProvider();
		StringBuilder sb = new StringBuilder();
		final String indent = "     ";
		sb.append(indent);
		sb.append(sp.getResourceString("name", username));
		sb.append(PTUtility.Line_Separator + indent);
		sb.append(sp.getResourceString("role", role));
		sb.append(PTUtility.Line_Separator + indent);
		sb.append(sp.getResourceString("database", database));
		if (contextDatabase != null && !contextDatabase.equals(database)) {
			sb.append(PTUtility.Line_Separator + indent);
			sb.append(sp.getResourceString("contextDatabase") + contextDatabase);
		}
		sb.append(PTUtility.Line_Separator + indent);
		// Shows when the user expires: the last access plus the active-user timeout.
		sb.append(PTUtility.getSystemData().getResourceString("timeout",
				new Date(lastAccessTimeMs + PTUtility.getSystemData().GetActiveUserTimeout()).toString()));
		sb.append(PTUtility.Line_Separator + indent);
		sb.append(sp.getResourceString("lastAccess", new Date(lastAccessTimeMs).toString()));

		List<RefCountedSession> activeSessions;
		sessionLock.lock();
		try {
			// Copied under the lock so the session ids can be formatted without holding it.
			activeSessions = new ArrayList<RefCountedSession>(allSessions.values());
		} finally {
			sessionLock.unlock();
		}
		if (!activeSessions.isEmpty()) {
			for (RefCountedSession r : activeSessions) {
				sb.append(PTUtility.Line_Separator + indent);
				sb.append(sp.getResourceString("activeSessionId", r.getSession().getSessionId()));
			}
		}
		sb.append(PTUtility.Line_Separator + indent);
		String groupNames = "";
		if (groups != null) {
			for (int i = 0; i < groups.size(); i++) {
				if (i > 0) {
					groupNames += ", ";
				}
				groupNames += groups.get(i);
			}
		}
		sb.append(PTUtility.Line_Separator + indent);
		sb.append(sp.getResourceString("usersGroups", groupNames));
		sb.append(PTUtility.Line_Separator);

		return sb.toString();
	}

	public static final Pattern TOKEN_PATTERN = Pattern.compile("[0-9]+");

	static String getNextUserToken() {
		// Masking the sign bit keeps the value non-negative, in the range 0 to 2^63-1. The token
		// is therefore only digits and always matches TOKEN_PATTERN.
		return String.valueOf(random.nextLong() & Long.MAX_VALUE);
	}

    public boolean getCanAccessApplet() {
    	List<String> privileges = getPrivileges();
    	if (privileges.isEmpty()) {
    		return false;
    	}
        String[] appletRoles = PTUtility.getSystemData().getJavaAppletRoles();

        for (int i = 0; i < appletRoles.length; i++) {
            if (privileges.contains(appletRoles[i])) {
                return true;
            }
        }

        return false;
    }

    public void updateCachedInformation() {
    	// Without a directory context the previously cached groups are kept. Initially that is an
    	// empty list.
    	if (TDSClient.getInstance().getTdsCtx() != null) {
    		groups = LdapGroupUtils.getUsersGroups(username);
    	}
    }

    public void setReadSecurityValue(String v){
        readSecurityValue = v;
    }

    public String getReadSecurityValue(){
        return readSecurityValue;
    }
    
    public void initReadSecurityValue(){
        Hashtable<String, String> search = new Hashtable<String, String>(1);
        search.put("user_read_security_value", "");
        // A failed lookup leaves read security off for this user, shown by the empty value.
        if(!UserPreferenceMgr.getUserLdapInfoLive(username, token, search)){
        	log.info("UserPreferenceMgr: Failed to look up read security attribute value for '" + username + "'");
        	log.info("Read security is not in effect for '" + username + "'");
            readSecurityValue = "";
        }else{
            readSecurityValue = search.get("user_read_security_value");
        }
    }
    
	private List<String> getCmRoles(){
		// Get the list of roles the user has for this database
		// from the Change daemon
		PTError err = new PTError();
		ChangeApi ccmChgApi = new ChangeApi(err);
		// An offline database yields no roles rather than querying the daemon.
		if (! ServiceLocator.databaseInfoProvider().isDatabaseOnline(database)) {
			return Collections.emptyList();
		}
		String roles = ccmChgApi.ccmGetAUsersRoles(this, username);
		if (roles == null) {
			return Collections.emptyList();
		}
		// The daemon returns roles as one "|"-separated string.
		String roleSarray[] = PTUtility.parseValuesMultiDelim(roles,"|");
		return Arrays.asList(roleSarray);
    }


	/**
	 * For a central server, return the online databases the user can log in to, excluding the
	 * central CR database. Otherwise only the user's database is returned.
	 * @return List of task databases for the user 
	 */
	public List<String> getOnlineTaskDatabases() {
		return asNames(getTaskDatabaseEntries(false));
	}

	public List<DatabaseEntry> getTaskDatabases() {
		return getTaskDatabaseEntries(true);
	}

	private List<DatabaseEntry> getTaskDatabaseEntries(boolean includeOffline) {
		DatabaseInfoProvider infoProvider = ServiceLocator.databaseInfoProvider();
		// On a non-central server only the user's own database is listed, whatever includeOffline
		// says.
		if (!ServiceLocator.getServerTypeService().isCentralServer()) {
			DatabaseEntry singletonList = infoProvider.getDatabase(database);
			return Collections.singletonList(singletonList);
		}
		List<DatabaseEntry> databases = Generic.arrayList(getLoginDatabaseEntries());
		String centralCrDatabase = PTUtility.getSystemData().getCentralCrDatabase();
		for (final Iterator<DatabaseEntry> iterator = databases.iterator(); iterator.hasNext();) {
			final DatabaseEntry d = iterator.next();
			boolean isOffline = !d.isOnline();
			boolean remove =
				d.getName().equals(centralCrDatabase) || (isOffline && !includeOffline);
			if (remove) {
				iterator.remove();
			}
		}
		return databases;
	}

	public List<String> getLoginDatabases() {
		return asNames(getLoginDatabaseEntries());
	}

	public static List<String> asNames(List<DatabaseEntry> databases) {
		List<String> loginDatabases = Generic.arrayList(databases.size());
		for (DatabaseEntry e : databases) {
			loginDatabases.add(e.getName());
		}
		return loginDatabases;
	}

	private List<DatabaseEntry> getLoginDatabaseEntries() {
		List<DatabaseEntry> loginDatabases = Generic.arrayList();
		CmPrivilegeProvider rc = ServiceLocator.cmPrivilegeProvider();
		if (rc == null) {
			return Collections.emptyList();
		}
		// A set, so the user's own database is not listed twice when it is already among all
		// database names.
		Set<String> dbSet = new HashSet<String>(ServiceLocator.databaseInfoProvider().getAllDatabaseNames());
		// Always include the user's own database.
		dbSet.add(database);
		for (String dbName : dbSet) {
			DatabaseEntry db = ServiceLocator.databaseInfoProvider().getDatabase(dbName);
			// Unknown databases and those marked invalid are never offered for login.
			if (db == null || db.isInvalid()) {
				continue;
			}
			List<String> usersRolesInDatabase = rc
					.getAUsersPrivilegesForADatabase(username, dbName);
			// On a central server any privilege in a database allows login. Otherwise a web role
			// matching the user's role is required.
			if (ServiceLocator.getServerTypeService().isCentralServer()) {
				if (!usersRolesInDatabase.isEmpty()) {
					loginDatabases.add(db);
				}
			} else {
				if (LoginUtils.hasWebRole(role, usersRolesInDatabase)) {
					loginDatabases.add(db);
				}
			}
		}
		return loginDatabases;
	}

	/**
	 * @return true if user is CR Process Administrator.
	 */
	public boolean isCrProcessAdmin() {
		return ServiceLocator.cmPrivilegeProvider().isCrProcessAdmin(username, database);
	}

	public void performLicenseCheck() throws LicensingException {
		boolean isAdmin = false;
		// Case-insensitive here, unlike the admin-trigger check in the constructor. Admins get
		// messages that include the license path and file.
		if (role.equalsIgnoreCase("Admin")) {
			isAdmin = true;
		}

		LicenseManager licenseMgr = ServiceLocator.licenseManager();

		// Central licenses are checked out once, before any per-user check. They are sized by the
		// number of remote servers.
		if (! licenseMgr.hasCorrectCentralLicenses()){
			try {
				ClusterInfo info = PTUtility.getSystemData().getClusterInfo();
				// Without cluster information the method returns before the per-user license check
				// runs.
				if (info == null) return;
				licenseMgr.checkoutCentralLicenses(info.getClusterGuid(),
							ServiceLocator.remoteServers().getRemoteServers().size());
			} catch (CentralLicenseException ex) {
				String msg;
				if (isAdmin) {
					msg = PTUtility.getSystemData().getResourceString("centralLicenseErrorAdmin",
							licenseMgr.getLicensePath(),
							licenseMgr.getLicenseFile());
				} else {
					msg = PTUtility.getSystemData().getResourceString("centralLicenseError");
				}
				throw new LicensingException(msg);
			} catch (RemoteLicenseException ex) {
				String msg;
				if (isAdmin) {
					msg = PTUtility.getSystemData().getResourceString("remoteLicenseErrorAdmin",
							licenseMgr.getLicensePath(),
							licenseMgr.getLicenseFile());
				} else {
					msg = PTUtility.getSystemData().getResourceString("centralLicenseError");
				}
				throw new LicensingException(msg);
			}
		}
		try {
			licenseMgr.checkLicense(UserInfo.this);
		} catch (LicenseNotAvailableException ex) {
			log.error(ex.getLicenseError());
			throw new LicensingException(PTUtility.getSystemData().getResourceString("licenseNotAvailable"));
		} catch (LicenseNotFoundException ex) {
			log.error(ex.getLicenseError());
			String msg;
			if (isAdmin) {
				msg = PTUtility.getSystemData().getResourceString("licenseNotFoundAdmin",
						licenseMgr.getLicensePath(),
						licenseMgr.getLicenseFile());
			} else {
				msg = PTUtility.getSystemData().getResourceString("licenseNotFound");
			}
			throw new LicensingException(msg);
		} catch (LicenseExpiredException ex) {
			log.error(ex.getLicenseError());
			String msg;
			if (isAdmin) {
				msg = PTUtility.getSystemData().getResourceString("licenseExpiredAdmin",
						licenseMgr.getLicensePath(),
						licenseMgr.getLicenseFile());
			} else {
				msg = PTUtility.getSystemData().getResourceString("licenseExpired");
			}
			throw new LicensingException(msg);
		} catch (LicenseException ex) {
			log.error(ex.getLicenseError());
			throw new LicensingException(PTUtility.getSystemData().getResourceString("licenseError"));
		}
	}

}
