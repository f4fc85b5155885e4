/*
 * Stand-in for the outside OSLC library's ServiceProviderCatalog: an oslc:ServiceProviderCatalog listing nested catalogs and service providers.
 */
package com.ibm.rational.oslc2.resources;

public class ServiceProviderCatalog extends GenericRestResource
{
	public ServiceProviderCatalog(String uri) {
		super("oslc:ServiceProviderCatalog", uri);
	}

	public void setTitle(String title) {
		setProperty("dcterms:title", title);
	}

	public void setPublisher(RestResource publisher) {
		setProperty("dcterms:publisher", publisher);
	}

	public void addDomain(String domain) {
		addProperty("oslc:domain", createReferenceResource(domain));
	}

	public void addServiceProviderCatalog(RestResource catalog) {
		addProperty("oslc:serviceProviderCatalog", catalog);
	}

	public void addServiceProvider(RestResource provider) {
		addProperty("oslc:serviceProvider", provider);
	}
}
