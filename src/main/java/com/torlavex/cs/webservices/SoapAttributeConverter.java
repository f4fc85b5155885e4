/*
 * Converts attribute values between the web-service Attribute type and the FormAttribute and API
 * attribute types by picking a per-type factory. The factory is chosen either by a database type
 * name, looked up in one of three maps filled once in the constructor, or by a numeric web type in
 * a switch. The "string", "text" and "uptext" database types share the string factories, and
 * "date" and "time" share the date-time factories. Any type without a factory makes the call throw
 * IllegalArgumentException naming the attribute and the type.
 */
package com.torlavex.cs.webservices;

import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.webservices.types.Attribute;

import java.util.HashMap;
import java.util.Map;

class SoapAttributeConverter
{
    public static final String SCCS_ID =
        "@(#) %full_filespec: SoapAttributeConverter.java,3:java:W#2 %";

    /**
     * The three maps use the same six database type names as keys; a lookup matches only the
     * exact, case-sensitive key.
     */
    private final Map<String, ApiAttributeFactory> databaseTypeApiFactories =
        new HashMap<String, ApiAttributeFactory>();
    private final Map<String, FormAttributeFactory> databaseTypeFormFactories =
        new HashMap<String, FormAttributeFactory>();
    private final Map<String, SoapAttributeFactory> databaseTypeSoapFactories =
        new HashMap<String, SoapAttributeFactory>();

    /**
     * A new database type must be added to all three maps, or only some directions of conversion
     * will accept it.
     */
    public SoapAttributeConverter()
    {
        databaseTypeFormFactories.put("string", FormAttributeFactory.FOR_STRINGS);
        databaseTypeFormFactories.put("text", FormAttributeFactory.FOR_STRINGS);
        databaseTypeFormFactories.put("uptext", FormAttributeFactory.FOR_STRINGS);
        databaseTypeFormFactories.put("date", FormAttributeFactory.FOR_DATE_TIMES);
        databaseTypeFormFactories.put("time", FormAttributeFactory.FOR_DATE_TIMES);
        databaseTypeFormFactories.put("boolean", FormAttributeFactory.FOR_BOOLEANS);

        databaseTypeApiFactories.put("string", ApiAttributeFactory.FOR_STRINGS);
        databaseTypeApiFactories.put("text", ApiAttributeFactory.FOR_STRINGS);
        databaseTypeApiFactories.put("uptext", ApiAttributeFactory.FOR_STRINGS);
        databaseTypeApiFactories.put("date", ApiAttributeFactory.FOR_DATE_TIMES);
        databaseTypeApiFactories.put("time", ApiAttributeFactory.FOR_DATE_TIMES);
        databaseTypeApiFactories.put("boolean", ApiAttributeFactory.FOR_BOOLEANS);

        databaseTypeSoapFactories.put("string", SoapAttributeFactory.FOR_STRINGS);
        databaseTypeSoapFactories.put("text", SoapAttributeFactory.FOR_STRINGS);
        databaseTypeSoapFactories.put("uptext", SoapAttributeFactory.FOR_STRINGS);
        databaseTypeSoapFactories.put("date", SoapAttributeFactory.FOR_DATE_TIMES);
        databaseTypeSoapFactories.put("time", SoapAttributeFactory.FOR_DATE_TIMES);
        databaseTypeSoapFactories.put("boolean", SoapAttributeFactory.FOR_BOOLEANS);
    }

    /**
     * For example, "uptext" selects FOR_STRINGS, while "integer" or a null type finds no entry and
     * throws before any value is read.
     */
    public FormAttribute convertToFormAttribute(Attribute soapAttribute, String databaseType)
    {
        FormAttributeFactory factory = databaseTypeFormFactories.get(databaseType);

        if (factory == null)
        {
            throw new IllegalArgumentException(
                "The attribute '" + soapAttribute.getName() + "' is of an unknown type: " +
                databaseType + ".");
        }
        else
            return factory.createFormAttribute(soapAttribute);
    }

    /**
     * This works like the form conversion but uses the API factory map; the return type is fully
     * qualified because the simple name Attribute refers to the web-service type imported above.
     */
    public com.torlavex.cs.api.Attribute convertToApiAttribute(Attribute soapAttribute, String databaseType)
    {
        ApiAttributeFactory factory = databaseTypeApiFactories.get(databaseType);

        if (factory == null)
        {
            throw new IllegalArgumentException(
                "The attribute '" + soapAttribute.getName() + "' is of an unknown type: " +
                    databaseType + ".");
        }
        else
            return factory.createApiAttribute(soapAttribute);
    }

    /**
     * Nine web types become strings, including 71 (INTEGER), whose value is carried as text rather
     * than parsed. Type 7 becomes a boolean and 122 becomes a date-time. Any other value, such as
     * 0, throws.
     */
    public FormAttribute convertToFormAttributeByWebtype(Attribute soapAttribute, int webType)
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
                return FormAttributeFactory.FOR_STRINGS.createFormAttribute(soapAttribute);

            case 7:  // CHECK BOX
                return FormAttributeFactory.FOR_BOOLEANS.createFormAttribute(soapAttribute);
            case 122: // DATE
                return FormAttributeFactory.FOR_DATE_TIMES.createFormAttribute(soapAttribute);
            default:
                throw new IllegalArgumentException(
                    "The attribute '" + soapAttribute.getName() + "' is of an unknown web-type: " +
                        webType + ".");
        }
    }

    /**
     * This is the reverse of convertToFormAttribute, with the same keys, so an unknown or null
     * database type fails the same way.
     */
    public Attribute convertToSoapAttribute(FormAttribute formAttribute, String databaseType)
    {
        SoapAttributeFactory factory = databaseTypeSoapFactories.get(databaseType);

        if (factory == null)
        {
            throw new IllegalArgumentException(
                "The attribute '" + formAttribute.getName() + "' is of an unknown type: " +
                    databaseType + ".");
        }
        else
        {
            return factory.createSoapAttribute(formAttribute);
        }
    }

    /**
     * The switch must list the same web types as convertToFormAttributeByWebtype, so that a value
     * converted to a form attribute can be converted back.
     */
    public Attribute convertToSoapAttributeByWebtype(FormAttribute formAttribute, int webType)
    {
        Attribute soapAttribute = new Attribute();
        soapAttribute.setName(formAttribute.getName());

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
                return SoapAttributeFactory.FOR_STRINGS.createSoapAttribute(formAttribute);

            case 7:  // CHECK BOX
                return SoapAttributeFactory.FOR_BOOLEANS.createSoapAttribute(formAttribute);
            case 122: // DATE
                return SoapAttributeFactory.FOR_DATE_TIMES.createSoapAttribute(formAttribute);
            default:
                throw new IllegalArgumentException(
                    "The attribute '" + soapAttribute.getName() + "' is of an unknown web type ID: " +
                        webType + ".");
        }
    }
}
