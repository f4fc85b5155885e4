package com.torlavex.cs.internal.services.types;

import java.io.Serializable;

/**
 * One attribute (name and value) of a query result item.
 */
public class QueryResultAttributeBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String value;

	public QueryResultAttributeBean(String name, String value) {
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
