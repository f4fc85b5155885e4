package com.torlavex.cs.util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.naming.SizeLimitExceededException;

import org.apache.log4j.Logger;

/**
 * Caches a count that is slow to take (users or groups in the directory). The count is
 * refreshed in the background; readers get the last value at once.
 */
public class CountCache {
	private static final Logger log = Logger.getLogger(CountCache.class);

	/** Takes the count. */
	public interface CountStrategy {
		int getCount() throws SizeLimitExceededException;
	}

	private final CountStrategy strategy;
	private final ExecutorService executor;
	private final AtomicBoolean updating = new AtomicBoolean(false);
	private volatile int count;
	/** Opens once the first count has been taken. */
	private final CountDownLatch firstCount = new CountDownLatch(1);

	public CountCache(CountStrategy strategy, ExecutorService executor) {
		this.strategy = strategy;
		this.executor = executor;
	}

	/** Starts a background refresh unless one is running. A count over the size limit counts as Integer.MAX_VALUE. */
	public void updateCache() {
		if (!updating.compareAndSet(false, true)) {
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					count = strategy.getCount();
				} catch (SizeLimitExceededException e) {
					count = Integer.MAX_VALUE;
				} catch (RuntimeException e) {
					log.warn("Count refresh failed", e);
				} finally {
					firstCount.countDown();
					updating.set(false);
				}
			}
		});
	}

	/**
	 * The cached count; a refresh is started for the next reader. Before the first count is
	 * taken, waits up to 10 seconds for it and then throws TimeoutException.
	 */
	public int getCountAndUpdate() throws TimeoutException {
		if (firstCount.getCount() > 0) {
			updateCache();
			try {
				if (!firstCount.await(10, TimeUnit.SECONDS)) {
					throw new TimeoutException("The count is not known yet.");
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new TimeoutException("Interrupted while waiting for the count.");
			}
			return count;
		}
		int current = count;
		updateCache();
		return current;
	}
}
