package com.torlavex.cs.wslet;

/**
 * A wslet or the template holding it could not be expanded.
 */
public class WsletException extends Exception
{
	public WsletException(String message)
	{
		super(message);
	}
}
