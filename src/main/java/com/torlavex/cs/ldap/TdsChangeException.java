package com.torlavex.cs.ldap;

/**
 * Raised when the directory (TDS) fails while reading or writing Change data.
 */
public class TdsChangeException extends Exception {

	private static final long serialVersionUID = 1L;

	public TdsChangeException(String message, Throwable cause) {
		super(message, cause);
	}
}
