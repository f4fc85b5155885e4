package com.torlavex.cs.report;

/**
 * A folder name was refused; the message gives the reason shown to the user.
 */
public class InvalidNameException extends Exception
{
	public InvalidNameException(String name, String message)
	{
		super(message);
	}
}
