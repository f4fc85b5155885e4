package com.torlavex.cs.webservices;

/**
 * SOAP fault: a change request or task could not be changed.
 */
public class ModifyFault extends Exception
{
    public ModifyFault(String message)
    {
        super(message);
    }

    public ModifyFault(String message, Throwable cause)
    {
        super(message, cause);
    }
}
