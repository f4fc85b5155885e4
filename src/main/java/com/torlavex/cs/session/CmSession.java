package com.torlavex.cs.session;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cm.errorapi.CcmException;
import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.jrfc.RFC_Argument;
import com.torlavex.cm.jrfc.types.Acc_Integer;
import com.torlavex.cm.jrfc.types.Acc_Object;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.types.Acc_StringArray;
import com.torlavex.cm.jrfc.types.Acc_Void;
import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cm.jrfc.types.RFCType;
import com.torlavex.cm.jrfc.utils.AccentUserInterface;
import com.torlavex.cm.jrfc.utils.CVArray;
import com.torlavex.cs.accent.AccentEnvelope;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.errors.ErrorConstants;
import com.torlavex.cs.errors.HostError;
import com.torlavex.cs.util.JApiCSQuery;
import com.torlavex.cs.util.JApiCSReturn;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

//------------------------------------------------------------------------------------------------
@Version("@(#) %full_filespec: CmSession.java,126:java:W#2 %")
public class CmSession implements Comparable
//------------------------------------------------------------------------------------------------
{
    //--------------------------------------------------------------------------------------------
    /**
     * Timeout for all Synergy commands, in seconds.
     * Once a command runs this long it is considered hung.
     */
    private static final long COMMAND_TIMEOUT_SECS =
            ServiceLocator.appSettings().getAbsLong( "session.command_timeout_secs", 3600);
    //--------------------------------------------------------------------------------------------

    public static final String SCCS_ID = "@(#) %full_filespec: CmSession.java,126:java:W#2 %";
    private static final Logger log = Logger.getLogger(CmSession.class);

    //--------------------------------------------------------------------------------------------
    // Instance variables

    private final String database;              // Database or Synergy connection information
    private final String sessionId;              // Unique ID of this session.
    
    private volatile CcmHost host;                 // The host on which this session runs
    private volatile SimpleCi simpleCi;            // May be null.
    private volatile BackendSession backend;       // This exists when connected to via RFC

    private volatile long timeOfCommand;         // Long.MAX_VALUE iff idle
    private volatile long creationTime;          // Long.MIN_VALUE iff never connected.
    private volatile String lastCommand;         // Empty when idle.
    
    private final TransactionSettings tx;          // Transaction resource configuration parameters


    
    //--------------------------------------------------------------------------------------------
    // Constructors, etc.
    //--------------------------------------------------------------------------------------------

    // Construct a new session backend that has not been started yet.
    public CmSession(String database, TransactionSettings tx)
    {
        this(database,tx,getNextSessionId());
    }

    public CmSession(String database, TransactionSettings tx, String sessionId)
    {
        this.tx = tx;
        // The null check comes after tx is assigned, so a null tx is accepted without error.
        if(null == sessionId)
        {
            throw new NullPointerException("null session ID");
        }
        this.database = database;
        this.sessionId = sessionId;
        // These sentinels mark a session that has never connected and is idle.
        creationTime = Long.MIN_VALUE;
        timeOfCommand = Long.MAX_VALUE;
        lastCommand = "";
    }

    //--------------------------------------------------------------------------------------------
    // State information

    private final Object COMMAND_TIME_LOCK = new Object();
    private void setCommand(String command)
    {
        synchronized(COMMAND_TIME_LOCK)
        {
            timeOfCommand = new Date().getTime();
            lastCommand = command;
        }
    }

    private void clearCommand()
    {
        synchronized(COMMAND_TIME_LOCK)
        {
            timeOfCommand = Long.MAX_VALUE;
            lastCommand = "";
            // Wakes threads blocked in waitToComplete so they can see the session is idle.
            COMMAND_TIME_LOCK.notifyAll();
        }
    }

    boolean waitToComplete(long time, TimeUnit unit)
    {
        long now = System.currentTimeMillis();
        long timeout = unit.toMillis(time);
        synchronized(COMMAND_TIME_LOCK)
        {
            while(timeOfCommand != Long.MAX_VALUE)
            {
                try
                {
                    // With a timeout of zero, wait blocks until clearCommand notifies.
                    COMMAND_TIME_LOCK.wait(timeout);
                }
                catch(InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    return timeOfCommand == Long.MAX_VALUE;
                }
                // The elapsed time is measured from entry to this method, not from the last
                // wakeup.
                timeout = unit.toMillis(time) - (System.currentTimeMillis() - now);
                if(timeout <= 0)
                {
                    return false; // Time ran out.
                }
            }
            return true; // We got no commands so we are idle.
        }
    }

    public String getLastCommand()
    {
        synchronized(COMMAND_TIME_LOCK)
        {
            return lastCommand;
        }
    }

    //--------------------------------------------------------------------------------------------
    /**
     * Get the length of time until this session needs to be closed
     * because it may have been hung in a command.
     * @return The epoch time when this session should be closed, in milliseconds,
     * or <code>Long.MAX_VALUE</code> if this session is not busy with a command.
     */
    public long getTimeoutTimeMs()
    {
        synchronized(COMMAND_TIME_LOCK)
        {
            // The idle sentinel is returned unchanged so that adding the timeout cannot overflow.
            // Example: a command started at 1,000,000 ms with the default 3600 s gives 1,000,000 +
            // 3,600,000 = 4,600,000 ms.
            return (timeOfCommand == Long.MAX_VALUE)
            ? timeOfCommand
            // Once a command takes this long it is considered hung.
            : timeOfCommand + TimeUnit.SECONDS.toMillis(COMMAND_TIMEOUT_SECS);
        }
    }
    
    //--------------------------------------------------------------------------------------------

    public boolean isStillActive()
    {
        // In ESD mode the session counts as active whenever a backend exists; simpleCi is not
        // consulted.
        if(tx.isEsdEnabled())
        {
            return backend != null;
        }
        // Read once into a local because kill may null the field from another thread.
        final SimpleCi simpleCi = this.simpleCi;
        if(simpleCi == null)
        {
            return false;
        }
        return simpleCi.isStillActive();
    }

    public long getCreationTime()
    {
        return creationTime;
    }

    public CcmHost getHost()
    {
        return host;
    }

    /**
     * Gracefully shut down this session.
     */
    public synchronized void stopBackend()
    {
        if(!isStillActive())
        {
            return;
        }
        // Read once into a local because kill may null the field from another thread.
        final SimpleCi simpleCi = this.simpleCi;

        // ESD sessions, and sessions whose backend was set without a simpleCi, are stopped through
        // the Accent exit call rather than through simpleCi.
        if(tx.isEsdEnabled() || null == simpleCi)
        {
            callAccentExit(this.backend);
            log.info("Session " + this.sessionId + " exited ");
            // Release the backend so that this object cannot be reused by mistake.
            kill();
        }
        else
        {
            try
            {
                // Try to stop gracefully
                String stopLine = simpleCi.stop();
                stopLine = stopLine.trim();
                // Drops only a single trailing period, so a reply of "Stopped." is logged as
                // "Stopped".
                stopLine = stopLine.replaceFirst("\\.$", ""); // strip last period, if any
                log.info("Session " + this.sessionId + " replied, \"" + stopLine + "\"");
            }
            catch(SocketTimeoutException ste)
            {
                log.info("Session " + this.sessionId +
                        " is taking a very long time to stop." +
                        " Killing the session");
            }
            catch(IOException e)
            {
                log.info("An error occured while stopping session" + this.sessionId +
                        ": \"" + e.getMessage() + "\". Killing the session");
            }
            finally
            {
                // Make sure the session disappears
                simpleCi.kill();
            }
        }
    }

    /**
     * Shut down this session immediately.
     */
    public void kill()
    {
        // Both fields are read into locals and nulled before anything is closed, so other threads
        // see the session as inactive at once. When both exist, only simpleCi is killed and the
        // backend is just dropped.
        SimpleCi simpleCi = this.simpleCi;
        BackendSession backend = this.backend;
        this.simpleCi = null;
        this.backend = null;
        if(null != simpleCi)
        {
            simpleCi.kill();
        }
        else if(null != backend)
        {
            backend.closePermanentRfcConnection();
        }
    }

    // Convenience wrapper for the full startBackend method
    public void startBackend(String user, char[] password, CcmHost host, boolean useOffLoadExecutor, long timeout)
            throws CmIoException, CcmApiException, Exception
    {
        startBackend(user, password, host, useOffLoadExecutor, timeout, true);
    }

    /**
     * Verify that the session is set up on a useable host; and then create a new session.
     *
     * @param user User's name
     * @param password User's encrypted password.
     * @param host Host to connect to
     * @throws com.torlavex.cs.session.CmIoException
     */
    public void startBackendForExport(String user, char[] password, CcmHost host, boolean offloadThread, long timeout)
            throws CmIoException, CcmApiException, Exception
    {
        startBackend(user, password, host, offloadThread, timeout, false);
    }

    /**
     * Verify that the session is set up on a useable host; and then create a new session.
     *
     * @param user User's name
     * @param password User's encrypted password.
     * @param host Host to connect to
     * @throws com.torlavex.cs.session.CmIoException
     */
    private synchronized void startBackend(String user, char[] password, CcmHost host, boolean offloadThread, long timeout,
                                          boolean trackFailures) throws CmIoException, CcmApiException, Exception
    {
        // A session that is still running is killed first, so its process is not orphaned by the
        // new start.
        if(isStillActive())
        {
            this.kill();
        }
        // Set before starting so that getServiceType and the failure counters see the host being
        // tried.
        this.host = host;
        if(tx.isEsdEnabled())
        {
            esdStart(host, trackFailures);
            return;
        }

        try
        {
            // The start runs on its own thread only when offloading is requested and the timeout
            // is non-negative; otherwise it runs on the caller's thread with no time limit.
            this.simpleCi = offloadThread && timeout >= 0 ?
                // Start on a separate thread and give up when the timeout is over.
                OffLoadStart(user, password, database, host, timeout, tx) :
                new SimpleCi(user, password, database, host, tx);
            setBackendSession(simpleCi.getRfcAddress());
            // A successful start resets the host's failure count.
            host.clearFailCount();
        }
        catch (PortResolutionException e) {
            // Port resolution failures go to the separate ESS/ESD counter, and the session is not
            // killed.
            incrementHostFailuresEssEsd(host, trackFailures, getServiceType());
            throw e;
        }
        catch(CcmApiException e)
        {
            // Return code 3 is passed on without counting a host failure
            if(e.getReturnCode() == 3)
            {
                // Return code 3 is rethrown without counting a failure and without killing the
                // session.
                throw e; 
            }
            // On a timeout or other error, count the error and kill the session.
            incrementHostFailures(host, trackFailures);
            this.kill();
            throw e;
        }
        catch (Exception e) {
            incrementHostFailures(host, trackFailures);
            this.kill();
            throw e;
        }
    }
    
    /**
     * Maps the host type to the resource name of the remote service used in the host error; other
     * host types get an empty name.
     */
    private String getServiceType() {
        switch (host.getHostType()) {
        case UNIX:
            return PTUtility.getSystemData().getResourceString(
                    tx.isEsdEnabled() ? "esd" : "rsh");
        case WINDOWS:
            return PTUtility.getSystemData().getResourceString("ess");
        default:
            return "";
        }
    }

    private static SimpleCi OffLoadStart(
            final String user, final char[] password, final String database,
            final CcmHost host, long timeout, TransactionSettings tx)
        throws CcmApiException, SessionException
    {
        CcmStart startThread = new CcmStart(user, password, database, host, timeout, tx);
        try
        {
            startThread.start();
            // A timeout of zero makes join wait until the thread ends.
            startThread.join(timeout);
            if(startThread.isAlive())
            {
                startThread.interrupt();
                // Do not cause the host failure count to be incremented -- the session
                // isn't really hosed; we are just waiting on something that's not important
                throw new SessionException("Session did not start within the required " +
                        timeout/1000 + " seconds.");
            }
            else
            {
                // An API exception takes precedence over a session exception if the start thread
                // recorded both.
                if(startThread.getAPIException() != null)
                {
                    throw startThread.getAPIException();
                }
                else if(startThread.getSessionException() != null)
                {
                    throw startThread.getSessionException();
                }
                else
                {
                    return startThread.getSimpleCi();
                }
            }
        }
        catch (InterruptedException e)
        {
            // Being interrupted is not a backend problem, so the host is NOT marked as bad.
            Thread.currentThread().interrupt();
            throw new RuntimeException(
                "Operation was stopped before a session could be started.", e);
        }
        finally
        {
            startThread = null;
        }
    }

    /**
     * Start the RFC/ESD connection to Synergy
     * @param host Host name where the Synergy database is.
     * @param countFailure Whether this failure counts on the hosts' quota
     */
    private void esdStart(CcmHost host, boolean countFailure)
    {
        try
        {
            // Cleared so that isStillActive, kill and stopBackend all take the backend-only path.
            simpleCi = null;
            backend = ServiceLocator.esdStarter().startBackendSession(host.getHostname(), host.getPortAddress(), this.database);
            // Set only after the backend is obtained, so a failed start leaves the old creation
            // time.
            creationTime = System.currentTimeMillis();
            host.clearFailCount();
        }
        catch (UnknownSessionHostException e) {
            // Only an unknown host counts against the host; a port resolution failure kills the
            // session without counting.
            incrementHostFailures(host, countFailure);
            this.kill();
            throw e;
        }
        catch (PortResolutionException e) {
            this.kill();
            throw e;
        }
    }

    /**
     * Static and synchronized so that counting and stopping a host are serialized across all
     * sessions.
     */
    private static synchronized void incrementHostFailures(CcmHost host, boolean countFailure)
    {
        // Failures are counted only while more than one host is enabled, so the last enabled host
        // is never stopped here.
        if(countFailure && (getEnabledHostCount() > 1))
        {
            host.incFailCount();
            if(host.ExceededFailLimit())
            {
                HostError error = new HostError(host.getHostname(),
                                                ErrorConstants.ErrorCode.HOST_SESSION_START_UNSUCCESSFUL,
                                                null);
                new CcmApi().stopHost(error, false);
            }
        }
    }
    
    private static synchronized void incrementHostFailuresEssEsd(CcmHost host, boolean countFailure, String serviceType)
    {
        if(countFailure && (getEnabledHostCount() > 1))
        {
            host.setEssEsdFail();
            if(host.ExceededEssEsdFailLimit())
            {
                HostError error = new HostError(host.getHostname(),
                                                ErrorConstants.ErrorCode.HOST_ESS_ESD_OR_RSH_ERROR,
                                                new String[] {serviceType});
                new CcmApi().stopHost(error, false);
            }
        }
    }
    
    private static final int getEnabledHostCount()
    {
        // A host counts as enabled only when its setting parses as "true", ignoring case; any
        // other value, or null, counts as disabled.
        Hashtable hosts = PTUtility.getSystemData().GetCcmHosts();
        int count = 0;
        for (Object o : hosts.values())
        {
            HostSettings settings = (HostSettings)o;
            if (Boolean.parseBoolean(settings.getEnabled())) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Execute an Accent function and return its result.
     * @param module The Accent module where the function can be found.
     * @param function Name of the Accent function to execute.
     * @param args Arguments to send to the function.
     * @param rfcType Type of the result.
     * @return The result of the function.
     * @throws java.io.IOException If there's a problem with the backend connection.
     */
    public synchronized <Obj extends Acc_Object> Obj executeCommand(
            String module, String function, RFC_Argument[] args, RFCType<Obj> rfcType)
            throws IOException
    {
        if(!isStillActive())
        {
            throw new IOException(PTUtility.getSystemData().getResourceString("sessionNoLongerActive"));
        }

        // Marks the session busy before the call so getTimeoutTimeMs can detect a hung command.
        setCommand(function);
        try
        {
            return callAccent(module, function, args, rfcType);
        }
        catch(CcmIOException e)
        {
            IOException io = new IOException("A Synergy session exited unexpectedly.");
            io.initCause(e);
            throw io;
        }
        finally
        {
            // In a finally block, so the session reads as idle again whether the call succeeds or
            // fails.
            clearCommand();
        }
    }

    /**
     * Execute the command contained in the passed envelope and pass the result back in that same envelope.
     * @param envelope AccentEnvelope containing information about the function to execute.
     * @throws IOException If there's a problem with the backend connection.
     */
    public synchronized void ExecuteCommand(AccentEnvelope envelope) throws IOException
    {
        if(!isStillActive())
        {
            throw new IOException(PTUtility.getSystemData().getResourceString("sessionNoLongerActive"));
        }

        setCommand(envelope.getAccentFunction());
        try
        {
            // Any exception here, including one thrown while collecting the result into the
            // envelope, is turned into an IOException.
            final JApiCSReturn result = callAccent(envelope.getAccentModule(), envelope.getAccentFunction(),
                         envelope.getAccentArguments(), JApiCSReturn.RFC_TYPE);
            envelope.collect(result);
            // Cleared before debug logging, so the session reads as idle while the envelope is
            // being printed.
            clearCommand();

            if(log.isDebugEnabled())
            {
                log.debug(envelope.toString());
            }
        }
        catch(Exception e)
        {
            clearCommand();
            log.debug("Failed to execute command", e);
            IOException io = new IOException("Could not execute command; try again.");
            io.initCause(e);
            throw io;
        }
    }

    /**
     * Execute the command.
     * @param accentArguments Accent arguments to send to the command.
     * @param ext The Accent extension where the function can be found
     * @param func Name of the Accent function to execute
     * @return JApiCSReturn object containing results of execution.
     * @throws java.io.IOException If the backend is no longer active.
     */
    public synchronized JApiCSReturn ExecuteCommand(RFC_Argument[] accentArguments,
                    String ext,
                    String func) throws IOException
    {
        JApiCSReturn returnValue;
        if(!isStillActive())
        {
            throw new IOException(PTUtility.getSystemData().getResourceString("sessionNoLongerActive"));
        }

        setCommand(func);
        try
        {
            returnValue = callAccent(ext, func, accentArguments, JApiCSReturn.RFC_TYPE);

            // Cleared on both the success and the CcmException path.
            clearCommand();
            if(PTUtility.getDebug())
            {
                log.info(returnValue.toString());
            }
        }
        catch(CcmException e)
        {
            clearCommand();
            log.debug("Session died while calling command", e);
            String message =
                PTUtility.getSystemData().getResourceString("operationFailedWithMessageX", e.getErrorStackAsString());
            IOException io = new IOException(message);
            io.initCause(e);
            throw io;
        }

        return returnValue;
    }

    /**
     * Execute a command that returns a JApiCSQuery.
     */
    public synchronized JApiCSQuery ExecuteQueryCommand(RFC_Argument[] accentArguments, String ext, String func)
        throws IOException
    {
        JApiCSQuery returnValue;
        if(!isStillActive())
        {
            throw new IOException(PTUtility.getSystemData().getResourceString("sessionNoLongerActive"));
        }

        setCommand(func);
        try
        {
            returnValue = callAccent(ext, func, accentArguments, JApiCSQuery.RFC_TYPE);

            clearCommand();
            if(PTUtility.getDebug())
            {
                log.info(returnValue.toString());
            }
        }
        catch(CcmException e)
        {
            clearCommand();
            log.debug("Session died while calling command", e);
            String message =
                PTUtility.getSystemData().getResourceString("operationFailedWithMessageX", e.getErrorStackAsString());
            IOException io = new IOException(message);
            io.initCause(e);
            throw io;
        }

        return returnValue;
    }

    /**
     * Execute a command that returns a CVArray.
     * @param accentArguments Arguments to send to the Accent command.
     * @param ext Name of the extension where the command can be found.
     * @param func Name of the command to execute.
     * @return CVArray object with results of execution.
     * @throws java.io.IOException If the backend is no longer active.
     */
    public synchronized CVArray ExecuteCVCommand(RFC_Argument[] accentArguments, String ext, String func)
            throws IOException
    {
        if(!isStillActive())
        {
            throw new IOException(PTUtility.getSystemData().getResourceString("sessionNoLongerActive"));
        }

        setCommand(func);
        try
        {
            CVArray returnValue = callAccent(ext, func, accentArguments, CVArray.RFC_TYPE);

            clearCommand();
            if(PTUtility.getDebug())
            {
                log.info(returnValue.toString());
            }
            return returnValue;
        }
        catch(CcmException e)
        {
            clearCommand();
            log.debug("Session died while calling command", e);
            String message =
                PTUtility.getSystemData().getResourceString("operationFailedWithMessageX", e.getErrorStackAsString());
            IOException io = new IOException(message);
            io.initCause(e);
            throw io;
        }
    }

    /**
     * Execute a command that returns a single CV object.
     * @param accentArguments Arguments to send to the Accent command.
     * @param ext Name of the extension where the command can be found.
     * @param func Name of the command to execute.
     * @return Results of execution
     * @throws java.io.IOException If the backend is no longer active.
     */
    public synchronized CV ExecuteObjectCommand(RFC_Argument[] accentArguments, String ext, String func)
        throws IOException
    {
        if(!isStillActive())
        {
            throw new IOException(PTUtility.getSystemData().getResourceString("sessionNoLongerActive"));
        }

        setCommand(func);
        try
        {
            CV returnValue = callAccent(ext, func, accentArguments, CV.getRfcType());

            clearCommand();
            if(PTUtility.getDebug())
            {
                log.info(returnValue.toString());
            }
            return returnValue;
        }
        catch(CcmException e)
        {
            clearCommand();
            log.debug("Session died while calling command", e);
            String message =
                PTUtility.getSystemData().getResourceString("operationFailedWithMessageX", e.getErrorStackAsString());
            IOException io = new IOException(message);
            io.initCause(e);
            throw io;
        }
    }

    /**
     * Execute a command that returns a string array.
     * @param accentArguments Arguments to send to the Accent command.
     * @param ext Name of the extension where the command can be found.
     * @param func Name of the command to execute.
     * @return Results of execution
     * @throws java.io.IOException If the backend is no longer active.
     */
    public synchronized Acc_StringArray ExecuteStrArrCommand(RFC_Argument[] accentArguments, String ext, String func)
        throws IOException
    {
        if(!isStillActive())
        {
            throw new IOException(PTUtility.getSystemData().getResourceString("sessionNoLongerActive"));
        }

        setCommand(func);
        try
        {
            Acc_StringArray returnValue =
                callAccent(ext, func, accentArguments, Acc_StringArray.RFC_TYPE);

            clearCommand();
            if(PTUtility.getDebug())
            {
                log.info(returnValue.toString());
            }
            return returnValue;
        }
        catch(CcmException e)
        {
            clearCommand();
            log.debug("Session died while calling command", e);
            String message =
                PTUtility.getSystemData().getResourceString("operationFailedWithMessageX", e.getErrorStackAsString());
            IOException io = new IOException(message);
            io.initCause(e);
            throw io;
        }
    }

    /**
     * Execute a command that doesn't return anything.
     * @param accentArguments Arguments to send to the Accent command.
     * @param ext Name of the extension where the command can be found.
     * @param func Name of the command to execute.
     * @throws java.io.IOException If the backend is no longer active.
     */
    public synchronized void ExecuteSystemCommand(RFC_Argument[] accentArguments, String ext, String func)
        throws IOException
    {
        if(!isStillActive())
        {
            throw new IOException(PTUtility.getSystemData().getResourceString("sessionNoLongerActive"));
        }

        try
        {
            // Unlike the other Execute methods, the busy marker is set inside the try.
            setCommand(func);
            callAccent(ext, func, accentArguments, Acc_Void.getRfcType());
            clearCommand();
        }
        catch(CcmException e)
        {
            clearCommand();
            log.debug("Session died while calling command", e);
            String message =
                PTUtility.getSystemData().getResourceString("operationFailedWithMessageX", e.getErrorStackAsString());
            IOException io = new IOException(message);
            io.initCause(e);
            throw io;
        }
    }

    public String getDatabase()
    {
        return database;
    }

    public void setBackendSession(String address) throws CcmException
    {
        // Every call replaces the backend and resets the creation time.
        backend = new BackendSession(address);
        creationTime = System.currentTimeMillis();
    }

    public AccentUserInterface getBackendSessionUI()
    {
        // Requires a backend, i.e. a connected session.
        return backend.getUI();
    }

    public String getSessionId()
    {
        return sessionId;
    }

    // Send the exit command to the C part of the backend. This is done when we properly exit.
    private static void callAccentExit(BackendSession backend)
    {
        try
        {
            // The exit call is sent with a single integer argument of 0.
            final RFC_Argument[] args = {new Acc_Integer(0)};
            if(null != backend)
            {
                backend.uiCall("ciserver", "server_exit", args,
                        Acc_Void.getRfcType(), true);
            }
        }
        catch(CcmIOException e)
        {
            // session was already gone, most likely
        }
    }

    private static String guessUserFromArgs(RFC_Argument[] args)
    {
        // The first argument is generally the username.
        // This function does not try to decode the user name from command arguments with CMAPI's format.
        if(args.length >= 1 && args[0] instanceof Acc_String)
        {
            return ((Acc_String) args[0]).getValue();
        }
        // Returned when the first argument is missing or is not a string.
        return "???";
    }

    private <Obj extends Acc_Object> Obj callAccent(String ext, String fun, RFC_Argument[] args,
            RFCType<Obj> rfcType) throws CcmIOException
    {
        if(!isStillActive())
        {
            throw new CcmIOException();
        }
        long begin = System.currentTimeMillis();
        long time;

        if( log.isDebugEnabled())
        {
            log.debug( "Calling Accent Command");
            log.debug( "CcmSessionInfo: calling accent: " + ext + ":" + fun );
        }
        try
        {
            // Read into a local once because kill may null the field while this call is running.
            BackendSession backend = this.backend;
            if(null == backend)
            {
                // Tried to pull the rug out from under us
                throw new CcmIOException();
            }
            return backend.uiCall(ext, fun, args, rfcType);
        }
        catch(RuntimeException e)
        {
            // The caller marked the session busy; an unchecked failure of the call clears it, as
            // the callers do for a CcmException.
            clearCommand();
            throw e;
        }
        finally
        {
            // Timing is recorded in the finally block, so slow calls are reported even when they
            // fail.
            time = System.currentTimeMillis();

            if(log.isDebugEnabled())
            {
                log.debug("Finished Accent Command: call " + ext + ":" + fun + " spent " +
                        (time - begin) + " ms in the server.");
            }

            // Gather information if this command took too long
            if( ServiceLocator.appSettings() != null )
            {
                try
                {
                    long threshold = ServiceLocator.appSettings().getAbsLong(
                        "session.accent.call_time_threshold_ms", 20000 );
                    // Example: with the default threshold of 20000 ms, a call taking 25000 ms is
                    // logged with its arguments and the session details.
                    if((time - begin) > threshold)
                    {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Accent command ").append(ext).append(':').append(fun);
                        sb.append(" for user \"").append(guessUserFromArgs(args)).append("\" exceeded threshold of ").append(threshold).append(" ms: ");
                        sb.append(time - begin).append(" ms.");
                        sb.append(PTUtility.Line_Separator);
                        sb.append("Arguments: ").append(PTUtility.Line_Separator);
                        for(RFC_Argument arg : args)
                        {
                            sb.append("   ");
                            String s = arg.toString();
                            // truncate long strings
                            if(s.length() > 100) { sb.append(s.substring(0, 100)).append("..."); }
                            else { sb.append(s); }
                            sb.append(PTUtility.Line_Separator);
                        }
                        sb.append(PTUtility.Line_Separator);
                        sb.append("Session information:").append(PTUtility.Line_Separator);
                        sb.append(this.toString());
                        log.info(sb.toString());
                    }
                }
                catch( Exception e )
                {
                    // Caught so that a failure while reporting cannot replace the call's own
                    // result or exception.
                    log.info( "Failed to print session information.", e);
                }
            }
        }
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder("");
        String INDENT = "     ";
        sb.append(PTUtility.Line_Separator + INDENT);
        sb.append(PTUtility.getSystemData().getResourceString("database", this.database));
        sb.append(PTUtility.Line_Separator + INDENT);
        sb.append(PTUtility.getSystemData().getResourceString("sessionId", this.sessionId));
        sb.append(PTUtility.Line_Separator + INDENT);

        final CcmHost host = this.host;
        if(null != host)
        {
            final String hostname = host.getHostname();
            sb.append(PTUtility.getSystemData().getResourceString("host", hostname));
            sb.append(PTUtility.Line_Separator + INDENT);
        }
        final BackendSession backend = this.backend;
        if(null != backend)
        {
            final String str = backend.getAddress().toString();
            // The leading "SUCCESS" is stripped from the address unless the host name itself is
            // "SUCCESS".
            if(null != host && !host.getHostname().equals("SUCCESS"))
            {
                sb.append(PTUtility.getSystemData().getResourceString("address",
                        str.replaceFirst("^SUCCESS", "")));
            }
            else
            {
                sb.append(PTUtility.getSystemData().getResourceString("address", str));
            }
            sb.append(PTUtility.Line_Separator + INDENT);
        }
        // For a session that never connected, creationTime is Long.MIN_VALUE, so a date far in the
        // past is printed.
        sb.append(PTUtility.getSystemData().getResourceString("creationTime",
                new Date(getCreationTime())));

        sb.append(PTUtility.Line_Separator);
        return sb.toString();
    }

    //--------------------------------------------------------------------------------------------
    private static final AtomicInteger nextSessionId = new AtomicInteger(1);
    /**
     * Helper method to create a new unique ID for a Synergy session.
     * It is thread-safe, so we don't have to worry about synchronizing access to it.
     * @return A unique ID
     */
    private static String getNextSessionId()
    {
        // Starts at 1; after Integer.MAX_VALUE, getAndIncrement wraps to negative numbers.
        return String.valueOf(nextSessionId.getAndIncrement());
    }

    /**
     * Check if the host for one session is above threshold, but the other is not.
     * If so, return the result of that comparison.
     * @return If one of the hosts is above threshold and the other is not, return 1 if this session's host is above threshold and -1 if the other session's host is above threshold.
     * If both hosts are below threshold or both are above threshold, get the difference between the priorities of the CcmHost and return that.
     * If the priorities are identical, return the difference between the session creation times.
     */
    public int compareTo(Object sessionObj)
    {
        CmSession suppliedSession = (CmSession)sessionObj;
        CcmHost host = this.host;
        CcmHost otherHost = suppliedSession.host;

        // The host is null until the session has been started.
        if(null==host)
        {
            // A session without a host sorts before any other session.
            return -1;
        }
        else if(null == otherHost)
        {
            return 1;
        }
        int result;
        // Both hosts are on the same side of the threshold.
        if( (host.aboveThreshold() && otherHost.aboveThreshold()) ||
            (!host.aboveThreshold() && !otherHost.aboveThreshold()) )
        {
            // Get the difference between the priorities of the CCM server hosts and
            // return that.
            result = host.getPriority() - otherHost.getPriority();

            // If the two priorities are identical
            if(result == 0)
            {
                // Newer sessions sort first. Example: this session created at 5000 ms and the
                // other at 2000 ms gives a negative result.
                result = Long.compare(suppliedSession.getCreationTime(), this.getCreationTime());
            }
        }
        else if(host.aboveThreshold())
        {
            // This object is above the threshold, but the supplied session is not.
            result = 1;
        }
        else
        {
            // This object is not above the threshold, but the supplied session is.
            result = -1;
        }

        return result;
    }

    public String getDatabaseAddress() {
        String s = "";
        if (tx.isEsdEnabled()) {
            BackendSession b = backend;
            if (null != b) {
                // The address loses a leading "SUCCESS" prefix, as it does in toString.
                s = b.getAddress().toString().replaceFirst("^SUCCESS", "");
            }
        } else if (null != simpleCi) {
            s = simpleCi.getRfcAddress();
        }
        // Empty when no connection exists.
        return s;
    }
}
