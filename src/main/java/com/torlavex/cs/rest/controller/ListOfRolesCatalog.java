package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.resources.ServiceProvider;
import com.torlavex.cs.rest.view.RestUrls;

import java.util.List;

/**
 * The catalog of one database: a service provider per web role of the user there.
 */
public class ListOfRolesCatalog extends ChangeServiceProviderCatalog {

	public ListOfRolesCatalog(String userName, String database, List<String> webRoles, String title) {
		super(RestUrls.forDatabase(database).toString());
		setTitle(title);
		for (String role : webRoles) {
			ServiceProvider provider = new ServiceProvider(RestUrls.forRole(database, role).toString());
			provider.setTitle(role);
			provider.setLabel(role);
			provider.setPublisher(new ChangePublisher());
			addServiceProvider(provider);
		}
	}
}
