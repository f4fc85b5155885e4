/*
 * Buffers OR events for one database and hands them, in arrival order, to the database access
 * layer in blocks from the single worker thread running run. Producers call enqueue, which appends
 * under the lock and wakes the worker. The worker removes up to maxDispatchSize events at a time
 * and dispatches them outside the lock, retrying while the OR is unavailable. The buffer is
 * capped, with the oldest events dropped first, and shutdown makes later enqueue calls fail and
 * ends the worker loop.
 */
package com.torlavex.cs.or;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.dbaccess.DatabaseAccessFactory;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Thread safe queue which consumes Or Events. Clients are responsible 
 * for launching this in its own thread via some executor, and for shutting down
 * when they are finished.
 */
@Version("@(#) %full_filespec: OrEventQueue.java,19:java:W#2 %")
class OrEventQueue implements Runnable {
    
    private static final int MAX_QUEUE_SIZE;
    
    static {
        MAX_QUEUE_SIZE = ServiceLocator.appSettings().getAbsInteger(
                "max_or_event_queue_size", 5000);
    }
    
    private static final Logger log = Logger
            .getLogger(OrEventQueue.class);
    
    private final String database;
    private final long oneTimeoutMillis;
    private final int maxDispatchSize;
    private final int maxQueueSize;
    
    private final Object lock = new Object();
    private boolean done;
    private final List<OrEvent> events = new ArrayList<OrEvent>();
    
    public OrEventQueue(String database) {
        // Defaults: wait 10 seconds between retries, send at most 100 events per block, and cap
        // the buffer at the configured size (5000 if unset).
        this(database, 10, TimeUnit.SECONDS, 100, MAX_QUEUE_SIZE);
    }
    
    OrEventQueue(String database, long oneTimeout, TimeUnit unit, int maxDispatchSize, int maxQueueSize) {
        this.database = database;
        oneTimeoutMillis = unit.toMillis(oneTimeout);
        this.maxDispatchSize = maxDispatchSize;
        this.maxQueueSize = maxQueueSize;
    }
    
    public void enqueue(Collection<? extends OrEvent> events) {
        synchronized (lock) {
            if (done) {
                throw new IllegalStateException("Event queue worker was already shutdown for '" + database + "'");
            }
            this.events.addAll(events);
            lock.notifyAll();
            // Trimming happens after adding and drops the oldest entries: with a cap of 5000 and
            // 5003 queued, the first 3 are removed.
            int impact = this.events.size() - maxQueueSize;
            if (impact > 0) {
                this.events.subList(0, impact).clear();
            }
        }
    }
    
    /**
     * @return the number of events still waiting to be dispatched.
     */
    int size() {
        synchronized (lock) {
            return this.events.size();
        }
    }
    
    public void shutdown() {
        synchronized (lock) {
            done = true;
            lock.notifyAll();
        }
    }
    
    @Override
    public void run() {
        log.info("Dispatching OR events for '" + database + "'...");
        try {
            // done is checked before each block, so after shutdown the loop exits once the current
            // block is handled, and events still queued are not sent.
            while (!Thread.currentThread().isInterrupted() && !done) {
                try {
                    awaitAndDispatch();
                } catch (InterruptedException e) {
                    // clean exit
                    Thread.currentThread().interrupt();
                    return;
                } catch (ChangeRuntimeException e1) {
                    // Known dispatch errors are logged without a stack trace and the loop goes on
                    // to the next block; the failed block is not put back in the queue.
                    log.warn("Failed to dispatch some OR events for '" + database + "'. " + e1.getMessage());
                } catch (Throwable t) {
                    log.error("Failed to dispatch some OR events for '" + database + "'. " + t.getMessage(), t);
                }
            }
        } finally { 
            log.info("Stopped dispatching events for '" + database + "'.");
        }
    }
    
    private void awaitAndDispatch() throws InterruptedException {
        ArrayList<OrEvent> dispatchBlock;
        synchronized (lock) {
            // Waiting in a loop covers wakeups with nothing queued; when done is set and the queue
            // is empty it returns so run can exit.
            while (events.isEmpty()) {
                if (done) {
                    return;
                }
                lock.wait();
            }
            int blockSize = Math.min(maxDispatchSize, events.size());
            // Copies the head view and then clears it, which removes those events from the buffer:
            // with 250 queued and a block size of 100, the first 100 go out and 150 remain.
            List<OrEvent> eventHead = this.events.subList(0, blockSize);
            dispatchBlock = Generic.arrayList(eventHead);
            eventHead.clear();
        }
        dispatch(dispatchBlock);
    }

    private void dispatch(List<OrEvent> dispatchBlock) throws InterruptedException {
        OrException lastThrown = null;
        // Up to 18 attempts, with a sleep after each failure including the last, so at the 10
        // second default a block gets about 180 seconds before it is dropped with a warning. If
        // the database is no longer known, the block is dropped without a warning, and an
        // interrupt during the sleep ends the worker through run.
        for (int i = 0; i < 18; i++) {
            try {
                dispatchOnce(dispatchBlock);
                return;
            } catch (OrException e) {
                if (!ServiceLocator.databaseInfoProvider().hasDatabase(database)) {
                    // the database is no longer known, so retrying is pointless
                    return;
                }
                lastThrown = e;
                Thread.sleep(oneTimeoutMillis);
            }
        }

        String errMsg = lastThrown == null ? "" : lastThrown.getMessage();
        log.warn("The OR is not available for database '" + database + "'. " + errMsg);
    }
    
    void dispatchOnce(List<OrEvent> dispatchBlock) throws OrException {
        DatabaseAccessFactory.getDatabaseAccess(database, new PTError())
            .dispatchOrEvents(dispatchBlock);
    }
    
}
