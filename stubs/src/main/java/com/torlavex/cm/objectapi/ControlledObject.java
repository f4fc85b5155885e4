// Stand-in for the engine client library (com.torlavex.cm): a small working replacement, see README.md, "Stand-ins (`stubs/`)".
package com.torlavex.cm.objectapi;

import com.torlavex.cm.objectapi.helper.Attribute;

import java.util.Map;

/** An engine object read through the object API. */
public class ControlledObject extends CmObject
{
    public ControlledObject(Map<String, Attribute> attributes)
    {
        super(attributes);
    }
}
