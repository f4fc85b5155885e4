package com.torlavex.cs.process.trigger;

/**
 * A trigger failed or could not be fired.
 */
public class TriggerException extends Exception
{
    public TriggerException(String message)
    {
        super(message);
    }

    public TriggerException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public TriggerException(Throwable cause)
    {
        super(cause.getMessage(), cause);
    }
}
