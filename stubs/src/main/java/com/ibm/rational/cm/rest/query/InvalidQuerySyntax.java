/*
 * Stand-in for the outside OSLC library's InvalidQuerySyntax: an unchecked error in an
 * oslc_cm.query (OSLC CM 1.0 simple query).
 */
package com.ibm.rational.cm.rest.query;

public class InvalidQuerySyntax extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public InvalidQuerySyntax(String message) {
		super(message);
	}
}
