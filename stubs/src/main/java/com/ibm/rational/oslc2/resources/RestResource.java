/*
 * Stand-in for the outside OSLC library's RestResource: an RDF resource with a URI (null for a
 * blank node), an RDF type name (e.g. "oslc:ServiceProvider", null when untyped) and an ordered
 * list of properties.
 */
package com.ibm.rational.oslc2.resources;

import com.ibm.rational.oslc2.response.writer.NameSpace;
import com.ibm.rational.oslc2.utils.AttributeProperty;
import com.ibm.rational.oslc2.utils.RestProperty;

import java.util.List;

public interface RestResource
{
	String getUri();

	String getName();

	List<RestProperty> properties();

	AttributeProperty getAttribute(String name);

	List<NameSpace> getNamespaces();
}
