package com.torlavex.cs.ldap;

/**
 * Raised when no connection to the directory (TDS) can be made; the message is shown to the administrator.
 */
public class TDSConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public TDSConnectionException(String message) {
		super(message);
	}
}
