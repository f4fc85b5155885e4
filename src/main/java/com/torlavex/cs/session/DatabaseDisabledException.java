package com.torlavex.cs.session;

/**
 * No session may be started because the database is disabled or down.
 */
public class DatabaseDisabledException extends SessionException
{
	public DatabaseDisabledException(String message)
	{
		super(message);
	}
}
