/*
 * Stand-in for the outside OSLC library's simple-query "in" term: property in [v1,v2,...].
 */
package com.ibm.rational.cm.rest.query.ast;

import java.util.List;

public class In extends Term
{
	private final List<String> values;

	public In(String propertyName, List<String> values) {
		super(propertyName, " in ", values.toString());
		this.values = values;
	}

	public List<String> getValues() {
		return values;
	}
}
