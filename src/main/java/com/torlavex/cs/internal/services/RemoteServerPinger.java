package com.torlavex.cs.internal.services;

import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.errors.DatabaseError;
import com.torlavex.cs.errors.ErrorConstants.ErrorCode;
import com.torlavex.cs.errors.ErrorConstants.ErrorStatus;
import com.torlavex.cs.errors.ErrorUtils;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.remote.RemoteServer;
import com.torlavex.cs.session.NamedThreadFactory;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.date.DateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

public class RemoteServerPinger {
    private static final Logger                log                                 = Logger.getLogger(RemoteServerPinger.class);
    /**
     * One cached pool is shared by every instance and runs the ping loop, each ping, the nested
     * network call and the database cache refresh; each blocked task holds its own thread.
     */
    private static final ExecutorService       executor                         = Executors.newCachedThreadPool(new NamedThreadFactory("Pinger"));
    /**
     * Minutes between ping cycles, 1 by default.
     */
    private static final long                  PING_INTERVAL_MINS                  = ServiceLocator.appSettings().getAbsLong("internal.services.pinger.ping_interval_mins", 1);

    /**
     * Timeout after which an unresponsive remote server will be flagged as unavailable.
     */
    public static final long                   PING_RESPONSE_TIMEOUT_SECS          = ServiceLocator.appSettings().getAbsLong(
                                                                                           "internal.services.pinger.ping_response_timeout_secs",
                                                                                           15);

    /**
     * Threshold above which the response of a remote server is flagged as slow.
     */
    private static final long                  REMOTE_SERVER_CONNECTION_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong(
                                                                                             "internal.services.pinger.ping_connection_threshold_secs",
                                                                                             2) * 1000;

    /**
     * Guards unavailableUrls, which ping tasks on different threads update.
     */
    private static final Object                unavailableLock                     = new Object();
    /**
     * URLs that failed to connect on their last ping, so a change in state is logged once at INFO
     * and repeat failures only at DEBUG.
     */
    private static final Set<String>           unavailableUrls                     = Generic.hashSet();

    /**
     * URLs whose database cache refresh is still running; guarded by itself.
     */
    private static final Set<String>           refreshingUrls                      = Generic.hashSet();

    /**
     * Per instance: pingNow wakes only a loop started by this same instance.
     */
    private final Object                       pingLock                            = new Object();

    public static enum ResponseKeys {
        STATUS, RESPONSE_TIME, ERROR_MESSAGE
    }

