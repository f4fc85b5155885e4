// Stand-in for the engine client library (com.torlavex.cm): a small working replacement, see README.md, "Stand-ins (`stubs/`)".
package com.torlavex.cm.objectapi.database;

import com.torlavex.cm.engine.Engine;
import com.torlavex.cm.errorapi.CcmException;
import com.torlavex.cm.objectapi.ClientSessionContext;

/** Object API database facts. */
public class DatabaseUtils
{
    /** The engine's object registrar runs in this process: its address names the engine path. */
    public String getObjectRegistrarAddress(ClientSessionContext context) throws CcmException
    {
        return "localhost:0/objreg" + Engine.enginePath(context.getDatabase());
    }

    public String getEnginePath(ClientSessionContext context) throws CcmException
    {
        return Engine.enginePath(context.getDatabase());
    }
}
