package com.torlavex.cs.ldap;

/**
 * Raised when a user cannot be authenticated against the directory (TDS); the message is shown at login.
 */
public class TdsAuthenticationException extends Exception {

	private static final long serialVersionUID = 1L;

	public TdsAuthenticationException(String message) {
		super(message);
	}

	public TdsAuthenticationException(String message, Throwable cause) {
		super(message, cause);
	}
}
