package com.torlavex.cs.util;

/**
 * Supplies the configured date format of the engine (accent) date values.
 */
public interface DateFormatProvider {
	String getAccentJavaFormat();
}
