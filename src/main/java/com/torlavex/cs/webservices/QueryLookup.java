/*
 * Collects query or report names for a user from two config sources, in order: the user's own
 * config, then the database's shared config. In each source, a list-box definition entry gives,
 * for the user's role, which list entry to read, and every value of that list is appended.
 * Duplicates across the two sources are kept. A missing config, definition or role list adds
 * nothing.
 */
package com.torlavex.cs.webservices;

import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.util.List;

/**
 * Names of the saved change request queries and reports a user may run: the user's own ones,
 * then those shared in the user's database, each as listed for the user's role.
 */
public class QueryLookup
{
    public List<String> getQueryNames(UserInfo user)
    {
        return getNames(user, "CRQUERYUSERDEFINED", "CRQUERYSHARED");
    }

    public List<String> getReportNames(UserInfo user)
    {
        return getNames(user, "CRREPORTUSERDEFINED", "CRREPORTSHARED");
    }

    private List<String> getNames(UserInfo user, String userList, String sharedList)
    {
        PTError err = new PTError();
        List<String> names = Generic.arrayList();
        // The user's own names are added first, so they come before the shared ones in the result.
        addNames(PTUtility.getSystemData().GetUserCfg(user.getUser(), user.getToken(), err, false), userList, user, names);
        addNames(PTUtility.getSystemData().getSharedCfgForRead(user.getDatabase(), err, false), sharedList, user, names);
        return names;
    }

    private void addNames(ConfigFile cfg, String listName, UserInfo user, List<String> names)
    {
        ConfigEntry defEntry = cfg == null ? null : cfg.GetDataListBoxEntry(listName);
        if (defEntry == null)
            return;
        // The role picks the list; a null entry means nothing is listed for that role.
        ConfigEntry listEntry = cfg.GetListEntry(defEntry.GetLists(user.getRole()));
        if (listEntry == null)
            return;
        for (int i = 0, size = listEntry.SizeValues(); i < size; i++)
            names.add(listEntry.GetValuebyIndex(i));
    }
}
