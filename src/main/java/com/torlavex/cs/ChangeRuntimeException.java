package com.torlavex.cs;

import com.torlavex.cs.util.PTUtility;

/**
 * Unchecked failure of a Change operation; the message is shown to the user.
 */
public class ChangeRuntimeException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public ChangeRuntimeException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public ChangeRuntimeException(Throwable cause)
    {
        super(cause);
    }

    public ChangeRuntimeException(String message)
    {
        super(message);
    }

    /**
     * The message is the resource string of the key with the argument filled in.
     */
    public static ChangeRuntimeException forResource(String key, String arg)
    {
        return new ChangeRuntimeException(PTUtility.getStringProvider().getResourceString(key, arg));
    }

    public static ChangeRuntimeException forResource(Exception cause, String key, String arg)
    {
        return new ChangeRuntimeException(PTUtility.getStringProvider().getResourceString(key, arg), cause);
    }
}
