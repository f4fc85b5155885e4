package com.torlavex.cs.errors;

/**
 * Error of a licence server, keyed by the licence server name.
 */
public class LicenseError extends ServerError
{
    private static final long serialVersionUID = 1L;

    public LicenseError()
    {
    }
}
