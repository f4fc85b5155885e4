/*
 * Stand-in for the outside OSLC library's QueryCapability: an oslc:QueryCapability (title, label, query base, shapes).
 */
package com.ibm.rational.oslc2.resources;

public class QueryCapability extends GenericRestResource
{
	public QueryCapability(String title, String label, RestResource queryBase, RestResource resourceType) {
		super("oslc:QueryCapability", null);
		addProperty("dcterms:title", title);
		addProperty("oslc:label", label);
		addProperty("oslc:queryBase", queryBase);
		addProperty("oslc:resourceType", resourceType);
	}

	public void addShape(RestResource shape) {
		addProperty("oslc:resourceShape", shape);
	}
}
