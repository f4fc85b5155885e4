// Stand-in for the engine client library (com.torlavex.cm): a small working replacement, see README.md, "Stand-ins (`stubs/`)".
package com.torlavex.cm.objectapi.update;

import com.torlavex.cm.engine.Engine;
import com.torlavex.cm.objectapi.ClientSessionContext;
import com.torlavex.cm.objectapi.CmObject;
import com.torlavex.cm.objectapi.ControlledObject;
import com.torlavex.cm.objectapi.ServerCommunicationException;
import com.torlavex.cm.objectapi.helper.Attribute;
import com.torlavex.cm.errorapi.CcmException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Object API baseline lookups: baselines are engine objects cvtype='baseline' with attribute release. */
public class BaselineUtils
{
    public List<ControlledObject> getBaselinesForRelease(ClientSessionContext context, String release, List<String> attributes)
        throws ServerCommunicationException
    {
        List<ControlledObject> baselines = new ArrayList<ControlledObject>();
        try
        {
            for (Map<String, String> raw : Engine.find(context.getDatabase(),
                "cvtype='baseline' and release='" + release.replace("'", "\\'") + "'"))
            {
                Map<String, Attribute> all = CmObject.attributes(raw);
                Map<String, Attribute> wanted = new LinkedHashMap<String, Attribute>();
                for (String a : attributes)
                {
                    wanted.put(a, all.containsKey(a) ? all.get(a) : new Attribute(""));
                }
                baselines.add(new ControlledObject(wanted));
            }
        }
        catch (CcmException e)
        {
            throw new ServerCommunicationException(e.getMessage(), e);
        }
        return baselines;
    }
}
