package com.torlavex.cs.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An object of the engine with its id and attributes, as returned by the API.
 */
public class ChangeObject
{
    private final String id;
    private final Map<String, Attribute> attributes;

    public ChangeObject(String id, Map<String, Attribute> attributes)
    {
        this.id = id;
        this.attributes = Collections.unmodifiableMap(new LinkedHashMap<String, Attribute>(attributes));
    }

    public String getId()
    {
        return id;
    }

    /**
     * @return the named attribute, or null if the object does not carry it
     */
    public Attribute getAttribute(String name)
    {
        return attributes.get(name);
    }

    public Attribute[] getAttributes()
    {
        return attributes.values().toArray(new Attribute[attributes.size()]);
    }
}
