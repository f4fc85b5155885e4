package com.torlavex.cs.webservices;

/**
 * SOAP fault: the database has no DCM settings.
 */
public class DcmNotEnabledFault extends Exception
{
    public DcmNotEnabledFault(String message)
    {
        super(message);
    }

    public DcmNotEnabledFault(String message, Throwable cause)
    {
        super(message, cause);
    }
}
