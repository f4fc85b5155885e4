package com.torlavex.cs.webservices;

/**
 * SOAP fault: a name matched nothing in the change process.
 */
public class NoMatchFault extends Exception
{
    public NoMatchFault(String message)
    {
        super(message);
    }

    public NoMatchFault(String message, Throwable cause)
    {
        super(message, cause);
    }
}
