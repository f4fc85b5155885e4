/*
 * Streams an XML service description for a change-request service as SAX events. sendResponse
 * opens the document, declares the default, dc and rdf namespace prefixes, and wraps a header
 * section and a changeRequests section in a ServiceDescriptor root whose rdf:about is the
 * request's base URI. Each private writer emits one subtree onto the shared TransformerHandler and
 * closes what it opens, so document order is simply the order of the calls. Titles come from
 * resource strings, URLs come from RestUrls built from the database and role, and creation dialogs
 * come from the submit transitions of the process that the injected ProcessService returns.
 */
package com.torlavex.cs.rest.view;

import com.ibm.rational.cm.rest.response.writer.AbstractXmlWriter;
import com.ibm.rational.oslc2.controller.RestCall;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.lifecycle.ProcessService;
import com.torlavex.cs.lifecycle.Transition;
import com.torlavex.cs.rest.controller.OslcCmService;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

@Version("%full_filespec: XmlServiceDescriptionWriter.java,17.2.4:java:W#1 %")
public class XmlServiceDescriptionWriter extends AbstractXmlWriter {
	
	/**
	 * Written as the version attribute of both the changeRequests element and the dc:contributor
	 * element.
	 */
	private static final String CHANGE_SERVICE_PROVIDER_VERSION = "1.0";
	private static final String CHANGE_WEBSITE = "http://www.ibm.com/software/awdtools/change/";
	private static final String CHANGE_SERVICE_ID = "com.ibm.rational.cm.change";
	/**
	 * Asked for the current process on every response inside writeAllCreationDialogs; the process
	 * itself is not kept in this writer.
	 */
	private final ProcessService processService;
	
	public XmlServiceDescriptionWriter(ProcessService processService) {
		this.processService = processService;
	}

