package com.torlavex.cs.internal.services;

/**
 * The login on the other server of the cluster failed; the cause holds the reason.
 */
public class RemoteServerLoginException extends Exception
{
	private static final long serialVersionUID = 1L;

	public RemoteServerLoginException(String message)
	{
		super(message);
	}

	public RemoteServerLoginException(Throwable cause)
	{
		super(cause);
	}
}
