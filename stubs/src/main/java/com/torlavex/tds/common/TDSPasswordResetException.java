// Stand-in for the directory client library's TDSPasswordResetException (com.torlavex.tds.common); not the real library.
package com.torlavex.tds.common;

public class TDSPasswordResetException extends TDSException
{
    public TDSPasswordResetException(String message)
    {
        super(message);
    }

    public TDSPasswordResetException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
