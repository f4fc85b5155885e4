/*
 * Stand-in for the outside OSLC library's PrefixDefinition: an oslc:PrefixDefinition.
 */
package com.ibm.rational.oslc2.resources;

public class PrefixDefinition extends GenericRestResource
{
	public PrefixDefinition(String prefix, String prefixBase) {
		super("oslc:PrefixDefinition", null);
		addProperty("oslc:prefix", prefix);
		addProperty("oslc:prefixBase", createReferenceResource(prefixBase));
	}
}
