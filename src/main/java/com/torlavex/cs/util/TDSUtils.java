package com.torlavex.cs.util;

import com.torlavex.cs.ldap.TDSService;
import com.torlavex.tds.engine.ldap.jndi.PasswordPolicy;

/**
 * Directory helpers for the login pages.
 */
public final class TDSUtils {
	private TDSUtils() {
	}

	/** The directory's password policy as text for the change-password page; "" when none is set. */
	public static String getPasswordPolicy() {
		PasswordPolicy policy = TDSService.getPasswordPolicy();
		return policy == null ? "" : policy.toString();
	}
}
