package com.torlavex.cs.api;

import java.util.Date;

/**
 * A named attribute value as seen by the trigger and web service APIs. It holds one string,
 * boolean or date value; the last setter called decides the type.
 */
public class Attribute
{
    /**
     * Kind of value held.
     */
    public enum Type { STRING, BOOLEAN, DATE }

    private String name;
    private Type type = Type.STRING;
    private String stringValue;
    private Boolean booleanValue;
    private Date dateValue;

    public Attribute()
    {
    }

    public Attribute(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public Type getType()
    {
        return type;
    }

    /**
     * @return true if a value of the attribute's type is set; an empty string counts as no value.
     */
    public boolean hasValue()
    {
        switch (type)
        {
            case BOOLEAN: return booleanValue != null;
            case DATE: return dateValue != null;
            default: return stringValue != null && stringValue.length() > 0;
        }
    }

    /**
     * @return the value as text whatever its type, or null if none is set
     */
    public String getValue()
    {
        switch (type)
        {
            case BOOLEAN: return booleanValue == null ? null : booleanValue.toString();
            case DATE: return dateValue == null ? null : Long.toString(dateValue.getTime());
            default: return stringValue;
        }
    }

    public String getStringValue()
    {
        return type == Type.STRING ? stringValue : null;
    }

    public void setStringValue(String value)
    {
        this.type = Type.STRING;
        this.stringValue = value;
    }

    public Boolean getBooleanValue()
    {
        return type == Type.BOOLEAN ? booleanValue : null;
    }

    public void setBooleanValue(Boolean value)
    {
        this.type = Type.BOOLEAN;
        this.booleanValue = value;
    }

    public Date getDateValue()
    {
        return type == Type.DATE ? dateValue : null;
    }

    public void setDateValue(Date value)
    {
        this.type = Type.DATE;
        this.dateValue = value;
    }

    @Override
    public String toString()
    {
        return name + "=" + getValue();
    }
}
