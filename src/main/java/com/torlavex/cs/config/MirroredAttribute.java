package com.torlavex.cs.config;

/**
 * A [MIRRORED_ATTRIBUTE] entry of pt.cfg: an attribute shown under NAME whose value is the
 * ATTRIBUTE of the objects that QRY_STRING finds, joined by DELIMITER. TYPE names the kind of
 * object queried: problem (change requests), task or object.
 */
public class MirroredAttribute implements Comparable<MirroredAttribute>
{
    private final String name;
    private final String attribute;
    private final String type;
    private final String delimiter;
    private final String queryString;

    public MirroredAttribute(String name, String attribute, String type, String delimiter, String queryString)
    {
        this.name = name;
        this.attribute = attribute;
        this.type = type;
        this.delimiter = delimiter;
        this.queryString = queryString;
    }

    public String getName()
    {
        return name;
    }

    public String getAttribute()
    {
        return attribute;
    }

    public String getType()
    {
        return type;
    }

    public String getDelimiter()
    {
        return delimiter;
    }

    public String getQueryString()
    {
        return queryString;
    }

    public boolean isForChangeRequests()
    {
        return "problem".equalsIgnoreCase(type);
    }

    public boolean isForTasks()
    {
        return "task".equalsIgnoreCase(type);
    }

    public boolean isForObjects()
    {
        return "object".equalsIgnoreCase(type);
    }

    /**
     * Sorted by name.
     */
    public int compareTo(MirroredAttribute other)
    {
        return String.valueOf(name).compareTo(String.valueOf(other.name));
    }
}
