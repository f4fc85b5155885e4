package com.torlavex.cs.cmapi;

import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.session.CmSession;
import com.torlavex.cs.session.SessionException;
import com.torlavex.cs.user.CmSessionUser;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.ServiceLocator;

import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * Used to publish Change as a Torlavex Synergy session user. Cooperates with a database admin
 * to publish information so that the Torlavex Synergy engine can make use of it for common
 * single sign-on. Runnable so that it can be executed in a different thread. No information
 * is returned from the run method. Failures are logged.
 */
class SessionUserPublisher implements Runnable
{
	/**
	 * Failures are only logged, and only on some retries; run returns nothing to the caller.
	 */
	static final Logger log = Logger.getLogger (SessionUserPublisher.class);
	public static final String SCCS_ID = "@(#) %full_filespec: SessionUserPublisher.java,18:java:W#1 %";

    private final String username;
    private final String password;

    /**
     * Constructs a publisher that can be used to publish session user authentication information
     * available to Torlavex Synergy engine.
     * @param username Torlavex Synergy user.
     * @param password Torlavex Synergy password.
     */
    public SessionUserPublisher (String username, String password)
    {
        this.username = username;
        this.password = password;
    }

    /**
     * Makes a call through the "Session User" service to publish the authentication information.
     */
    private boolean publish (CmSession cmSession)
    {
        try
        {
            // Any CcmApiException becomes false, so run retries later instead of ending the
            // thread.
            CmSessionUser.revokeAndPublishSessionUser (cmSession, this.username, this.password);
            // Just one call need be successful to do the job.
            return true;
        }
        catch (CcmApiException e)
        {
            return false;
        }
    }

    /**
     * Walks the list of strings passed in and returns the first Torlavex Synergy admin token
     * that is returned by connecting to the database whose name is the string. All strings
     * passed in are assumed to be Torlavex Synergy database names.
     */
    private static String getFirstAdminToken (Collection<String> dbNames)
    {
        // A fresh CcmApi is made per database. The first non-null token wins, and later databases
        // are not tried. Returns null when no database yields a token or the collection is empty.
        for (String dbName : dbNames)
        {
            CcmApi ccmApi = new CcmApi ();
            String adminToken = ccmApi.activateDatabaseAdmin (dbName);
            if (null != adminToken)
                return adminToken;
        }
        return null;
    }

    /**
     * Gets a Torlavex Synergy admin token, gets the session for the "Session User" service and
     * publishes authentication information for common single sign-on.
     */
    private boolean publish (ChangeApi ch)
    {
        // The admin token must come first, because the active user info is looked up with it.
        Collection<String> localDatabaseNames = ServiceLocator.databaseInfoProvider ().getAllLocalDatabaseNames ();
        final String adminToken = getFirstAdminToken (localDatabaseNames);
        if (null == adminToken)
            return false;
        try
        {
            UserInfo userInfo = ch.GetActiveUserInfo (adminToken);
            // The session is reserved only after user info was obtained. The finally below frees
            // it on every path, including a failed publish or an exception.
            final CmSession cmSession = userInfo.reserveMySession ();
            try
            {
                return publish (cmSession);
            }
            finally
            {
                userInfo.freeMySession ();
            }
        }
        catch (CcmApiException e)
        {
            return false;
        }
        catch (SessionException e)
        {
            return false;
        }
    }

    /**
     * A repeated background task to make sure the authentication information of the "Session User"
     * is published for the Torlavex Synergy engine to pick up. Uses a database admin token rather
     * than per-request user information.
     */
    public void run ()
    {
        int loopCount = 0;
        ChangeApi changeApi = new ChangeApi (new PTError ());
        // Leaves only on a successful publish or on an interrupt during the sleep.
        while (true)
        {
            if (publish (changeApi))
                break;
            try
            {
                // Logs on attempts 0, 15, 30 and so on. The first failure is logged at once, then
                // about every 30 minutes (15 × 2 minutes).
                if (0 == loopCount % 15)
                /*  Only log every 15th attempt to prevent log spamming while trying to
                    repeatedly auto-enable common single sign-on. */
                log.info ("Unable to coordinate single sign-on with Torlavex Synergy. Retrying...");
                Thread.sleep (2 * 60 * 1000);    // Give it a retry in 2 minutes.
                ++loopCount;
            }
            catch (InterruptedException e)
            {
                break;    // Someone is trying to stop this thread.
            }
        }
    }
}
