/*
 * Runs one background worker that refreshes caches in a loop. On each pass it refreshes the
 * privilege cache for all databases if that cache is alive, starts the profile cache thread when
 * the server is not remote, and refreshes the remote database list cache on a central server.
 * Between passes the worker waits for the configured interval, or until performOnDemandUpdate sets
 * a flag and notifies on the needsUpdate lock. The class is used through the single getInstance()
 * object, and start() submits the loop once, with later calls returning early.
 */
package com.torlavex.cs.util;

import com.torlavex.cs.caching.CmPrivilegeCache;
import com.torlavex.cs.internal.services.ServiceUtils;
import com.torlavex.cs.ldap.ProfileCacheThread;
import com.torlavex.cs.session.NamedThreadFactory;
import com.torlavex.cs.util.date.DateUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.sf.ehcache.Status;

import org.apache.log4j.Logger;

public class PeriodicThread {

    static final Logger log = Logger.getLogger(PeriodicThread.class);

    private final ExecutorService periodicUpdaterThread = Executors.newSingleThreadExecutor(new NamedThreadFactory("Periodic Thread"));
    private final Object needsUpdate = new Object();
    /**
     * Guarded by needsUpdate. Callers set it and the worker clears it after each wait. Because the
     * worker checks the flag before waiting, a request made during a refresh is not lost: it only
     * skips the next wait.
     */
    private boolean updateRequested = false;

    private volatile boolean isStarted = false;

    private static final PeriodicThread periodicThread = new PeriodicThread();

    public static PeriodicThread getInstance() {
        return periodicThread;
    }

    public void start() {

        if (isStarted) {
            return;
        }

        startPeriodicUpdateThread();

        // Set only after the loop has been handed to the executor.
        isStarted = true;
    }

    public void performOnDemandUpdate() {

        synchronized (needsUpdate) {
            updateRequested = true;
            // Wakes the worker out of its timed wait so the next refresh starts at once.
            needsUpdate.notifyAll();
        }
    }

    /**
     * As performOnDemandUpdate(), after the given delay in milliseconds (0: at once).
     */
    public void performOnDemandUpdate(int delayMs) {

        // The delay puts the calling thread to sleep, not the worker. If the sleep is interrupted,
        // the interrupt flag is restored and the update is still requested.
        if (delayMs > 0) {
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        performOnDemandUpdate();
    }

    private void startPeriodicUpdateThread() {

        periodicUpdaterThread.execute(new Runnable() {
            @Override
            public void run() {

                // Read once when the loop starts, with a default of 10 minutes, so later setting
                // changes do not apply. On a remote server 5 minutes are added, so the default
                // becomes 15 minutes before conversion to milliseconds.
                long refreshTimeMins = ServiceLocator.appSettings().getAbsLong("util.periodic_thread.refresh_time_mins", 10L);

                //A remote server needs a different refresh time for PeriodicThread because the caches are already in the central server,
                //so we need to add a little extra time here.

                if(ServiceLocator.getServerTypeService().isRemoteServer()) {
                    refreshTimeMins += 5L;
                }

                long refreshTimeMs = DateUtils.minToMs(refreshTimeMins);

                // The loop ends only through an interrupt. A RuntimeException thrown during a
                // refresh is logged, and the next pass still runs.
                while (!Thread.currentThread().isInterrupted()) {

                    try {
                        final CmPrivilegeCache cmPrivilegeCache = ServiceLocator.cmPrivilegeProvider().getCmPrivilegeCache();

                        if (cmPrivilegeCache.getCache().getStatus().equals(Status.STATUS_ALIVE)) {
                            cmPrivilegeCache.updateAllDatabases();
                        }

                        if (!ServiceLocator.getServerTypeService().isRemoteServer()) {
                            ProfileCacheThread.start();
                        }

                        if (ServiceLocator.getServerTypeService().isCentralServer()) {
                            ServiceUtils.updateRemoteDatabasesListboxCache();
                        }
                    } catch (RuntimeException e) {
                        log.error("Periodic update failed", e);
                    }
                    
                    try {
                        synchronized (needsUpdate) {
                            // Waking by notify, by timeout or for no reason all lead to the next
                            // refresh, and the flag is cleared in each case.
                            if (!updateRequested) {
                                needsUpdate.wait(refreshTimeMs);
                            }
                            updateRequested = false;
                        }
                    } catch (InterruptedException e) {
                        // Restores the interrupt status and leaves the loop, which ends the worker
                        // task for good.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        });
    }
}
