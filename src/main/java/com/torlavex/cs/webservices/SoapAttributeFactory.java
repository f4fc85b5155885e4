/*
 * Three shared, stateless factories build a web-service Attribute from a FormAttribute. Each one
 * copies the name and sets a single typed value: a string, a date-time or a boolean.
 * SoapAttributeConverter picks which factory to use from the database type or the web type.
 */
package com.torlavex.cs.webservices;

import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.webservices.types.Attribute;

interface SoapAttributeFactory
{
    public static final String SCCS_ID =
        "@(#) %full_filespec: SoapAttributeFactory.java,2:java:W#2 %";

    public abstract Attribute createSoapAttribute(FormAttribute src);

    // ======================= Factories for STRINGS ===============================================
    SoapAttributeFactory FOR_STRINGS = new SoapAttributeFactory()
    {
        @Override
        public Attribute createSoapAttribute(FormAttribute from)
        {
            String value;
            String name = from.getName();

            // Only the attribute named exactly "transition_log" is cleaned; every other string
            // value is copied unchanged. A null value under that name would throw
            // NullPointerException in replaceAll.
            if (name.equals("transition_log"))
                value = stripControlChars(from.getValue());
            else
                value = from.getValue();

            Attribute to = new Attribute();
            to.setName(name);
            to.setStringValue(value);

            return to;
        }

        private String stripControlChars(String value)
        {
            value = value.replaceAll("\u001C|\u001E|\u001D", "\n");
            return value;
        }
    };

    // ======================= Factories for DATE_TIMES ================================
    SoapAttributeFactory FOR_DATE_TIMES = new SoapAttributeFactory()
    {
        @Override
        public Attribute createSoapAttribute(FormAttribute from)
        {
            Attribute to = new Attribute();
            to.setName(from.getName());
            to.setDateTimeValue(WsUtils.toXmlCal(from.getDate()));

            return to;
        }
    };

    // ======================= Factories for BOOLEANS ==================================
    SoapAttributeFactory FOR_BOOLEANS = new SoapAttributeFactory()
    {
        @Override
        public Attribute createSoapAttribute(FormAttribute from)
        {
            Attribute to = new Attribute();
            to.setName(from.getName());
            // parseBoolean returns true only for "true" in any letter case, so "yes", "1" or null
            // all become false.
            to.setBooleanValue(Boolean.parseBoolean(from.getValue()));
            return to;
        }
    };
}
