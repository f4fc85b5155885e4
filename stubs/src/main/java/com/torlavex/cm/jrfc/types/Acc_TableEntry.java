// Stand-in for the engine client library (com.torlavex.cm): a small working replacement, see README.md, "Stand-ins (`stubs/`)".
package com.torlavex.cm.jrfc.types;

/** One key/value row of a string table argument. */
public class Acc_TableEntry extends Acc_Object
{
    private final Acc_String key;
    private final Acc_String value;

    public Acc_TableEntry(Acc_String key, Acc_String value)
    {
        this.key = key;
        this.value = value;
    }

    public String toString()
    {
        return key + "=" + value;
    }
}
