/*
 * Checked exception for transport failures; SCInterface wraps any error from opening, writing or
 * reading a connection in it.
 */
package com.torlavex.cs.applet.util;

public class HTTPException extends Exception {

	public HTTPException() {}
	
	public HTTPException(String message) {
		super(message);
	}
	
	public HTTPException(Throwable cause) {
		super(cause);
	}
	
	public HTTPException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
