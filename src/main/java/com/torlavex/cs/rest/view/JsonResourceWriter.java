/*
 * Renders change requests, result pages and collection references as JSON and serializes them
 * straight to the servlet response writer. Each send method first sets the JSON content type and
 * then builds a JSONObject. crAsJson turns any resource into an object holding rdf:about plus the
 * entries that JsonPropertyVisitor produces from its properties. Result pages also carry the total
 * count and, through RestUrls, links to the previous and next pages.
 */
package com.torlavex.cs.rest.view;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.resources.RestResource;
import com.ibm.rational.oslc2.utils.CollRefProperty;
import com.ibm.rational.oslc2.utils.LinkProperty;
import com.ibm.rational.oslc2.utils.RestProperty;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.rest.Page;
import com.torlavex.cs.rest.RestCr;

import java.io.IOException;

/**
 * Writes change requests and collection references as JSON.
 */
@Version("%full_filespec: JsonResourceWriter.java,14:java:W#1 %")
public class JsonResourceWriter implements CrResourceWriter {
	
	/**
	 * These types are advertised for content negotiation, but whichever one is requested,
	 * prepareResponse always answers with application/json.
	 */
	private final String[] TYPES = new String[] { "application/x-oslc-cm-change-request+json", "application/json" };
	
	@Override
	public String[] getContentTypes() {
		return TYPES;
	}

	/**
	 * Sets the JSON content type on the response.
	 * 
	 * @param call call to respond to
	 */
	private void prepareResponse(RestCall call) {
		call.getServletResponse().setContentType("application/json");
	}

	@Override
	public void sendChangeRequest(RestCall call, RestCr changeRequest)
			throws IOException {
		
		// The content type is set before anything is written to the response writer.
		prepareResponse(call);

		JSONObject jsonObject = crAsJson(changeRequest);
		jsonObject.serialize(call.getServletResponse().getWriter());
	}

	@Override
	public void sendChangeRequests(RestCall call, Page<RestCr> resultPage)
			throws IOException {
		prepareResponse(call);
		
		JSONObject rootObject = new JSONObject();
		JSONArray rootArray = new JSONArray();
		
		rootObject.put("oslc_cm:results", rootArray);
		
		rootObject.put("oslc_cm:totalCount", resultPage.totalCount());
	
		for (RestCr cr : resultPage.results()) {
			rootArray.add(crAsJson(cr));
		}
		
		// Index 0 holds the previous-page URL and index 1 the next-page URL. Either can be null
		// when that page is absent, and the matching keys are then left out.
		String[] pageUrls = RestUrls.forPreviousNextPages(call,
				resultPage);

		// The colon keys are the namespace used elsewhere; the dot keys stay for existing clients.
		if (pageUrls[0] != null) {
			rootObject.put("oslc_cm.previous", pageUrls[0]);
			rootObject.put("oslc_cm:previous", pageUrls[0]);
		}
		if (pageUrls[1] != null) {
			rootObject.put("oslc_cm.next", pageUrls[1]);
			rootObject.put("oslc_cm:next", pageUrls[1]);
		}

		rootObject.serialize(call.getServletResponse().getWriter());

	}
	
	@Override
	public boolean supports(RestCall call) throws RestException {
		// Accepts every call without inspecting it.
		return true;
	}

	@Override
	public void sendCollRef(RestCall call, CollRefProperty collRef) throws IOException {
		prepareResponse(call);
		
		JSONObject crObject = new JSONObject();
		
		crObject.put("oslc_cm:collref", collRef.url().toString());
		
		JSONArray array = new JSONArray();
		crObject.put(collRef.name(), array);
		
		for (LinkProperty lp : collRef.links()) {
			JSONObject lpElement;
			// A link that carries a resource is expanded into that resource's full description;
			// otherwise only the link's own fields are written.
			if (lp.getRestResource() != null) {
				lpElement = crAsJson(lp.getRestResource());
			} else {
				lpElement = new JSONObject();
			}
			// rdf:resource and the label are put after the resource's properties, so they replace
			// any property that uses the same key.
			lpElement.put("rdf:resource", lp.url().toString());
			if (lp.label() != null) {
				lpElement.put("oslc_cm:label", lp.label());
			}
			array.add(lpElement);
		}

		crObject.serialize(call.getServletResponse().getWriter());		
		
	}

	/**
	 * Returns the change request as a JSON object.
	 * 
	 * @param cr change request to describe
	 * @return corresponding JSON object
	 */

	private static JSONObject crAsJson(RestResource cr) {
		JSONObject jo = new JSONObject();
		JsonPropertyVisitor v = new JsonPropertyVisitor(jo);

		jo.put("rdf:about", cr.getUri().toString());

		for (RestProperty property : cr.properties()) {
			property.acceptVisitor(v);
		}
		return jo;
	}

}
