package com.torlavex.cs.scripting;

/**
 * The user may not read the object.
 */
public class ObjectNotReadableException extends Exception
{
    public ObjectNotReadableException(String message)
    {
        super(message);
    }
}
