package com.torlavex.cs.util;

/**
 * A deadline for repeated waits on a monitor: each waitFor waits at most until the deadline set
 * at construction.
 */
public class TimedWait {
	private final long deadline;

	public TimedWait(long timeoutMillis) {
		this.deadline = System.currentTimeMillis() + timeoutMillis;
	}

	/**
	 * Waits on the monitor, whose lock the caller holds, until notified or the deadline. Returns
	 * false without waiting once the deadline has passed.
	 */
	public boolean waitFor(Object monitor) throws InterruptedException {
		long remaining = deadline - System.currentTimeMillis();
		if (remaining <= 0) {
			return false;
		}
		monitor.wait(remaining);
		return true;
	}
}
