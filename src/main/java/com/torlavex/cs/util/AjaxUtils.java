package com.torlavex.cs.util;

import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.user.UserInfo;

public class AjaxUtils 
{
	public static final String SCCS_ID = "@(#) %full_filespec: AjaxUtils.java,5:java:W#1 %";

	/**
	 * Obtains user info according to the session token provided.
	 * 
	 * @param token session token of the user whose information is desired
	 * @return user information
	 * @throws AjaxException
	 */
	public static UserInfo activateUser(String token) throws AjaxException
	{
		UserInfo userInfo = null;

		try {
			CcmApi api = new CcmApi();
			// A new CcmApi is built on every call, and any CM or licensing failure is rethrown as
			// AjaxException.
			userInfo = api.GetActiveUserInfo(token);
			// This is done to raise an exception on expired and invalid
			// license conditions
			userInfo.performLicenseCheck();
		} catch (CcmApiException e) {
			throw new AjaxException(e);
		} catch (LicensingException e) {
			throw new AjaxException(e);
		}
		return userInfo;
	}

	/**
	 * Obtains user info according to the session token provided and returns true
	 * if the user has Admin role
	 * 
	 * @param token session token of the user whose information is desired
	 * @return returns true if the user of the token has Admin role,
	 * false otherwise
	 * @throws AjaxException
	 */
	public static boolean isAdmin(String token) throws AjaxException
	{
		// Case-sensitive match on "Admin"; failures in activateUser propagate rather than
		// returning false.
		return activateUser(token).getRole().equals("Admin");
	}

}
