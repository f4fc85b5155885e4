package com.torlavex.cs.search;

/**
 * A search could not be carried out; the message is shown to the user.
 */
public class SearchFailedException extends RuntimeException
{
	public SearchFailedException(String message)
	{
		super(message);
	}

	public SearchFailedException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
