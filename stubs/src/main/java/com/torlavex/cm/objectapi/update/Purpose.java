// Stand-in for the engine client library (com.torlavex.cm): a small working replacement, see README.md, "Stand-ins (`stubs/`)".
package com.torlavex.cm.objectapi.update;

/** A process purpose of a release. */
public class Purpose
{
    private final String name;

    Purpose(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
