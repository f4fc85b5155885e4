package com.torlavex.cs.session;

import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.DatabaseConfigEntry;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.user.UserTable;
import com.torlavex.cs.util.PTUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Keeps one DatabaseSessionPool per database name and relays database online/offline events to its
 * listeners.
 */
public class SessionPoolImpl implements SessionPool, DatabaseBroadcaster, DatabaseListener
{

	static final Logger log = Logger.getLogger(SessionPoolImpl.class);
	private final CcmHostList hosts;
	private final CcmApi api;
	private final TransactionSettings tx;
	/** For stopping and killing sessions asynchronously */
	private final Executor stopAndKillExecutor =
		new ThreadPoolExecutor(
				1, // core pool size
				10, // max pool size (NOT an unbounded pool)
				60, TimeUnit.SECONDS, // idle thread timeout
				new ArrayBlockingQueue<Runnable>(50), // limit on the max backlog
				new NamedThreadFactory("Session Stopper/Killer"),
				new ThreadPoolExecutor.CallerRunsPolicy() // run in calling thread if overloaded
		);
	/**
	 * Copy-on-write, so notification iterates a snapshot and listeners may be added or removed
	 * during it.
	 */
	private final List<DatabaseListener> listeners = new CopyOnWriteArrayList<DatabaseListener>();
	public void addDatabaseListener(final DatabaseListener listener)
	{
		listeners.add(listener);
		// A new listener learns of databases that already have sessions. All listeners receive
		// these events, not only the new one.
		sendDatabaseOnlineForSubpools();
	}
	public void removeDatabaseListener(final DatabaseListener listener)
	{
		listeners.remove(listener);
	}

	public void databaseOffline(final String database)
	{
		for (final DatabaseListener listener : listeners)
		{
			try
			{
				listener.databaseOffline(database);
			}
			catch (final Throwable th)
			{
				// An Error stops notification of the remaining listeners. Exceptions are logged so
				// one listener cannot block the others.
				if (th instanceof Error)
				{
					throw (Error)th;
				}
				// else an exception
				log.error("Error notifying listener of offline database '" + database + "'.", th);
			}
		}
	}
	public void databaseOnline(final String database)
	{
		for (final DatabaseListener listener : listeners)
		{
			try
			{
				listener.databaseOnline(database);
			}
			catch (final Throwable th)
			{
				if (th instanceof Error)
				{
					throw (Error)th;
				}
				// else an exception
				log.error("Error notifying listener of online database '" + database + "'.", th);
			}
		}
	}
	private void sendDatabaseOnlineForSubpools()
	{
		// Holds subpoolsSizeLock so the pool set cannot change while events are sent.
		synchronized (subpoolsSizeLock)
		{
			for (final DatabaseSessionPool pool : subpools.values())
			{
				if (pool.size() > 0)
				{
					databaseOnline(pool.GetDatabase());
				}
			}
		}
	}
	// end DatabaseBroadcaster implementation

	private final ConcurrentMap<String, DatabaseSessionPool> subpools =
		new ConcurrentHashMap<String, DatabaseSessionPool>(16, // initial size
			                                               0.75f, // load factor
			                                               1); // concurrency level
	/**
	 * Guards add, remove and clear of subpools. Reads go through the concurrent map without it.
	 */
	private final Object subpoolsSizeLock = new Object();
	private final Object startSessionsLock = new Object();
	public SessionPoolImpl(final CcmApi api,
						   final CcmHostList hosts,
						   final TransactionSettings tx)
	{
		this.hosts = hosts;
		this.api = api;
		this.tx = tx;
	}

	public void reinitializeDatabase(final String database) throws UnknownDatabaseException
	{
		getPoolFor(database).reinitializeDatabase();
	}

	public void reinitializeAllDatabases()
	{
		// The map's iterator is weakly consistent: pools added or removed meanwhile may be missed,
		// but no ConcurrentModificationException is thrown.
		Collection<DatabaseSessionPool> c = subpools.values();
		Iterator<DatabaseSessionPool> poolIter = c.iterator();
		while (poolIter.hasNext())
		{
			final DatabaseSessionPool pool = poolIter.next();
			pool.reinitializeDatabase();
		}
	}

