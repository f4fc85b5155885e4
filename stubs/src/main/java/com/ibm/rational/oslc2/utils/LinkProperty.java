/*
 * Stand-in for the outside OSLC library's LinkProperty: a link to another resource, with an
 * optional label.
 */
package com.ibm.rational.oslc2.utils;

import com.ibm.rational.oslc2.resources.RestResource;

import java.net.URI;

public class LinkProperty extends RestProperty
{
	private final RestResource resource;
	private final String label;

	public LinkProperty(String name, RestResource resource) {
		this(name, resource, null);
	}

	public LinkProperty(String name, RestResource resource, String label) {
		super(name);
		this.resource = resource;
		this.label = label;
	}

	public LinkProperty(String prefix, String name, RestResource resource) {
		this(addPrefix(prefix, name), resource, null);
	}

	public LinkProperty(String prefix, String name, RestResource resource, String label) {
		this(addPrefix(prefix, name), resource, label);
	}

	public RestResource getRestResource() {
		return resource;
	}

	public String label() {
		return label;
	}

	public URI url() {
		return resource == null || resource.getUri() == null ? null : URI.create(resource.getUri());
	}

	@Override
	public void acceptVisitor(RestPropertyVisitor visitor) {
		visitor.visitLink(this);
	}
}
