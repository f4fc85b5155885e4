package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestCall;
import com.torlavex.cs.DatabaseUnavailableException;
import com.torlavex.cs.util.LoginException;
import com.torlavex.cs.util.LoginUtils;
import com.torlavex.cs.util.PTUtility;

/**
 * HTTP Basic authentication: the user name and password of the Authorization header log in like
 * the login page does.
 */
public class BasicAuthLoginStrategy implements AuthenticatedLoginStrategy {

	public String logIn(RestCall call, String database, String role) throws LoginException, DatabaseUnavailableException {
		String[] credentials = call.readAuthHeaders();
		if (credentials == null) {
			return null;
		}
		return LoginUtils.performLogin(credentials[0], credentials[1], role, database);
	}

	public void addWwwAuthenticateHeader(RestCall call) {
		call.getServletResponse().addHeader("WWW-Authenticate",
				"Basic realm=\"" + PTUtility.getStringProvider().getResourceString("productName") + "\"");
	}
}
