package com.torlavex.cs.internal.services;

/**
 * A request to or on the central server failed; the message says why (it is shown to the user).
 */
public class CentralServerException extends Exception
{
	private static final long serialVersionUID = 1L;

	public CentralServerException(String message)
	{
		super(message);
	}

	public CentralServerException(Throwable cause)
	{
		super(cause);
	}
}
