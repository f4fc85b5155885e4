/*
 * Stand-in for the outside OSLC library's CollRefProperty: a link collection of a resource,
 * itself addressable at its own URL.
 */
package com.ibm.rational.oslc2.utils;

import java.net.URI;
import java.util.List;

public class CollRefProperty extends RestProperty
{
	private final URI url;
	private final List<LinkProperty> links;

	public CollRefProperty(String name, URI url, List<LinkProperty> links) {
		super(name);
		this.url = url;
		this.links = links;
	}

	public URI url() {
		return url;
	}

	public List<LinkProperty> links() {
		return links;
	}

	@Override
	public void acceptVisitor(RestPropertyVisitor visitor) {
		visitor.visitLinkCollection(this);
	}
}