	/**
	 * The userId only chooses which creation dialog is marked default, while database and role go
	 * into every URL and into the header description.
	 */
	public void sendResponse(RestCall restCall, String userId, String database, String role)
			throws IOException {
		// Any exception, including one thrown after part of the document was already written, is
		// passed to fail together with the call.
		try {

			// The handler returned for this media type receives every event below, so all writers
			// must use this same instance.
			TransformerHandler handler = prepareResponse(restCall, "application/x-oslc-cm-service-description+xml");

			handler.startDocument();
			// The prefixes are mapped before the root element starts, so they are in scope for
			// every element and for prefixed attributes such as rdf:resource.
			handler.startPrefixMapping("", "http://open-services.net/xmlns/cm/1.0/");
			handler.startPrefixMapping("dc", "http://purl.org/dc/terms/");
			handler.startPrefixMapping("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
			startElement(handler, "http://open-services.net/xmlns/cm/1.0/", "ServiceDescriptor", createSingleAttribute(handler, "rdf:about", restCall.getBaseRequestURI()));
			
			// The header must be written before changeRequests, because the handler writes
			// elements in the order they are started.
			writeServiceDescriptionHeader(handler, database, role);
			
			writeChangeRequestsDescription(handler, userId, database, role);

			endElement(handler, "ServiceDescriptor");

			handler.endDocument();
		} catch (Exception e) {
			fail(restCall, e);
		}
	}

	/**
	 * Children are written in a fixed order: home, simpleQuery, one creationDialog per submit
	 * state, selectionDialog, factory, queries and reports.
	 */
	private void writeChangeRequestsDescription(TransformerHandler handler, String userId, String database, String role)
			throws SAXException, IOException {
		Map<String, String> attributes = new HashMap<String, String>();
		attributes.put("version", CHANGE_SERVICE_PROVIDER_VERSION);
		attributes.put("domain", "CM");
		startElement(handler, "changeRequests", createAttributes(handler, attributes));
		startElement(handler, "http://open-services.net/xmlns/cm/1.0/", "home");
		startElement(handler, "http://purl.org/dc/terms/", "dc:title");
		// The home title is the plural identifier string from PTUtility's string provider, and its
		// url is the application's base URL.
		characters(handler, PTUtility.getStringProvider().getResourceString("Problem_Identifier_Plural"));
		endElement(handler, "http://purl.org/dc/terms/", "dc:title");
		startElement(handler, "http://open-services.net/xmlns/cm/1.0/", "url");
		characters(handler, PTUtility.getBaseUrl());
		endElement(handler, "http://open-services.net/xmlns/cm/1.0/", "url");
		endElement(handler, "http://open-services.net/xmlns/cm/1.0/", "home");
		writeSimpleQuery(handler, database, role);
		writeAllCreationDialogs(handler, userId, database, role);
		writeSelectionDialog(handler, database, role);
		writeFactory(handler, database, role);
		writeSavedQueries(handler, database, role);
		writeSavedReports(handler, database, role);
		endElement(handler, "changeRequests");
	}

	/**
	 * Lies in the change namespace rather than the default one; its url points at the top query
	 * folder for this database and role.
	 */
	private void writeSavedQueries(TransformerHandler handler, String database, String role) throws SAXException {
		startElement(handler, "http://www.ibm.com/xmlns/prod/rational/change/1.0/", "queries");
		startElement(handler, "http://purl.org/dc/terms/", "dc:title");
		characters(handler, StringBundle.forName("52_patch").getResourceString("savedQueriesDescription"));
		endElement(handler, "http://purl.org/dc/terms/", "dc:title");
		startElement(handler, "http://open-services.net/xmlns/cm/1.0/", "url");
		characters(handler, RestUrls.forTopQueryFolder(database, role).toString());
		endElement(handler, "url");
		
		endElement(handler, "queries");
	}

	/**
	 * Mirrors writeSavedQueries, but its title and url come from the report string and the top
	 * report folder.
	 */
	private void writeSavedReports(TransformerHandler handler, String database, String role) throws SAXException {
		startElement(handler, "http://www.ibm.com/xmlns/prod/rational/change/1.0/", "reports");
		startElement(handler, "http://purl.org/dc/terms/", "dc:title");
		characters(handler, StringBundle.forName("52_patch").getResourceString("savedReportsDescription"));
		endElement(handler, "http://purl.org/dc/terms/", "dc:title");
		startElement(handler, "http://open-services.net/xmlns/cm/1.0/", "url");
		characters(handler, RestUrls.forTopReportFolder(database, role).toString());
		endElement(handler, "url");
		
		endElement(handler, "reports");
	}

	/**
	 * Emits one creationDialog for each submit state that the current process reports.
	 */
	private void writeAllCreationDialogs(TransformerHandler handler, String userId, String database, String role)
			throws SAXException {
		CrProcess process = processService.getProcess();
		List<String> submitStates = process.getAllSubmitStates();
		// With no submit states, no creationDialog elements are written and the default-state
		// lookup is never made.
		if (submitStates.isEmpty())
			return;
		// The default is worked out once before the loop; for example, with states [A, B] and
		// default B, only B's dialog gets default="true", and a null default marks none because
		// equals(null) is false.
		String defaultSubmitState = OslcCmService.getDefaultSubmitState(userId, submitStates, process);
		for (String submitState : submitStates) {
			// The transition supplies the dialog's title (its description), its label, and the
			// name used in the dialog URL.
			Transition t = process.getTransitionForSubmit(submitState);
			writeCreationDialog(handler, database, role, t, submitState.equals(defaultSubmitState));
		}
	}

	/**
	 * Fixed size hints are written as attributes, and default="true" is added only when the caller
	 * flags this transition as the default.
	 */
	private void writeCreationDialog(TransformerHandler handler, String database, String role, Transition t,
			boolean isDefault) throws SAXException {
		// $TODO determine these values somehow? from what?
		Map<String, String> map = Generic.hashMap("hintWidth", "720px",
				"hintHeight", "650px"
		);
		
		AttributesImpl attr = createAttributes(handler, map);
		if (isDefault)
			attr.addAttribute(null, null, "default", null, "true");
		startElement(handler, "creationDialog", attr);
		
		startElement(handler, "http://purl.org/dc/terms/", "dc:title");
		characters(handler, t.getDescription());
		endElement(handler, "http://purl.org/dc/terms/", "dc:title");
		startElement(handler, "http://open-services.net/xmlns/cm/1.0/", "label");
		characters(handler, t.getLabel());
		endElement(handler, "http://open-services.net/xmlns/cm/1.0/", "label");
		
		startElement(handler, "http://open-services.net/xmlns/cm/1.0/", "url");
		// The URL is keyed by the transition's name, not by the submit state string.
		characters(handler, RestUrls.forSubmitDialog(database, role, t.getName()).toString());
		endElement(handler, "url");
		endElement(handler, "creationDialog");
	}

	/**
	 * Always marked default="true", and both its title and label use the same selectDialogTitle
	 * resource string.
	 */
	private void writeSelectionDialog(TransformerHandler handler, String database, String role)
			throws SAXException {
		// $TODO determine these values - where from?
		Map<String, String> map = Generic.hashMap(
				"hintWidth", "600px",
				"hintHeight", "550px",
				"default", "true"
		);
		
		startElement(handler, "http://open-services.net/xmlns/cm/1.0/", "selectionDialog", createAttributes(handler, map));
		
		startElement(handler, "http://purl.org/dc/terms/", "dc:title");
		characters(handler, StringBundle.forName("52_patch").getResourceString("selectDialogTitle"));
		endElement(handler, "http://purl.org/dc/terms/", "dc:title");
		startElement(handler, "http://open-services.net/xmlns/cm/1.0/", "label");
		characters(handler, StringBundle.forName("52_patch").getResourceString("selectDialogTitle"));
		endElement(handler, "http://open-services.net/xmlns/cm/1.0/", "label");
		startElement(handler, "http://purl.org/dc/terms/", "dc:description");
		characters(handler, StringBundle.forName("52_patch").getResourceString("selectDialogDescription"));
		endElement(handler, "http://purl.org/dc/terms/", "dc:description");
		startElement(handler, "http://open-services.net/xmlns/cm/1.0/", "url");
		characters(handler, RestUrls.forSelectDialog(database, role).toString());
		endElement(handler, "url");
		
		endElement(handler, "selectionDialog");
	}

	private void writeSimpleQuery(TransformerHandler handler, String database, String role) throws SAXException {
		// Written with an explicit empty attribute list, so the element carries no attributes.
		startElement(handler, "http://open-services.net/xmlns/cm/1.0/", "simpleQuery", new AttributesImpl());
		startElement(handler, "http://purl.org/dc/terms/", "dc:title");
		characters(handler, StringBundle.forName("52_patch").getResourceString("simpleQueryTitle"));
		endElement(handler, "http://purl.org/dc/terms/", "dc:title");
		startElement(handler, "http://open-services.net/xmlns/cm/1.0/", "url");
		characters(handler, RestUrls.forCrQuery(database, role).toString());
		endElement(handler, "url");
		
		endElement(handler, "simpleQuery");
	}

	private void writeFactory(TransformerHandler handler, String database, String role) throws SAXException {
		// Carries default="true", and its url comes from the same forCrQuery call as simpleQuery,
		// so both elements point at the same address.
		startElement(handler, "http://open-services.net/xmlns/cm/1.0/", "factory", createSingleAttribute(handler, "default", "true"));
		startElement(handler, "http://purl.org/dc/terms/", "dc:title");
		characters(handler, StringBundle.forName("52_patch").getResourceString("unattendedCreationTitle"));
		endElement(handler, "http://purl.org/dc/terms/", "dc:title");
		startElement(handler, "http://open-services.net/xmlns/cm/1.0/", "url");
		characters(handler, RestUrls.forCrQuery(database, role).toString());
		endElement(handler, "url");
		endElement(handler, "factory");
	}

	/**
	 * Writes the service title, a description naming the database and role, and a contributor
	 * block describing the provider.
	 */
	private void writeServiceDescriptionHeader(TransformerHandler handler, String database, String role)
			throws SAXException {
		startElement(handler, "http://purl.org/dc/terms/", "dc:title");
		characters(handler, StringBundle.forName("52_patch").getResourceString("serviceDescriptionTitle"));
		endElement(handler, "dc:title");
		
		startElement(handler, "http://purl.org/dc/terms/", "dc:description");
		// The resource string is filled with the database and the role, in that order.
		characters(handler, StringBundle.forName("52_patch").getResourceString("serviceDescriptionDatabaseXRoleX", database, role));
		endElement(handler, "dc:description");
		Map<String, String> map = new HashMap<String, String>();
		
		map.put("version", CHANGE_SERVICE_PROVIDER_VERSION);
		// Uses the rdf prefix, which relies on the mapping that sendResponse declared before the
		// root element.
		map.put("rdf:resource", CHANGE_WEBSITE);
		
		// The contributor wraps the product title, the fixed service identifier and the icon URL.
		startElement(handler, "dc:contributor", createAttributes(handler, map));

		startElement(handler, "http://purl.org/dc/terms/", "dc:title");
		characters(handler, PTUtility.getStringProvider().getResourceString("productName"));
		endElement(handler, "dc:title");
		startElement(handler, "http://purl.org/dc/terms/", "dc:identifier");
		characters(handler, CHANGE_SERVICE_ID);
		endElement(handler, "http://purl.org/dc/terms/", "dc:identifier");
		startElement(handler, "http://open-services.net/xmlns/cm/1.0/", "icon");
		// Plain concatenation adds no separator, so the prefix from getTrapeze must already end
		// with one for the icon URL to resolve.
		characters(handler, PTUtility.getTrapeze() + "RationalChange.ico");
		endElement(handler, "icon");
		endElement(handler, "http://purl.org/dc/terms/", "dc:contributor");
	}

}
