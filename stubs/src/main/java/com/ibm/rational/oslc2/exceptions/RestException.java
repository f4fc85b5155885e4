/*
 * Stand-in for the outside OSLC library's com.ibm.rational.oslc2.exceptions.RestException:
 * a checked failure carrying the HTTP status to answer with (and, optionally, a URL to point
 * the client to).
 */
package com.ibm.rational.oslc2.exceptions;

import java.net.URI;

public class RestException extends Exception
{
	private static final long serialVersionUID = 1L;
	private final int status;
	private final URI location;

	public RestException(int status) {
		this(status, (String) null, null, null);
	}

	public RestException(int status, String message) {
		this(status, message, null, null);
	}

	public RestException(int status, Throwable cause) {
		this(status, cause == null ? null : cause.getMessage(), cause, null);
	}

	public RestException(int status, String message, Throwable cause) {
		this(status, message, cause, null);
	}

	public RestException(int status, Throwable cause, URI location) {
		this(status, cause == null ? null : cause.getMessage(), cause, location);
	}

	public RestException(int status, String message, URI location) {
		this(status, message, null, location);
	}

	public RestException(int status, String message, Throwable cause, URI location) {
		super(message, cause);
		this.status = status;
		this.location = location;
	}

	public int getStatus() {
		return status;
	}

	public URI getLocation() {
		return location;
	}
}
