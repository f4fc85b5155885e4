package com.torlavex.cs;

/**
 * An attachment object has no attachment name, so its file cannot be found.
 */
public class MissingAttachmentException extends ChangeRuntimeException
{
    private static final long serialVersionUID = 1L;

    public MissingAttachmentException(String message)
    {
        super(message);
    }
}
