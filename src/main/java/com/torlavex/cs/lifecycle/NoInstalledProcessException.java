package com.torlavex.cs.lifecycle;

/**
 * The process was asked for while none is loaded.
 */
public class NoInstalledProcessException extends ProcessException
{
    public NoInstalledProcessException(String message)
    {
        super(message);
    }
}
