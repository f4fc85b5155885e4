/*
 * Stand-in for the outside OSLC library's Dialog: an oslc:Dialog (title, dialog URL, size hints, usages).
 */
package com.ibm.rational.oslc2.resources;

public class Dialog extends GenericRestResource
{
	public Dialog(String title, String dialogUri) {
		super("oslc:Dialog", null);
		addProperty("dcterms:title", title);
		addProperty("oslc:dialog", createReferenceResource(dialogUri));
	}

	public void setHintWidth(String width) {
		setProperty("oslc:hintWidth", width);
	}

	public void setHintHeight(String height) {
		setProperty("oslc:hintHeight", height);
	}

	public void addUsage(RestResource usage) {
		addProperty("oslc:usage", usage);
	}
}
