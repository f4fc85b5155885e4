// Stand-in for the engine client library (com.torlavex.cm): a small working replacement, see README.md, "Stand-ins (`stubs/`)".
package com.torlavex.cm.objectapi.update;

import com.torlavex.cm.objectapi.ClientSessionContext;
import com.torlavex.cm.objectapi.ControlledObject;
import com.torlavex.cm.objectapi.helper.Attribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/** A release definition (engine object cvtype='releasedef'); its prep purposes are in attribute prep_purposes. */
public class Release extends ControlledObject
{
    Release(Map<String, Attribute> attributes)
    {
        super(attributes);
    }

    public Collection<Purpose> getPrepPurposes(ClientSessionContext context)
    {
        List<Purpose> purposes = new ArrayList<Purpose>();
        Attribute a = getCachedAttributes().get("prep_purposes");
        if (a != null)
        {
            for (String name : String.valueOf(a.getValue()).trim().split("\\s+"))
            {
                if (name.length() > 0)
                {
                    purposes.add(new Purpose(name));
                }
            }
        }
        return purposes;
    }
}
