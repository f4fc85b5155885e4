/*
 * Holds a read-only copy of a lifecycle attribute definition's name, type, web type, alias and
 * description, so scripts and triggers get the values without holding the lifecycle object.
 */
package com.torlavex.cs.api;

/**
 * The definition of a process attribute as given to scripts and triggers.
 */
public class AttributeDefinition
{
    private final String name;
    private final String type;
    private final String webType;
    private final String alias;
    private final String description;

    /**
     * Private, so instances come only from fromLifecycleDefinition.
     */
    private AttributeDefinition(String name, String type, String webType, String alias, String description)
    {
        this.name = name;
        this.type = type;
        this.webType = webType;
        this.alias = alias;
        this.description = description;
    }

    /**
     * Reads the five values once; later changes to the lifecycle definition do not reach this
     * copy.
     */
    public static AttributeDefinition fromLifecycleDefinition(com.torlavex.cs.lifecycle.AttributeDefinition def)
    {
        return new AttributeDefinition(def.getName(), def.getType(), def.getWebType(), def.getAlias(), def.getDescription());
    }

    public String getName()
    {
        return name;
    }

    public String getType()
    {
        return type;
    }

    public String getWebType()
    {
        return webType;
    }

    public String getAlias()
    {
        return alias;
    }

    public String getDescription()
    {
        return description;
    }
}
