package com.torlavex.cs.homepage;

/**
 * No browsable query of the requested name exists (or none can be read).
 */
public class UnknownBrowsableQueryException extends Exception
{
	public UnknownBrowsableQueryException(String message)
	{
		super(message);
	}
}
