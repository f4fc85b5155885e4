package com.torlavex.cs.acl;

import com.torlavex.cs.scripting.Attribute;

import java.util.Collections;
import java.util.List;

/**
 * One rule of an ACL file: for objects whose attributes have the given values (all objects when
 * there are none), it grants or denies read and/or write to the listed groups.
 */
public class Rule
{
    private final List<Attribute> attributes;
    private final List<String> groups;
    private final boolean granting;
    private final boolean read;
    private final boolean write;

    public Rule(List<Attribute> attributes, List<String> groups, boolean granting, boolean read, boolean write)
    {
        this.attributes = Collections.unmodifiableList(attributes);
        this.groups = Collections.unmodifiableList(groups);
        this.granting = granting;
        this.read = read;
        this.write = write;
    }

    public List<Attribute> getAttributes()
    {
        return attributes;
    }

    public List<String> getGroups()
    {
        return groups;
    }

    public boolean isGranting()
    {
        return granting;
    }

    public boolean readable()
    {
        return read;
    }

    public boolean writable()
    {
        return write;
    }
}
