package com.torlavex.cs.api;

/**
 * A change request or task could not be created.
 */
public class CreateException extends Exception
{
    public CreateException(String message)
    {
        super(message);
    }
}