    /**
     * Each call starts one more loop on the shared pool; the loop ends only when its thread is
     * interrupted, as stop() does.
     */
    public void start() {
        executor.execute(new Runnable() {

            public void run() {
                // With the default interval of 1 this is one minute.
                long sleepTime = DateUtils.minToMs(PING_INTERVAL_MINS);
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        log.debug("Pinging all associated remote servers...");
                        // Servers are pinged one after another and each ping can block up to
                        // PING_RESPONSE_TIMEOUT_SECS, so with the default of 15, four silent
                        // servers add about a minute to a cycle.
                        for (final RemoteServer remoteServer : ServiceLocator.remoteServers().getRemoteServers()) {
                            log.debug("Pinging remote server '" + remoteServer.getName() + "'.");
                            pingRemoteServer(remoteServer);
                        }

                        //Wait for the next ping to happen or when 'pingNow' is called, whichever is earlier
                        synchronized (pingLock) {
                            // Returns early on pingNow; a notify sent while the loop is still
                            // pinging finds no waiter and has no effect.
                            pingLock.wait(sleepTime);
                        }

                    } catch (InterruptedException ie) {
                        // Restores the flag so the while condition ends the loop.
                        Thread.currentThread().interrupt();
                    } catch (Throwable t) {
                        // Any other failure is logged and the loop carries on, so one bad server
                        // cannot stop pinging for the rest.
                        log.error("Unexpected error while pinging remote servers " + t.getMessage(), t);
                    }
                }
            }

        });
    }

    /**
     * Ping all the remote servers associated with this Central Server immediately.
     */
    public void pingNow() {
        // notifyAll must hold the monitor or it throws IllegalMonitorStateException.
        synchronized (pingLock) {
            pingLock.notifyAll();
        }
    }

    public void stop() {
        // Interrupts every thread of the shared pool, including pings and refreshes from other
        // instances; the pool cannot be restarted, so later start() or ping calls are rejected.
        executor.shutdownNow();
    }

    /**
     * Pings the specified RS with a ping to see if it is "available" to do its job. <br>
     * If the response is not received within the specified time, or if there is a {@link ChangeRuntimeException} while trying to ping the RS, it will be
     * marked as unavailable. <br>
     * If a response is received, it will be parsed to see if the RS is registered or not. <br>
     * A {@link Map} of {@link ResponseKeys} and any corresponding values will be returned.
     * @param remoteServer
     * @return RemoteServer ping response.
     */
    public static Map<ResponseKeys, Object> pingRemoteServer(final RemoteServer remoteServer) {

        // The outer task builds the result map; the inner task does the network call, so the outer
        // one can bound it with a timeout.
        Future<Map<ResponseKeys, Object>> future = executor.submit(new Callable<Map<ResponseKeys, Object>>() {
            // Written by the inner task and read by the outer one after its get; the defaults
            // stand for "no usable response".
            private ErrorStatus status                          = ErrorStatus.UNAVAILABLE;
            private ErrorCode   errorCode                       = null;
            private String[]    errorParameters                 = null;
            // Stays -1 when no response time was measured.
            long                responseTimeMillis              = -1;

            public Map<ResponseKeys, Object> call() {

                Future<Boolean> pingFuture = executor.submit(new Callable<Boolean>() {

                    public Boolean call() {
                        boolean available = false;
                        try {
                            long startTime = System.currentTimeMillis();

                            // Uses the factory for remotes not yet configured, so a server can be
                            // pinged before it is registered.
                            RemoteServerService remoteProvider = ServiceLocator.remoteServerFactory().connectToUnregistered(remoteServer.getUrl());
                            RemoteServerPingResponse response = remoteProvider.pingRemoteServer(PTUtility.getSystemData().getClusterInfo().getClusterGuid(),
                                    175);
                            // Includes creating the connection as well as the ping itself.
                            responseTimeMillis = System.currentTimeMillis() - startTime;

                            try {
                                // valueOf throws IllegalArgumentException for a name it does not
                                // know; the server is then left UNAVAILABLE.
                                ServiceUtils.RemoteServerResponse responseEnum = ServiceUtils.RemoteServerResponse.valueOf(response.getRemoteResponse());
                                switch (responseEnum) {
                                    case OK: {

                                        synchronized (unavailableLock) {
                                            // remove is true only if the URL was listed, so
                                            // recovery is logged once.
                                            if (unavailableUrls.remove(remoteServer.getUrl())) {
                                                // Logged at INFO to show that a server listed as unavailable earlier is back.
                                                log.info("Remote server '" + remoteServer.getName() + "' is now available.");
                                            }
                                        }

                                        // Response is considered slow only when it takes longer than
                                        // REMOTE_SERVER_CONNECTION_THRESHOLD_MS
                                        if (responseTimeMillis > REMOTE_SERVER_CONNECTION_THRESHOLD_MS) {
                                            // With the default threshold of 2000 ms, a 2500 ms
                                            // reply is SLOW but still counts as available.
                                            status = ErrorStatus.SLOW;
                                            errorCode = ErrorCode.RS_SLOW;
                                            errorParameters = new String[] { remoteServer.getName(), String.valueOf(responseTimeMillis),
                                                    String.valueOf(REMOTE_SERVER_CONNECTION_THRESHOLD_MS) };
                                        } else {
                                            status = ErrorStatus.AVAILABLE;
                                        }

                                        //If the RS is Available, we check if RS feature level has changed.
                                        //If changed, we update the RS feature level in local entries
                                        if (response.getRemoteReleaseLevel() != remoteServer.getReleaseLevel()) {
                                            // Also writes the remote server list to file.
                                            updateRemoteServerFeatureLevel(remoteServer, response.getRemoteReleaseLevel());
                                        }

                                        // This checks if the DB list of the RS has been updated in any manner.
                                        if (isRemoteServerDatabasesUpdated(remoteServer, response) && startRefresh(remoteServer.getUrl())) {
                                            final RemoteServerPingResponse pingResponse = response;
                                            final RemoteServer rs = remoteServer;
                                            // The refresh runs on its own task so the ping result
                                            // is not delayed by fetching the database list.
                                            final Future<Boolean> updateDBCacheFuture = executor.submit(new Callable<Boolean>() {

                                                public Boolean call() {
                                                    // The timestamp is stored only once the refresh
                                                    // succeeds, so a failed refresh is retried on the
                                                    // next ping.
                                                    try {
                                                        updateCentralServerCacheForRemoteDatabases(rs, pingResponse.getRemoteServerConfigurationTimeStamp());
                                                    } finally {
                                                        synchronized (refreshingUrls) {
                                                            refreshingUrls.remove(rs.getUrl());
                                                        }
                                                    }
                                                    return true;
                                                }
                                            });

                                            // Only watches and logs; a refresh past its timeout is
                                            // not cancelled.
                                            executor.execute(new Runnable() {

                                                public void run() {
                                                    try {
                                                        updateDBCacheFuture.get(PING_RESPONSE_TIMEOUT_SECS, TimeUnit.SECONDS);
                                                    } catch (TimeoutException e) {
                                                        log.info("Threshold time exceeded while updating the central server DB cache");
                                                    } catch (Throwable t) {
                                                        log.error("Unexpected error while updating the central server DB cache");
                                                    }
                                                }
                                            });
                                        }
                                        available = true;
                                        break;
                                    }
                                    case NOT_REGISTERED: {
                                        status = ErrorStatus.UNAVAILABLE;
                                        errorCode = ErrorCode.RS_NOT_REGISTERED;
                                        errorParameters = new String[] { remoteServer.getName() };
                                        available = false;
                                        break;
                                    }
                                    case REGISTERED_TO_ANOTHER: {
                                        status = ErrorStatus.UNAVAILABLE;
                                        errorCode = ErrorCode.RS_REGISTERED_TO_ANOTHER;
                                        errorParameters = new String[] { remoteServer.getName() };
                                        available = false;
                                        break;
                                    }
                                    // Leaves status UNAVAILABLE with no error code.
                                    default:
                                        break;
                                }
                            } catch (IllegalArgumentException e) {
                                // The response value is unknown to this version.
                                log.warn("Upgrade Torlavex Change.");
                            }
                        } catch (ChangeRuntimeException e) {
                            // The remote server could not be reached.
                            status = ErrorStatus.UNAVAILABLE;
                            errorCode = ErrorCode.RS_CONNECT_FAILED;
                            errorParameters = null;
                            available = false;
                            synchronized (unavailableLock) {
                                // add is true only on the first failure since the server was last
                                // seen available.
                                if (unavailableUrls.add(remoteServer.getUrl())) {
                                    // The first detection is logged at INFO.
                                    log.info("Remote server '" + remoteServer.getName() + "' is unavailable.");
                                } else {
                                    // Repeat detections are logged at DEBUG.
                                    log.debug("Remote server '" + remoteServer.getName() + "' is unavailable.");
                                }
                            }
                        }
                        return available;
                    }
                });

                // The outer task's own copies, so a late inner task cannot change the outcome.
                ErrorStatus status = ErrorStatus.UNAVAILABLE;
                ErrorCode errorCode = null;
                String[] errorParameters = null;
                long responseTimeMillis = -1;
                try {
                    // A timeout stops the wait and interrupts the inner task, which may still
                    // finish later.
                    boolean result = pingFuture.get(PING_RESPONSE_TIMEOUT_SECS, TimeUnit.SECONDS);
                    status = this.status;
                    errorCode = this.errorCode;
                    errorParameters = this.errorParameters;
                    responseTimeMillis = this.responseTimeMillis;
                    // True for both AVAILABLE and SLOW.
                    remoteServer.setAvailable(result);
                } catch (TimeoutException te) {
                    // If the RS does not respond within PING_RESPONSE_TIMEOUT_SECS, it is marked as unavailable.
                    pingFuture.cancel(true);
                    status = ErrorStatus.UNAVAILABLE;
                    errorCode = ErrorCode.RS_RESPONSE_TIMEOUT;
                    errorParameters = new String[] { String.valueOf(remoteServer.getName()) };
                    remoteServer.setAvailable(false);
                } catch (InterruptedException e) {
                    status = ErrorStatus.UNAVAILABLE;
                    errorCode = ErrorCode.RS_CONNECT_FAILED;
                    errorParameters = null;
                    remoteServer.setAvailable(false);
                    // Restores the interrupt for the pool thread.
                    Thread.currentThread().interrupt();
                } catch (Throwable t) {
                    status = ErrorStatus.UNAVAILABLE;
                    errorCode = ErrorCode.RS_CONNECT_FAILED;
                    errorParameters = null;
                    remoteServer.setAvailable(false);
                    log.error("Unexpected error while contacting remote server '" + remoteServer.getName() + "'. ", t);
                }

                // Called for every outcome; AVAILABLE passes a null error code.
                ErrorUtils.updateRemoteServerError(status, errorCode, errorParameters, remoteServer.getUrl());
                Map<RemoteServerPinger.ResponseKeys, Object> responseMap = new HashMap<RemoteServerPinger.ResponseKeys, Object>();
                responseMap.put(RemoteServerPinger.ResponseKeys.STATUS, status);
                responseMap.put(RemoteServerPinger.ResponseKeys.RESPONSE_TIME, responseTimeMillis);
                // Empty when there is no error code.
                String errorMessageStr = "";
                if (errorCode != null) {
                    errorMessageStr = (errorParameters == null ? PTUtility.getSystemData().getResourceString(errorCode.getResourceKey())
                            : PTUtility.getSystemData().getResourceString(errorCode.getResourceKey(), errorParameters));
                }
                responseMap.put(RemoteServerPinger.ResponseKeys.ERROR_MESSAGE, errorMessageStr);

                return responseMap;
            }

        });

        Map<ResponseKeys, Object> result = null;
        try {
            // No timeout here: the outer task's own wait is bounded by PING_RESPONSE_TIMEOUT_SECS.
            result = future.get();
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            // Unexpected, since the ping task itself handles the known failure cases.
            remoteServer.setAvailable(false);
            // Same fallback as a failed connection, so callers always get all three keys.
            ErrorUtils.updateRemoteServerError(ErrorStatus.UNAVAILABLE, ErrorCode.RS_CONNECT_FAILED, null, remoteServer.getUrl());
            result = new HashMap<RemoteServerPinger.ResponseKeys, Object>();
            result.put(RemoteServerPinger.ResponseKeys.STATUS, ErrorStatus.UNAVAILABLE);
            result.put(RemoteServerPinger.ResponseKeys.RESPONSE_TIME, -1L);
            result.put(RemoteServerPinger.ResponseKeys.ERROR_MESSAGE,
                    PTUtility.getSystemData().getResourceString(ErrorCode.RS_CONNECT_FAILED.getResourceKey()));
            log.error("Unexpected error while contacting remote server '" + remoteServer.getName() + "'. ", e);
        }

        return result;
    }

    /**
     * Returns true if there has been any change in the database list for the specified remote server
     * @param localRS 
     * @param remoteResponse
     */
    private static boolean isRemoteServerDatabasesUpdated(RemoteServer localRS, RemoteServerPingResponse remoteResponse) {
        // Any difference counts, older as well as newer.
        return !(remoteResponse.getRemoteServerConfigurationTimeStamp() == localRS.getLastTimeStamp());
    }

    /**
     * Marks a database cache refresh for url as running; false if one is already running.
     */
    private static boolean startRefresh(String url) {
        synchronized (refreshingUrls) {
            return refreshingUrls.add(url);
        }
    }

    /**
     * This method updates the central database cache for the specified remote server<br>
     * 1. Fetches the updated list of databases, and updates it in the cache<br>
     * 2. Checks for any/all database collisions. Colliding databases are left out of the cache
     * 	  and disabled in the RS.<br>
     * 3. Calls performOnDemandUpdate on the cm privilege provider to update the cm privilege cache.<br>
     * 4. Stores the new timestamp and saves the remote servers information to file.
     * @param remoteServer
     * @param lastTimestamp
     */
    private static void updateCentralServerCacheForRemoteDatabases(RemoteServer remoteServer, long lastTimestamp) {
        try {
            String rsUrl = remoteServer.getUrl();
            // Uses the registered-server connection, unlike the ping.
            List<DatabaseEntry> updatedDatabases = ServiceLocator.remoteServerFactory().connectTo(rsUrl).getDatabaseList(PTUtility.getSystemData().getClusterInfo().getClusterGuid());

            List<DatabaseError> databaseErrors = ServiceUtils.checkDatabaseCollision(rsUrl, updatedDatabases);
            List<DatabaseEntry> databasesToRemove = new ArrayList<DatabaseEntry>();
            // Matches each error's path against database names; a database hit by several errors
            // is added more than once, which removeAll tolerates.
            for (DatabaseError databaseError : databaseErrors) {

                for (DatabaseEntry databaseEntry : updatedDatabases) {

                    String dbName = databaseEntry.getName();
                    if (dbName.equals(databaseError.getPath())) {
                        databasesToRemove.add(databaseEntry);
                        log.error(databaseError.getErrorMessage());
                    }

                }
            }

            // Databases with errors are removed from the list and disabled on the remote server
            if (databasesToRemove.size() > 0) {
                updatedDatabases.removeAll(databasesToRemove);
                // The whole error list is sent, not only the entries removed.
                ServiceLocator.remoteServerFactory().connectTo(rsUrl).disableInvalidDatabases(databaseErrors, PTUtility.getSystemData().getClusterInfo().getClusterGuid());
            }

            // Replaces the cached list for this URL with the list that has colliding databases
            // removed.
            ServiceLocator.databaseInfoProvider().put(rsUrl, updatedDatabases);

            // Runs after the cache update so the privilege update works from the new list.
            ServiceLocator.cmPrivilegeProvider().performOnDemandUpdate();

            // Reached only when every step above succeeded; otherwise the old timestamp makes the
            // next ping refresh again.
            remoteServer.setLastTimestamp(lastTimestamp);
            try {
                ServiceLocator.remoteServers().saveToFile();
            } catch (XMLStreamException e1) {
                // A failed save is only logged; the in-memory timestamp keeps the new value.
                log.info(e1.getMessage());
            }
        } catch (RemoteServerException rse) {
            // Failures are only logged, so the timestamp is not advanced.
            log.info(rse.getMessage());
        } catch (RuntimeException re) {
            log.error(re.getMessage());
        }
    }

    /**
     * Updates a RemoteServer's release level.
     * @param remoteServer		: to be updated
     * @param remoteReleaseLevel  : new remote server release level
     */
    private static void updateRemoteServerFeatureLevel(RemoteServer remoteServer, int remoteReleaseLevel) {
        // Kept in memory even if the save below fails.
        remoteServer.setReleaseLevel(remoteReleaseLevel);
        try {
            ServiceLocator.remoteServers().saveToFile();
        } catch (XMLStreamException e) {
            log.info(e.getMessage());
        }
    }

}
