package com.torlavex.cs.session;

import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * Balances the transaction server and replaces sessions that have expired.
 * <p>
 * Wakes up periodically to do this. Its wake interval is configured
 * by the system data's <code>GetSessionManagerTimer</code> method.
 */
public class SessionBalancer implements Runnable
{
	static final Logger log = Logger.getLogger(SessionBalancer.class);

	/**
	 * Read once when the class loads, so a setting change needs a restart. The default is 3.
	 */
	private static final int MAX_SESSIONS_TO_EXPIRE_PER_CYCLE =
		(int) ServiceLocator.appSettings().getAbsLong("session.balancer.max_sessions_to_replace", 3);

	/*
	 * This thread's state can be set to 'stopped' in order to stop its
	 * normal looping.
	 */
	private volatile boolean	stopState = false;

	/**
	 * paused is guarded by pauseLock.
	 */
	private Lock pauseLock = new ReentrantLock();
	private Condition pausedIsFalse = pauseLock.newCondition();
	private boolean paused = false;

	private void sleepIfPaused() throws InterruptedException
	{
		// Checked first so an interrupted thread leaves even when not paused.
		if (Thread.currentThread().isInterrupted())
		{
			throw new InterruptedException();
		}
		pauseLock.lock();
		try
		{
			// The bounded wait re-checks paused at least every 60 seconds, even without unpause's
			// signal.
			while (paused)
			{
				// periodically wake up to check whether paused is still true
				pausedIsFalse.await(60, TimeUnit.SECONDS);
			}
		}
		finally
		{
			pauseLock.unlock();
		}
	}

	/**
	 * Do this anytime you want to stop whatever is going on with us.
	 * Other methods will call sleepIfPaused periodicly so they won't continue
	 * until unpause is called.
	 * Do not lock pauseLock before calling.
	 *
	 * @see #sleepIfPaused()
	 */
	public void pause()
	{
		pauseLock.lock();
		try
		{
			paused = true;
		}
		finally
		{
			pauseLock.unlock();
		}
	}

	/**
	 * Lets us continue.  See pause.
	 * Do not lock pauseLock before calling.
	 *
	 * @see #sleepIfPaused()
	 * @see #pause()
	 */
	public void unpause()
	{
		pauseLock.lock();
		try
		{
			paused = false;
			pausedIsFalse.signalAll();
		}
		finally
		{
			pauseLock.unlock();
		}
	}

	private void doChores() throws InterruptedException
	{
		// Checked between each chore, so pause takes effect before the next step rather than only
		// once per cycle.
		sleepIfPaused();
		try
		{
			// Balancing failures are logged so expired-session replacement still runs this cycle.
			new CcmApi().BalanceTransactionServer();
		}
		catch (final Exception e)
		{
			log.error(e.getMessage());
			log.debug(e);
		}
		sleepIfPaused();
		PTUtility.getSessionTable().replaceSomeExpiredSessions(MAX_SESSIONS_TO_EXPIRE_PER_CYCLE);
		sleepIfPaused();
	}



	// wakeup & sleep loop code:

	// TODO replace the existing balance/notifier code with Executor or
	// factor out wakup & chores() execute part


	private final Object sleepLock = new Object();

	/**
	 * Wakes at an interval, calling chores, and then waiting for the next cycle.
	 */
	public void run()
	{
		while (!isStopped())
		{
			try
			{
				doChores();
				sleep();
			}
			catch (final InterruptedException e)
			{
				log.info("Ending session balancer");
				// Restores the interrupt flag that the throw consumed, so the caller can see it.
				Thread.currentThread().interrupt();
				// exit the thread
				return;
			}
			catch (final Throwable e)
			{
				// Any other failure is logged and the loop runs its next cycle after the usual wait.
				log.error(e.getMessage());
				try
				{
					sleep();
				}
				catch (final InterruptedException ie)
				{
					log.info("Ending session balancer");
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	/**
	 * Set by wakeUp so that a wakeUp arriving while chores run, outside wait, is not lost.
	 */
	private boolean skipNextSleep = false; // ignore 1 sleepLock.wait if we've alread slept

	private void sleep() throws InterruptedException
	{
		synchronized (sleepLock)
		{
			try
			{
				if (skipNextSleep)
				{
					return;
				}
				sleepLock.wait(getSleepTimeMillis());
			}
			catch (final InterruptedException ie)
			{
				throw ie;
			}
			finally
			{
				// Cleared whether or not sleep waited, so one wakeUp skips at most one sleep.
				skipNextSleep = false;
			}
		}
	}

	/**
	 * Wakes up the background session balancer so it can check the sessions
	 * (now).
	 */
	public void wakeUp()
	{

		synchronized (sleepLock)
		{
			sleepLock.notifyAll();
			skipNextSleep = true;
		}
	}

	private boolean isStopped()
	{
		return stopState;
	}

	/**
	 * Tells the session balancer whether to stop executing.
	 *
	 * @param stopState stop it now?
	 */
	public void setStopState(final boolean stopState)
	{
		this.stopState = stopState;
	}

	private long getSleepTimeMillis()
	{
		try
		{
			// Used as a wait timeout in milliseconds. A value of 0 makes wait block until wakeUp.
			return PTUtility.getSystemData().GetSessionManagerTimer();
		}
		catch (final NullPointerException e)
		{
			log.warn("Failed to get the resize interval from SystemData. Defaulting to 5 minutes");
			// 5 * 60 * 1000 = 300000 ms.
			return (long) 5 * 60 * 1000; // 5 minutes
		}
	}

}// end class
