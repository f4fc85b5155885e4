package com.torlavex.cs.session;

/**
 * The session start port of a host could not be found.
 */
public class PortResolutionException extends SessionException
{
	public PortResolutionException(String message)
	{
		super(message);
	}

	public PortResolutionException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
