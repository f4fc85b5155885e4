package com.torlavex.cs.internal.services;

import com.torlavex.cs.ChangeRuntimeException;

/**
 * This remote server has no central server configured (remote_server_configuration.xml has no central URL).
 */
public class CentralNotSetException extends ChangeRuntimeException
{
	private static final long serialVersionUID = 1L;

	public CentralNotSetException(String message)
	{
		super(message);
	}
}
