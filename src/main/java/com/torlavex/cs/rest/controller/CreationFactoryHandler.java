/*
 * Handles POSTs that create CRs. The body is read by the registered resource reader and split into
 * form attributes and link lists. The form is submitted to the decoded state, then each link list
 * is set on the new CR. The answer carries the new CR's URL in Location with status 201.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.handlers.ContentHandlerRegistry;
import com.torlavex.cs.FormData;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.lifecycle.ProcessService;
import com.torlavex.cs.rest.Link;
import com.torlavex.cs.rest.RenameProperties;
import com.torlavex.cs.rest.RestApi1;
import com.torlavex.cs.rest.RestConverter;
import com.torlavex.cs.rest.view.RestUrls;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Pair;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * "/submit/STATE": the OSLC 2 creation factory. A POSTed change request is submitted to the state
 * (unless it names its own crstatus); the answer is 201 with the new CR's URL.
 */
public class CreationFactoryHandler extends MultiAuthHandler {

	public static final String URI_COMPONENT = "submit";
	private final RestConverter converter;
	private final RestApi1 restApi;
	private final ProcessService processService;

	public CreationFactoryHandler(RoleHandler roleHandler, RestConverter converter, RestApi1 restApi, ProcessService processService) {
		this.converter = converter;
		this.restApi = restApi;
		this.processService = processService;
		setParentHandler(roleHandler);
	}

	@Override
	public String getUri() {
		return URI_COMPONENT;
	}

	@Override
	public void doPostResource(RestCall call, String state) throws Exception {
		CrProcess process = processService.getProcess();
		UserInfo userInfo = getUserInfo(call);
		Pair<FormData, Map<String, List<Link>>> formAndLinks = CrHandler2.getAttributeFormAndLinks(
				ContentHandlerRegistry.getInstance().getResourceReader(call).read(call.getServletRequest().getReader()),
				converter, process);
		// The state arrives URL-encoded in the path and is decoded before the submission.
		String crId = restApi.submitCrToState(userInfo, formAndLinks.getA(), RestUrls.decode(state), process);
		// Links are set only after submission because replaceLinks needs the new CR id; they use
		// the V2 property names, unlike the collref handler, which uses V1.
		for (Map.Entry<String, List<Link>> links : formAndLinks.getB().entrySet()) {
			restApi.replaceLinks(userInfo, crId, links.getKey(), links.getValue(), RenameProperties.V2, process);
		}
		call.getServletResponse().addHeader("Location", RestUrls.forCr(userInfo, crId).toString());
		// No body is written; the client follows Location to read the CR.
		call.setStatus(HttpServletResponse.SC_CREATED);
	}
}
