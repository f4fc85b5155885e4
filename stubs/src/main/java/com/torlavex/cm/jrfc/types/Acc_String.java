// Stand-in for the engine client library (com.torlavex.cm): a small working replacement, see README.md, "Stand-ins (`stubs/`)".
package com.torlavex.cm.jrfc.types;

public class Acc_String extends Acc_Object
{
    private final String value;

    public Acc_String(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }

    public boolean equals(Object o)
    {
        return o instanceof Acc_String && String.valueOf(value).equals(String.valueOf(((Acc_String) o).value));
    }

    public int hashCode()
    {
        return String.valueOf(value).hashCode();
    }

    public String toString()
    {
        return value;
    }
}
