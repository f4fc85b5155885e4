/*
 * Builds a JavaScript snippet that tells a page whether a user or group count reaches the system
 * limits, and optionally whether the all-entries tab is disabled. doRun reads two local parameters
 * and picks a count cache by type. It compares the count against the threshold and the absolute
 * limit from system data, then emits one or two var assignments. A TimeoutException yields fixed
 * defaults instead.
 */
package com.torlavex.cs.wslet;

import com.hcl.ds.ldap.LdapServiceProvider;
import com.torlavex.cs.util.CountCache;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

public class GetUserCountOverThreshold extends Wslet
{
    public static final String SCCS_ID = "@(#) %full_filespec: GetUserCountOverThreshold.java,13:java:W#1 %";
	
	static final Logger log = Logger.getLogger(GetUserCountOverThreshold.class);

    public static final String COUNT_TYPE = "COUNT_TYPE";
    public static final String CHECK_ABS_LIMIT = "CHECK_ABS_LIMIT";
    public static final String TYPE_USERS = "users";
    public static final String TYPE_GROUPS = "groups";

    @Override
    protected String doRun() throws WsletException
    {
        String countType = (String) getLocalParam(COUNT_TYPE);
        String checkAbsLimit = (String) getLocalParam(CHECK_ABS_LIMIT);

        CountCache cache;
        // A null or unrecognised COUNT_TYPE is handled as users, so only the literal "groups"
        // selects the group cache and the group variable names.
        if (TYPE_GROUPS.equals(countType))
        {
            cache = ServiceLocator.groupCountCache();
        }
        else if (TYPE_USERS.equals(countType))
        {
            cache = ServiceLocator.userCountCache();
        }
        else
        {
            log.debug("Unknown count type in threshold check ("+countType+"). Defaulting to user count.");
            cache = ServiceLocator.userCountCache();
        }

        try
        {
        	int allUsersThreshold = PTUtility.getSystemData().getAllUsersThreshold();
        	int allUsersAbsoluteLimit = PTUtility.getSystemData().getAllUsersAbsoluteLimit();
            // With no cache the count is 0, so the flags are false unless a limit is zero or
            // negative.
            int count = cache != null ? cache.getCountAndUpdate() : 0;
            // For users and unknown types the LDAP total over all directory services replaces the
            // cached count, though getCountAndUpdate has already run.
            if(PTUtility.getSystemData().isLdapEnabled() && !TYPE_GROUPS.equals(countType)) {
            	count = LdapServiceProvider.getUserCountFromAllDS();
            }
            StringBuilder builder = new StringBuilder();
            if (TYPE_GROUPS.equals(countType))
            {
                builder.append("var isGroupsFilterTab = ");
            }
            else
            {
                builder.append("var isFilterTab = ");
            }

            // With threshold 500, absolute limit 1000 and count 700 this is true; with count 400
            // it is false.
            builder.append( count >= allUsersThreshold || count >= allUsersAbsoluteLimit);
            builder.append(";");
            // Only the exact string "true" adds the second variable. Null, "TRUE" or any other
            // value omits it.
            if (checkAbsLimit != null && checkAbsLimit.equals("true"))
            {
                if (TYPE_GROUPS.equals(countType))
                {
                    builder.append("\nvar isGroupsAllTabDisabled = ");
                }
                else
                {
                    builder.append("\nvar isAllTabDisabled = ");
                }
                builder.append( count >= allUsersAbsoluteLimit);
                builder.append(";");
            }
            return builder.toString();
        }
        catch (TimeoutException e)
        {
            // If the latest count can't be obtained in time, default to showing the filter tab.
            if (TYPE_GROUPS.equals(countType))
            {
                // Both variables are returned even when CHECK_ABS_LIMIT was not "true".
                return "var isGroupsFilterTab = true; var isGroupsAllTabDisabled = false;";
            }
            return "var isFilterTab = true; var isAllTabDisabled = false;";
        }        
    }
}
