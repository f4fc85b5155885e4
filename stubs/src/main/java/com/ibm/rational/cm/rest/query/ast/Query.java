/*
 * Stand-in for the outside OSLC library's simple-query Query: its terms in order.
 */
package com.ibm.rational.cm.rest.query.ast;

import java.util.Iterator;
import java.util.List;

public class Query implements Iterable<Node>
{
	private final List<Node> nodes;
	private final String sortProperty;

	public Query(List<Node> nodes, String sortProperty) {
		this.nodes = nodes;
		this.sortProperty = sortProperty;
	}

	public Iterator<Node> iterator() {
		return nodes.iterator();
	}

	public int size() {
		return nodes.size();
	}

	/** The property to sort by, null for none. */
	public String getSortProperty() {
		return sortProperty;
	}
}
