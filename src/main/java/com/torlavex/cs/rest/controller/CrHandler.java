/*
 * Serves the cr URI under a role. For each request, VersionedHandlers picks CrHandler1 or
 * CrHandler2, and delete, get, post and put are forwarded to that handler. Two paths skip the
 * version handlers. A GET with a hover parameter is forwarded to the preview page, and sendHtml, a
 * static helper used by CrHandler1, forwards to the change-request show form. findCr lets other
 * handlers get the change-request id for a call and fails with 400 when there is none.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.controller.RestUriHandler;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.LinkGenerator;
import com.torlavex.cs.util.PTUtility;

import java.io.IOException;
import java.net.URI;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Version("%full_filespec: CrHandler.java,30.1.13.1.1:java:W#1 %")
public class CrHandler extends MultiAuthHandler {
	/**
	 * Query parameters accepted per method: PUT takes the same list as GET, and POST takes none.
	 */
	public static final String[] VALID_GET_PARAMETERS = new String[] { "oslc_cm.query",
																	   "oslc_cm.pageSize",
																	   "oslc_cm.properties",
																	   "change.pageNumber" };

	public static final String[] VALID_PUT_PARAMETERS = new String[] { "oslc_cm.query",
																	   "oslc_cm.pageSize",
																	   "oslc_cm.properties",
																	   "change.pageNumber" };

	public static final String[] VALID_POST_PARAMETERS = new String[] {};

	
	public String[] getValidGetParameters() {
		return VALID_GET_PARAMETERS;
	}
	
	public String[] getValidPostParameters() {
		return VALID_POST_PARAMETERS;
	}
	
	public String[] getValidPutParameters() {
		return VALID_PUT_PARAMETERS;
	}
	
	/**
	 * The role handler is the parent, so cr URIs sit below a role in the handler tree.
	 */
	public CrHandler(RoleHandler roleHandler, CrHandler1 crh1, CrHandler2 crh2) {
		versions = new VersionedHandlers(crh1, crh2);
		setParentHandler( roleHandler);
	}
	
	@Override
	public void doDeleteResource(RestCall restCall, String resourceId)
			throws Exception {
		versions.getHandler(restCall).doDeleteResource(restCall, resourceId);
	}

	@Override
	public void doGetCollection(RestCall restCall) throws Exception {
		versions.getHandler(restCall).doGetCollection(restCall);
	}
	
	@Override
	public void doGetResource(RestCall restCall, String resourceId)
			throws Exception {
		// Any value of hover, even an empty one, selects the preview, and the version handlers are
		// not consulted.
		if (restCall.getServletRequest().getParameter("hover") != null) {
			doPreview(restCall, getUserInfo(restCall), resourceId);
		} else {
			versions.getHandler(restCall).doGetResource(restCall, resourceId);
		}
	}
	
	/**
	 * Puts the user and id into request attributes named userInfo and problem_number for
	 * /ui_preview.do, then forwards; that target writes the response.
	 */
	void doPreview(RestCall rest, UserInfo  userInfo, String crId) throws ServletException, IOException, RestException{
		HttpServletRequest request = rest.getServletRequest();
		request.setAttribute("userInfo", userInfo);
		request.setAttribute("problem_number", crId);
		request.getRequestDispatcher("/ui_preview.do").forward(request, rest.getServletResponse());

	}
	@Override
	public void doPostCollection(RestCall restCall) throws Exception {
		versions.getHandler(restCall).doPostCollection(restCall);	
	}

	/**
	 * Builds the show-form URL with the user's role and token, then forwards within this web
	 * application instead of redirecting the client.
	 */
	static void sendHtml(RestCall restCall, UserInfo userInfo, String crId)
			throws ServletException, IOException {
		// Strip of the context root
		URI htmlPageUri = URI.create(LinkGenerator.buildCrShowFormUrlWithToken(crId, userInfo.getRole(), userInfo.getToken(), true));
		// Dispatcher paths are relative to the context root. For example, /ctx/show?id=1 with
		// context root /ctx becomes /show?id=1. Note that replace removes every occurrence of the
		// root string, not only the leading one.
		String path = (htmlPageUri.getRawPath() + "?" + htmlPageUri.getRawQuery()).replace(PTUtility.getContextRoot(), "");
		restCall.getServletRequest().getRequestDispatcher(path)
					.forward(restCall.getServletRequest(), restCall.getServletResponse());
	}

	@Override
	public void doPutResource(RestCall restCall, String resourceId)
			throws Exception {
		versions.getHandler(restCall).doPutResource(restCall, resourceId);
	}

	/**
	 * Set once in the constructor; supplies the version-specific handler for each call.
	 */
	private final VersionedHandlers versions;
		
	@Override
	public Log getLogger() {
		return log;
	}
	public static final Log log = LogFactory.getLog(CrHandler.class);
	public final static String URI_COMPONENT = "cr";
	@Override
	public String getUri() {
		return URI_COMPONENT;
	}
	
	/**
	 * Asks DatabaseHandler for the resource id that belongs to CrHandler in this call. A null
	 * result becomes 400 Bad Request with the missingCrInUrl text from the 52_patch bundle.
	 */
	public static String findCr(RestCall restCall, RestUriHandler handler) throws RestException {
		String crId = DatabaseHandler.findResourceIdForClass(restCall, handler, CrHandler.class);		
		if (crId != null) {
			return crId;
		} else {
			throw new RestException(HttpServletResponse.SC_BAD_REQUEST, 
											StringBundle.forName("52_patch").getResourceString("missingCrInUrl"));
		}
	}
	/**
	 * A single change request allows GET and PUT; the collection allows GET and POST.
	 */
	public RestCall.HttpMethod[] getAllowedMethodsCollection() {
		return COLLECTION_METHODS;
	}

	public RestCall.HttpMethod[] getAllowedMethodsResource() {
		return RESOURCE_METHODS;
	}

	public RestCall.HttpMethod[] RESOURCE_METHODS = new RestCall.HttpMethod[] {
			RestCall.HttpMethod.GET,
			RestCall.HttpMethod.PUT,
	};

	public RestCall.HttpMethod[] COLLECTION_METHODS = new RestCall.HttpMethod[] {
			RestCall.HttpMethod.GET,
			RestCall.HttpMethod.POST,
	};
}
