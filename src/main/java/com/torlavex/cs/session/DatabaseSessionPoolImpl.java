/*
 * Keeps one database's sessions in an idle list and a busy map from each session to the user
 * holding it, both guarded by the pool's monitor. allocateSession moves the first idle session to
 * busy, waits while every session is busy, and starts one through Add2SessionPool when the pool is
 * empty; freeSession puts a session back at the front of the idle list. Paths that drop a session
 * call removed under the lock, which updates the host count and reports databaseOffline when the
 * pool empties. The engine is then told to stop or kill the session outside the lock, mostly on
 * the executor. Add2SessionPool reports databaseOnline for the first session and reads the DCM id
 * and delimiter from it.
 */
package com.torlavex.cs.session;

import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * The idle and busy sessions of one database. Sessions are stopped and killed on the given
 * executor so callers do not wait for the engine.
 */
public class DatabaseSessionPoolImpl implements DatabaseSessionPool
{
	private static final Logger log = Logger.getLogger(DatabaseSessionPoolImpl.class);
	/**
	 * Value that dcmId keeps until readDcmInfo gets a non-empty id from the engine.
	 */
	private static final String DCM_NOT_ENABLED = "#DCM_NOT_ENABLED#";

	private final String database;
	private final CcmHostList hosts;
	private final CcmApi api;
	private final DatabaseListener listener;
	private final Executor executor;
	private final TransactionSettings tx;

	/** Guarded by this. */
	private final LinkedList<CmSession> idle = new LinkedList<CmSession>();
	/**
	 * Insertion order is kept, so getSessions and sessionDescriptions list busy sessions in the
	 * order they were handed out.
	 */
	private final Map<CmSession, UserInfo> busy = new LinkedHashMap<CmSession, UserInfo>();

	/**
	 * These three are volatile because their getters read them without the lock.
	 */
	private volatile String dcmId = DCM_NOT_ENABLED;
	private volatile String dcmDelimiter; // as the engine reports it: none without DCM
	/**
	 * Each start attempt in Add2SessionPool sets this to the failure message, or to null after a
	 * success.
	 */
	private volatile String lastStartupError;

	public DatabaseSessionPoolImpl(String database, CcmHostList hosts, CcmApi api, DatabaseListener listener,
			Executor executor, TransactionSettings tx)
	{
		this.database = database;
		this.hosts = hosts;
		this.api = api;
		this.listener = listener;
		this.executor = executor;
		this.tx = tx;
	}

	public String GetDatabase()
	{
		return database;
	}

	public synchronized int size()
	{
		return idle.size() + busy.size();
	}

	/**
	 * Fails at once if the engine reports the database down for the user's role. The loop ends
	 * only when a live session moves to busy; a dead idle session is dropped, killed on the
	 * executor, and the loop tries again. Another caller may take a newly started session first,
	 * so the loop rechecks after each start.
	 */
	public CmSession allocateSession(UserInfo userInfo) throws CcmApiException, InterruptedException
	{
		if (api.isDatabaseDown(database, userInfo.getRole()))
		{
			throw new DatabaseDisabledException(PTUtility.getSystemData().getResourceString("databaseXNotAvailable", database));
		}
		for (;;)
		{
			synchronized (this)
			{
				// Waits while every session is busy, with no overall limit. The wait ends on
				// notifyAll from freeSession, removed or Add2SessionPool, or after one second to
				// recheck; an interrupt ends it with InterruptedException.
				while (idle.isEmpty() && size() > 0)
				{
					wait(TimeUnit.SECONDS.toMillis(1));
				}
				if (!idle.isEmpty())
				{
					final CmSession session = idle.removeFirst();
					if (session.isStillActive())
					{
						busy.put(session, userInfo);
						return session;
					}
					removed(session);
					executor.execute(new Runnable() {
						public void run()
						{
							session.kill();
						}
					});
					continue;
				}
			}
			// an empty pool gets its first session here rather than waiting for the balancer
			Add2SessionPool(userInfo.getRole(), tx.allowSessionTimeouts());
		}
	}

