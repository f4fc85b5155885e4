// Stand-in for the engine client library (com.torlavex.cm): a small working replacement, see README.md, "Stand-ins (`stubs/`)".
package com.torlavex.cm.jrfc.types;

import java.util.Arrays;

public class Acc_StringArray extends Acc_Object
{
    public static final RFCType<Acc_StringArray> RFC_TYPE = new RFCType<Acc_StringArray>(Acc_StringArray.class);

    private final String[] value;

    public Acc_StringArray(String[] value)
    {
        this.value = value;
    }

    public String[] getValue()
    {
        return value;
    }

    public String toString()
    {
        return Arrays.toString(value);
    }
}
