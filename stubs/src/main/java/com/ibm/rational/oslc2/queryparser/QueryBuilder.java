/*
 * Stand-in for the outside OSLC library's QueryBuilder: the text of a generated engine query.
 */
package com.ibm.rational.oslc2.queryparser;

public interface QueryBuilder
{
	String toString();
}
