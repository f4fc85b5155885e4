// Stand-in for the engine client library (com.torlavex.cm): a small working replacement, see README.md, "Stand-ins (`stubs/`)".
package com.torlavex.cm.jrfc.objreg;

import com.torlavex.cm.errorapi.CcmException;
import com.torlavex.cm.jrfc.RFC_Address;
import com.torlavex.cm.jrfc.RFC_ConnectionCallback;
import com.torlavex.cm.jrfc.types.Acc_String;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A client of the object registrar of one engine: events it reports reach the listeners of the
 * other registrars of the same engine path (in this process).
 */
public class CcmObjectRegistrar
{
    private static final Map<String, List<CcmObjectRegistrar>> byEngine = new HashMap<String, List<CcmObjectRegistrar>>();

    private final String enginePath;
    private final CcmObjectListener listener;

    public CcmObjectRegistrar(RFC_Address address, Acc_String enginePath, CcmObjectListener listener,
                              RFC_ConnectionCallback callback) throws CcmException
    {
        if (enginePath.getValue() == null)
        {
            throw new CcmException("No engine path for the object registrar at " + address);
        }
        this.enginePath = enginePath.getValue();
        this.listener = listener;
        synchronized (byEngine)
        {
            List<CcmObjectRegistrar> list = byEngine.get(this.enginePath);
            if (list == null)
            {
                list = new ArrayList<CcmObjectRegistrar>();
                byEngine.put(this.enginePath, list);
            }
            list.add(this);
        }
    }

    public void reportEvents(String database, String cluster, JEvent[] events) throws CcmException
    {
        if (events.length == 0)
        {
            return;
        }
        List<CcmObjectRegistrar> others;
        synchronized (byEngine)
        {
            others = new ArrayList<CcmObjectRegistrar>(byEngine.get(enginePath));
        }
        for (CcmObjectRegistrar r : others)
        {
            if (r != this)
            {
                r.listener.reportObjectEvents(events);
            }
        }
    }
}
