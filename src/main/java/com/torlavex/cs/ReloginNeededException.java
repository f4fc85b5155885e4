package com.torlavex.cs;

/**
 * The token is not valid for the database the request names: the user must log in again, with
 * the given role.
 */
public class ReloginNeededException extends InvalidTokenException
{
    private static final long serialVersionUID = 1L;

    private final String role;

    public ReloginNeededException(Throwable cause, String role)
    {
        super(cause);
        this.role = role;
    }

    public String getRole()
    {
        return role;
    }
}
