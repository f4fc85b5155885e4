package com.torlavex.cs;

import com.torlavex.cs.util.LoginException;

/**
 * The database of a login or request is disabled or cannot be reached. A login failure that the
 * login code passes on unchanged.
 */
public class DatabaseUnavailableException extends LoginException
{
    private static final long serialVersionUID = 1L;

    public DatabaseUnavailableException(String message)
    {
        super(message);
    }
}
