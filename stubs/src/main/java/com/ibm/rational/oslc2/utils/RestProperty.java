/*
 * Stand-in for the outside OSLC library's RestProperty: a named property of a resource
 * (literal attribute, link or link collection), visited by the writers.
 */
package com.ibm.rational.oslc2.utils;

public abstract class RestProperty
{
	private final String name;

	protected RestProperty(String name) {
		this.name = name;
	}

	public String name() {
		return name;
	}

	public abstract void acceptVisitor(RestPropertyVisitor visitor);

	/** "prefix:name" unless the name already carries a prefix. */
	public static String addPrefix(String prefix, String name) {
		return name.indexOf(':') >= 0 ? name : prefix + ":" + name;
	}
}
