/*
 * Fills request attributes for the root services view and forwards to "success". The attributes
 * are the string encoding, the request URL as the about link, the Quality Manager URL with two
 * OAuth endpoints derived from it, and the REST root URL.
 */
package com.torlavex.cs.rest.controller;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.rest.view.RestUrls;
import com.torlavex.cs.util.PTUtility;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

@Version("%full_filespec: RootServicesAction.java,9:java:W#1 %")
public class RootServicesAction extends Action {
  private static final Logger log = Logger.getLogger(RootServicesAction.class);

  @Override
  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
      HttpServletResponse response) throws Exception {
    request.setAttribute("encoding", PTUtility.getSystemData().GetJavaStringCharSet());

    request.setAttribute("aboutUrl", request.getRequestURL());

    // A jazzserver request parameter overrides the configured Quality Manager URL.
    String rqm = request.getParameter("jazzserver");
    if (PTUtility.isNullOrEmpty(rqm)) {
      rqm = PTUtility.getSystemData().getRqmUrl();
    }

    if (PTUtility.isNullOrEmpty(rqm)) {
      log.error("Unknown URL for Rational Quality Manager. Add this to pt.cfg like: [CCM_SYSTEM][RQM_URL]https://<RQM_HOST>:<RQM_PORT>[/RQM_URL][/CCM_SYSTEM]");
    }

    URI oauth_domain = URI.create(rqm).resolve("/jazz");
    URI consumer_key = URI.create(rqm).resolve("/jazz/oauth-request-consumer");
    request.setAttribute("rqmUrl", rqm);
    request.setAttribute("oauthDomainUrl", oauth_domain);
    request.setAttribute("oauthRequestConsumerKeyUrl", consumer_key);

    // Nested catalogs stay on unless the parameter equals "false" in any letter case. When they
    // are off, the choice is carried into the REST root link.
    boolean nestedCatalogs = !"false".equalsIgnoreCase(request.getParameter("rcm.nestedCatalogs"));

    String restUrl = RestUrls.forRestRoot().toString();
    if (!nestedCatalogs) {
      restUrl += "?rcm.nestedCatalogs=false";
    }
    request.setAttribute("restUrl", restUrl);

    return mapping.findForward("success");
  }
}
