/*
 * Second-version delegate for RoleHandler. Both GETs get the user name and database from the call
 * through the main handler, build a resource and send it through the writer the registry picks for
 * the call, filtered by the requested OSLC properties. The collection lists the user's web roles
 * in that database as a catalog. A single role is described by a RoleProvider whose title names
 * the role and the database label.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.handlers.ContentHandlerRegistry;
import com.ibm.rational.oslc2.utils.PropertyFilter;
import com.ibm.rational.oslc2.utils.RestUtils;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.DatabaseAndRole;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import javax.servlet.http.HttpServletResponse;

@Version("%full_filespec: RoleHandler2.java,3:java:W#1 %")
public class RoleHandler2 extends DelegatedUriHandler<RoleHandler> {
  public RoleHandler2(RoleHandler main) {
    super(main);
  }

  @Override
  public void doGetCollection(RestCall call) throws Exception {
    String username = getMainHandler().getAuthorizedUsername(call);
    String database = DatabaseHandler.findDatabase(call, getMainHandler());

    // Only a database in the user's authorized list is served. The first one with an equal name
    // supplies the roles, and the method returns right after sending.
    for (DatabaseAndRole db : getMainHandler().getAuthorizedDatabases(call)) {
      if (db.getDatabaseName().equals(database)) {
        ListOfRolesCatalog catalog =
            new ListOfRolesCatalog(username, database, db.getWebRolesList(), StringBundle
                .forName("52_patch").getResourceString("roleCatalogTitle"));
        PropertyFilter filter = RestUtils.getOslcProperties(call);
        ContentHandlerRegistry.getInstance().getResourceWriter(call).sendResponse(call, catalog, filter);
        return;
      }
    }

    // The database is not among the user's authorized databases.
    throw new RestException(HttpServletResponse.SC_NOT_FOUND, PTUtility.getStringProvider()
        .getResourceString("loginUnknownDatabaseX", database));
  }

  @Override
  public void doGetResource(RestCall call, String role) throws Exception {
    String uid = getMainHandler().getAuthorizedUsername(call);
    String database = DatabaseHandler.findDatabase(call, getMainHandler());
    // The provider's title shows the database label, not its name.
    String dbLabel = ServiceLocator.databaseInfoProvider().getDatabase(database).getLabel();

    RoleProvider roleProvider =
        new RoleProvider(uid, database, role, StringBundle.forName("52_patch")
            .getResourceString("servicesForRoleXInDatabaseX", role, dbLabel));

    PropertyFilter filter = RestUtils.getOslcProperties(call);
    ContentHandlerRegistry.getInstance().getResourceWriter(call)
        .sendResponse(call, roleProvider, filter);
  }
}
