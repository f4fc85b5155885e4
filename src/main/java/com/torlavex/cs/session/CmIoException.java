package com.torlavex.cs.session;

import java.io.IOException;

/**
 * Communication with a session failed.
 */
public class CmIoException extends IOException
{
	public CmIoException(String message)
	{
		super(message);
	}
}
