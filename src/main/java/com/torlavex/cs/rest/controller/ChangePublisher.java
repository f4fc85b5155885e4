/*
 * Builds an oslc:Publisher resource whose title is the product name from the string provider and
 * whose identifier is the server's base URL.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.resources.GenericRestResource;
import com.torlavex.cs.util.PTUtility;

/**
 * The oslc:Publisher of this server's catalogs and service providers.
 */
public class ChangePublisher extends GenericRestResource {

	public ChangePublisher() {
		super("oslc:Publisher", null);
		addProperty("dcterms:title", PTUtility.getStringProvider().getResourceString("productName"));
		addProperty("dcterms:identifier", PTUtility.getBaseUrl());
	}
}
