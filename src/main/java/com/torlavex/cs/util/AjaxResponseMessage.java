package com.torlavex.cs.util;

/**
 * A message returned to the browser by a DWR call, flagged when it reports an error.
 */
public class AjaxResponseMessage {
	private final String message;
	private final boolean error;

	public AjaxResponseMessage(String message, boolean error) {
		this.message = message;
		this.error = error;
	}

	public String getMessage() {
		return message;
	}

	public boolean isError() {
		return error;
	}
}
