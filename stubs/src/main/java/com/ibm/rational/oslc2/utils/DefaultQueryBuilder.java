/*
 * Stand-in for the outside OSLC library's DefaultQueryBuilder.
 */
package com.ibm.rational.oslc2.utils;

import com.ibm.rational.oslc2.queryparser.QueryBuilder;

public class DefaultQueryBuilder implements QueryBuilder
{
	private final StringBuilder text = new StringBuilder();

	public DefaultQueryBuilder append(String s) {
		text.append(s);
		return this;
	}

	public DefaultQueryBuilder append(QueryBuilder b) {
		text.append(b.toString());
		return this;
	}

	@Override
	public String toString() {
		return text.toString();
	}
}