	/**
	 * A session that is not in the busy map is ignored, so a session killed or stopped while
	 * reserved is not added back.
	 */
	public void freeSession(CmSession session)
	{
		synchronized (this)
		{
			if (busy.remove(session) == null)
			{
				// stopped or killed while reserved: no longer part of the pool
				return;
			}
			if (session.isStillActive())
			{
				// Freed sessions go to the front and allocateSession takes from the front, so the
				// most recently used session is handed out next.
				idle.addFirst(session);
				notifyAll();
				return;
			}
			removed(session);
		}
		session.kill();
	}

	/**
	 * The engine kill runs even for a session the pool no longer holds; removed is called only
	 * when the session was found, so the host count is not decremented twice.
	 */
	public void killSession(final CmSession session)
	{
		synchronized (this)
		{
			if (busy.remove(session) != null || idle.remove(session))
			{
				removed(session);
			}
		}
		executor.execute(new Runnable() {
			public void run()
			{
				session.kill();
			}
		});
	}

	/**
	 * Only idle or unknown sessions are stopped; a busy one is refused and stays in the pool.
	 */
	public void stopSession(CmSession session) throws BusySessionException
	{
		synchronized (this)
		{
			if (busy.containsKey(session))
			{
				throw new BusySessionException("Session " + session.getSessionId() + " is busy");
			}
			if (idle.remove(session))
			{
				removed(session);
			}
		}
		stopLater(session);
	}

	public void stopBusySession(CmSession session)
	{
		synchronized (this)
		{
			if (busy.remove(session) != null || idle.remove(session))
			{
				removed(session);
			}
		}
		stopLater(session);
	}

	/**
	 * stopBackend runs on the executor, so callers do not wait for the engine to finish the stop.
	 */
	private void stopLater(final CmSession session)
	{
		executor.execute(new Runnable() {
			public void run()
			{
				session.stopBackend();
			}
		});
	}

	/** A session left the pool; must hold this. */
	private void removed(CmSession session)
	{
		CcmHost host = session.getHost();
		if (host != null)
		{
			host.sessionRemoved();
		}
		// The session has already left idle or busy, so the last one leaving gives a size of 0,
		// for example 1 before and 0 after.
		if (size() == 0)
		{
			listener.databaseOffline(database);
		}
		// Wakes allocateSession waiters; if the pool is now empty they go on to start a new
		// session.
		notifyAll();
	}

	public void Add2SessionPool(String role, boolean offload) throws CcmApiException
	{
		if (api.isDatabaseDown(database, role))
		{
			throw new DatabaseDisabledException(PTUtility.getSystemData().getResourceString("databaseXNotAvailable", database));
		}
		// The host is chosen and the session started without the lock; a failure leaves the pool
		// unchanged.
		CcmHost host = hosts.getNextHost();
		CmSession session = new CmSession(database, tx);
		try
		{
			session.startBackend(tx.getSessionUsername(), tx.getSessionPassword(), host, offload, tx.getSessionTimeoutMs());
		}
		catch (CcmApiException e)
		{
			lastStartupError = e.getMessage();
			throw e;
		}
		catch (SessionException e)
		{
			lastStartupError = e.getMessage();
			throw e;
		}
		catch (Exception e)
		{
			lastStartupError = e.getMessage();
			// Any other failure is wrapped in an unchecked SessionException that keeps its
			// message.
			throw new SessionException(e);
		}
		lastStartupError = null;
		host.sessionAdded();
		boolean first;
		// The DCM info is read only when the pool looked empty, and outside the lock because it is
		// a call to the engine. Two starts at the same time can both read it.
		synchronized (this)
		{
			first = size() == 0;
		}
		if (first)
		{
			readDcmInfo(session);
		}
		synchronized (this)
		{
			// Checked again under the lock, because another start may have added a session
			// meanwhile. Only the start that finds the pool empty reports databaseOnline.
			first = size() == 0;
			idle.addLast(session);
			notifyAll();
		}
		log.info("Started session " + session.getSessionId() + " on database '" + database + "'");
		if (first)
		{
			listener.databaseOnline(database);
		}
	}

