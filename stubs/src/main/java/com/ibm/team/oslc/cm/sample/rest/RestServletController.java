/*
 * Stand-in for the outside OSLC sample library's RestServletController: the servlet base that
 * splits the path below the servlet into "component/id" pairs, finds the registered URI handler
 * of each component, checks the last handler's credentials and dispatches the HTTP method to it.
 */
package com.ibm.team.oslc.cm.sample.rest;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.controller.RestUriHandler;
import com.ibm.rational.oslc2.exceptions.RestException;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class RestServletController extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(RestServletController.class);
	private final Map<String, RestUriHandler> handlers = new HashMap<String, RestUriHandler>();

	public void registerHandler(String uri, RestUriHandler handler) {
		handlers.put(uri, handler);
	}

	public void registerHandler(RestUriHandler handler) {
		registerHandler(handler.getUri(), handler);
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String path = request.getPathInfo() == null ? "" : request.getPathInfo();
		String[] segments = path.split("/");
		StringBuffer url = request.getRequestURL();
		String servletUrl = url.substring(0, url.length() - request.getRequestURI().length())
				+ request.getContextPath() + request.getServletPath();
		Map<RestUriHandler, String> ids = new LinkedHashMap<RestUriHandler, String>();
		Map<RestUriHandler, String> urls = new HashMap<RestUriHandler, String>();
		RestUriHandler handler = null;
		String resourceId = null;
		StringBuilder handlerUrl = new StringBuilder(servletUrl);
		int i = 0;
		while (i < segments.length && segments[i].length() == 0) {
			i++;
		}
		if (i == segments.length) {
			handler = handlers.get("");
		}
		for (; i < segments.length; i += 2) {
			RestUriHandler next = handlers.get(segments[i]);
			// each component must be a child of the one before it
			if (next == null || next.getParentHandler() != handler) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND, request.getRequestURI());
				return;
			}
			handler = next;
			handlerUrl.append('/').append(segments[i]);
			urls.put(handler, handlerUrl.toString());
			resourceId = i + 1 < segments.length ? segments[i + 1] : null;
			ids.put(handler, resourceId);
			if (resourceId != null) {
				handlerUrl.append('/').append(resourceId);
			}
		}
		if (handler == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, request.getRequestURI());
			return;
		}
		RestCall call = new RestCall(request, response, ids, urls);
		try {
			if (handler.requiresAuthentication() && !handler.validCredentials(call)) {
				return;
			}
			dispatch(handler, call, request.getMethod(), resourceId);
		} catch (RestException e) {
			call.sendError(e);
		} catch (Exception e) {
			log.error("REST request failed: " + request.getRequestURI(), e);
			call.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
		}
	}

	private static void dispatch(RestUriHandler handler, RestCall call, String method, String id) throws Exception {
		if ("GET".equals(method)) {
			if (id == null) {
				handler.doGetCollection(call);
			} else {
				handler.doGetResource(call, id);
			}
		} else if ("POST".equals(method)) {
			if (id == null) {
				handler.doPostCollection(call);
			} else {
				handler.doPostResource(call, id);
			}
		} else if ("PUT".equals(method) && id != null) {
			handler.doPutResource(call, id);
		} else if ("DELETE".equals(method) && id != null) {
			handler.doDeleteResource(call, id);
		} else {
			throw new RestException(HttpServletResponse.SC_METHOD_NOT_ALLOWED, method);
		}
	}
}
