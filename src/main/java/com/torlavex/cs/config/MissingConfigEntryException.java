package com.torlavex.cs.config;

/**
 * A configuration entry (listbox, list, query or report) that is named but not configured.
 */
public class MissingConfigEntryException extends Exception
{
    private static final long serialVersionUID = 1L;

    public MissingConfigEntryException(String message)
    {
        super(message);
    }
}
