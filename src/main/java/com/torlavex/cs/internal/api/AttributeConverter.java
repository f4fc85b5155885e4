package com.torlavex.cs.internal.api;

import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.api.Attribute;

/**
 * Converts attributes between the form type and the API type. The value kind is chosen either by
 * the database type name or by a numeric web type, with the same tables as the SOAP converter:
 * "string", "text" and "uptext" are strings, "date" and "time" dates, "boolean" booleans. A
 * boolean is "TRUE" or "FALSE" in a form.
 */
public class AttributeConverter
{
    private enum Kind
    {
        STRING, BOOLEAN, DATE
    }

    private static Kind kindOfType(String name, String databaseType)
    {
        if ("string".equals(databaseType) || "text".equals(databaseType) || "uptext".equals(databaseType))
            return Kind.STRING;
        if ("date".equals(databaseType) || "time".equals(databaseType))
            return Kind.DATE;
        if ("boolean".equals(databaseType))
            return Kind.BOOLEAN;
        throw new IllegalArgumentException("The attribute '" + name + "' is of an unknown type: " + databaseType + ".");
    }

    private static Kind kindOfWebtype(String name, int webType)
    {
        switch (webType)
        {
            case 6:  // LISTBOX
            case 11: // TEXT
            case 12: // TEXT AREA
            case 71: // INTEGER
            case 157: // LONG TEXT
            case 172: // READ ONLY TEXT
            case 173: // REQUIRED TEXT
            case 306: // AUTOFILL LISTBOX
            case 336: // REQUIRED LISTBOX
                return Kind.STRING;
            case 7:  // CHECK BOX
                return Kind.BOOLEAN;
            case 122: // DATE
                return Kind.DATE;
            default:
                throw new IllegalArgumentException("The attribute '" + name + "' is of an unknown web-type: " + webType + ".");
        }
    }

    private static Attribute toAttribute(FormAttribute formAttribute, Kind kind)
    {
        Attribute attribute = new Attribute(formAttribute.getName());
        switch (kind)
        {
            case DATE:
                attribute.setDateValue(formAttribute.getDate());
                break;
            case BOOLEAN:
                String value = formAttribute.getValue();
                attribute.setBooleanValue(value == null || value.length() == 0 ? null : Boolean.valueOf("TRUE".equalsIgnoreCase(value)));
                break;
            default:
                attribute.setStringValue(formAttribute.getValue());
        }
        return attribute;
    }

    private static FormAttribute toFormAttribute(Attribute attribute, Kind kind)
    {
        switch (kind)
        {
            case DATE:
                return new FormAttribute(attribute.getName(), attribute.getDateValue());
            case BOOLEAN:
                Boolean value = attribute.getBooleanValue();
                return new FormAttribute(attribute.getName(), value == null ? "" : (value.booleanValue() ? "TRUE" : "FALSE"), true);
            default:
                return new FormAttribute(attribute.getName(), attribute.getStringValue(), true);
        }
    }

    public Attribute convertToAttribute(FormAttribute formAttribute, String databaseType)
    {
        return toAttribute(formAttribute, kindOfType(formAttribute.getName(), databaseType));
    }

    public Attribute convertToAttributeByWebtype(FormAttribute formAttribute, int webType)
    {
        return toAttribute(formAttribute, kindOfWebtype(formAttribute.getName(), webType));
    }

    public FormAttribute convertToFormAttribute(Attribute attribute, String databaseType)
    {
        return toFormAttribute(attribute, kindOfType(attribute.getName(), databaseType));
    }

    public FormAttribute convertToFormAttributeByWebtype(Attribute attribute, int webType)
    {
        return toFormAttribute(attribute, kindOfWebtype(attribute.getName(), webType));
    }
}
