package com.torlavex.cs.internal.services;

import com.torlavex.cs.ChangeRuntimeException;

/**
 * The other server of the cluster could not be reached.
 */
public class RuntimeConnectException extends ChangeRuntimeException
{
	private static final long serialVersionUID = 1L;

	public RuntimeConnectException(String message)
	{
		super(message);
	}

	public RuntimeConnectException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
