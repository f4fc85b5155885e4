package com.torlavex.cs.internal.services;

/**
 * A request to or on a remote server failed; the message says why (it is shown to the user).
 */
public class RemoteServerException extends Exception
{
	private static final long serialVersionUID = 1L;

	public RemoteServerException(String message)
	{
		super(message);
	}

	public RemoteServerException(Throwable cause)
	{
		super(cause);
	}
}
