package com.torlavex.cs.process;

/**
 * A required request parameter or form field is missing or empty.
 */
public class MissingRequiredFieldException extends Exception
{
    private final String fieldName;

    public MissingRequiredFieldException(String message, String fieldName)
    {
        super(message);
        this.fieldName = fieldName;
    }

    public String getFieldName()
    {
        return fieldName;
    }
}
