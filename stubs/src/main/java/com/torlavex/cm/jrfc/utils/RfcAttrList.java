// Stand-in for the engine client library (com.torlavex.cm): a small working replacement, see README.md, "Stand-ins (`stubs/`)".
package com.torlavex.cm.jrfc.utils;

import com.torlavex.cm.jrfc.types.Acc_String;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The attributes of one router entry. */
public class RfcAttrList
{
    private final Map<Acc_String, Acc_String> attrs = new LinkedHashMap<Acc_String, Acc_String>();

    public RfcAttrList(Map<Acc_String, Acc_String> attrs)
    {
        this.attrs.putAll(attrs);
    }

    public List getKeys()
    {
        return new ArrayList<Acc_String>(attrs.keySet());
    }

    public Object get(Acc_String key)
    {
        return attrs.get(key);
    }

    public Acc_String getValue(Acc_String key)
    {
        return attrs.get(key);
    }

    public String toString()
    {
        return attrs.toString();
    }
}
