/*
 * Answers an Ajax staleness check. It activates the user from a token and parses the timestamp
 * with the system's submit date format. It then passes the user, parent and parsed date to the
 * modify service's isViewStale.
 */
package com.torlavex.cs;

import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.AjaxException;
import com.torlavex.cs.util.AjaxUtils;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.date.CsDateFormat;

import java.text.ParseException;
import java.util.Date;

import org.apache.log4j.Logger;

public class CrUtilsAjax
{
    static final Logger log = org.apache.log4j.Logger.getLogger(CrUtilsAjax.class);

    public boolean isViewStale(String token, String parent,
                               String timestamp)
        throws AjaxException
    {
        // The user is activated before parsing, so activation runs even when the timestamp later
        // proves unparseable.
        UserInfo userInfo = AjaxUtils.activateUser(token);

        String format = PTUtility.getSystemData().GetSubmitDateFormat();
        Date date;
        try
        {
            date = new CsDateFormat(format).parse(timestamp);
        }
        catch (ParseException e)
        {
            log.warn("Couldn't parse modify time " +
                     "(" + timestamp + "). The form you're coming from could be stale.");
            // An unparseable timestamp returns false (not stale) with only a warning logged,
            // instead of throwing.
            return false;
        }

        return ServiceLocator.modifyService().isViewStale(userInfo, parent, date);
    }
    
    public static final String SCCS_ID = "@(#) %full_filespec: CrUtilsAjax.java,1:java:W#1 %";
}
