package com.torlavex.cs.scripting;

/**
 * A script failed while it ran.
 */
public class ScriptException extends RuntimeException
{
    public ScriptException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
