/*
 * Answers OSLC CM 1.0 role requests on behalf of the role handler it delegates from: a collection
 * request writes the role catalog of the one database named in the call, and a resource request
 * writes the service description of the role given as the resource id. Both take the database name
 * from DatabaseHandler.findDatabase against the main handler.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.torlavex.cs.DatabaseAndRole;
import com.torlavex.cs.rest.view.XmlRoleCatalogWriter;
import com.torlavex.cs.rest.view.XmlServiceDescriptionWriter;
import com.torlavex.cs.util.PTUtility;

import javax.servlet.http.HttpServletResponse;

/**
 * OSLC CM 1.0 roles: the catalog of the caller's roles in the database and the service
 * description of one role.
 */
class RoleHandler1 extends DelegatedUriHandler<RoleHandler> {

	private final XmlRoleCatalogWriter roleCatalogWriter;
	private final XmlServiceDescriptionWriter serviceDescriptionWriter;

	RoleHandler1(RoleHandler mainHandler, XmlRoleCatalogWriter roleCatalogWriter, XmlServiceDescriptionWriter serviceDescriptionWriter) {
		super(mainHandler);
		this.roleCatalogWriter = roleCatalogWriter;
		this.serviceDescriptionWriter = serviceDescriptionWriter;
	}

	@Override
	public void doGetCollection(RestCall call) throws Exception {
		String database = DatabaseHandler.findDatabase(call, getMainHandler());
		// Only databases the caller is authorized for are searched; the first whose name equals
		// the requested one exactly wins, so a name differing only in case falls through to the
		// 404 below.
		for (DatabaseAndRole db : getMainHandler().getAuthorizedDatabases(call)) {
			if (db.getDatabaseName().equals(database)) {
				roleCatalogWriter.sendResponse(call, db);
				return;
			}
		}
		throw new RestException(HttpServletResponse.SC_NOT_FOUND, PTUtility.getStringProvider().getResourceString("loginUnknownDatabaseX", database));
	}

	@Override
	public void doGetResource(RestCall call, String role) throws Exception {
		String user = getMainHandler().getAuthorizedUsername(call);
		String database = DatabaseHandler.findDatabase(call, getMainHandler());
		serviceDescriptionWriter.sendResponse(call, user, database, role);
	}
}
