/*
 * Stand-in for the outside OSLC library's AllowedValues: an oslc:AllowedValues list.
 */
package com.ibm.rational.oslc2.resources;

public class AllowedValues extends GenericRestResource
{
	public AllowedValues() {
		super("oslc:AllowedValues", null);
	}

	public void addAllowedValue(String value) {
		addProperty("oslc:allowedValue", value);
	}
}
