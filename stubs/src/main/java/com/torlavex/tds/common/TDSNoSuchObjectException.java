// Stand-in for the directory client library's TDSNoSuchObjectException (com.torlavex.tds.common); not the real library.
package com.torlavex.tds.common;

public class TDSNoSuchObjectException extends TDSException
{
    public TDSNoSuchObjectException(String message)
    {
        super(message);
    }

    public TDSNoSuchObjectException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
