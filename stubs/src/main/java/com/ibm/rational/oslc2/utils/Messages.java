/*
 * Stand-in for the outside OSLC library's Messages: the message source its errors use.
 */
package com.ibm.rational.oslc2.utils;

public class Messages
{
	private static volatile MessageStrategy strategy;

	public static void setMessageStrategy(MessageStrategy s) {
		strategy = s;
	}

	/** The message of the key, or the key itself without a strategy. */
	static String get(String key) {
		MessageStrategy s = strategy;
		return s == null ? key : s.lookup(key);
	}
}
