package com.torlavex.cs.lifecycle;

/**
 * One attribute of a process form and how the form treats it.
 */
public class AttributeFormat
{
    /**
     * How a form field is treated.
     */
    public enum Constraint { REQUIRED, OPTIONAL, READ_ONLY }

    private final String attributeName;
    private final Constraint constraint;

    AttributeFormat(String attributeName, Constraint constraint)
    {
        this.attributeName = attributeName;
        this.constraint = constraint;
    }

    public String getAttributeName()
    {
        return attributeName;
    }
}
