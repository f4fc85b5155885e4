package com.torlavex.cs.cmapi;

/**
 * The database is protected: no sessions may be started on it.
 */
public class DatabaseProtectedException extends CcmApiException
{
	public DatabaseProtectedException(String message)
	{
		super(message, 3);
	}
}
