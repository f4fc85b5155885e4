/*
 * The ESD switch, account, start arguments, known error messages and timeout setting read when
 * sessions are started.
 */
package com.torlavex.cs.session;

import java.util.Map;

/**
 * The settings sessions are started with.
 */
public interface TransactionSettings
{
	boolean isEsdEnabled();

	String getSessionUsername();

	char[] getSessionPassword();

	String getOptionalStartArgs();

	Map<String, String> getKnownStartupErrorMessages();

	boolean allowSessionTimeouts();

	long getSessionTimeoutMs();
}
