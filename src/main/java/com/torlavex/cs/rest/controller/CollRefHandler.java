/*
 * Serves the link list of one CR property. GET fetches the CR with only that property requested,
 * keeps the link properties whose prefixed name matches, and writes them as a collection reference
 * through the registered CR writer. PUT reads links from the body with the reader chosen for the
 * call, replaces the property's links using the V1 names, then answers like a GET so the client
 * sees the links as now stored.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.utils.CollRefProperty;
import com.ibm.rational.oslc2.utils.LinkProperty;
import com.ibm.rational.oslc2.utils.RestProperty;
import com.ibm.team.oslc.cm.sample.rest.CrContentHandlerRegistry;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.lifecycle.ProcessService;
import com.torlavex.cs.rest.RenameProperties;
import com.torlavex.cs.rest.ResourceReaderRegistry;
import com.torlavex.cs.rest.RestApi1;
import com.torlavex.cs.rest.view.CrResourceWriter;
import com.torlavex.cs.rest.view.RestUrls;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * "/cr/CR_ID/collref/PROPERTY": the links of one link property of a CR (OSLC CM 1.0). GET lists
 * them, PUT replaces them by the links of the body.
 */
public class CollRefHandler extends MultiAuthHandler {

	/**
	 * Path segment this handler matches under its parent CR handler, as returned by getUri.
	 */
	public static final String URI_COMPONENT = "collref";
	private final RestApi1 restApi;
	private final ResourceReaderRegistry readers;
	private final ProcessService processService;

	public CollRefHandler(CrHandler crHandler, RestApi1 restApi, ResourceReaderRegistry readers, ProcessService processService) {
		this.restApi = restApi;
		this.readers = readers;
		this.processService = processService;
		setParentHandler(crHandler);
	}

	@Override
	public String getUri() {
		return URI_COMPONENT;
	}

	@Override
	public void doGetResource(RestCall call, String property) throws Exception {
		String crId = CrHandler.findCr(call, this);
		UserInfo userInfo = getUserInfo(call);
		// Only this one property is requested, with an empty map as its nested property selection.
		Map<String, Map> props = Collections.<String, Map>singletonMap(property, Collections.emptyMap());
		String name = RestProperty.addPrefix("change", property);
		List<LinkProperty> links = Generic.arrayList();
		for (RestProperty p : restApi.showCr(userInfo, crId, props, processService.getProcess()).properties()) {
			// Only link properties under the change-prefixed name are kept; if the CR has none,
			// the list stays empty and an empty collection reference is written.
			if (p instanceof LinkProperty && p.name().equals(name)) {
				links.add((LinkProperty) p);
			}
		}
		CrResourceWriter writer = CrContentHandlerRegistry.getInstance().getResourceWriter(call);
		writer.sendCollRef(call, new CollRefProperty(name, RestUrls.forCollRef(userInfo, crId, property), links));
	}

	@Override
	public void doPutResource(RestCall call, String property) throws Exception {
		String crId = CrHandler.findCr(call, this);
		CrProcess process = processService.getProcess();
		UserInfo userInfo = getUserInfo(call);
		// The reader receives the unprefixed property name, and the replacement finishes before
		// the GET below reads the CR again.
		restApi.replaceLinks(userInfo, crId, property,
				readers.getResourceReader(call).buildLinks(call.getServletRequest().getReader(), property),
				RenameProperties.V1, process);
		doGetResource(call, property);
	}
}
