/*
 * Stand-in for the outside OSLC library's QueryResults: the resource holding the members of a query result.
 */
package com.ibm.rational.oslc2.resources;

import com.ibm.rational.oslc2.utils.PropertyFilter;

public class QueryResults extends GenericRestResource
{
	public QueryResults(String name, String uri, String type, PropertyFilter filter) {
		super(name, uri, type, null);
	}
}
