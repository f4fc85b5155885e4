/*
 * Writes the calling user as a person: this handler's collection request, under the role handler,
 * takes the call's user info and looks up that user's own name.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.handlers.ContentHandlerRegistry;
import com.ibm.rational.oslc2.utils.RestUtils;
import com.torlavex.cs.rest.RestApi2;
import com.torlavex.cs.user.UserInfo;

/**
 * "/whoami": the calling user as foaf:Person.
 */
public class WhoamiHandler extends MultiAuthHandler {

	public static final String URI_COMPONENT = "whoami";
	private final RestApi2 restApi;

	public WhoamiHandler(RoleHandler roleHandler, RestApi2 restApi) {
		this.restApi = restApi;
		setParentHandler(roleHandler);
	}

	@Override
	public String getUri() {
		return URI_COMPONENT;
	}

	@Override
	public void doGetCollection(RestCall call) throws Exception {
		UserInfo userInfo = getUserInfo(call);
		// Same lookup as PersonHandler, but the name comes from the user info, not the URL, and
		// getPerson's last argument is true.
		ContentHandlerRegistry.getInstance().getResourceWriter(call).sendResponse(call,
				restApi.getPerson(userInfo, userInfo.getUser(), true), RestUtils.getOslcProperties(call));
	}
}
