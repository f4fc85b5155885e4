/*
 * Stand-in for the outside OSLC library's QueryNode: the tree of a parsed oslc.where clause
 * (conjunctions of comparisons and "in" terms).
 */
package com.ibm.rational.oslc2.queryparser;

import java.util.List;

public abstract class QueryNode
{
	/** term and term and ... */
	public static class And extends QueryNode
	{
		public final List<QueryNode> terms;

		public And(List<QueryNode> terms) {
			this.terms = terms;
		}
	}

	/** property op value; the value is a String, Boolean, Number, Date or java.net.URI. */
	public static class Comparison extends QueryNode
	{
		public final String property;
		public final String operator;
		public final Object value;

		public Comparison(String property, String operator, Object value) {
			this.property = property;
			this.operator = operator;
			this.value = value;
		}
	}

	/** property in [value, ...] */
	public static class In extends QueryNode
	{
		public final String property;
		public final List<Object> values;

		public In(String property, List<Object> values) {
			this.property = property;
			this.values = values;
		}
	}
}
