/*
 * Stand-in for the outside OSLC library's OslcService: an oslc:Service of one domain with its query capabilities, creation factories and dialogs.
 */
package com.ibm.rational.oslc2.resources;

public class OslcService extends GenericRestResource
{
	public OslcService(RestResource domain) {
		super("oslc:Service", null);
		addProperty("oslc:domain", domain);
	}

	public void addQueryCapability(QueryCapability capability) {
		addProperty("oslc:queryCapability", capability);
	}

	public void addCreationFactory(CreationFactory factory) {
		addProperty("oslc:creationFactory", factory);
	}

	public void addSelectionDialog(Dialog dialog) {
		addProperty("oslc:selectionDialog", dialog);
	}

	public void addCreationDialog(Dialog dialog) {
		addProperty("oslc:creationDialog", dialog);
	}
}
