package com.torlavex.cs.session;

/**
 * The request waiting for a session was canceled.
 */
public class CanceledSessionRequestException extends SessionException
{
	public CanceledSessionRequestException(String message)
	{
		super(message);
	}
}
