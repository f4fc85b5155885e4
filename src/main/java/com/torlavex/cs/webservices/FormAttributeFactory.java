package com.torlavex.cs.webservices;

import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.webservices.types.Attribute;

/**
 * There is one implementation per value kind. Each reads the matching typed value of the SOAP
 * attribute into a new form attribute of the same name.
 */
interface FormAttributeFactory
{
    public abstract FormAttribute createFormAttribute(Attribute src);

    FormAttributeFactory FOR_STRINGS = new FormAttributeFactory()
    {
        @Override
        public FormAttribute createFormAttribute(Attribute from)
        {
            return new FormAttribute(from.getName(), from.getStringValue(), true);
        }
    };

    FormAttributeFactory FOR_DATE_TIMES = new FormAttributeFactory()
    {
        @Override
        public FormAttribute createFormAttribute(Attribute from)
        {
            return new FormAttribute(from.getName(),
                from.getDateTimeValue() == null ? null : from.getDateTimeValue().getTime());
        }
    };

    // A form carries a boolean as "TRUE" or "FALSE"; an unset value clears the attribute.
    FormAttributeFactory FOR_BOOLEANS = new FormAttributeFactory()
    {
        @Override
        public FormAttribute createFormAttribute(Attribute from)
        {
            Boolean value = from.getBooleanValue();
            return new FormAttribute(from.getName(),
                value == null ? "" : (value.booleanValue() ? "TRUE" : "FALSE"), true);
        }
    };
}
