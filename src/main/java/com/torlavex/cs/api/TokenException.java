package com.torlavex.cs.api;

/**
 * A token could not be activated or is not valid for the operation.
 */
public class TokenException extends RuntimeException
{
    public TokenException(String message)
    {
        super(message);
    }

    public TokenException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
