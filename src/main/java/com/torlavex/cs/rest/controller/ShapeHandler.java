/*
 * Serves resource shapes below a role. The shape id from the URL picks one of three ShapeService
 * builders, each given the caller's user info and the current CR process. The result goes out
 * through the writer the registry picks for the call, filtered by the requested OSLC properties.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.handlers.ContentHandlerRegistry;
import com.ibm.rational.oslc2.resources.ResourceShape;
import com.ibm.rational.oslc2.utils.PropertyFilter;
import com.ibm.rational.oslc2.utils.RestUtils;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.lifecycle.ProcessService;
import com.torlavex.cs.user.UserInfo;

import javax.servlet.http.HttpServletResponse;

@Version("%full_filespec: ShapeHandler.java,2:java:W#1 %")
public class ShapeHandler extends MultiAuthHandler {
  public static final String URI_COMPONENT = "shape";

  private final ShapeService shapeService;

  private final ProcessService processService;

  public ShapeHandler(RoleHandler roleHandler, ShapeService shapeService,
      ProcessService processService) {
    this.shapeService = shapeService;
    this.processService = processService;
    // With the role handler as parent, the "shape" segment sits below a role in the URI.
    setParentHandler(roleHandler);
  }

  @Override
  public void doGetResource(RestCall call, String shapeId) throws Exception {
    UserInfo ui = getUserInfo(call);

    CrProcess process = this.processService.getProcess();
    
    ResourceShape result;
    // Ids that start with submit_to_ name a target state, so submit_to_assigned gives the state
    // "assigned". The exact names are checked only when this prefix is absent.
    String submitToPrefix = "submit_to_";
    if (shapeId.startsWith(submitToPrefix)) {
      String nextState = shapeId.substring(submitToPrefix.length());
      result = shapeService.shapeForSubmitToState(ui, nextState, process);
    } else if (shapeId.equals("change_request_query_results")) {
      result = shapeService.shapeForChangeRequestQueryResults(ui, process);
    } else if (shapeId.equals("change_request")) {
      result = shapeService.shapeForChangeRequest(ui, process);
    } else {
      // Any other id is a client error and is answered with 400, with the id in the message.
      throw new RestException(HttpServletResponse.SC_BAD_REQUEST, StringBundle.forName("52_patch")
          .getResourceString("unknownShapeForX", shapeId));
    }

    PropertyFilter filter = RestUtils.getOslcProperties(call);
    ContentHandlerRegistry.getInstance().getResourceWriter(call)
        .sendResponse(call, result, filter);
  }

  @Override
  public String getUri() {
    return URI_COMPONENT;
  }
}
