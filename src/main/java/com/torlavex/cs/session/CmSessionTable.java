/*
 * Builds the host list from the configured host settings, then one session pool over those hosts.
 * Allocation, freeing, killing, resizing and reinitialization all go through that pool. A nesting
 * down counter makes getASession refuse every role but Admin while any stop is outstanding, and
 * the timed form waits for busy sessions to drain. StartSessionPool with startThreads launches the
 * balancer and the search indexer at most once, even when the pool start throws. The caller
 * supplies the user table, and the balancing methods use it together with the pool.
 */
package com.torlavex.cs.session;

import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.search.SearchIndexerThread;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.user.UserTable;
import com.torlavex.cs.util.PTUtility;

import java.net.UnknownHostException;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The server's sessions: the engine hosts, the session pool of every database, the users they
 * serve, and the background threads that keep the pool sized and the search index current.
 */
public class CmSessionTable
{
	private static final Logger log = Logger.getLogger(CmSessionTable.class);

	private final UserTable userTable;
	/**
	 * Filled only in the constructor, before the pool and its CcmApi are created from it.
	 */
	private final CcmHostList hostList = new CcmHostList();
	private final SessionPool sessionPool;
	private final SearchIndexerThread searchMgr = new SearchIndexerThread();
	private final SessionBalancer balancer = new SessionBalancer();

	/** Number of stopAccess calls not yet matched by a restart; guarded by this. */
	private int downCount;
	/**
	 * Set under this object's lock by startThreads, so repeated calls start the two threads at
	 * most once.
	 */
	private boolean threadsStarted;

	public CmSessionTable(UserTable userTable)
	{
		this.userTable = userTable;
		TransactionSettings tx = new SystemDataTransactionSettings(PTUtility.getSystemData());
		Map<String, HostSettings> hosts = PTUtility.getSystemData().GetCcmHosts();
		// A null host map leaves the list empty, and the pool is still created.
		if (hosts != null)
		{
			for (Map.Entry<String, HostSettings> e : hosts.entrySet())
			{
				try
				{
					// Constructing CcmHost resolves the name, so an unresolvable host raises
					// UnknownHostException. A null or unknown type makes fromString throw
					// IllegalArgumentException. Either case skips just that host.
					hostList.addHost(new CcmHost(e.getKey(), CcmHost.Type.fromString(e.getValue().getHostType()),
						PTUtility.getCcmHome(), tx));
				}
				catch (IllegalArgumentException ex)
				{
					log.info("Skipping host '" + e.getKey() + "'. Unknown host type '" + e.getValue().getHostType() + "'");
				}
				catch (UnknownHostException ex)
				{
					log.warn("Skipping host '" + e.getKey() + "'. Unable to resolve IP address");
				}
			}
		}
		sessionPool = new SessionPoolImpl(new CcmApi(this, hostList), hostList, tx);
	}

	public UserTable getUserTable()
	{
		return userTable;
	}

	public SessionPool getSessionPool()
	{
		return sessionPool;
	}

	public CcmHostList getHostList()
	{
		return hostList;
	}

	public SearchIndexerThread getSearchMgr()
	{
		return searchMgr;
	}

	public DatabaseSessionPool getPoolFor(String database) throws UnknownDatabaseException
	{
		return sessionPool.getPoolFor(database);
	}

	public CmSession getASession(UserInfo user) throws CcmApiException, InterruptedException
	{
		// Checked before allocation: while downCount is positive, every role but Admin gets the
		// java0558 message with its role, and no session is taken.
		if (getTransactionServerDown(user.getRole()))
		{
			throw new CcmApiException(PTUtility.getSystemData().getResourceString("java0558", user.getRole()));
		}
		try
		{
			// An InterruptedException from allocation passes through unchanged; only
			// UnknownDatabaseException is rewrapped.
			return sessionPool.allocateSession(user);
		}
		catch (UnknownDatabaseException e)
		{
			throw new CcmApiException(e.getMessage(), e);
		}
	}

	public void freeASession(CmSession session)
	{
		sessionPool.freeSession(session);
	}

	public void killSession(CmSession session)
	{
		sessionPool.killSession(session);
	}

	public void stopBusySession(CmSession session)
	{
		sessionPool.stopBusySession(session);
	}

	/**
	 * Checks that the user of the token can still get a working session.
	 * @throws CcmApiException if the token is not valid or no session works
	 */
	public void SessionCheck(String token) throws CcmApiException
	{
		// A new CcmApi over this table and its hosts resolves the token to its user.
		UserInfo user = new CcmApi(this, hostList).GetActiveUserInfo(token);
		try
		{
			// The reservation is released in the finally below, whether the check passes, the
			// session is killed or an exception is thrown.
			CmSession session = user.reserveMySession();
			try
			{
				if (!session.isStillActive())
				{
					// A dead session is killed while still reserved, before freeMySession runs.
					killSession(session);
					throw new CcmApiException(PTUtility.getSystemData().getResourceString("sessionNoLongerActive"));
				}
			}
			finally
			{
				user.freeMySession();
			}
		}
		catch (SessionException e)
		{
			throw new CcmApiException(e.getMessage(), e);
		}
	}

