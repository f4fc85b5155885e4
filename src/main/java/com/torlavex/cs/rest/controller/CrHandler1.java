/*
 * Serves version 1 of the change-request API, reading and writing through RestApi1 with V1
 * property names. Each method fetches the current CrProcess from ProcessService first. A
 * collection GET either returns the Atom schema or runs an oslc_cm.query with paging and property
 * selection. A single-resource GET returns the OSLC schema, forwards HTML clients to the show
 * form, or writes the change request. PUT and POST parse the body with a reader from the shared
 * registry, set attributes, then replace links for each link property. PUT answers with the
 * updated resource; POST answers with 201 and a Location header.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.team.oslc.cm.sample.rest.CrContentHandlerRegistry;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.lifecycle.ProcessService;
import com.torlavex.cs.rest.AtomSchemaWriter;
import com.torlavex.cs.rest.Link;
import com.torlavex.cs.rest.ModifiedRestCr;
import com.torlavex.cs.rest.OslcSchemaWriter;
import com.torlavex.cs.rest.Page;
import com.torlavex.cs.rest.PageInfo;
import com.torlavex.cs.rest.PropertyExpander1;
import com.torlavex.cs.rest.PropertyParser;
import com.torlavex.cs.rest.PropertySifter;
import com.torlavex.cs.rest.RenameProperties;
import com.torlavex.cs.rest.ResourceReaderRegistry;
import com.torlavex.cs.rest.RestApi1;
import com.torlavex.cs.rest.RestQueryUtil;
import com.torlavex.cs.rest.view.CrResourceWriter;
import com.torlavex.cs.rest.view.HtmlResourceWriter;
import com.torlavex.cs.rest.view.RestUrls;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Version("%full_filespec: CrHandler1.java,12:java:W#1 %")
class CrHandler1 extends DelegatedUriHandler<MultiAuthHandler> {

	private final RestApi1 restApi;
	private final ProcessService processService;
	private final OslcSchemaWriter oslcSchema;
	private ResourceReaderRegistry readers;
	private final AtomSchemaWriter atomSchema;
	/**
	 * Used only by doPutResource to turn oslc_cm.properties into the list of attribute names that
	 * may be written.
	 */
	private final PropertySifter sift1 = new PropertySifter(RenameProperties.V1, new PropertyExpander1());


	CrHandler1(MultiAuthHandler handler, RestApi1 restApi, OslcSchemaWriter oslcSchema,
				ProcessService processService, ResourceReaderRegistry readerRegistry, AtomSchemaWriter atomSchemaWriter) {
		super(handler);
		this.restApi = restApi;
		this.processService = processService;
		this.oslcSchema = oslcSchema;
		this.readers = readerRegistry;
		this.atomSchema = atomSchemaWriter;
	}
	
	@Override
	public void doGetCollection(RestCall restCall)
			throws Exception {
		HttpServletRequest req = restCall.getServletRequest();
		UserInfo userInfo = getMainHandler().getUserInfo(restCall);
		CrProcess process = processService.getProcess();
		// metadata=schema takes priority over any query; the content type is set before the Atom
		// schema is written.
		if ("schema".equals(req.getParameter("metadata"))) {
			restCall.getServletResponse().setContentType("application/xml");
			atomSchema.sendAtomSchema(restCall, userInfo);
		} else {
			String query = req.getParameter("oslc_cm.query");
			
			// Either parameter may be absent, in which case PageInfo.fromStrings receives null for
			// it.
			PageInfo page = PageInfo.fromStrings(req.getParameter("oslc_cm.pageSize"), 
					req.getParameter("change.pageNumber")	 );
			// Listing the collection requires oslc_cm.query; without it the call fails with 400
			// and the missingOslcQueryParam message.
			if (query != null) {
				Page crs = restApi.queryCrsWithSimpleQuery(userInfo, query, 
						RestQueryUtil.getPropertiesParam(req, process), 
						page, RestQueryUtil.getModifiedSinceParam(req), process);
				// The writer is chosen by the request from the XML, JSON and HTML writers
				// registered in ChangeRestServlet.init.
				CrResourceWriter writer = CrContentHandlerRegistry.getInstance().getResourceWriter(restCall);
				writer.sendChangeRequests(restCall, crs);
			} else {
				throw new RestException(HttpServletResponse.SC_BAD_REQUEST, StringBundle.forName("52_patch").getResourceString("missingOslcQueryParam"));
			}
		}
	}

	@Override
	public void doGetResource(RestCall restCall, String id) throws Exception {
		HttpServletRequest req = restCall.getServletRequest();
		CrProcess process = processService.getProcess();
		UserInfo userInfo = getMainHandler().getUserInfo(restCall);
		if("schema".equals(req.getParameter("metadata"))) {
			oslcSchema.sendOslcSchema(restCall, userInfo, process);
		} else {
			Map propNames = RestQueryUtil.getPropertiesParam(req, process);
			CrResourceWriter writer = CrContentHandlerRegistry.getInstance().getResourceWriter(restCall);
			// HTML clients are forwarded to the show form instead of receiving serialized
			// change-request data.
			if(writer instanceof HtmlResourceWriter) {
				CrHandler.sendHtml(restCall, userInfo, id);
			} else {
				writer.sendChangeRequest(restCall, restApi.showCr(userInfo, id, propNames, process));
			}
		}
	}
	
	@Override
	public void doPutResource(RestCall restCall, String id) throws Exception {
		CrProcess process = processService.getProcess();
		// The body is read in full through getReader; the reader type is chosen from the shared
		// registry by the request.
		ModifiedRestCr modifiedAttributes = readers.getResourceReader(restCall)
				.buildSingleCrForm(restCall.getServletRequest().getReader(), process);
		
		FormData formData = modifiedAttributes.attributes();
		
		// Without oslc_cm.properties, every attribute in the body is written.
		FormData filteredFormData = formData;
		String propsParam = restCall.getServletRequest().getParameter("oslc_cm.properties");
		if(propsParam != null) {
			Map props = PropertyParser.parse(propsParam);
			// The sifted list decides the form's contents. For example, if the list is A and B and
			// the body holds A and C, the form keeps A, adds a bare B and drops C.
			filteredFormData = pruneForm(formData, sift1.sift(props, process).attributeAndUserProps());
		}
		UserInfo userInfo = getMainHandler().getUserInfo(restCall);
		// An empty form skips setAttributes, so a body that holds only links changes no
		// attributes.
		if(filteredFormData.size() > 0) {
			restApi.setAttributes(userInfo, id, filteredFormData, process); 
		}
		// Links are handled after attributes. Each entry replaces the whole link list for its
		// property, using V1 names.
		for(Map.Entry<String, List<Link>> entry : modifiedAttributes.links().entrySet()) {
			restApi.replaceLinks(userInfo, id, entry.getKey(), entry.getValue(), RenameProperties.V1, process);
		}		
		restCall.getServletResponse().addHeader("Location", RestUrls.forCr(userInfo, id).toString());
		// The stored state is read back so the response shows the result. The PUT's own query
		// parameters also steer this GET, so metadata or oslc_cm.properties change what is
		// returned.
		doGetResource(restCall, id); 
	}

	// Keeps only the requested properties; requested ones missing from the form are added empty
	private FormData pruneForm(FormData formData, List<String> props) {
		FormData filteredFormData = new FormData();
		for(String prop: props) {
			// Requested names are in V1 REST form and are mapped to the internal names the form is
			// keyed by. The output follows the order of props.
			String name = RenameProperties.V1.toSynergy(prop);
			FormAttribute attribute = formData.getAttribute(name);
			if(attribute == null) {
				filteredFormData.addAttribute(new FormAttribute(name));
			} else {
				filteredFormData.addAttribute(attribute);
			}
		}
		return filteredFormData;
	}

	@Override
	public void doPostCollection(RestCall restCall) throws Exception {
		CrProcess process = processService.getProcess();
		UserInfo userInfo = getMainHandler().getUserInfo(restCall );
		// The change-request form and its links come from one pass over the request body.
		ModifiedRestCr modifedCr = readers.getResourceReader(restCall).buildSingleCrForm(restCall.getServletRequest().getReader(), process);
		FormData formData = modifedCr.attributes();
		
		// The change request is created before its links are set, so a link failure leaves a new
		// record behind, which the catch block removes.
		String crId = restApi.submitCr(userInfo, formData, process);
		
		try {
			for(Map.Entry<String, List<Link>> l : modifedCr.links().entrySet()) {
				restApi.replaceLinks(userInfo, crId, l.getKey(), l.getValue(), RenameProperties.V1, process);
			}
		} catch(Exception e) {
			// Roll back the new CR as database admin when its links cannot be set
			ChangeApi api = new ChangeApi(new PTError());
			// A new ChangeApi activates the database admin for the user's database, and the
			// returned token yields the UserInfo used for the delete.
			String token = api.activateDatabaseAdmin(userInfo.getDatabase());
			UserInfo adminInfo = api.getActiveUserInfo(token);
			restApi.deleteCr(adminInfo, crId);
			// The original exception is rethrown after the delete, so the client sees the link
			// failure. If the delete itself throws, that exception propagates instead.
			throw e;
		}
		
		restCall.getServletResponse().addHeader("Location", RestUrls.forCr(userInfo, crId).toString());
		// Answers 201 with a Location header and no body.
		restCall.setStatus(HttpServletResponse.SC_CREATED);
	}

	@Override
	public void doDeleteResource(RestCall restCall, String id) throws Exception {
		UserInfo userInfo = getMainHandler().getUserInfo(restCall );
		// The delete runs with the requesting user's own UserInfo.
		restApi.deleteCr(userInfo, id);
	}
}
