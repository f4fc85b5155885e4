package com.torlavex.cs.lifecycle;

/**
 * Unchecked error for a bad or unknown part of the CR process definition.
 */
public class ProcessException extends RuntimeException
{
    public ProcessException(String message)
    {
        super(message);
    }

    public ProcessException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
