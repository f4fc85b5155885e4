package com.torlavex.cs.webservices;

/**
 * SOAP fault: a single sign-on token was not valid.
 */
public class SsoTokenFault extends Exception
{
    public SsoTokenFault(String message)
    {
        super(message);
    }

    public SsoTokenFault(String message, Throwable cause)
    {
        super(message, cause);
    }
}
