package com.torlavex.cs.scripting;

import com.torlavex.cs.api.User;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.MissingConfigEntryException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Gets the values of an external listbox by running the listbox's script from the listbox
 * scripts directory. The script sees "user" (null without a user), "database", "query",
 * "args" and adds the values to the list "values".
 */
public class ExternalListboxFetcher
{
    private final UserInfo userInfo;

    public ExternalListboxFetcher()
    {
        this(null);
    }

    public ExternalListboxFetcher(UserInfo userInfo)
    {
        this.userInfo = userInfo;
    }

    public List<String> getListboxValues(String listboxName, String query, Map args)
        throws MissingConfigEntryException
    {
        return getListboxValues(listboxName, userInfo == null ? null : userInfo.getDatabase(), query, args);
    }

    /**
     * @throws MissingConfigEntryException if the listbox is not configured as external
     * @throws ScriptException if the script fails
     */
    public List<String> getListboxValues(String listboxName, String database, String query, Map args)
        throws MissingConfigEntryException
    {
        ConfigEntry conf = (ConfigEntry) PTUtility.getSystemData().GetPTDataStruct().getListBoxEntries().get(listboxName);
        if (conf == null || conf.getExternal() == null || conf.getExternal().length() == 0)
        {
            throw new MissingConfigEntryException("No external listbox " + listboxName);
        }
        List<String> values = new ArrayList<String>();
        ScriptLauncher launcher = new ScriptLauncher();
        launcher.registerBean("user", userInfo == null ? null : new User(userInfo));
        launcher.registerBean("database", database);
        launcher.registerBean("query", query);
        launcher.registerBean("args", args);
        launcher.registerBean("values", values);
        try
        {
            launcher.executeScript(PTUtility.getScriptsListboxDir(), conf.getExternal());
        }
        catch (Exception e)
        {
            throw new ScriptException("Listbox script " + conf.getExternal() + " failed: " + e.getMessage(), e);
        }
        return values;
    }
}
