/*
 * Stand-in for the outside OSLC library's MethodNotAllowedException: answers 405.
 */
package com.ibm.rational.oslc2.exceptions;

import javax.servlet.http.HttpServletResponse;

public class MethodNotAllowedException extends RestException
{
	private static final long serialVersionUID = 1L;

	public MethodNotAllowedException(String message) {
		super(HttpServletResponse.SC_METHOD_NOT_ALLOWED, message);
	}
}
