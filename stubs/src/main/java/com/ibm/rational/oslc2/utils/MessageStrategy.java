/*
 * Stand-in for the outside OSLC library's MessageStrategy: looks up a message text by key.
 */
package com.ibm.rational.oslc2.utils;

public interface MessageStrategy
{
	String lookup(String key);
}
