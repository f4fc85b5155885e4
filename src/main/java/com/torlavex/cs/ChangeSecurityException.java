package com.torlavex.cs;

/**
 * The user's access control (read or write security) refuses the operation on a change request.
 */
public class ChangeSecurityException extends ChangeRuntimeException
{
    private static final long serialVersionUID = 1L;

    public ChangeSecurityException(String message)
    {
        super(message);
    }
}
