package com.torlavex.cs.session;

/**
 * The host a session should start on cannot be reached or resolved.
 */
public class UnknownSessionHostException extends SessionException
{
	public UnknownSessionHostException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
