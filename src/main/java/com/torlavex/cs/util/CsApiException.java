package com.torlavex.cs.util;

/**
 * A CsAPI request failed; the return code and string are sent back in the XML response.
 */
public class CsApiException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int returnCode;

	public CsApiException(String message) {
		this(message, 1000);
	}

	public CsApiException(String message, int returnCode) {
		super(message);
		this.returnCode = returnCode;
	}

	public CsApiException(String message, int returnCode, Throwable cause) {
		super(message, cause);
		this.returnCode = returnCode;
	}

	public int getReturnCode() {
		return returnCode;
	}

	public String getReturnString() {
		return getMessage();
	}
}
