package com.torlavex.cs.webservices;

/**
 * SOAP fault: a login was refused.
 */
public class LoginFault extends Exception
{
    public LoginFault(String message)
    {
        super(message);
    }

    public LoginFault(String message, Throwable cause)
    {
        super(message, cause);
    }
}
