package com.torlavex.cs.util;

/**
 * Failure of a DWR call; its message is shown to the browser.
 */
public class AjaxException extends Exception {
	private static final long serialVersionUID = 1L;

	public AjaxException(String message) {
		super(message);
	}

	public AjaxException(Throwable cause) {
		super(cause.getMessage(), cause);
	}

	public AjaxException(String message, Throwable cause) {
		super(message, cause);
	}
}
