package com.torlavex.cs.api;

/**
 * A query has a syntax error.
 */
public class SyntaxException extends Exception
{
    public SyntaxException(String message)
    {
        super(message);
    }
}
