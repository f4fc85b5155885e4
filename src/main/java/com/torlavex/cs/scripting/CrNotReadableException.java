package com.torlavex.cs.scripting;

/**
 * The user may not read the change request.
 */
public class CrNotReadableException extends Exception
{
    public CrNotReadableException(String message)
    {
        super(message);
    }
}
