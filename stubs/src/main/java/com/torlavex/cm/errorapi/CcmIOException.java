// Stand-in for the engine client library (com.torlavex.cm): a small working replacement, see README.md, "Stand-ins (`stubs/`)".
package com.torlavex.cm.errorapi;

/** The connection to the engine session failed or the session is gone. */
public class CcmIOException extends CcmException
{
    public CcmIOException()
    {
        super("The engine session is not available.");
    }

    public CcmIOException(String message)
    {
        super(message);
    }
}
