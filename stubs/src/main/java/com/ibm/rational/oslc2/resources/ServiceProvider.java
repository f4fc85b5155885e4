/*
 * Stand-in for the outside OSLC library's ServiceProvider: an oslc:ServiceProvider with its services and prefix definitions.
 */
package com.ibm.rational.oslc2.resources;

public class ServiceProvider extends GenericRestResource
{
	public ServiceProvider(String uri) {
		super("oslc:ServiceProvider", uri);
	}

	public void setTitle(String title) {
		setProperty("dcterms:title", title);
	}

	public void setLabel(String label) {
		setProperty("oslc:label", label);
	}

	public void setPublisher(RestResource publisher) {
		setProperty("dcterms:publisher", publisher);
	}

	public void addDetails(RestResource details) {
		addProperty("oslc:details", details);
	}

	public void addPrefixDefinition(PrefixDefinition definition) {
		addProperty("oslc:prefixDefinition", definition);
	}

	public void addService(OslcService service) {
		addProperty("oslc:service", service);
	}
}
