package com.torlavex.cs.lifecycle;

/**
 * A state, transition or lifecycle that the process does not define was asked for.
 */
public class UnknownPartException extends ProcessException
{
    public UnknownPartException(String message)
    {
        super(message);
    }
}
