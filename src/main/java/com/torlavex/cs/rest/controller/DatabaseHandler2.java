/*
 * Serves the second version of the "db" URI. It either lists the caller's enabled databases as a
 * catalog of nested role catalogs, or returns the role catalog for a single database. Both paths
 * take the authorized databases and the user name from the main handler. They write the result
 * through the registry's writer for the request, filtered by the request's OSLC properties.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.handlers.ContentHandlerRegistry;
import com.ibm.rational.oslc2.resources.RestResource;
import com.ibm.rational.oslc2.resources.ServiceProviderCatalog;
import com.ibm.rational.oslc2.utils.PropertyFilter;
import com.ibm.rational.oslc2.utils.RestUtils;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.DatabaseAndRole;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.util.PTUtility;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

@Version("%full_filespec: DatabaseHandler2.java,5.1.1:java:W#1 %")
public class DatabaseHandler2 extends DelegatedUriHandler<DatabaseHandler> {

	public DatabaseHandler2(DatabaseHandler mainHandler) {
		super(mainHandler);
	}

	@Override
	public void doGetCollection(RestCall request) throws Exception {
		// Only databases authorized for the caller appear. An empty list still yields a titled
		// catalog with no entries.
		List<DatabaseAndRole> dbAndRoles = getMainHandler().getAuthorizedDatabases(request);
		String userName = getMainHandler().getAuthorizedUsername(request);
    	PropertyFilter rProperties = RestUtils.getOslcProperties(request);
    	RestResource cat = listOfDatabasesCatalog(request, userName, dbAndRoles);
    	ContentHandlerRegistry.getInstance().getResourceWriter(request).sendResponse(request, cat, rProperties);
    }

	/**
	 * Builds the catalog of enabled databases, each listed with its alias.
	 */
	private RestResource listOfDatabasesCatalog(RestCall request, String userName, List<DatabaseAndRole> dbAndRoles) throws RestException {
		// The catalog is rooted at the main handler's base URL, not at a URL of this delegate.
		ServiceProviderCatalog catalog = new ChangeServiceProviderCatalog(request.getBaseURLForHandler(getMainHandler()));
		catalog.setTitle(StringBundle.forName("52_patch").getResourceString("databaseCatalogTitle"));
		for (DatabaseAndRole dbAndRole : dbAndRoles) {
			// Disabled databases are left out. The alias is passed where doGetResource passes the
			// roles catalog title.
			if (dbAndRole.isEnabled())
				catalog.addServiceProviderCatalog(new ListOfRolesCatalog(userName, dbAndRole.getDatabaseName(), dbAndRole.getWebRolesList(), dbAndRole.getDatabaseAlias()));
		}
		return catalog;
	}

	@Override
	public void doGetResource(RestCall request, String resourceId)
			throws Exception {
		// An unknown id fails with 404 before the authorization lookup runs.
		String dbName = DatabaseHandler.databaseForGuid(resourceId);
		List<DatabaseAndRole> dbAndRoles = getMainHandler().getAuthorizedDatabases(request);
		String userName = getMainHandler().getAuthorizedUsername(request);
		// Matches by database name and sends the first match. A known database the caller is not
		// authorized for also ends in 404.
		for (DatabaseAndRole dbAndRole : dbAndRoles) {
			// This compares the name resolved from the guid, not the guid itself, with each
			// authorized entry's database name.
			if (dbAndRole.getDatabaseName().equals(dbName)) {
				// Unlike the collection path, the title here is the bundle's fixed roles title,
				// and the database's enabled flag is not checked.
				ListOfRolesCatalog rolesCatalog = new ListOfRolesCatalog(userName, dbName, dbAndRole.getWebRolesList(), StringBundle.forName("52_patch").getResourceString("roleCatalogTitle"));
				PropertyFilter rProperties = RestUtils.getOslcProperties(request);
				ContentHandlerRegistry.getInstance().getResourceWriter(request).sendResponse(request, rolesCatalog, rProperties);
				return;
			}
		}
		// The message comes from PTUtility's string provider, not from the "52_patch" bundle used
		// for the other errors.
		throw new RestException(HttpServletResponse.SC_NOT_FOUND, PTUtility.getStringProvider().getResourceString("loginUnknownDatabaseX",	dbName));
	}
}
