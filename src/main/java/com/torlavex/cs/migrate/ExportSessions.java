/*
 * Keeps one live export session per foreign database and reuses it across calls. getSession starts
 * a new session when none exists or the old one is no longer active, and it starts a background
 * monitor if none is running. Every five minutes the monitor stops sessions whose timeout has
 * passed, and it exits once the map is empty. Any failed call through startAndCall stops that
 * database's session, so the next call starts a new one. The sessions map and threadRunning are
 * only touched while holding the instance lock.
 */
package com.torlavex.cs.migrate;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cm.jrfc.RFC_Argument;
import com.torlavex.cm.jrfc.types.Acc_Object;
import com.torlavex.cm.jrfc.types.RFCType;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.session.CcmHost;
import com.torlavex.cs.session.CcmHostList;
import com.torlavex.cs.session.CmSession;
import com.torlavex.cs.session.NamedThreadFactory;
import com.torlavex.cs.session.SessionException;
import com.torlavex.cs.session.TransactionSettings;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTError;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * The sessions that export CRs.
 * <p>
 * This class keeps one session per database being exported. It also stops
 * sessions when done with them.
 */
@Version("@(#) %full_filespec: ExportSessions.java,9:java:W#1 %")
public class ExportSessions
{
  private static final Logger log = Logger.getLogger(ExportSessions.class);

  private final CcmHostList hosts;
  private final TransactionSettings txSettings;

  // Guarded by "this".
  private final Map<String, CmSession> sessions = Generic.hashMap();
  /**
   * Runs the idle-session monitor. A cached pool lets a new monitor thread start after an earlier
   * one has exited.
   */
  private final ExecutorService exec =
      Executors.newCachedThreadPool(new NamedThreadFactory("Export session stopper"));

  public ExportSessions(CcmHostList hosts, TransactionSettings txSettings)
  {
    this.hosts = hosts;
    this.txSettings = txSettings;
  }

  /**
   * Starts the session if needed, then executes a function in it.
   * 
   * @param database the database to export CRs from
   * @param module the module of the function
   * @param function the name of the function
   * @param arguments the arguments of the function
   * @param resultType the type that the function returns
   * @return the result of the function
   */
  public <T extends Acc_Object> T startAndCall(String database,
                                               String module,
                                               String function,
                                               RFC_Argument[] arguments,
                                               RFCType<T> resultType)
  {
    CmSession session = getSession(database);
    try
    {
      return session.executeCommand(module,
                                    function,
                                    arguments,
                                    resultType);
    }
    catch (IOException e)
    {
      // Dropping the session after any failure means the next call for this database starts a
      // fresh backend instead of reusing one in an unknown state.
      stop(database);
      throw new SessionException(e);
    }
    catch (RuntimeException e)
    {
      stop(database);
      throw e;
    }
  }

  synchronized CmSession getSession(String database)
  {
    CmSession session = sessions.get(database);
    // A session that is no longer active is replaced. The new one goes into the map under the same
    // key, and the old one is not stopped here.
    if (session == null || !session.isStillActive())
    {
      session = startSession(database);
      sessions.put(database, session);

      monitorIdleSessions();
    }
    return session;
  }

  /**
   * True while a monitor task is queued or running, so at most one monitor is scheduled at a time.
   * The monitor resets it when it exits.
   */
  private boolean threadRunning = false;

  private void monitorIdleSessions()
  {
    assert Thread.holdsLock(this);

    if (threadRunning)
      return;

    Runnable stopStaleSessions = new Runnable()
    {
      @Override
      public void run()
      {
        log.debug("Monitoring idle export sessions.");
        synchronized (ExportSessions.this)
        {
          try
          {
            do
            {
              // timedWait releases the instance lock while it waits, so other threads can get and
              // stop sessions between checks. The loop ends only when a check leaves no sessions
              // at all.
              TimeUnit.MINUTES.timedWait(ExportSessions.this, 5);
            }
            while (!stopAllIdleSessions());
          }
          catch (InterruptedException e)
          {
            // Restores the interrupt flag and makes one last pass, which stops only the sessions
            // that have already timed out.
            Thread.currentThread().interrupt();
            stopAllIdleSessions();
          }
          finally
          {
            log.debug("Done monitoring idle export sessions. All sessions stopped.");
            // Cleared under the lock so that the next getSession that starts a session schedules a
            // new monitor.
            threadRunning = false;
          }
        }
      }
    };

    exec.submit(stopStaleSessions);
    threadRunning = true;
    assert !(exec instanceof ThreadPoolExecutor)
        || ((ThreadPoolExecutor) exec).getPoolSize() == 1;
  }

  /**
   * Stops all sessions that have timed out.
   * 
   * @return true if all sessions were stopped
   */
  private boolean stopAllIdleSessions()
  {
    assert Thread.holdsLock(this);

    // Iterates over a copy because stop removes entries from the map during the loop.
    for (CmSession session : Generic.arrayList(sessions.values()))
    {
      // A session counts as idle once its timeout time is at or before the current time.
      boolean timedOut = session.getTimeoutTimeMs() <= System.currentTimeMillis();
      if (timedOut)
      {
        log.info("Found stale migrate session for foreign database '" + session.getDatabase() + "'.");
        stop(session.getDatabase());
      }
    }
    return sessions.isEmpty();
  }

  private CmSession startSession(String database)
  {
    char[] sessionPassword = txSettings.getSessionPassword();
    try
    {
      CcmHost host;
      CmSession sess = null;
      try
      {
        host = new CcmHost(hosts.getNextHost());
        sess = new CmSession(database, txSettings);

        log.info("Starting session " +
                 "on '" + host.getHostname() + "' to migrate from " +
                 "database '" + database + "'.");
        sess.startBackendForExport(txSettings.getSessionUsername(),
                                   sessionPassword,
                                   host,
                                   txSettings.allowSessionTimeouts(),
                                   txSettings.getSessionTimeoutMs());

        // Refuses to export from the central CR database itself. This exception is thrown inside
        // the try, so the catch below stops the backend and wraps it in a SessionException.
        boolean isCentral = new ChangeApi(new PTError()).getCentralRemoteDatabaseInfo(sess).is_central_cr_database.getValue();
        if (isCentral)
        {
          throw new ChangeRuntimeException(StringBundle.forName("51_patch").
                  getResourceString("centralDatabaseXCannotBeMigrated", database));
        }
        return sess;
      }
      catch (SessionException e)
      {
        // SessionExceptions are rethrown unchanged. Every other failure is wrapped with a
        // localized message naming the database. Both paths stop any backend that was created.
        if (sess != null)
          sess.stopBackend();
        throw e;
      }
      catch (Exception e)
      {
        if (sess != null)
          sess.stopBackend();
        throw new SessionException(StringBundle.forName("51_patch") //
            .getResourceString("noStartExportSessionXDueToX", database, e.getMessage()), e);
      }
    }
    finally
    {
      // Overwrites the password characters in the array returned by the settings, whether the
      // start succeeded or failed.
      Arrays.fill(sessionPassword, 'J');
    }
  }

  /**
   * Stops any session that's used to export CRs from the database.
   * 
   * @param database
   */
  public void stop(String database)
  {
    CmSession session;
    synchronized (this)
    {
      // Removes the entry while holding the lock but stops the backend after releasing it, so
      // other threads can use other sessions while it shuts down. This does not apply when the
      // monitor calls stop, because the monitor already holds the lock.
      session = sessions.remove(database);
    }
    if (session != null)
    {
      log.info("Stopping session used for migrate.");
      session.stopBackend();
    }
  }
}
