// Stand-in for the engine client library (com.torlavex.cm): a small working replacement, see README.md, "Stand-ins (`stubs/`)".
package com.torlavex.cm.objectapi.update;

import com.torlavex.cm.engine.Engine;
import com.torlavex.cm.errorapi.CcmException;
import com.torlavex.cm.objectapi.ClientSessionContext;
import com.torlavex.cm.objectapi.CmObject;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/** Object API release lookups. */
public class ReleaseUtils
{
    /** @param attributes ignored: all attributes are read */
    public Release getReleaseForReleaseName(ClientSessionContext context, String name, Collection attributes)
        throws CcmException
    {
        List<Map<String, String>> found = Engine.find(context.getDatabase(),
            "cvtype='releasedef' and name='" + name.replace("'", "\\'") + "'");
        return found.isEmpty() ? null : new Release(CmObject.attributes(found.get(0)));
    }
}
