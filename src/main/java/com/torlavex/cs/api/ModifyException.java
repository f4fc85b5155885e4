package com.torlavex.cs.api;

/**
 * A change request, task or object could not be modified.
 */
public class ModifyException extends RuntimeException
{
    public ModifyException(String message)
    {
        super(message);
    }

    public ModifyException(Throwable cause)
    {
        super(cause.getMessage(), cause);
    }

    public ModifyException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
