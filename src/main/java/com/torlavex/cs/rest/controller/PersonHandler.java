/*
 * Serves one user looked up by the URL's resource id, under the role handler set as parent, and
 * writes that person with whichever resource writer the registry returns for the call.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.handlers.ContentHandlerRegistry;
import com.ibm.rational.oslc2.utils.RestUtils;
import com.torlavex.cs.rest.RestApi2;
import com.torlavex.cs.rest.view.RestUrls;

/**
 * "/person/NAME": a user as foaf:Person; 404 when the directory does not know the user.
 */
public class PersonHandler extends MultiAuthHandler {

	public static final String URI_COMPONENT = "person";
	private final RestApi2 restApi;

	public PersonHandler(RoleHandler roleHandler, RestApi2 restApi) {
		this.restApi = restApi;
		setParentHandler(roleHandler);
	}

	@Override
	public String getUri() {
		return URI_COMPONENT;
	}

	@Override
	public void doGetResource(RestCall call, String resourceId) throws Exception {
		// The id arrives URL-encoded and is decoded before the lookup; the call's OSLC properties
		// filter what the writer sends.
		ContentHandlerRegistry.getInstance().getResourceWriter(call).sendResponse(call,
				restApi.getPerson(getUserInfo(call), RestUrls.decode(resourceId), false), RestUtils.getOslcProperties(call));
	}
}
