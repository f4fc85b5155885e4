package com.torlavex.cs;

import org.apache.log4j.Logger;

/**
 * The server is not initialized for a request, or the request lacks its data.
 */
public class SystemInitializationException extends Exception
{
    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(SystemInitializationException.class);

    public SystemInitializationException(String message)
    {
        super(message);
    }

    /**
     * With debugging on, the message is also written to the log.
     */
    public SystemInitializationException(String message, boolean debug)
    {
        super(message);
        if (debug)
        {
            log.debug(message);
        }
    }
}
