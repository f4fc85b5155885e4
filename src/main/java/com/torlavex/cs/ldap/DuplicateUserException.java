package com.torlavex.cs.ldap;

/**
 * Raised when a directory search expected to find one object finds several.
 */
public class DuplicateUserException extends Exception {

	private static final long serialVersionUID = 1L;

	public DuplicateUserException(String message) {
		super(message);
	}
}
