package com.torlavex.cs.scripting;

/**
 * The language of a script is not registered with the scripting manager.
 */
public class UnsupportedLanguageException extends Exception
{
    public UnsupportedLanguageException(String message)
    {
        super(message);
    }
}
