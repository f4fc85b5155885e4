package com.torlavex.cs.lifecycle;

/**
 * Kind of a state, from the META_STATE of the process definition.
 */
public enum MetaState
{
    OPEN, CLOSED, IGNORE;

    /**
     * An empty or unknown value counts as OPEN.
     */
    static MetaState forName(String name)
    {
        for (MetaState m : values())
        {
            if (m.name().equalsIgnoreCase(name)) return m;
        }
        return OPEN;
    }
}
