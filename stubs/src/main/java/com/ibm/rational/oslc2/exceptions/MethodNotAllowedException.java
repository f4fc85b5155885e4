/*
 * Stand-in for the outside OSLC library's MethodNotAllowedException: answers 405.
 */
package com.ibm.rational.oslc2.exceptions;

public class MethodNotAllowedException extends RestException
{
	private static final long serialVersionUID = 1L;

	public MethodNotAllowedException(String message) {
		super(405, message);
	}
}
