// Stand-in for the engine client library (com.torlavex.cm): a small working replacement, see README.md, "Stand-ins (`stubs/`)".
package com.torlavex.cm.objectapi;

import com.torlavex.cm.errorapi.CcmException;

/** The object API could not reach the engine. */
public class ServerCommunicationException extends CcmException
{
    public ServerCommunicationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
