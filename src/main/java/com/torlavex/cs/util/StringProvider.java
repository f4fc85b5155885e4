package com.torlavex.cs.util;

/**
 * Supplies the localized resource strings, with placeholders filled from the arguments.
 */
public interface StringProvider {
	String getResourceString(String key);

	String getResourceString(String key, Object o);

	String getResourceString(String key, Object o1, Object o2);

	String getResourceString(String key, Object... o);
}
