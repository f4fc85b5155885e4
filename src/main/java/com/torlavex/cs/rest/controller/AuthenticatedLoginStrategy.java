package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestCall;
import com.torlavex.cs.DatabaseUnavailableException;
import com.torlavex.cs.util.LoginException;

/**
 * One way for a REST client to log in.
 */
public interface AuthenticatedLoginStrategy {

	/**
	 * Logs the caller in to the database with the role and returns the session token, or null when
	 * the call carries no credentials of this kind.
	 */
	String logIn(RestCall call, String database, String role) throws LoginException, DatabaseUnavailableException;

	/**
	 * Adds this strategy's challenge to a 401 answer.
	 */
	void addWwwAuthenticateHeader(RestCall call);
}
