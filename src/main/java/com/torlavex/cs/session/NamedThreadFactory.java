/*
 * Makes daemon threads, so they never keep the JVM running, named after the pool plus a counter
 * from 1 (name-1, name-2 and so on).
 */
package com.torlavex.cs.session;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes daemon threads named after the pool they serve.
 */
public class NamedThreadFactory implements ThreadFactory
{
	private final String name;
	private final AtomicInteger count = new AtomicInteger(1);

	public NamedThreadFactory(String name)
	{
		this.name = name;
	}

	public Thread newThread(Runnable r)
	{
		Thread t = new Thread(r, name + "-" + count.getAndIncrement());
		t.setDaemon(true);
		return t;
	}
}
