package com.torlavex.cs.util;

/**
 * A label and value pair, such as one entry of a list box.
 */
public class NameValueBean {
	private final String name;
	private final String value;

	public NameValueBean(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
