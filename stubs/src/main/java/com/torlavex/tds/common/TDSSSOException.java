// Stand-in for the directory client library's TDSSSOException (com.torlavex.tds.common); not the real library.
package com.torlavex.tds.common;

public class TDSSSOException extends TDSException
{
    public TDSSSOException(String message)
    {
        super(message);
    }

    public TDSSSOException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
