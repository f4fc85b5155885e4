/*
 * Checked exception for failed API requests, raised with the server's ERROR text or wrapping XML
 * parse errors.
 */
package com.torlavex.cs.applet.util;

public class APIException extends Exception { 

	public APIException() {}
	
	public APIException(String message) {
		super(message);
	}
	
	public APIException(Throwable cause) {
		super(cause);
	}
	
	public APIException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
