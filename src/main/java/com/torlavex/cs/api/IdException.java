package com.torlavex.cs.api;

/**
 * An id does not name an existing object.
 */
public class IdException extends ModifyException
{
    public IdException(String message)
    {
        super(message);
    }
}
