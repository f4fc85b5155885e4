/*
 * Stand-in for the outside OSLC library's CreationFactory: an oslc:CreationFactory (title, creation URL, usages, shapes).
 */
package com.ibm.rational.oslc2.resources;

import com.ibm.rational.oslc2.response.writer.NameSpace;

import java.util.List;

public class CreationFactory extends GenericRestResource
{
	private final List<NameSpace> namespaces;

	public CreationFactory(String title, String creationUri, List<NameSpace> namespaces) {
		super("oslc:CreationFactory", null);
		this.namespaces = namespaces;
		addProperty("dcterms:title", title);
		addProperty("oslc:creation", createReferenceResource(creationUri));
	}

	@Override
	public List<NameSpace> getNamespaces() {
		return namespaces;
	}

	public void addUsage(RestResource usage) {
		addProperty("oslc:usage", usage);
	}

	public void addShape(RestResource shape) {
		addProperty("oslc:resourceShape", shape);
	}
}
