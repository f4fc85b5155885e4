/*
 * Stand-in for the outside OSLC library's GenericRestResource: a resource holding its
 * properties in order; a value that is itself a resource becomes a link, anything else a
 * literal attribute.
 */
package com.ibm.rational.oslc2.resources;

import com.ibm.rational.oslc2.response.writer.NameSpace;
import com.ibm.rational.oslc2.utils.AttributeProperty;
import com.ibm.rational.oslc2.utils.LinkProperty;
import com.ibm.rational.oslc2.utils.RestProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class GenericRestResource implements RestResource
{
	private static final List<NameSpace> DEFAULT_NAMESPACES = Arrays.asList(NameSpace.RDF_NAMESPACE,
			NameSpace.DC_NAMESPACE, NameSpace.OSLC_NAMESPACE, NameSpace.OSLC_CM_2_NAMESPACE, NameSpace.FOAF_NAMESPACE);

	private final String name;
	private final String uri;
	private final String type;
	private final List<RestProperty> properties = new ArrayList<RestProperty>();

	public GenericRestResource(String name, String uri, String type, List<? extends RestProperty> properties) {
		this.name = name;
		this.uri = uri;
		this.type = type;
		if (properties != null) {
			this.properties.addAll(properties);
		}
	}

	public GenericRestResource(String name, String uri) {
		this(name, uri, null, null);
	}

	/** A bare reference to the resource at the URI, written as rdf:resource. */
	public static GenericRestResource createReferenceResource(String uri) {
		return new GenericRestResource(null, uri);
	}

	public String getUri() {
		return uri;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public List<RestProperty> properties() {
		return properties;
	}

	public List<NameSpace> getNamespaces() {
		return DEFAULT_NAMESPACES;
	}

	public void addProperty(RestProperty property) {
		properties.add(property);
	}

	public void addProperty(String name, Object value) {
		if (value instanceof RestResource) {
			properties.add(new LinkProperty(name, (RestResource) value));
		} else if (value != null) {
			properties.add(new AttributeProperty(name, value));
		}
	}

	/** Replaces every property of the name by this one value. */
	protected void setProperty(String name, Object value) {
		for (Iterator<RestProperty> it = properties.iterator(); it.hasNext();) {
			if (it.next().name().equals(name)) {
				it.remove();
			}
		}
		addProperty(name, value);
	}

	public AttributeProperty getAttribute(String name) {
		for (RestProperty p : properties) {
			if (p instanceof AttributeProperty && p.name().equals(name)) {
				return (AttributeProperty) p;
			}
		}
		return null;
	}

	public LinkProperty getLink(String name) {
		for (RestProperty p : properties) {
			if (p instanceof LinkProperty && p.name().equals(name)) {
				return (LinkProperty) p;
			}
		}
		return null;
	}
}
