// Stand-in for the engine client library (com.torlavex.cm): a small working replacement, see README.md, "Stand-ins (`stubs/`)".
package com.torlavex.cm.jrfc.types;

/** An engine object, named by its cvid. */
public class CV extends Acc_Object
{
    private static final RFCType<CV> RFC_TYPE = new RFCType<CV>(CV.class);

    private final int cvid;

    public CV(int cvid)
    {
        this.cvid = cvid;
    }

    public static RFCType<CV> getRfcType()
    {
        return RFC_TYPE;
    }

    public int getCvid()
    {
        return cvid;
    }

    public boolean equals(Object o)
    {
        return o instanceof CV && ((CV) o).cvid == cvid;
    }

    public int hashCode()
    {
        return cvid;
    }

    public String toString()
    {
        return String.valueOf(cvid);
    }
}
