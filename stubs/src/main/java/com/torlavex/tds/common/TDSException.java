// Stand-in for the directory client library's base exception (com.torlavex.tds.common); not the real library.
package com.torlavex.tds.common;

public class TDSException extends Exception
{
    public TDSException(String message)
    {
        super(message);
    }

    public TDSException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