	public void reinitializeSessions(final int numberOfSessions)
	{
		Collection<DatabaseSessionPool> c = subpools.values();
		Iterator<DatabaseSessionPool> poolIter = c.iterator();
		while (poolIter.hasNext())
		{
			final DatabaseSessionPool pool = poolIter.next();
			pool.reinitializeSessions(numberOfSessions);
		}
	}

	public void validateSessions()
	{
		Collection<DatabaseSessionPool> c = subpools.values();
		Iterator<DatabaseSessionPool> poolIter = c.iterator();
		while (poolIter.hasNext())
		{
			final DatabaseSessionPool pool = poolIter.next();
			pool.validateSessions();
		}
	}

	public void shutdown()
	{
		synchronized (subpoolsSizeLock)
		{
			final Iterator<DatabaseSessionPool> it = subpools.values().iterator();
			while (it.hasNext())
			{
				it.next().shutdown();
				// Each pool is shut down before it leaves the map.
				it.remove();
			}
			subpools.clear();
		}
	}

	public CmSession allocateSession(final UserInfo userInfo)
	throws UnknownDatabaseException, CcmApiException, InterruptedException
	{
		final DatabaseSessionPool pool = getPoolFor(userInfo.getDatabase());
		return pool.allocateSession(userInfo);
	}

	public boolean hasBusySessions()
	{
		Collection<DatabaseSessionPool> c = subpools.values();
		Iterator<DatabaseSessionPool> poolIter = c.iterator();
		while (poolIter.hasNext())
		{
			if (poolIter.next().hasBusySessions())
			{
				return true;
			}
		}
		return false;
	}

	public void clearBusySessions()
	{
		Collection<DatabaseSessionPool> c = subpools.values();
		Iterator<DatabaseSessionPool> poolIter = c.iterator();
		while (poolIter.hasNext())
		{
			poolIter.next().clearBusySessions();
		}
	}

	public void killTimedOutSessions()
	{
		Collection<DatabaseSessionPool> c = subpools.values();
		Iterator<DatabaseSessionPool> poolIter = c.iterator();
		while (poolIter.hasNext())
		{
			poolIter.next().killTimedOutSessions();
		}
	}

	public void freeSession(final CmSession cmsession)
	{
		try
		{
			final DatabaseSessionPool pool = getPoolFor(cmsession.getDatabase());
			pool.freeSession(cmsession);
		}
		catch (final UnknownDatabaseException e)
		{
			// no pool to return it to, so the session just needs to die
			log.info("Session pool not found for database '" + cmsession.getDatabase() + "'; killing session " + cmsession.getSessionId());
			cmsession.kill();
		}
	}

	public int getSize()
	{
		int size = 0;
		// instead of synching subpoolsSizeLock, this will simply take a moment for the
		// value to be returned => faster
		for (final DatabaseSessionPool pool : subpools.values())
		{
			size += pool.size();
		}
		return size;
	}
	public int getSizeFor(final String database) throws UnknownDatabaseException
	{
		return getPoolFor(database).size();
	}
	public String sessionDescriptions()
	{
		Collection<DatabaseSessionPool> subpoolCopy;
		subpoolCopy = new ArrayList<DatabaseSessionPool>(subpools.values());

		// Sized at 31 per pool. If two pools report the same session id, the later pool's user
		// wins.
		final Map<String, UserInfo> totalActiveSessions = new HashMap<String, UserInfo>(31 * subpoolCopy.size());
		for (final DatabaseSessionPool repo : subpoolCopy)
		{
			totalActiveSessions.putAll(repo.getBusySessionIdsToUsers());
		}

		final Iterator<String> it = totalActiveSessions.keySet().iterator();
		final StringBuilder sb = new StringBuilder();

		sb.append(
				PTUtility.Line_Separator +
				PTUtility.getSystemData().getResourceString("activeSessions") +
				PTUtility.Line_Separator);
		if (it.hasNext())
		{
			while (it.hasNext())
			{
				final String id = it.next();
				final UserInfo ui = totalActiveSessions.get(id);
				// Ids mapped to a null user are skipped.
				if (ui == null)
				{
					continue;
				}
				sb.append(
						"     " + PTUtility.getSystemData().getResourceString(
						"currentlyActiveSession", id, ui.getUser()) + PTUtility.Line_Separator);
			}
		}
		else
		{
			sb.append(
					"     " + PTUtility.getSystemData().getResourceString(
					"noActiveSessions") + PTUtility.Line_Separator);
		}

		sb.append(PTUtility.Line_Separator + PTUtility.getSystemData().getResourceString("sessionPoolInfo"));
		for (final DatabaseSessionPool sessionPool : subpoolCopy)
		{
			sb.append(sessionPool.sessionDescriptions() + PTUtility.Line_Separator);
		}
		return sb.toString();
	}

