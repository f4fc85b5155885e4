/*
 * Publishes this central server's CR database name and URLs as router attributes, and finds other
 * central servers registered for the same database. Construction marks the router process as a
 * central server, and forCentralServer also adds a router monitor that registers again after a
 * reconnect. registerSelf writes the attributes, then queries the router and asks each peer it
 * finds to refresh its own list; if writing fails, RetryRegisterSelf repeats the attempt on the
 * shared thread pool. getOtherCentralServers caches the router query for a configurable number of
 * minutes, and refresh forces a new query.
 */
package com.torlavex.cs.sync;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cm.errorapi.CcmException;
import com.torlavex.cm.jrfc.router.CcmRouter;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.utils.RfcAttrList;
import com.torlavex.cm.util.Monitor;
import com.torlavex.cm.util.Monitorable;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.ServiceLocator;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Notify (by way of router) about a central server and find other central
 * servers for the same CR database.
 */
@Version("@(#) %full_filespec:  RedundantServers.java,9:java:W#1 %")
public class RedundantServers {
    private static final Logger log = Logger.getLogger(RedundantServers.class);

    /**
     * Process attribute value that marks a router process as a central server; it is set on this
     * process and is also the filter used when querying the router for peers.
     */
    public static final Acc_String ROUTER_PROCESS_NAME_CENTRAL = new Acc_String("central_server");
    /**
     * Attribute keys that registerSelfOnce writes for this server and
     * getOtherCentralServersFromRouter reads back from each peer's attribute set.
     */
    private static final Acc_String REAL_URL = new Acc_String("url");
    private static final Acc_String PROXY_URL = new Acc_String("proxy_url");
    private static final Acc_String CENTRAL_CR_DB = new Acc_String("central_cr_database");

    private final CcmRouter router;
    private final String proxyUrl;
    private final String ccrdb;
    private final String realUrl;

    /**
     * Only a non-null router gets the process attribute set here.
     */
    RedundantServers(CcmRouter router, String proxyUrl, String realUrl, String ccrdb) {
        this.router = router;
        this.proxyUrl = proxyUrl;
        this.realUrl = realUrl;
        this.ccrdb = ccrdb;
        if (this.router != null) {
            this.router.setProcessAttribute(ROUTER_PROCESS_NAME_CENTRAL); 
        }
    }

    public static RedundantServers forCentralServer(CcmRouter router, String proxyUrl, String realUrl, String ccrdb) {
        final RedundantServers self = new RedundantServers(router, proxyUrl, realUrl, ccrdb);
        // re-register when router restarts
        self.router.addMonitor(new Monitor() {
            @Override
            public void onStatusChange(Monitorable monitorable, int status) {
                // 1: connection lost, 2: connection back
                if (status == 1) {
                    log.warn("Lost connection to router.");
                } else if (status == 2) {
                    log.info("Reconnected to router.");
                    self.registerSelf();
                }
            }
        });
        return self;
    }

