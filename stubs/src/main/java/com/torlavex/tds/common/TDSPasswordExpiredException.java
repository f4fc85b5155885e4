// Stand-in for the directory client library's TDSPasswordExpiredException (com.torlavex.tds.common); not the real library.
package com.torlavex.tds.common;

public class TDSPasswordExpiredException extends TDSException
{
    public TDSPasswordExpiredException(String message)
    {
        super(message);
    }

    public TDSPasswordExpiredException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
