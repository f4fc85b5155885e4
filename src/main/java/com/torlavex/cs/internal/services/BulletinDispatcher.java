package com.torlavex.cs.internal.services;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.InvalidTokenException;
import com.torlavex.cs.internal.services.types.ChangeHessianProxyFactory;
import com.torlavex.cs.session.NamedThreadFactory;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.ServiceLocator;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Starts a thread for the duration of this server's application cycle; waiting on the central
 * server for bulletins, then dispatching those bulletins to listeners.
 */
@Version("@(#) %full_filespec: BulletinDispatcher.java,5:java:W#1 %")
public class BulletinDispatcher {

	/**
	 * Default is 120 seconds between attempts while the central server is unreachable.
	 */
	private static final long CENTRAL_UNAVAILABLE_RETRY_EVERY_SECS = ServiceLocator
			.appSettings().getAbsLong("central_unavailable.retry_every_secs",
					120);
	
	private static final Logger log = Logger.getLogger(BulletinDispatcher.class);

	private final ExecutorService thread = Executors
			.newSingleThreadExecutor(new NamedThreadFactory("Bulletin Dispatcher"));

	public void start() {
		thread.execute(new Runnable() {
			public void run() {
				// Ends only on interrupt, such as the one delivered by stop() through shutdownNow.
				while (!Thread.currentThread().isInterrupted()) {
					try {
						awaitBulletinsAndDispatch();
					} catch (final Exception e) {
						
						log.debug("Could not read bulletins from central server. Will try again soon...");
						log.trace("Could not read bulletins from central server. Will try again soon...", e);

						// A socket timeout only means no bulletins arrived in time.
						if(ChangeHessianProxyFactory.isSocketTimeoutException(e)) {
							log.debug("Socket read timed out waiting for bulletins");
							continue; // try again immediately since last connection was a timeout
						}
						
						// Wait before retrying an unavailable central server.
						try {
							TimeUnit.SECONDS.sleep(CENTRAL_UNAVAILABLE_RETRY_EVERY_SECS);
						} catch (InterruptedException e1) {
							Thread.currentThread().interrupt();
							return;
						}
					}
				}
			}
		});
	}

	public void stop() {
		thread.shutdownNow();
	}

	
	private final CopyOnWriteArrayList<BulletinListener> listeners = new CopyOnWriteArrayList<BulletinListener>();
	
	public void addListener(BulletinListener listener) {
		listeners.add(listener);
	}
	
	/**
	 * Only touched by the single dispatcher thread. It stays null until the first non-empty batch,
	 * so the first call returns immediately with everything posted.
	 */
	private String lastStamp = null;

	private void awaitBulletinsAndDispatch() {
		CentralServerService centralServer = ServiceLocator.centralServerFactory().connectToDefault();
		Map<String, Object> bulletins = Generic.hashMap();
		try {
			bulletins = centralServer.awaitBulletins(lastStamp, ServiceLocator.getCentralLocalAdminToken());
		} catch(InvalidTokenException e) {
			// Refresh the local admin token so the next attempt can succeed.
			ServiceUtils.refreshCentralLocalAdminToken();
		}
		// An empty map means the wait timed out or the token was rejected. lastStamp is kept for
		// the next attempt.
		if(bulletins.isEmpty()) return;
		if(lastStamp != null) {
			// Not logged for the first batch after startup.
			log.info("Central server was modified. Updating this server to match.");
		}
		for (BulletinListener listener : listeners) {
			listener.readBulletins(bulletins);
		}
		// Updated only after every listener has run. If a listener throws, the stamp is unchanged
		// and the same bulletins are fetched again on the next pass.
		lastStamp = (String)bulletins.get(BulletinBoard.STAMP);
	}

}
