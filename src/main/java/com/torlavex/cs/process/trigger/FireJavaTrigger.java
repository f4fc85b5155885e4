/*
 * Wraps one JavaTrigger so that firing it never throws. The constructor loads and instantiates the
 * class at once, and fail() records any failure. run() then becomes a no-op, or else calls the
 * trigger with the context and routes RuntimeExceptions and Errors through the same fail().
 * errMessages keeps every message, while exception holds the most recent one.
 */
package com.torlavex.cs.process.trigger;

import com.torlavex.cs.api.JavaTrigger;
import com.torlavex.cs.api.TriggerEventContext;

import org.apache.log4j.Logger;

/**
 * Runnable that creates the JavaTrigger class named by a java trigger entry and runs it with the
 * event context. A class that cannot be created is recorded at construction. Failures never
 * escape run(); callers read getExceptionOccured() and getException().
 */
public class FireJavaTrigger implements Runnable
{
    static final Logger log = Logger.getLogger(FireJavaTrigger.class);

    private final String className;
    private final TriggerEventContext context;
    private JavaTrigger trigger;
    private final StringBuilder errMessages = new StringBuilder();
    private TriggerException exception;

    public FireJavaTrigger(String className, TriggerEventContext context)
    {
        this.className = className;
        this.context = context;
        try
        {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            // A thread can have no context class loader, so this class's own loader is used in
            // that case.
            if (loader == null) loader = FireJavaTrigger.class.getClassLoader();
            // A class that is not a JavaTrigger fails the cast with a ClassCastException, which
            // lands in the Exception catch.
            this.trigger = (JavaTrigger) Class.forName(className, true, loader).newInstance();
        }
        catch (Exception e)
        {
            fail(e);
        }
        catch (LinkageError e)
        {
            // NoClassDefFoundError and ExceptionInInitializerError are LinkageErrors, which the
            // Exception catch would not see.
            fail(e);
        }
    }

    private void fail(Throwable e)
    {
        log.info("Java trigger " + className + " failed: " + e);
        // A message-less throwable still leaves text, such as "java.lang.NullPointerException";
        // successive messages are appended with no separator.
        errMessages.append(e.getMessage() == null ? e.toString() : e.getMessage());
        exception = new TriggerException("Java trigger " + className + " failed: " + e, e);
    }

    public void run()
    {
        // A null trigger means construction already failed and was recorded.
        if (trigger == null) return;
        try
        {
            trigger.run(context);
        }
        catch (RuntimeException e)
        {
            fail(e);
        }
        catch (Error e)
        {
            fail(e);
        }
    }

    public String getErrorMessages()
    {
        return errMessages.toString();
    }

    public boolean getExceptionOccured()
    {
        return exception != null;
    }

    public TriggerException getException()
    {
        return exception;
    }
}
