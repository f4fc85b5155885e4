package com.torlavex.cs.process.trigger;

import com.torlavex.cs.scripting.ScriptLauncher;
import com.torlavex.cs.util.ServiceLocator;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Runnable that runs the script of a bsf trigger entry with ScriptLauncher. The script sees the
 * registered trigger objects, "args" (the entry's arguments), "change" (the trigger API) and
 * "log". Failures never escape run(); callers read getExceptionOccured() and getException().
 */
public class FireBsfTrigger implements Runnable
{
    static final Logger log = Logger.getLogger(FireBsfTrigger.class);

    private final TriggerEntry entry;
    private final String scriptDir;
    private final ScriptLauncher launcher = new ScriptLauncher();
    private final StringBuilder errMessages = new StringBuilder();
    private TriggerException exception;

    public FireBsfTrigger(TriggerEntry entry, String scriptDir)
    {
        this.entry = entry;
        this.scriptDir = scriptDir;
    }

    public void registerTriggerObject(String name, Object value)
    {
        launcher.registerBean(name, value);
    }

    public void run()
    {
        try
        {
            List<String> args = entry.getArgs();
            launcher.registerBean("args", args.toArray(new String[args.size()]));
            launcher.registerBean("change", ServiceLocator.changeTriggerApi());
            launcher.executeScript(scriptDir, entry.getBsfScript());
        }
        catch (Exception e)
        {
            log.info("Trigger script " + entry.getBsfScript() + " failed: " + e.getMessage());
            errMessages.append(e.getMessage());
            exception = new TriggerFileException(entry.getBsfScript(), e.getMessage(), e);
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
