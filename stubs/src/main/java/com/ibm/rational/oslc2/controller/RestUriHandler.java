/*
 * Stand-in for the outside OSLC library's com.ibm.rational.oslc2.controller.RestUriHandler: the
 * handler of one URI component ("db", "role", "cr", ...); a request whose path ends at the
 * component goes to the collection methods, one that names a resource id to the resource
 * methods. Methods not overridden answer 405.
 */
package com.ibm.rational.oslc2.controller;

import com.ibm.rational.oslc2.exceptions.MethodNotAllowedException;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class RestUriHandler
{
	private static final Log log = LogFactory.getLog(RestUriHandler.class);
	private RestUriHandler parentHandler;

	public abstract String getUri();

	public RestUriHandler getParentHandler() {
		return parentHandler;
	}

	public void setParentHandler(RestUriHandler parentHandler) {
		this.parentHandler = parentHandler;
	}

	public boolean requiresAuthentication() {
		return false;
	}

	/** Checks the call's credentials; on failure the handler has already answered. */
	public boolean validCredentials(RestCall call) throws IOException {
		return true;
	}

	public Log getLogger() {
		return log;
	}

	public void doGetCollection(RestCall call) throws Exception {
		throw new MethodNotAllowedException(call.getServletRequest().getMethod());
	}

	public void doGetResource(RestCall call, String resourceId) throws Exception {
		throw new MethodNotAllowedException(call.getServletRequest().getMethod());
	}

	public void doPostCollection(RestCall call) throws Exception {
		throw new MethodNotAllowedException(call.getServletRequest().getMethod());
	}

	public void doPostResource(RestCall call, String resourceId) throws Exception {
		throw new MethodNotAllowedException(call.getServletRequest().getMethod());
	}

	public void doPutResource(RestCall call, String resourceId) throws Exception {
		throw new MethodNotAllowedException(call.getServletRequest().getMethod());
	}

	public void doDeleteResource(RestCall call, String resourceId) throws Exception {
		throw new MethodNotAllowedException(call.getServletRequest().getMethod());
	}
}
