// Stand-in for the engine client library (com.torlavex.cm): a small working replacement, see README.md, "Stand-ins (`stubs/`)".
package com.torlavex.cm.jrfc.types;

/** The reply of an engine function that returns nothing. */
public class Acc_Void extends Acc_Object
{
    private static final RFCType<Acc_Void> RFC_TYPE = new RFCType<Acc_Void>(Acc_Void.class);

    public static RFCType<Acc_Void> getRfcType()
    {
        return RFC_TYPE;
    }

    public String toString()
    {
        return "void";
    }
}
