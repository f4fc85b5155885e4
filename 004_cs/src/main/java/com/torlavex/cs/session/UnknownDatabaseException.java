package com.torlavex.cs.session;

/**
 * No session pool exists for the database.
 */
public class UnknownDatabaseException extends Exception
{
	public UnknownDatabaseException(String message)
	{
		super(message);
	}
}
