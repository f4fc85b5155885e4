package com.torlavex.cs.session;

/**
 * A session could not be obtained, started or used.
 */
public class SessionException extends RuntimeException
{
	public SessionException(String message)
	{
		super(message);
	}

	public SessionException(Throwable cause)
	{
		super(cause.getMessage(), cause);
	}

	public SessionException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
