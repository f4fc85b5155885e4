// Stand-in for the directory client library's TDSPasswordPolicyException (com.torlavex.tds.common); not the real library.
package com.torlavex.tds.common;

public class TDSPasswordPolicyException extends TDSException
{
    public TDSPasswordPolicyException(String message)
    {
        super(message);
    }

    public TDSPasswordPolicyException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
