package com.torlavex.cs.webservices;

/**
 * SOAP fault: a change request, task or attachment could not be created.
 */
public class CreateFault extends Exception
{
    public CreateFault(String message)
    {
        super(message);
    }

    public CreateFault(String message, Throwable cause)
    {
        super(message, cause);
    }
}