	public void killSession(final CmSession cmsession)
	{
		try
		{
			final DatabaseSessionPool pool = getPoolFor(cmsession.getDatabase());
			pool.killSession(cmsession);
		}
		catch (final UnknownDatabaseException e)
		{
			log.info("Session pool not found for database '" + cmsession.getDatabase() + "'; killing session " + cmsession.getSessionId());
			cmsession.kill();
		}
	}
	public void stopSession(final CmSession session) throws BusySessionException
	{
		try
		{
			final DatabaseSessionPool pool = getPoolFor(session.getDatabase());
			pool.stopSession(session);
		}
		catch (final UnknownDatabaseException e)
		{
			log.info("Session pool not found for database '" + session.getDatabase() + "'; killing session " + session.getSessionId());
			session.kill();
		}
	}
	public void stopBusySession(final CmSession session)
	{
		try
		{
			final DatabaseSessionPool pool = getPoolFor(session.getDatabase());
			pool.stopBusySession(session);
		}
		catch (final UnknownDatabaseException e)
		{
			log.info("Session pool not found for database '" + session.getDatabase() + "'; killing session " + session.getSessionId());
			session.kill();
		}
	}

	/**
	 * Converts UNC paths to the path that is owned by CS to prevent duplicates in the pond.
	 * @param database is a physical or UNC path
	 * @return a physical or UNC path matching database or database if no match existed
	 */
	private String normalizeDbName(final String database)
	{
		// a UNC path is matched case-insensitively against the registered databases
		if (database != null && database.startsWith("\\\\"))
		{
			for (final String path : subpools.keySet())
			{
				final String physOrUncPath = path.toString();
				if (database.equalsIgnoreCase(physOrUncPath))
				{
					return physOrUncPath;
				}
			}
		}
		// Non-UNC names are returned unchanged. A UNC name matches only an existing key ignoring
		// case, e.g. "\\SERVER\db" returns the stored "\\server\db"; unmatched spellings stay
		// distinct keys.
		return database;
	}

	public DatabaseSessionPool getPoolFor(final String database) throws UnknownDatabaseException
	{
		final String key = normalizeDbName(database);
		final DatabaseSessionPool pool = subpools.get(key);
		if (null == pool)
		{
			throw new UnknownDatabaseException("Session pool does not exist for database: " + key);
		}
		return pool;
	}

	public DatabaseSessionPool addDatabase(final String database)
	{
		DatabaseSessionPool pool;
		// Check-then-put under the lock, so concurrent adds of one database yield the same pool.
		synchronized (subpoolsSizeLock)
		{
			final String key = normalizeDbName(database);
			pool = subpools.get(key);
			if (pool == null)
			{
				pool = new DatabaseSessionPoolImpl(key, hosts, api, this, stopAndKillExecutor, tx);
				subpools.put(key, pool);
			}
		}
		return pool;
	}

	public void dropSessionsFor(final String database)
	{
		try
		{
			final DatabaseSessionPool sessionPool = getPoolFor(database);
			sessionPool.dropSessions();
		}
		catch (final UnknownDatabaseException ignore)
		{
			// don't do anything because this not really an exception, but just
			// means they didn't need to be removed.
		}
	}
	public void removeDatabaseFromPool(final String db)
	{
		try
		{
			getPoolFor(db).dropSessions();
		}
		catch (final UnknownDatabaseException e)
		{ // not there
			return;
		}
		synchronized (subpoolsSizeLock)
		{
			subpools.remove(normalizeDbName(db));
		}
	}

