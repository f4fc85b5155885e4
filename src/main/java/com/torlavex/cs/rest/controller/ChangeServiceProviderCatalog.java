/*
 * Service provider catalog with the given title that always sets a ChangePublisher and declares
 * the OSLC change-management domain.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.resources.ServiceProviderCatalog;
import com.torlavex.cm.annotations.Version;

@Version("%full_filespec: ChangeServiceProviderCatalog.java,2:java:W#1 %")
public class ChangeServiceProviderCatalog extends ServiceProviderCatalog {

	public ChangeServiceProviderCatalog(String title) {
		super(title);
		setPublisher( new ChangePublisher());
		addDomain("http://open-services.net/ns/cm#");
	}
}
