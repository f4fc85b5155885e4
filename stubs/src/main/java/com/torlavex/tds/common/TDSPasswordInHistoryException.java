// Stand-in for the directory client library's TDSPasswordInHistoryException (com.torlavex.tds.common); not the real library.
package com.torlavex.tds.common;

public class TDSPasswordInHistoryException extends TDSException
{
    public TDSPasswordInHistoryException(String message)
    {
        super(message);
    }

    public TDSPasswordInHistoryException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
