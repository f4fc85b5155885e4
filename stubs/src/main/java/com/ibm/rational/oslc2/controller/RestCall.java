/*
 * Stand-in for the outside OSLC library's com.ibm.rational.oslc2.controller.RestCall: one REST
 * request as seen by the URI handlers (servlet request/response, the resource id each handler
 * of the path got, negotiated version, credentials, error answers).
 */
package com.ibm.rational.oslc2.controller;

import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.http.util.MediaRange;
import com.ibm.rational.oslc2.response.writer.ErrorWriter;
import com.ibm.team.oslc.cm.sample.rest.CrContentHandlerRegistry;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.DatatypeConverter;

public class RestCall
{
	public enum HttpMethod { GET, PUT, POST, DELETE }

	public enum OslcVersion
	{
		V1("1.0"), V2("2.0");

		private final String header;

		OslcVersion(String header) {
			this.header = header;
		}

		@Override
		public String toString() {
			return header;
		}
	}

	private final HttpServletRequest request;
	private final HttpServletResponse response;
	/** Handlers of the request path in path order, each with its resource id (or null). */
	private final Map<RestUriHandler, String> ids;
	private final Map<RestUriHandler, String> handlerUrls;

	public RestCall(HttpServletRequest request, HttpServletResponse response,
			Map<RestUriHandler, String> ids, Map<RestUriHandler, String> handlerUrls) {
		this.request = request;
		this.response = response;
		this.ids = new LinkedHashMap<RestUriHandler, String>(ids);
		this.handlerUrls = handlerUrls;
	}

	public HttpServletRequest getServletRequest() {
		return request;
	}

	public HttpServletResponse getServletResponse() {
		return response;
	}

	public String getParameter(String name) {
		return request.getParameter(name);
	}

	/** The request URL without its query. */
	public String getBaseRequestURI() {
		return request.getRequestURL().toString();
	}

	/** The full request URL with its query. */
	public String getRequestUri() {
		String q = request.getQueryString();
		return q == null ? getBaseRequestURI() : getBaseRequestURI() + "?" + q;
	}

	/** scheme://host:port/context of this web application. */
	public String getServerContextUrl() {
		StringBuffer url = request.getRequestURL();
		String uri = request.getRequestURI();
		return url.substring(0, url.length() - uri.length()) + request.getContextPath();
	}

	/** The URL of the path up to and including the handler's own URI component. */
	public String getBaseURLForHandler(RestUriHandler handler) {
		String url = handlerUrls.get(handler);
		return url != null ? url : getBaseRequestURI();
	}

	public String getResourceIdForHandler(RestUriHandler handler) {
		return ids.get(handler);
	}

	/** The body's media type, or null without a Content-Type header. */
	public MediaRange getContentType() {
		String ct = request.getContentType();
		return ct == null ? null : new MediaRange(ct);
	}

	/** OSLC 2.0 when the client sends OSLC-Core-Version 2.0, else 1.0. */
	public OslcVersion getVersion() {
		String v = request.getHeader("OSLC-Core-Version");
		return v != null && v.trim().startsWith("2") ? OslcVersion.V2 : OslcVersion.V1;
	}

	/** User name and password of a Basic Authorization header, or null. */
	public String[] readAuthHeaders() {
		String auth = request.getHeader("Authorization");
		if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) {
			return null;
		}
		try {
			String decoded = new String(DatatypeConverter.parseBase64Binary(auth.substring(6).trim()), "UTF-8");
			int colon = decoded.indexOf(':');
			if (colon < 0) {
				return null;
			}
			return new String[] { decoded.substring(0, colon), decoded.substring(colon + 1) };
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	public void setStatus(int status) {
		response.setStatus(status);
	}

	public void sendError(int status, Exception e) throws IOException {
		sendError(new RestException(status, e));
	}

	/** Answers with the exception's status through the error writer negotiated for this call. */
	public void sendError(RestException e) throws IOException {
		if (response.isCommitted()) {
			return;
		}
		response.setStatus(e.getStatus());
		if (e.getLocation() != null) {
			response.setHeader("Location", e.getLocation().toString());
		}
		ErrorWriter writer = CrContentHandlerRegistry.getInstance().getErrorWriter(this);
		if (writer == null) {
			response.sendError(e.getStatus(), e.getMessage());
		} else {
			writer.sendError(this, e);
		}
	}
}
