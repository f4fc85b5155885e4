/*
 * Stand-in for the outside OSLC library's NotAcceptableException: no writer serves any media
 * type the client accepts (406).
 */
package com.ibm.rational.oslc2.exceptions;

import javax.servlet.http.HttpServletResponse;

public class NotAcceptableException extends RestException
{
	private static final long serialVersionUID = 1L;

	public NotAcceptableException(String message) {
		super(HttpServletResponse.SC_NOT_ACCEPTABLE, message);
	}
}
