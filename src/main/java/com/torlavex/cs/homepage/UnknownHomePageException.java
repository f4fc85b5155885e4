package com.torlavex.cs.homepage;

/**
 * No home page of the requested name exists (or none can be read).
 */
public class UnknownHomePageException extends Exception
{
	public UnknownHomePageException(String message)
	{
		super(message);
	}
}
