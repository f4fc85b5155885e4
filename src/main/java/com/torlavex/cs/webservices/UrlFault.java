package com.torlavex.cs.webservices;

/**
 * SOAP fault: no URL could be made for the request.
 */
public class UrlFault extends Exception
{
    public UrlFault(String message)
    {
        super(message);
    }

    public UrlFault(String message, Throwable cause)
    {
        super(message, cause);
    }
}
