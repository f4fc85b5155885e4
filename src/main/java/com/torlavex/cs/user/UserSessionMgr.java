package com.torlavex.cs.user;

import com.torlavex.cs.util.PTUtility;

import org.apache.log4j.Logger;

/**
 * Background thread that periodically expires inactive users from the
 * session table's user table.
 */

public class UserSessionMgr extends Thread
{

	static final Logger log = Logger.getLogger( UserSessionMgr.class );
	private volatile boolean stopState = false;
	private volatile boolean pauseThread = false;

	public UserSessionMgr()
	{
		setName( "User Session Expirer" );
	}

	/**
	 * Expires inactive users every 5 minutes (300000 ms). Exceptions are logged and the loop keeps
	 * running.
	 */
	public void run()
	{
		while ( false == getStopState() )
		{
			try
			{
				if ( getPauseThread() )
				{
					sleep( 5 * 60 * 1000 );
					// Wait and try again in 5 minutes
					continue;
				}
				else
				{
					sleep( 5 * 60 * 1000 );

					// The pause flag is checked again after the sleep, so a pause set during the
					// wait skips this expiry.
					if ( getPauseThread() == false )
						PTUtility.getSessionTable().getUserTable().expireInactiveUsers();
				}
			}
			catch ( Exception e )
			{
				log.error( "Exception in UserSessionMgr: ", e );
			}
		}
	}

	// Method used to enable/disable the user session manager
	public void setPauseThread( boolean flag )
	{
		pauseThread = flag;
		if (log.isDebugEnabled())
		{
			log.info( ( flag ) ? "Pausing the User Session Manager" : "Resuming User Session Manager" );
		}
	}

	private boolean getPauseThread()
	{
		return pauseThread;
	}

	private boolean getStopState()
	{
		return stopState;
	}

	/**
	 * The loop only sees the new state after its current sleep ends.
	 */
	public void setStopState( boolean State )
	{
		stopState = State;
	}

}