	/**
	 * A failed call or a null or empty value leaves the earlier value, so dcmId stays
	 * DCM_NOT_ENABLED when the engine reports no DCM id.
	 */
	private void readDcmInfo(CmSession session)
	{
		FormData form = new FormData();
		form.addAttribute(new FormAttribute("dcm_dbid", false));
		form.addAttribute(new FormAttribute("dcm_delimiter", false));
		if (new ChangeApi(new PTError()).ccmGetSystemInfo(session, form))
		{
			String id = form.getAttribute("dcm_dbid").getValue();
			String delimiter = form.getAttribute("dcm_delimiter").getValue();
			if (id != null && id.length() > 0)
			{
				dcmId = id;
			}
			if (delimiter != null && delimiter.length() > 0)
			{
				dcmDelimiter = delimiter;
			}
		}
	}

	/**
	 * Picks the greatest idle session by CmSession's natural order. Returns false when no session
	 * is idle; busy sessions are never dropped here.
	 */
	public boolean dropWorstSession()
	{
		CmSession worst;
		synchronized (this)
		{
			if (idle.isEmpty())
			{
				return false;
			}
			worst = Collections.max(idle);
			idle.remove(worst);
			removed(worst);
		}
		stopLater(worst);
		return true;
	}

	public void dropSessions()
	{
		dropSessionsForHost(null);
	}

	/**
	 * A null hostname drops every session, busy ones included. Otherwise the name is matched
	 * exactly, case included, against each session's host name.
	 */
	public void dropSessionsForHost(String hostname)
	{
		List<CmSession> dropped = new ArrayList<CmSession>();
		synchronized (this)
		{
			List<CmSession> all = new ArrayList<CmSession>(idle);
			all.addAll(busy.keySet());
			for (CmSession s : all)
			{
				if (hostname == null || (s.getHost() != null && hostname.equals(s.getHost().getHostname())))
				{
					idle.remove(s);
					busy.remove(s);
					removed(s);
					dropped.add(s);
				}
			}
		}
		for (CmSession s : dropped)
		{
			stopLater(s);
		}
	}

	/**
	 * A max age of 0 or less turns replacement off. For example, with a max age of 3600000 ms, an
	 * idle session created more than an hour ago is expired. At most maxToReplace sessions are
	 * taken, from the front of the idle list; busy ones are skipped.
	 */
	public void replaceSomeExpiredSessions(int maxToReplace)
	{
		long maxAge = PTUtility.getSystemData().GetMaxSessionAge();
		if (maxAge <= 0)
		{
			return;
		}
		long oldest = System.currentTimeMillis() - maxAge;
		List<CmSession> expired = new ArrayList<CmSession>();
		synchronized (this)
		{
			for (CmSession s : idle)
			{
				if (expired.size() < maxToReplace && s.getCreationTime() < oldest)
				{
					expired.add(s);
				}
			}
		}
		replace(expired);
	}

	/** Stops the given idle sessions and starts as many new ones. */
	private void replace(List<CmSession> sessions)
	{
		for (CmSession s : sessions)
		{
			synchronized (this)
			{
				// The session may have been allocated or dropped since it was picked; it is then
				// skipped and no replacement is started.
				if (!idle.remove(s))
				{
					continue;
				}
				removed(s);
			}
			stopLater(s);
			try
			{
				Add2SessionPool("Admin", tx.allowSessionTimeouts());
			}
			catch (Exception e)
			{
				// A failed start is logged and the loop goes on, so the pool ends up one session
				// smaller.
				log.warn("Failed to replace session " + s.getSessionId() + " on database '" + database + "': " + e.getMessage());
			}
		}
	}

