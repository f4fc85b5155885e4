package com.torlavex.cs.errors;

import com.torlavex.cs.errors.ErrorConstants.ErrorCode;

/**
 * Error of an engine host, keyed by host name.
 */
public class HostError extends ServerError
{
    private static final long serialVersionUID = 1L;

    public HostError()
    {
    }

    public HostError(String name, ErrorCode errorCode, String[] errorParameters)
    {
        super(name, errorCode, errorParameters);
    }
}
