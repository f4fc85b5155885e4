/*
 * Converts a SOAP attribute into an API attribute with the same name. Each of the three constants
 * reads only its own typed getter, so any other value the source holds is dropped.
 */
package com.torlavex.cs.webservices;

import com.torlavex.cs.webservices.types.Attribute;

/**
 * There is one implementation per value kind. Each copies the name and the matching typed value
 * of the SOAP attribute into a new API attribute.
 */
interface ApiAttributeFactory
{
    public abstract com.torlavex.cs.api.Attribute createApiAttribute(Attribute src);

    ApiAttributeFactory FOR_STRINGS = new ApiAttributeFactory()
    {
        @Override
        public com.torlavex.cs.api.Attribute createApiAttribute(Attribute from)
        {
            com.torlavex.cs.api.Attribute to = new com.torlavex.cs.api.Attribute(from.getName());
            to.setStringValue(from.getStringValue());
            return to;
        }
    };

    ApiAttributeFactory FOR_DATE_TIMES = new ApiAttributeFactory()
    {
        @Override
        public com.torlavex.cs.api.Attribute createApiAttribute(Attribute from)
        {
            com.torlavex.cs.api.Attribute to = new com.torlavex.cs.api.Attribute(from.getName());
            // A missing date-time stays null instead of failing on getTime(); otherwise the
            // Calendar's instant is passed on as a Date.
            to.setDateValue(from.getDateTimeValue() == null ? null : from.getDateTimeValue().getTime());
            return to;
        }
    };

    ApiAttributeFactory FOR_BOOLEANS = new ApiAttributeFactory()
    {
        @Override
        public com.torlavex.cs.api.Attribute createApiAttribute(Attribute from)
        {
            com.torlavex.cs.api.Attribute to = new com.torlavex.cs.api.Attribute(from.getName());
            // The Boolean is passed through as it is, so an unset value stays null.
            to.setBooleanValue(from.getBooleanValue());
            return to;
        }
    };
}
