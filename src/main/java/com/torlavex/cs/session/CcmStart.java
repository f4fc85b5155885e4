package com.torlavex.cs.session;

import com.torlavex.cs.cmapi.CcmApiException;

/**
 * Starts a session through the host's start service on its own thread, so the caller can give up
 * after a timeout.
 */
public class CcmStart extends Thread
{
	private final String user;
	private final char[] password;
	private final String database;
	private final CcmHost host;
	private final TransactionSettings tx;

	private volatile SimpleCi simpleCi;
	private volatile CcmApiException apiException;
	private volatile SessionException sessionException;

	public CcmStart(String user, char[] password, String database, CcmHost host, long timeout,
			TransactionSettings tx)
	{
		super("Session start on " + host.getHostname());
		setDaemon(true);
		this.user = user;
		this.password = password;
		this.database = database;
		this.host = host;
		this.tx = tx;
	}

	@Override
	public void run()
	{
		try
		{
			SimpleCi ci = new SimpleCi(user, password, database, host, tx);
			if (isInterrupted())
			{
				// the caller gave up waiting: nobody will use this session
				ci.kill();
				return;
			}
			simpleCi = ci;
		}
		catch (CcmApiException e)
		{
			apiException = e;
		}
		catch (SessionException e)
		{
			sessionException = e;
		}
		catch (RuntimeException e)
		{
			sessionException = new SessionException(e);
		}
	}

	public CcmApiException getAPIException()
	{
		return apiException;
	}

	public SessionException getSessionException()
	{
		return sessionException;
	}

	public SimpleCi getSimpleCi()
	{
		return simpleCi;
	}
}