	public synchronized boolean getTransactionServerDown()
	{
		return downCount > 0;
	}

	/** The Admin role is never locked out. */
	public boolean getTransactionServerDown(String role)
	{
		// Example: role Admin gives false even with downCount at 3; a null or any other role gives
		// true once downCount is above zero.
		return !"Admin".equals(role) && getTransactionServerDown();
	}

	public synchronized void setTransactionServerDown(boolean down)
	{
		// Stops nest: two down calls need two up calls. An up call at zero is ignored, so the
		// count never goes negative.
		if (down)
		{
			downCount++;
		}
		else if (downCount > 0)
		{
			downCount--;
		}
	}

	/**
	 * Stops access and waits up to waitTime seconds for the busy sessions to finish.
	 */
	public void setTransactionServerDown(boolean down, long waitTime)
	{
		setTransactionServerDown(down);
		// Example: waitTime 5 sets a deadline 5000 ms ahead, and the loop polls every 100 ms. With
		// down false the loop never runs.
		long end = System.currentTimeMillis() + waitTime * 1000L;
		while (down && sessionPool.hasBusySessions() && System.currentTimeMillis() < end)
		{
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				// Restores the interrupt flag and stops waiting; the down count stays as it was
				// set.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	public synchronized void setTransactionServerUp()
	{
		// Clears every outstanding stop at once, unlike setTransactionServerDown(false), which
		// undoes only one.
		downCount = 0;
	}

	public void StartSessionPool(int numberOfSessions, boolean shutDownOnFailure) throws CcmApiException
	{
		sessionPool.StartSessionPool(numberOfSessions, shutDownOnFailure);
	}

	/**
	 * Starts the pool and then, once, the session balancer and the search indexer.
	 */
	public void StartSessionPool(int numberOfSessions, boolean shutDownOnFailure, boolean startThreads)
		throws CcmApiException
	{
		try
		{
			StartSessionPool(numberOfSessions, shutDownOnFailure);
		}
		finally
		{
			// Inside finally, so the threads start even when the pool start throws.
			if (startThreads)
			{
				startThreads();
			}
		}
	}

	private synchronized void startThreads()
	{
		if (threadsStarted)
		{
			return;
		}
		threadsStarted = true;
		// Both threads are daemons, so they do not keep the JVM running.
		Thread t = new Thread(balancer, "Session Balancer");
		t.setDaemon(true);
		t.start();
		searchMgr.setDaemon(true);
		searchMgr.start();
	}

	public void StopSessionPool()
	{
		sessionPool.shutdown();
	}

	public void StopSessionPool(String database)
	{
		sessionPool.dropSessionsFor(database);
	}

	public void removeDatabaseFromPool(String database)
	{
		sessionPool.removeDatabaseFromPool(database);
	}

	public void replaceSomeExpiredSessions(int maxToReplace)
	{
		sessionPool.replaceSomeExpiredSessions(maxToReplace);
	}

	public void validateSessions()
	{
		sessionPool.validateSessions();
	}

	public void BalanceSessionUsers()
	{
		// Inactive users are made idle first and then expired; the pool itself is resized
		// separately by BalanceSessionPool.
		userTable.makeInactiveUsersIdle();
		userTable.expireInactiveUsers();
	}

	public void BalanceSessionPool()
	{
		sessionPool.resize(userTable);
	}

	public void logXMLSnapShot(CcmHostList hosts)
	{
		// Skips building the pool and host snapshot strings when debug logging is off.
		if (log.isDebugEnabled())
		{
			log.debug("<SNAPSHOT><SESSIONS>" + sessionPool.getSize() + "</SESSIONS>" + hosts.getXMLSnapShot() + "</SNAPSHOT>");
		}
	}

	public void ReinitializeSessions(int reset)
	{
		sessionPool.reinitializeSessions(reset);
	}

	public void reInitializeDatabase(String database) throws UnknownDatabaseException
	{
		sessionPool.reinitializeDatabase(database);
	}

	public void reInitializeAllDatabases()
	{
		sessionPool.reinitializeAllDatabases();
	}

	/**
	 * @return the message of the last failed session start on the database, or null
	 */
	public String getLastStartupError(String database)
	{
		try
		{
			return sessionPool.getPoolFor(database).getLastStartupError();
		}
		catch (UnknownDatabaseException e)
		{
			// An unknown database is reported as null, the same result as a database with no start
			// error.
			return null;
		}
	}

	@Override
	public String toString()
	{
		return hostList.hostDescriptions() + sessionPool.sessionDescriptions() + PTUtility.Line_Separator + userTable.toString();
	}
}
