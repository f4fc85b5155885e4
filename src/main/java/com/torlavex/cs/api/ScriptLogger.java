package com.torlavex.cs.api;

import org.apache.log4j.Logger;

/**
 * The "log" object handed to scripts and Java triggers; writes to the server log.
 */
public class ScriptLogger
{
    private static final Logger log = Logger.getLogger(ScriptLogger.class);

    public void debug(String message)
    {
        log.debug(message);
    }

    public void info(String message)
    {
        log.info(message);
    }

    public void warn(String message)
    {
        log.warn(message);
    }

    public void error(String message)
    {
        log.error(message);
    }
}
