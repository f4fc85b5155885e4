package com.torlavex.cs.internal.services;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.TimedWait;

import java.rmi.dgc.VMID;
import java.util.Map;

/**
 * Informative messages to communicate between all servers interested in subscribing.
 */

@Version("@(#) %full_filespec: BulletinBoard.java,6:java:W#1 %")
public class BulletinBoard {

	// How long to wait before giving up.
	private static final long WAIT_TIMEOUT_MILLIS = ServiceLocator.appSettings().getAbsLong("remote_wait_timeout_mins", 5) * 60 * 1000;
	
	public static final String STAMP = "bb.stamp";

	private final Map<String,Object> bulletins = Generic.hashMap();
	
	public BulletinBoard() {
		// Set at construction, so a caller passing null never matches and does not wait.
		stamp = newStamp();
	}

	private String stamp;

	/**
	 * Waits until the stamp differs from lastStamp or the timeout passes. With the default of 5
	 * minutes, that is 300000 ms. A timeout returns an empty map. Otherwise, after a 2 second
	 * pause, it returns a copy of every bulletin including STAMP.
	 */
	public Map<String,Object> awaitBulletins(String lastStamp) {
		try {
			TimedWait wait = new TimedWait(WAIT_TIMEOUT_MILLIS);
			synchronized (this) {
				while (stamp.equals(lastStamp)) {
					if (!wait.waitFor(this)) {
						return Generic.hashMap();
					}
				}
			}
			
			// Give some time for additional bulletins to build up before returning them.
			Thread.sleep(2000L);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
 		synchronized(this) {
 			return Generic.hashMap(bulletins);
 		}
	}
	
	public synchronized void postBulletins(Map<String,?> addedBulletins) {
		bulletins.putAll(addedBulletins);
		stamp = newStamp();
		bulletins.put(STAMP, stamp);
		notifyAll();
	}
	
	private static String newStamp() {
		return new VMID().toString();
	}

}
