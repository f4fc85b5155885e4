// Stand-in for the engine client library (com.torlavex.cm): a small working replacement, see README.md, "Stand-ins (`stubs/`)".
package com.torlavex.cm.jrfc.utils;

import com.torlavex.cm.jrfc.types.Acc_Object;
import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cm.jrfc.types.RFCType;

import java.util.Arrays;

public class CVArray extends Acc_Object
{
    public static final RFCType<CVArray> RFC_TYPE = new RFCType<CVArray>(CVArray.class);

    private final CV[] value;

    public CVArray(CV[] value)
    {
        this.value = value;
    }

    public CV[] getValue()
    {
        return value;
    }

    public String toString()
    {
        return Arrays.toString(value);
    }
}
