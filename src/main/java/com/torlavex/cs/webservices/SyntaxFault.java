package com.torlavex.cs.webservices;

/**
 * SOAP fault: a query was not valid.
 */
public class SyntaxFault extends Exception
{
    public SyntaxFault(String message)
    {
        super(message);
    }

    public SyntaxFault(String message, Throwable cause)
    {
        super(message, cause);
    }
}