	public void reinitializeDatabase()
	{
		// size counts busy sessions too, but only idle sessions are replaced.
		reinitializeSessions(size());
	}

	public void reinitializeSessions(int numberOfSessions)
	{
		List<CmSession> toReplace = new ArrayList<CmSession>();
		synchronized (this)
		{
			for (CmSession s : idle)
			{
				if (toReplace.size() < numberOfSessions)
				{
					toReplace.add(s);
				}
			}
		}
		replace(toReplace);
	}

	/**
	 * Only idle sessions are checked. Dead ones are killed on the calling thread, not on the
	 * executor.
	 */
	public void validateSessions()
	{
		List<CmSession> dead = new ArrayList<CmSession>();
		synchronized (this)
		{
			for (CmSession s : new ArrayList<CmSession>(idle))
			{
				if (!s.isStillActive())
				{
					idle.remove(s);
					removed(s);
					dead.add(s);
				}
			}
		}
		for (CmSession s : dead)
		{
			log.info("Removed inactive session " + s.getSessionId() + " from database '" + database + "'");
			s.kill();
		}
	}

	/**
	 * Empties both collections before calling removed. Every session, busy ones included, is then
	 * stopped on the calling thread, which waits for each stop.
	 */
	public void shutdown()
	{
		List<CmSession> all;
		synchronized (this)
		{
			all = new ArrayList<CmSession>(idle);
			all.addAll(busy.keySet());
			idle.clear();
			busy.clear();
			for (CmSession s : all)
			{
				removed(s);
			}
		}
		for (CmSession s : all)
		{
			s.stopBackend();
		}
	}

	public synchronized boolean hasBusySessions()
	{
		return !busy.isEmpty();
	}

	/**
	 * killSession runs outside the lock for each session; the list is copied first because
	 * killSession changes the busy map.
	 */
	public void clearBusySessions()
	{
		List<CmSession> all;
		synchronized (this)
		{
			all = new ArrayList<CmSession>(busy.keySet());
		}
		for (CmSession s : all)
		{
			killSession(s);
		}
	}

	public void killTimedOutSessions()
	{
		long now = System.currentTimeMillis();
		List<CmSession> hung = new ArrayList<CmSession>();
		synchronized (this)
		{
			for (CmSession s : busy.keySet())
			{
				// A session is hung once its timeout time is earlier than now.
				if (s.getTimeoutTimeMs() < now)
				{
					hung.add(s);
				}
			}
		}
		for (CmSession s : hung)
		{
			log.info("Killing session " + s.getSessionId() + ", hung in '" + s.getLastCommand() + "'");
			killSession(s);
		}
	}

	public synchronized Map<String, UserInfo> getBusySessionIdsToUsers()
	{
		Map<String, UserInfo> result = new HashMap<String, UserInfo>();
		for (Map.Entry<CmSession, UserInfo> e : busy.entrySet())
		{
			result.put(e.getKey().getSessionId(), e.getValue());
		}
		return result;
	}

	public synchronized Map<String, CmSession> getSessions()
	{
		// Idle sessions are added first, so a busy session with the same id would replace the idle
		// entry.
		Map<String, CmSession> result = new LinkedHashMap<String, CmSession>();
		for (CmSession s : idle)
		{
			result.put(s.getSessionId(), s);
		}
		for (CmSession s : busy.keySet())
		{
			result.put(s.getSessionId(), s);
		}
		return result;
	}

	public synchronized String sessionDescriptions()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(PTUtility.Line_Separator).append(PTUtility.getSystemData().getResourceString("database", database));
		for (CmSession s : busy.keySet())
		{
			sb.append(s.toString());
		}
		for (CmSession s : idle)
		{
			sb.append(s.toString());
		}
		return sb.toString();
	}

	public String getDcmId()
	{
		return dcmId;
	}

	public String GetDCMDelimiter()
	{
		return dcmDelimiter;
	}

	public String getLastStartupError()
	{
		return lastStartupError;
	}
}
