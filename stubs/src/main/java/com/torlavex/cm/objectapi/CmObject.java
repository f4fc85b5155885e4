// Stand-in for the engine client library (com.torlavex.cm): a small working replacement, see README.md, "Stand-ins (`stubs/`)".
package com.torlavex.cm.objectapi;

import com.torlavex.cm.engine.Engine;
import com.torlavex.cm.objectapi.helper.Attribute;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;

/** An engine object with the attributes read for it. */
public class CmObject
{
    private final Map<String, Attribute> attributes;

    protected CmObject(Map<String, Attribute> attributes)
    {
        this.attributes = attributes;
    }

    public Map<String, Attribute> getCachedAttributes()
    {
        return attributes;
    }

    /** Attributes of an engine object; *_time values become Dates. */
    public static Map<String, Attribute> attributes(Map<String, String> raw)
    {
        Map<String, Attribute> m = new LinkedHashMap<String, Attribute>();
        for (Map.Entry<String, String> e : raw.entrySet())
        {
            Object v = e.getValue();
            if (e.getKey().endsWith("_time"))
            {
                try
                {
                    v = new SimpleDateFormat(Engine.DATE_FORMAT).parse(e.getValue());
                }
                catch (ParseException x)
                {
                    // keep the text
                }
            }
            m.put(e.getKey(), new Attribute(v));
        }
        return m;
    }
}
