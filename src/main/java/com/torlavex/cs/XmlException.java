package com.torlavex.cs;

/**
 * XML source that cannot be read or has not the expected form.
 */
public class XmlException extends Exception
{
    private static final long serialVersionUID = 1L;

    public XmlException(String message)
    {
        super(message);
    }

    public XmlException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
