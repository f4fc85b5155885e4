/*
 * Stand-in for the outside OSLC library's simple-query Term: property, operator and the value
 * as written (quoted string, <uri>, true/false or integer).
 */
package com.ibm.rational.cm.rest.query.ast;

public class Term implements Node
{
	public enum OperatorKind { Equal, NotEqual, LessThan, GreaterThan, LessThanOrEqual, GreaterThanOrEqual, In }

	private final String propertyName;
	private final String operator;
	private final String value;

	public Term(String propertyName, String operator, String value) {
		this.propertyName = propertyName;
		this.operator = operator;
		this.value = value;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public String getOperator() {
		return operator;
	}

	public String getValue() {
		return value;
	}

	public OperatorKind getOperatorKind() {
		if ("=".equals(operator)) return OperatorKind.Equal;
		if ("!=".equals(operator)) return OperatorKind.NotEqual;
		if ("<".equals(operator)) return OperatorKind.LessThan;
		if (">".equals(operator)) return OperatorKind.GreaterThan;
		if ("<=".equals(operator)) return OperatorKind.LessThanOrEqual;
		if (">=".equals(operator)) return OperatorKind.GreaterThanOrEqual;
		return OperatorKind.In;
	}

	@Override
	public String toString() {
		return propertyName + operator + value;
	}
}