	public void replaceSomeExpiredSessions(final int maxToReplace)
	{
		final CcmApi api = new CcmApi();
		// A pool removed during the loop surfaces as UnknownDatabaseException below and is
		// skipped.
		for (final String database : subpools.keySet())
		{
			// don't attempt to replace sessions if the database isn't listening for them
			if (api.isDatabaseDown(database))
			{
				continue;
			}
			try
			{
				final DatabaseSessionPool sessionPool = getPoolFor(database);
				sessionPool.replaceSomeExpiredSessions(maxToReplace);
			}
			catch (final UnknownDatabaseException nonEx)
			{
				// pool was removed in the meantime; nothing to replace
			}
		}
	}


	private final Object balanceLock = new Object();

	public void resize(final UserTable ut)
	{
		// Serializes resizes. Timed-out sessions are killed first so the sizes used below reflect
		// them.
		synchronized (balanceLock)
		{
			killTimedOutSessions();

			@SuppressWarnings("unchecked") // only Strings accepted
			final Hashtable<String,DatabaseConfigEntry> databases = PTUtility.getSystemData().getCcmDatabases();
			final Enumeration<?> dbNames = databases.keys();
			final CcmApi apiWillHang = new CcmApi();
			while (dbNames.hasMoreElements())
			{
				final String database = (String) dbNames.nextElement();

				// don't resize the database while it's disabled
				if (apiWillHang.isDatabaseDisabled(database))
				{
					// make sure the database has a pool
					addDatabase(database);
					// wait for next pass
					continue;
				}
				// Don't balance unless the DB Server is running
				if (PTUtility.getSessionTable().getTransactionServerDown())
				{
					continue;
				}

				final DatabaseConfigEntry dbCfg = databases.get(database);
				final int sessionRatio;
				final int minSessions;
				final int maxSessions;
				sessionRatio = dbCfg.getSessionRatio();
				minSessions = dbCfg.getMinSessions();
				maxSessions = dbCfg.getMaxSessions();

				final int activeUsers = ut.activeUserCount(database);
				// Example: 10 active users, ratio 3, min 2, max 8 gives ceil(10/3) = 4 sessions.
				final int newSize = calcNewPoolSize(activeUsers, sessionRatio, minSessions, maxSessions);
				try
				{
					final DatabaseSessionPool pool = getPoolFor(database);
					resizeOnePool(pool, newSize);
				}
				catch (final UnknownDatabaseException nonEx)
				{
					// no pool for this database; nothing to resize
				}
			}
		}
	}

	/**
	 * Adds or removes sessions from the pool so that it is now the target
	 * size.  Will not reduce the number of sessions if this would terminate
	 * all busy sessions.
	 *
	 * @param targetSize is the required size of this pool.
	 */
	private void resizeOnePool(final DatabaseSessionPool pool, final int targetSize)
	{
		final String database = pool.GetDatabase();
		// Bounds the loop to the initial gap. Each pass re-reads the size because other threads
		// change the pool.
		final int distance = Math.abs(targetSize - pool.size());
		// don't spend forever looping
		for (int i = 0; i < distance; i++)
		{
			if (PTUtility.getSessionTable().getTransactionServerDown())
			{
				return;
			}
			// check the size since we aren't in the lock. It may have been
			// added or removed out from under us.
			final int sz = pool.size();
			final int poolDelta = targetSize - sz;
			if (poolDelta == 0)
			{
				// already the right size.
				return;
			}
			if (poolDelta < 0)
			{
				log.info("Decreasing database '" + database +
						 "' sessions from " + sz + " to " + targetSize);
				// Returns false when every session is busy, so the pool stays larger than the
				// target.
				final boolean success = pool.dropWorstSession();
				if (!success)
				{
					log.info("Unable to drop a session from database '" +
							 database +
							 "'. All sessions are busy");
					// busy sessions will stop us from ever having the target size
					// but we'll try again, hopefully when the sessions aren't busy
					return;
				}
				// else keep checking.
			}
			else
			{
				log.info("Increasing database '" + database +
						 "' sessions from " + sz + " to " + targetSize);
				try
				{
					// A CcmApiException still uses up one pass, so failures cannot loop forever.
					pool.Add2SessionPool("Admin", true);
				}
				catch (final CcmApiException e)
				{
					// we tried to add one, but failed so keep trying
					log.warn("Failed to add a session on database '" + database + "'. " + e.getMessage());
				}
				catch (final DatabaseDisabledException e)
				{
					// it went down since we last checked, stop this loop
					return;
				}
				catch (final SessionException e)
				{
					// wait until the next resize loop
					log.warn("Failed to add a session on database '" + database + "'. " + e.getMessage());
					return;
				}
			}
		}
	}

