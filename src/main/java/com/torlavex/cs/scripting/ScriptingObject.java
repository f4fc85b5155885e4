package com.torlavex.cs.scripting;

import java.util.Map;

/**
 * An object (CR, task or other) as seen by the access rules: its ACL attributes and whether
 * the current user may read and write it. Both start as allowed.
 */
public class ScriptingObject
{
    private final Map<String, Attribute> attributes;
    private final int searchHitNumber;
    private boolean readable = true;
    private boolean writable = true;

    public ScriptingObject(Map<String, Attribute> attributes)
    {
        this(attributes, -1);
    }

    public ScriptingObject(Map<String, Attribute> attributes, int searchHitNumber)
    {
        this.attributes = attributes;
        this.searchHitNumber = searchHitNumber;
    }

    /** @return the attribute, or null if the object does not carry it */
    public Attribute getAttribute(String name)
    {
        return attributes.get(name);
    }

    public int getSearchHitNumber()
    {
        return searchHitNumber;
    }

    public boolean isReadable()
    {
        return readable;
    }

    public boolean isWritable()
    {
        return writable;
    }

    void setReadable(boolean readable)
    {
        this.readable = readable;
    }

    void setWritable(boolean writable)
    {
        this.writable = writable;
    }
}
