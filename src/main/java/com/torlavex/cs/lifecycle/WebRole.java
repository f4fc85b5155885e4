package com.torlavex.cs.lifecycle;

import com.torlavex.cs.util.Named;

/**
 * A web role of the process security part.
 */
public class WebRole implements Named
{
    private final String name;

    WebRole(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
