package com.torlavex.cs.api;

/**
 * An id does not name an existing object.
 */
public class IdException extends Exception
{
    public IdException(String message)
    {
        super(message);
    }
}
