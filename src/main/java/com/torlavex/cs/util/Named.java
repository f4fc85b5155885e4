package com.torlavex.cs.util;

/**
 * Something known by a name, such as a state, role or attribute definition.
 */
public interface Named {
	String getName();
}
