// Stand-in for the engine client library (com.torlavex.cm): a small working replacement, see README.md, "Stand-ins (`stubs/`)".
package com.torlavex.cm.objectapi.helper;

/** One attribute value of an object read through the object API. */
public class Attribute
{
    private final Object value;

    public Attribute(Object value)
    {
        this.value = value;
    }

    public Object getValue()
    {
        return value;
    }

    public String toString()
    {
        return String.valueOf(value);
    }
}
