/*
 * Stand-in for the outside OSLC library's SortProperty: one oslc.orderBy key, a property path
 * (e.g. [dcterms:creator, foaf:name]) and a direction.
 */
package com.ibm.rational.oslc2.queryparser;

import java.util.List;

public class SortProperty
{
	public enum Order { ASCENDING, DESCENDING }

	private final List<String> property;
	private final Order order;

	public SortProperty(List<String> property, Order order) {
		this.property = property;
		this.order = order;
	}

	public List<String> getProperty() {
		return property;
	}

	public Order getOrder() {
		return order;
	}
}
