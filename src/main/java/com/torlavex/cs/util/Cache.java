package com.torlavex.cs.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class is basically a thread safe hashmap that automatically removes 
 * itmes after they have not been used for 1 hour. This class should not
 * be used in cases where lifetime of the cache items has to be large.
 * 
 */
public class Cache
{
	/**
	 * Values and access times are kept in two maps under the same key; remove clears the time
	 * first.
	 */
	private Map<String, Object> cache = new ConcurrentHashMap<String, Object>();
	private Map<String, Long> lastAccess = new ConcurrentHashMap<String, Long>();
	
	public Cache()
	{
		// Every instance starts its own cleaner thread, and that thread never ends.
		new Cleaner().start();
	}
	
	public Object get(String key)
	{
		if (cache.containsKey(key))
		{
			// Reading refreshes the access time; containsKey does not.
			lastAccess.put(key, new Long(System.currentTimeMillis()));
			return cache.get(key);
		}
		
		return null;
	}

	public void put(String key, Object value)
	{
		cache.put(key, value);
		lastAccess.put(key, new Long(System.currentTimeMillis()));
	}

	public void remove(String key)
	{
		lastAccess.remove(key);
		cache.remove(key);
	}
	
	public boolean containsKey(String key)
	{
		// Does not count as a use, so it never delays expiry.
		return cache.containsKey(key);
	}
	
	private class Cleaner extends Thread
	{
		/**
		 * One hour is 3,600,000 milliseconds.
		 */
		private static final long HOUR = 60 * 60 * 1000;
		
		Cleaner()
		{
			setName("Cache cleaner thread");
			setDaemon(true);
		}
		
		public void run()
		{
			while (true)
			{
				try
				{
					// An interrupt only ends this sleep early; a sweep follows and the loop
					// continues.
					sleep(HOUR);
				}
				catch (InterruptedException e)
				{}
				
				long currTime = System.currentTimeMillis();
				for (Map.Entry<String, Long> e : lastAccess.entrySet())
				{
					// Sweeps run hourly, so an item can sit idle for almost two hours: used just
					// after a sweep, it is still under an hour idle at the next one and goes at
					// the one after.
					if (e.getValue() + HOUR < currTime)
						remove(e.getKey());
				}
			}
		}
	}
}
