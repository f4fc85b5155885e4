// Stand-in for the directory client library's TDSPasswordLockOutException (com.torlavex.tds.common); not the real library.
package com.torlavex.tds.common;

public class TDSPasswordLockOutException extends TDSException
{
    public TDSPasswordLockOutException(String message)
    {
        super(message);
    }

    public TDSPasswordLockOutException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
