package com.torlavex.cs.user;

import com.torlavex.cs.session.CmSession;

/**
 * A session reserved by one thread, with the number of nested reservations of that thread.
 */
public class RefCountedSession
{
	private final CmSession session;
	private int refCount = 1;

	public RefCountedSession(CmSession session)
	{
		this.session = session;
	}

	public CmSession getSession()
	{
		return session;
	}

	public void incrementRefCount()
	{
		refCount++;
	}

	public int decrementAndGetRefCount()
	{
		return --refCount;
	}
}
