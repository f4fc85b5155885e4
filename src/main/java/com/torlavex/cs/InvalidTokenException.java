package com.torlavex.cs;

import com.torlavex.cs.cmapi.CcmApiException;

/**
 * The session token of a request is unknown or no longer usable. The token is kept so that a
 * caller can refresh it and retry.
 */
public class InvalidTokenException extends CcmApiException
{
    private static final long serialVersionUID = 1L;

    private String invalidToken;

    public InvalidTokenException(String message, String invalidToken)
    {
        super(message);
        this.invalidToken = invalidToken;
    }

    public InvalidTokenException(String invalidToken, Throwable cause)
    {
        super(cause == null ? null : cause.getMessage(), cause);
        this.invalidToken = invalidToken;
    }

    public InvalidTokenException(Throwable cause)
    {
        super(cause == null ? null : cause.getMessage(), cause);
    }

    public String getInvalidToken()
    {
        return invalidToken;
    }
}
