// Stand-in for the engine client library (com.torlavex.cm): a small working replacement, see README.md, "Stand-ins (`stubs/`)".
package com.torlavex.cm.jrfc.types;

public class Acc_Integer extends Acc_Object
{
    private final int value;

    public Acc_Integer(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    public String toString()
    {
        return String.valueOf(value);
    }
}
