// Stand-in for the engine client library (com.torlavex.cm): a small working replacement, see README.md, "Stand-ins (`stubs/`)".
package com.torlavex.cm.jrfc.objreg;

import java.util.Arrays;

/** An object event sent through the object registrar: which attributes of which object changed. */
public class JEvent
{
    public final String database;
    public final int cvid;
    public final String[] attributes;

    public JEvent()
    {
        this(null, 0, new String[0]);
    }

    public JEvent(String database, int cvid, String[] attributes)
    {
        this.database = database;
        this.cvid = cvid;
        this.attributes = attributes;
    }

    @Override
    public String toString()
    {
        return database + "/" + cvid + " " + Arrays.asList(attributes);
    }
}
