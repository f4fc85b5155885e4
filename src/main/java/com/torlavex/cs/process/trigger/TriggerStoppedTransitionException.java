package com.torlavex.cs.process.trigger;

/**
 * A pre-transition trigger stopped the transition; the message is the trigger's reason.
 */
public class TriggerStoppedTransitionException extends TriggerException
{
    public TriggerStoppedTransitionException(String message)
    {
        super(message);
    }
}
