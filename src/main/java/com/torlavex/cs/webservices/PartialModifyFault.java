package com.torlavex.cs.webservices;

/**
 * SOAP fault: a modify changed only some of the attributes.
 */
public class PartialModifyFault extends Exception
{
    public PartialModifyFault(String message)
    {
        super(message);
    }

    public PartialModifyFault(String message, Throwable cause)
    {
        super(message, cause);
    }
}
