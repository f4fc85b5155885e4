/*
 * Serves the role level of the REST URI tree below a database handler, answering GET on the role
 * collection and on a single role. Each call is forwarded to one of two delegates. The first is
 * given the role catalog and service description writers, and the second only this handler.
 * findRole lets other handlers read the role name from a request URL and rejects requests that
 * lack it.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.controller.RestUriHandler;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.lifecycle.ProcessService;
import com.torlavex.cs.rest.view.XmlRoleCatalogWriter;
import com.torlavex.cs.rest.view.XmlServiceDescriptionWriter;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles the role resources of a database, delegating to a handler chosen by the call's version.
 */
@Version("%full_filespec: RoleHandler.java,6.1.3:java:W#1 %")
public class RoleHandler extends PreLoginMultiAuthHandler {
  /**
   * Holds both delegates; VersionedHandlers picks the one that serves each call from the call
   * itself.
   */
  private final VersionedHandlers versions;

  public RoleHandler(DatabaseHandler databaseHandler, XmlRoleCatalogWriter roleCatalogWriter, ProcessService processService) {
    // Linking to the database handler places the "role" segment under a database in the URI.
    setParentHandler(databaseHandler);
    versions =
        new VersionedHandlers(new RoleHandler1(this, roleCatalogWriter,
            new XmlServiceDescriptionWriter(processService)), new RoleHandler2(this));
  }

  @Override
  public void doGetCollection(RestCall call) throws Exception {
    versions.getHandler(call).doGetCollection(call);
  }

  @Override
  public void doGetResource(RestCall call, String resourceId) throws Exception {
    versions.getHandler(call).doGetResource(call, resourceId);
  }

  private static final Log log = LogFactory.getLog(RoleHandler.class);

  public static final String URI_COMPONENT = "role";

  @Override
  public Log getLogger() {
    return log;
  }

  @Override
  public String getUri() {
    return URI_COMPONENT;
  }

  /**
   * Returns the role segment found for RoleHandler in the call's URI under parentHandler. When
   * there is none, it fails with 400 Bad Request and the missingRoleInUrl message.
   */
  public static String findRole(RestCall call, RestUriHandler parentHandler) throws RestException {
    String roleName = DatabaseHandler.findResourceIdForClass(call, parentHandler, RoleHandler.class);
    if (roleName != null) {
      return roleName;
    }

    throw new RestException(HttpServletResponse.SC_BAD_REQUEST, StringBundle.forName("52_patch")
        .getResourceString("missingRoleInUrl"));
  }

  public RestCall.HttpMethod[] getAllowedMethodsCollection() {
    return COLLECTION_METHODS;
  }

  public RestCall.HttpMethod[] getAllowedMethodsResource() {
    return RESOURCE_METHODS;
  }

  /**
   * Only GET is allowed, both on a single role and on the collection below.
   */
  private static final RestCall.HttpMethod[] RESOURCE_METHODS = {RestCall.HttpMethod.GET};

  private static final RestCall.HttpMethod[] COLLECTION_METHODS = {RestCall.HttpMethod.GET};
}
