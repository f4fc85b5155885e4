package com.torlavex.cs.user;

import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import org.apache.log4j.Logger;

/**
 * This thread is used to periodically reload the user name cache.
 *
 */
public class UserCacheThread extends Thread  {
	static final Logger log =  Logger.getLogger(UserCacheThread.class);
	private volatile boolean stopState = false;
	private volatile boolean pauseThread = false;
	private volatile boolean isCreating = false;

	/**
	 * Reloads the user name cache on every timer interval until stopped.
	 */
    @Override
	public void run()
	{
		while (!stopState)
		{
			try
			{
				// While paused, the loop only wakes every five minutes unless interrupted, so
				// resuming can take up to that long to restart reloads.
				if (pauseThread == true)
				{
					// Don't check anything - leave it in suspension.
					sleep (300000); // 5 minutes
					continue;
				}
					
				
				// Sleep for the entire timer
                try
                {
    				// forceUpdateCache interrupts this sleep, and the wake-up falls through to an
    				// immediate reload.
    				sleep( PTUtility.getSystemData().getUserNameCacheTimer()  );
                }
                catch (InterruptedException e)
                {
                    // This is ok. we might have forced an update
                }
                
                // The pause may have been set during the sleep.
                if( pauseThread == false)
                {
                    updateUserCache();                    
                }
			}
			catch (Exception e)
			{
				// Catch any exception here so the thread keeps running.
				log.error("Exception in UserSessionMgr: ", e); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Call the user name cache to reload.
	 */
	private void updateUserCache ()
	{
	    if ( pauseThread)
        {
            return;
        }
	    
	    this.isCreating = true;
	    try
	    {
	    	ServiceLocator.userNameCache().reloadUserNameValues();
	    }
	    finally
	    {
	    	this.isCreating = false;
	    }
	}
	
	/** 
	 * This will force an update of the cache by waking the thread from its timer sleep.
	 */
	public void forceUpdateCache ( )
	{
	    // Not interrupting during a reload keeps a pending interrupt from cutting short the next
	    // timer sleep and starting a second reload at once.
	    if( isCreating)
	    {
	        // We are already in the process of creating user information. 
	        return;
	    }
	    else
	    {
	        interrupt ();            
	    }
	}

	/**
	 * Pauses or resumes the cache timer.
	 * @param pauseThread
	 */
    public void setPauseThread(boolean pauseThread)
    {
        this.pauseThread = pauseThread;
        if( pauseThread)
        {
            log.debug ("Pausing the user cache timer.");
        }
        else
        {
            log.debug ("Resuming the user cache timer.");
        }
    }

    /**
     * This will stop the thread.
     * @param stopState
     */
    public void setStopState (boolean stopState)
	{
		this.stopState = stopState;
	}


}