	/**
	 * Keeps transaction server session pool size within upper and
	 * lower bounds based on number of users.  Sided on making
	 * 1 more session if the number isn't even.
	 */
	private static int calcNewPoolSize(final int activeUsers,
	                                            final int sessionRatio,
	                                            final int minSessions,
	                                            final int maxSessions)
	{
		// Ratio 0 gives Infinity, which casts to Integer.MAX_VALUE and is clamped to maxSessions.
		// 0 users with ratio 0 gives NaN, which casts to 0.
		int newSize = (int) Math.ceil((double)activeUsers / (double)sessionRatio);
		// The minimum is checked first, so when minSessions exceeds maxSessions the result is
		// minSessions.
		if (newSize < minSessions)
		{
			newSize = minSessions;
		}
		else if (newSize > maxSessions)
		{
			newSize = maxSessions;
		}
		return newSize;
	}

	/**
	 * Registers every database and starts the minimum number of sessions for
	 * each database that is up.
	 */
	public void StartSessionPool(final int minSessions, final boolean shutDownOnFailure) throws CcmApiException
	{
		log.info("Initializing the transaction server session pool...");

		final Hashtable<?, ?> databases = PTUtility.getSystemData().getCcmDatabases();

		// don't overlap with other startup calls
		synchronized (startSessionsLock)
		{
			// Held so that overlapping startup calls do not both add the same missing sessions.
			final Enumeration<?> enumdatabases = databases.keys();
			while (enumdatabases.hasMoreElements())
			{
				final String database = ((String) enumdatabases.nextElement());
				// check for database availability before each call - and skip it if down
				if (new CcmApi().isDatabaseDown(database))
				{
					// Down databases still get a pool so a later resize can fill them.
					addDatabase(database); // so background thread can retry
					continue;
				}

				final DatabaseConfigEntry config = (DatabaseConfigEntry) databases.get(database);
				final int configMinSessions = config.getMinSessions();

				final int min;
				// A negative argument means use each database's configured minimum.
				if (minSessions >= 0)
				{
					min = minSessions;
				}
				else // no min sessions parameter
				{
					min = configMinSessions;
				}
				// Existing sessions count toward the minimum, so only the shortfall is started.
				final int currentSize = addDatabase(database).size();
				if (min > currentSize)
				{
					final int nSessions = min - currentSize;
					final DatabaseSessionPool pool;
					try
					{
						pool = getPoolFor(database);
					}
					catch (final UnknownDatabaseException won_t_get_thrown)
					{
						continue; // check the next database
					}
					for (int i = 0; i < nSessions; i++)
					{
						try
						{
							pool.Add2SessionPool("Admin", true);
						}
						catch (final PortResolutionException e)
						{
							// cannot start any sessions on database for this host, so quit
							log.error(e.getMessage());
							// Ends attempts for this database only. The next database is still
							// tried.
							break;
						}
						catch (final SessionException e)
						{
							// cannot start any sessions on database, so quit
							log.info("Failed to add a session on database '" + database + "'. (" + e.getMessage() + ")");
							break;
						}
						catch (final CcmApiException e)
						{
							log.info("Failed to add a session on database: " + database);
							// if can't start any more sessions on this database then
							// go to the next one - don't throw an exception
							if (e.getReturnCode() == 3)
							{
								log.info("Database: " + database + " is not responding.");
								break; // go to the next one
							}
							else if (e.getReturnCode() == 5)
							{
								log.info("Failed to read CM user roles for database '" + database + "'.");
								break; // go to the next one
							}
							else if (e.getReturnCode() == 6)
							{
								log.info("Failed to start session for database '" + database + "'.");
								break; // go to the next one
							}
							else if (!shutDownOnFailure)
							{
								// Rethrowing abandons the remaining databases. With
								// shutDownOnFailure set, this database's loop keeps trying its
								// remaining sessions.
								throw e;
							}
							else
							{
								// other database sessions need to keep going, so just log an error.
								log.error("Could not start minimum sized session pool for database '"
										  + database + "'");
							}
						}
					}
				}
			}
		}

		log.info("Transaction server session pool started");
	}
}// end for SessionPoolImpl
