/*
 * Decides whether a change request was modified after a form for it was opened. It fetches the
 * CR's modify_time attribute through ChangeApi with the user's token and compares it with the time
 * the view was opened.
 */
package com.torlavex.cs;

import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.date.CsDateFormat;

import java.text.ParseException;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Modifications of change requests through the engine.
 */
public class ModifyServiceImpl implements ModifyService
{
	private static final Logger log = Logger.getLogger(ModifyServiceImpl.class);

	/**
	 * A CR whose modify time cannot be read is not reported stale.
	 */
	public boolean isViewStale(UserInfo user, String parent, Date viewTime)
	{
		PTError error = new PTError();
		String modified = new ChangeApi(error).ccmGetCRAttributeValue(user.getToken(), parent, "modify_time");
		if (modified == null || modified.length() == 0)
		{
			log.debug("No modify time for CR " + parent + ". " + error.getMessage());
			return false;
		}
		try
		{
			// The modify time is parsed with the system's configured date format. Because after()
			// is strict, a modify time equal to viewTime counts as not stale.
			return new CsDateFormat(PTUtility.getSystemData().getAccentJavaFormat()).parse(modified).after(viewTime);
		}
		catch (ParseException e)
		{
			log.warn("Couldn't parse modify time (" + modified + ") of CR " + parent + ".");
			return false;
		}
	}
}
