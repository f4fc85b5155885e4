package com.torlavex.cs.session;

/**
 * A session cannot be stopped because it is running a command.
 */
public class BusySessionException extends Exception
{
	public BusySessionException(String message)
	{
		super(message);
	}
}
