// Stand-in for the engine client library (com.torlavex.cm): a small working replacement, see README.md, "Stand-ins (`stubs/`)".
package com.torlavex.cm.jrfc.utils;

import com.torlavex.cm.jrfc.types.Acc_Object;
import com.torlavex.cm.jrfc.types.Acc_TableEntry;

import java.util.ArrayList;
import java.util.List;

/** A string to string table argument. */
public class JStrStrTbl extends Acc_Object
{
    private List<Acc_TableEntry> contents = new ArrayList<Acc_TableEntry>();

    public void setContents(List<Acc_TableEntry> contents)
    {
        this.contents = contents;
    }

    public String toString()
    {
        return contents.toString();
    }
}