    /**
     * Calls registerSelfOnce every 30 seconds until one call completes without an exception or the
     * thread is interrupted; an interrupted sleep restores the flag before returning, so the pool
     * thread stays marked as interrupted.
     */
    private class RetryRegisterSelf implements Runnable {
        @Override public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    registerSelfOnce();
                    return;
                } catch (Exception e) {
                    log.warn("Could not register with router. Will try again soon...");
                    log.debug("Failed to contact router", e);
                }
                try {
                    Thread.sleep(30000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    // so for each CR db we'll periodically check router to find other servers
    private List<URI> others = null;
    private long lastUpdateTime = 0;
    /**
     * Cache lifetime is read in minutes from the app settings (default 60) and converted to
     * milliseconds, so the default gives 3,600,000 ms.
     */
    private static final long MAX_CACHE_TIME_MILLIS = TimeUnit.MILLISECONDS.convert(ServiceLocator
            .appSettings().getAbsLong("redundant_servers.max_cache_time_mins", 60), TimeUnit.MINUTES);

    /**
     * @return other servers if found in the router
     */
    public synchronized List<URI> getOtherCentralServers() {
        // lastUpdateTime starts at 0, but a null list forces the first query anyway; after that, a
        // list fetched at time T is reused until more than MAX_CACHE_TIME_MILLIS have passed, and
        // every caller gets the same list object until the next reload.
        long timeSinceLastUpdate = System.currentTimeMillis() - lastUpdateTime;
        if (others == null || timeSinceLastUpdate > MAX_CACHE_TIME_MILLIS) {
            others = getOtherCentralServersFromRouter();
            this.lastUpdateTime = System.currentTimeMillis();
        }
        return others;
    }

    /**
     * Remote server may have come back online or been added, so we need to
     * check the router for additional servers.
     */
    public void refresh()
    {
        // The whole reload holds the object lock, so concurrent getOtherCentralServers calls wait
        // for it instead of seeing a null list. An empty result is not kept: clearing others again
        // makes the next call ask the router, so a server that comes up later is found without
        // waiting for the cache to expire.
        synchronized(this)
        {
            others = null;
            List<URI> serverUris = getOtherCentralServers();
            if (serverUris.isEmpty()) {
                others = null;
            }
        }
    }

    /**
     * Never throws: a failure in the router query or in URI parsing is logged, and whatever was
     * collected before it is returned, possibly empty. An entry counts only when it has both the
     * database and real URL attributes, its database equals ccrdb, and its real URL differs from
     * ours, which excludes this server's own registration.
     */
    private List<URI> getOtherCentralServersFromRouter() {
        List<URI> serverUris = Generic.arrayList();
        try {
            log.info("Checking for redundant central servers...");
            List<RfcAttrList> attrSets = java.util.Arrays.asList(router.queryAll(Generic.hashMap(
                    CcmRouter.PROCESS_ATTR, ROUTER_PROCESS_NAME_CENTRAL)));
            for (RfcAttrList attrSet : attrSets) {
                Acc_String otherDb = attrSet.getValue(CENTRAL_CR_DB);
                Acc_String otherRealUrl = attrSet.getValue(REAL_URL);
                if (otherRealUrl != null && otherDb != null && otherDb.getValue().equals(ccrdb) &&
                        !otherRealUrl.getValue().equals(realUrl.toString())) {
                    log.info("Found redundant server at " + otherRealUrl.getValue());
                    serverUris.add(URI.create(otherRealUrl.getValue()));
                }
            }
            if (serverUris.isEmpty()) {
                log.info("No redundant central servers found.");
            }
        }
        catch (Exception e) {
            log.warn("Failed to find any redundant servers. " + e.getMessage());
            log.debug(e.getMessage(),e);
        }
        return serverUris;
    }

    /** Register this central server with the router and other central servers */
    public void registerSelf() {
        try {
            registerSelfOnce();
        } catch (CcmException e) {
            // try again in background
            ServiceLocator.getGenericThreadPool().submit(new RetryRegisterSelf());
        }
    }

    private void registerSelfOnce() throws CcmException {
        // The proxy URL is written only when it differs from the real URL; when both hold the same
        // address, only the database and real URL are published.
        Map<Acc_String, Acc_String> attrMap = Generic.hashMap(CENTRAL_CR_DB, new Acc_String(ccrdb),
                REAL_URL, new Acc_String(realUrl.toString()));
        // might be the same
        if (!realUrl.equals(proxyUrl)) {
            attrMap.put(PROXY_URL, new Acc_String(proxyUrl.toString()));
        }
        // If writing the attributes fails, the CcmException propagates before any peer is
        // contacted, and registerSelf then schedules the retry.
        router.setAttributes(attrMap);
        log.info("Registered this central server with the router.");

        // also notify other servers
        List<URI> otherCentralServers = getOtherCentralServersFromRouter();
        for (URI uri : otherCentralServers) {
            try {
                // Each peer is asked to refresh its cached list so it sees this server at once; an
                // unreachable peer is only logged, so the remaining peers are still notified.
                ServiceLocator.adHocCentralServerFactory().connectTo(uri.toString())
                        .refreshRedundantServers();
            } catch (Exception e) {
                log.warn("Could not contact redundant server at " + uri + ". " + e.getMessage());
                log.debug("Could not contact redundant server.", e);
            }
        }
        if (!otherCentralServers.isEmpty()) {
            log.info("Notified redundant central servers about this server.");
        }
    }

    /**
     * Deletes the database and real URL attributes, which getOtherCentralServersFromRouter
     * requires on a peer entry, so this server no longer matches that filter; a failure is logged
     * only at debug level.
     */
    public void unregisterSelf() {
        try {
            router.deleteAttributes(Arrays.asList(CENTRAL_CR_DB, REAL_URL));
        } catch (Exception e) {
            log.debug("Failed to unregister from router.", e);
        }
    }
}
