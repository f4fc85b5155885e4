package com.torlavex.cs.scripting;

/**
 * A name and a text value, as used by ACL rules and the objects they are checked against.
 */
public class Attribute
{
    private final String name;
    private final String value;

    public Attribute(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }
}
