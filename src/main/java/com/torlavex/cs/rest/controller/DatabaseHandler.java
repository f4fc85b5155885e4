/*
 * Routes GET requests on the "db" URI to one of two versioned delegates, which VersionedHandlers
 * picks for each request, and lets both be reached without authentication. The static helpers turn
 * a request into a database name. findResourceIdForClass climbs the handler parent chain to the
 * first DatabaseHandler that carries a resource id. findDatabase answers 400 when it finds none,
 * and databaseForGuid maps the id through the database info provider, answering 404 when no
 * database matches. DatabaseHandler2 calls databaseForGuid directly with its own resource id.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.controller.RestUriHandler;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.rest.view.XmlDatabaseCatalogWriter;
import com.torlavex.cs.rest.view.XmlRoleCatalogWriter;
import com.torlavex.cs.util.ServiceLocator;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Version("%full_filespec: DatabaseHandler.java,11.1.3:java:W#1 %")
public class DatabaseHandler extends PreLoginMultiAuthHandler {

	/**
	 * Both the single-database path and the collection allow only GET. The arrays are returned as
	 * they are, so every caller shares the same instance.
	 */
	private static final RestCall.HttpMethod[] RESOURCE_METHODS = { RestCall.HttpMethod.GET };
	private static final RestCall.HttpMethod[] COLLECTION_METHODS = {RestCall.HttpMethod.GET };
	/**
	 * Each delegate gets this handler in its constructor, so it can call back into the
	 * authorization lookups here.
	 */
	private final VersionedHandlers versions;
	
	public DatabaseHandler(XmlDatabaseCatalogWriter databaseCatalogWriter, XmlRoleCatalogWriter roleCatalogWriter){
		versions = new VersionedHandlers(new DatabaseHandler1(this, databaseCatalogWriter, roleCatalogWriter), new DatabaseHandler2(this));
	}

	@Override
	public boolean requiresAuthentication(){
		// Returning false opens both GET paths to unauthenticated callers. The delegates still ask
		// this handler which databases are authorized.
		return false;
	}
	
	@Override
	public void doGetCollection(RestCall request) throws Exception {
		// The delegate is chosen again on every call, so a single instance of this handler serves
		// both versions.
		versions.getHandler(request).doGetCollection(request);	
	}

	@Override
	public void doGetResource(RestCall request, String resourceId)
			throws Exception {
		versions.getHandler(request).doGetResource(request, resourceId);
	}
	
	private static final Log log = LogFactory.getLog(DatabaseHandler.class);
	/**
	 * This is the path segment the handler answers under, and getUri returns it.
	 */
	public static final String URI_COMPONENT = "db";

	@Override
	public Log getLogger() {
		return log;
	}

	@Override
	public String getUri() {
		return URI_COMPONENT;
	}

	/**
	 * Fails with 400 when no database id is found in the URL and with 404 when the id maps to no
	 * database.
	 */
	public static String findDatabase(RestCall request, RestUriHandler handler) throws RestException{
		// Searching for DatabaseHandler.class lets a handler nested below this one recover the
		// database id that its ancestor matched in the URL.
		String guid = DatabaseHandler.findResourceIdForClass(request, handler, DatabaseHandler.class);
		if (guid == null){
			throw new RestException(HttpServletResponse.SC_BAD_REQUEST, StringBundle.forName("52_patch").getResourceString("missingDatabaseInUrl"));
		}
		return DatabaseHandler.databaseForGuid(guid);
	}

	static String databaseForGuid(String guid) throws RestException {
		// A null from the provider means the guid names no known database.
		String databaseForGuid = ServiceLocator.databaseInfoProvider().getDatabaseForGuid(guid);
		if (databaseForGuid == null){
			throw new RestException(HttpServletResponse.SC_NOT_FOUND, StringBundle.forName("52_patch").getResourceString("noDatabaseForGuidX", guid));
		}
		return databaseForGuid;
	}
	
	/**
	 * Walks from the given handler up through its parents. The first handler of the given class
	 * that has a non-null resource id wins. Returns null if none has one, or if the starting
	 * handler is null.
	 */
	public static String findResourceIdForClass(RestCall call, RestUriHandler handler, Class clazz){
		RestUriHandler current = handler;
		String resourceId = null;
		while (current != null){
			// isInstance also matches subclasses of clazz. A matching handler with no id is
			// skipped, and the walk carries on to its parent.
			if (clazz.isInstance(current)){
				resourceId = call.getResourceIdForHandler(current);
				if (resourceId != null)
					return resourceId;
			}
			current = current.getParentHandler();
		}
		return null;
	}
	
	/**
	 * rcm.nestedCatalogs is the only GET parameter this handler accepts.
	 */
	public String[] getValidGetParameters() {
		return new String[] { "rcm.nestedCatalogs" };
	}

	public RestCall.HttpMethod[] getAllowedMethodsCollection() {
		return COLLECTION_METHODS;
	}

	public RestCall.HttpMethod[] getAllowedMethodsResource() {
		return RESOURCE_METHODS;
	}
}
