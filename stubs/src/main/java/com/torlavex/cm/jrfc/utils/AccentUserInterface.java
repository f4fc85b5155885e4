// Stand-in for the engine client library (com.torlavex.cm): a small working replacement, see README.md, "Stand-ins (`stubs/`)".
package com.torlavex.cm.jrfc.utils;

import com.torlavex.cm.engine.Engine;
import com.torlavex.cm.errorapi.CcmException;
import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.jrfc.RFC_Address;
import com.torlavex.cm.jrfc.RFC_Argument;
import com.torlavex.cm.jrfc.types.Acc_Object;
import com.torlavex.cm.jrfc.types.RFCType;

/** The connection to one started engine session; calls the session's engine functions. */
public class AccentUserInterface
{
    private final RFC_Address address;
    private final int session;

    public AccentUserInterface(RFC_Address address) throws CcmException
    {
        this.address = address;
        String a = address.toString();
        try
        {
            session = Integer.parseInt(a.substring(a.lastIndexOf('/') + 1));
        }
        catch (NumberFormatException e)
        {
            throw new CcmException("Not an engine session address: " + a, e);
        }
        if (!Engine.isOpen(session))
        {
            throw new CcmException("No engine session at " + a);
        }
    }

    /** Starts an engine session on the database path through the host's start daemon. */
    public static RFC_Address startEsdSession(String host, int port, String database, String user, char[] password)
        throws CcmException
    {
        return new RFC_Address("SUCCESS" + host + ":" + port + "/" + Engine.open(database));
    }

    public <T extends Acc_Object> T uiCall(String module, String fn, RFC_Argument[] args, RFCType<T> type)
        throws CcmIOException
    {
        return type.fromReply(Engine.call(session, module, fn, args));
    }

    public void close()
    {
        Engine.close(session);
    }

    public String toString()
    {
        return address.toString();
    }
}
