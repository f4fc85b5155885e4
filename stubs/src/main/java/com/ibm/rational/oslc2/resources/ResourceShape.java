/*
 * Stand-in for the outside OSLC library's ResourceShape: an oslc:ResourceShape with its property constraints.
 */
package com.ibm.rational.oslc2.resources;

public class ResourceShape extends GenericRestResource
{
	public ResourceShape(String title, String uri) {
		super("oslc:ResourceShape", uri);
		addProperty("dcterms:title", title);
	}

	public void setDescribes(RestResource describes) {
		setProperty("oslc:describes", describes);
	}

	public void addProperty(PropertyResource property) {
		addProperty("oslc:property", property);
	}
}
