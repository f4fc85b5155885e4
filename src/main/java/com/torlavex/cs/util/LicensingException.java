package com.torlavex.cs.util;

/**
 * A licence could not be checked out or is not valid for the requested operation.
 */
public class LicensingException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public LicensingException(String message) {
		super(message);
	}

	public LicensingException(Throwable cause) {
		super(cause);
	}

	public LicensingException(String message, Throwable cause) {
		super(message, cause);
	}
}
