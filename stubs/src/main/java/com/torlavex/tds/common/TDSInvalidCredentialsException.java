// Stand-in for the directory client library's TDSInvalidCredentialsException (com.torlavex.tds.common); not the real library.
package com.torlavex.tds.common;

public class TDSInvalidCredentialsException extends TDSException
{
    public TDSInvalidCredentialsException(String message)
    {
        super(message);
    }

    public TDSInvalidCredentialsException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
