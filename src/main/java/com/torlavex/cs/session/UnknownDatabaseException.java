package com.torlavex.cs.session;

/**
 * No session pool exists for the database (a session cannot be had for it).
 */
public class UnknownDatabaseException extends SessionException
{
	public UnknownDatabaseException(String message)
	{
		super(message);
	}
}
