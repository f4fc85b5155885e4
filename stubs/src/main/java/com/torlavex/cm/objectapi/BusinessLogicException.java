// Stand-in for the engine client library (com.torlavex.cm): a small working replacement, see README.md, "Stand-ins (`stubs/`)".
package com.torlavex.cm.objectapi;

import com.torlavex.cm.errorapi.CcmException;

/** The object API refused an operation. */
public class BusinessLogicException extends CcmException
{
    public BusinessLogicException(String message)
    {
        super(message);
    }
}
