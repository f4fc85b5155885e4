package com.torlavex.cs.process.trigger;

/**
 * A trigger script file failed; names the file.
 */
public class TriggerFileException extends TriggerException
{
    private final String fileName;

    public TriggerFileException(String fileName, String message, Throwable cause)
    {
        super(message, cause);
        this.fileName = fileName;
    }

    public String getFileName()
    {
        return fileName;
    }
}
