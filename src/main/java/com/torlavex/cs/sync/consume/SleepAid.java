package com.torlavex.cs.sync.consume;

import java.util.concurrent.TimeUnit;

/**
 * A sleep that can be cut short (forceAwake) or held on past its time (stayAsleep(true) until
 * stayAsleep(false)).
 */
class SleepAid
{
	private boolean awake = false;
	private boolean held = false;

	synchronized void sleepFor(long time, TimeUnit unit) throws InterruptedException {
		long until = System.currentTimeMillis() + unit.toMillis(time);
		awake = false;
		for (long left = until - System.currentTimeMillis(); held || (!awake && left > 0);
				left = until - System.currentTimeMillis()) {
			wait(held || left <= 0 ? 0 : left);
		}
		awake = false;
	}

	synchronized void forceAwake() {
		awake = true;
		notifyAll();
	}

	synchronized void stayAsleep(boolean asleep) {
		held = asleep;
		notifyAll();
	}
}
