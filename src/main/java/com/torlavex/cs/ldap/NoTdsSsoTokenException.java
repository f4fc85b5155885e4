package com.torlavex.cs.ldap;

/**
 * Raised when a request carries no TDS single sign-on token.
 */
public class NoTdsSsoTokenException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoTdsSsoTokenException(String message) {
		super(message);
	}
}
