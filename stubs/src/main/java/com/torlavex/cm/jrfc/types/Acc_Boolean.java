// Stand-in for the engine client library (com.torlavex.cm): a small working replacement, see README.md, "Stand-ins (`stubs/`)".
package com.torlavex.cm.jrfc.types;

public class Acc_Boolean extends Acc_Object
{
    private final boolean value;

    public Acc_Boolean(boolean value)
    {
        this.value = value;
    }

    public boolean getValue()
    {
        return value;
    }

    public String toString()
    {
        return String.valueOf(value);
    }
}
