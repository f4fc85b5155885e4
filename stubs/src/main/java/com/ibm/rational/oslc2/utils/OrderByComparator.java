/*
 * Stand-in for the outside OSLC library's OrderByComparator: orders resources by the values
 * found along each sort property's path (literals compare naturally, strings ignoring case);
 * resources lacking a value sort last.
 */
package com.ibm.rational.oslc2.utils;

import com.ibm.rational.oslc2.queryparser.SortProperty;
import com.ibm.rational.oslc2.resources.RestResource;

import java.util.Comparator;
import java.util.List;

public class OrderByComparator implements Comparator<RestResource>
{
	private final List<SortProperty> orderBy;

	public OrderByComparator(List<SortProperty> orderBy) {
		this.orderBy = orderBy;
	}

	public int compare(RestResource a, RestResource b) {
		for (SortProperty sp : orderBy) {
			Object va = valueOf(a, sp.getProperty());
			Object vb = valueOf(b, sp.getProperty());
			int c;
			if (va == null || vb == null) {
				c = va == vb ? 0 : (va == null ? 1 : -1);
			} else {
				c = compareValues(va, vb);
				if (sp.getOrder() == SortProperty.Order.DESCENDING) {
					c = -c;
				}
			}
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compareValues(Object a, Object b) {
		if (a instanceof Number && b instanceof Number) {
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		if (a instanceof Comparable && a.getClass() == b.getClass() && !(a instanceof String)) {
			return ((Comparable) a).compareTo(b);
		}
		return a.toString().compareToIgnoreCase(b.toString());
	}

	private static Object valueOf(RestResource r, List<String> path) {
		RestResource current = r;
		for (int i = 0; current != null && i < path.size(); i++) {
			String name = path.get(i);
			RestResource next = null;
			for (RestProperty p : current.properties()) {
				if (!p.name().equals(name)) {
					continue;
				}
				if (i == path.size() - 1) {
					if (p instanceof AttributeProperty) {
						return ((AttributeProperty) p).value();
					}
					if (p instanceof LinkProperty) {
						return ((LinkProperty) p).label() != null ? ((LinkProperty) p).label() : ((LinkProperty) p).url();
					}
				} else if (p instanceof LinkProperty) {
					next = ((LinkProperty) p).getRestResource();
					break;
				}
			}
			current = next;
		}
		return null;
	}
}
