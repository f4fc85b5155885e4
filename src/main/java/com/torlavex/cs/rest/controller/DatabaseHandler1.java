/*
 * Answers OSLC CM 1.0 catalog requests for the main database handler, which supplies the databases
 * the caller may use. A collection request goes to the database catalog writer. A single resource
 * id is turned into a database name, and the role catalog for that database is written.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.torlavex.cs.DatabaseAndRole;
import com.torlavex.cs.rest.view.XmlDatabaseCatalogWriter;
import com.torlavex.cs.rest.view.XmlRoleCatalogWriter;
import com.torlavex.cs.util.PTUtility;

import javax.servlet.http.HttpServletResponse;

/**
 * OSLC CM 1.0 database catalog: the databases the caller may use (one entry per database and
 * role, or with rcm.nestedCatalogs=true one nested catalog per database) and, per database, the
 * catalog of its roles.
 */
class DatabaseHandler1 extends DelegatedUriHandler<DatabaseHandler> {

	private final XmlDatabaseCatalogWriter databaseCatalogWriter;
	private final XmlRoleCatalogWriter roleCatalogWriter;

	DatabaseHandler1(DatabaseHandler mainHandler, XmlDatabaseCatalogWriter databaseCatalogWriter, XmlRoleCatalogWriter roleCatalogWriter) {
		super(mainHandler);
		this.databaseCatalogWriter = databaseCatalogWriter;
		this.roleCatalogWriter = roleCatalogWriter;
	}

	@Override
	public void doGetCollection(RestCall call) throws Exception {
		// A missing or non-true parameter parses as false, so the writer gets true and lists one
		// entry per database and role by default.
		boolean nested = Boolean.parseBoolean(call.getParameter("rcm.nestedCatalogs"));
		databaseCatalogWriter.sendResponse(call, getMainHandler().getAuthorizedDatabases(call), !nested);
	}

	@Override
	public void doGetResource(RestCall call, String resourceId) throws Exception {
		// The id is mapped back to a database name; a name not among the caller's authorized
		// databases gives 404, so a database that exists but is not allowed looks unknown.
		String dbName = DatabaseHandler.databaseForGuid(resourceId);
		for (DatabaseAndRole dbAndRole : getMainHandler().getAuthorizedDatabases(call)) {
			if (dbAndRole.getDatabaseName().equals(dbName)) {
				roleCatalogWriter.sendResponse(call, dbAndRole);
				return;
			}
		}
		throw new RestException(HttpServletResponse.SC_NOT_FOUND, PTUtility.getStringProvider().getResourceString("loginUnknownDatabaseX", dbName));
	}
}
