package com.torlavex.cs.session;

import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.user.UserTable;

/**
 * One facade over a DatabaseSessionPool per database, which also broadcasts database
 * online/offline events.
 */
public interface SessionPool extends DatabaseBroadcaster
{
	/**
	 * Kill all sessions and reinitialize the specified database.
	 * @param database the database to reinitialize.
	 * @see DatabaseSessionPool#reinitializeDatabase
	 * @throws UnknownDatabaseException 
	 */
	void reinitializeDatabase(String database) throws UnknownDatabaseException;

	/**
	 * Kill all sessions and reinitialize all databases.
	 * @see DatabaseSessionPool#reinitializeDatabase()
	 */
	void reinitializeAllDatabases();

	/**
	 * Reinitializes the sessions of all databases.
	 * @param numberOfSessions lets you grow/shrink the number of sessions to that
	 * number for all databases.
	 * @see DatabaseSessionPool#reinitializeSessions(int)
	 */
	void reinitializeSessions(int numberOfSessions);

	/**
	 * Checks that all sessions are valid - that they can still
	 * connect to the database.
	 *
	 * This method can take a while to complete, so be warned before
	 * calling it.
	 *
	 * @see DatabaseSessionPool#validateSessions()
	 */
	void validateSessions();

	/**
	 * Shuts down all database pools and removes them.
	 */
	void shutdown();

	/**
	 * Picks the pool by the user's database. Throws UnknownDatabaseException when no pool was
	 * added for it.
	 */
	CmSession allocateSession(UserInfo userInfo)
		throws UnknownDatabaseException, CcmApiException, InterruptedException;

	boolean hasBusySessions();
	void clearBusySessions();

	/**
	 * Kills sessions that have timed out in every database pool.
	 */
	void killTimedOutSessions();
	/**
	 * Puts session back into the pool after it is free (not in use).
	 * @param sess
	 */
	void freeSession(CmSession sess);

	/**
	 * Sum of the sizes of all database pools.
	 */
	int getSize();
	int getSizeFor(String database) throws UnknownDatabaseException;
	String sessionDescriptions();
	void killSession(CmSession sess);
	/**
	 * In SessionPoolImpl, a session whose database has no pool is killed instead.
	 */
	void stopSession(CmSession sess) throws BusySessionException;
	void stopBusySession(CmSession sess);

	/**
	 * Returns the pool for the specified database.
	 *
	 * @param database the name of the database we want a pool for.
	 *
	 * @throws UnknownDatabaseException Thrown if you specify a database that
	 * CS did not add to the pool.
	 */
	DatabaseSessionPool getPoolFor(String database) throws UnknownDatabaseException;

	/**
	 * Registers (creates it if necessary) the session pool for
	 * <code>database</code> with the SessionPoolImpl manager.
	 *
	 * @param database
	 * @see SessionPool#getPoolFor(String)
	 */
	DatabaseSessionPool addDatabase(String database);

	/**
	 * A database without a pool is ignored, not reported.
	 */
	void dropSessionsFor(String database);

	/**
	 * Removes <code>database</code> from this pool so that
	 * it can be added back into it later.
	 */
	void removeDatabaseFromPool(String db);
	/**
	 * Replaces some good, randomly selected sessions that haven't been used
	 * for a while.
	 * @param maxToReplace a limit to the database load.
	 */
	void replaceSomeExpiredSessions(int maxToReplace);

	/**
	 * Resizes all pools based on the current users and configuration.
	 *
	 * @param table
	 */
	void resize(UserTable table);

	/**
	 * Creates sessions for every database.
	 */
	void StartSessionPool(int numberOfSessions, boolean quit) throws CcmApiException;
}
