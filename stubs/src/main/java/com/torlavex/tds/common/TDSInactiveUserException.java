// Stand-in for the directory client library's TDSInactiveUserException (com.torlavex.tds.common); not the real library.
package com.torlavex.tds.common;

public class TDSInactiveUserException extends TDSException
{
    public TDSInactiveUserException(String message)
    {
        super(message);
    }

    public TDSInactiveUserException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
