/*
 * Streams a discovery service provider catalog, as SAX events, for the databases a caller can
 * reach. sendResponse opens the document with the discovery, Dublin Core and RDF prefixes and
 * writes the catalog title. It then adds one entry per database, or one per database and web role
 * when useDatabaseRoles is true. Each entry's service URL comes from RestUrls; if that lookup
 * throws ChangeRuntimeException, the entry is logged and skipped rather than ending the response.
 */
package com.torlavex.cs.rest.view;

import com.ibm.rational.cm.rest.response.writer.AbstractXmlWriter;
import com.ibm.rational.oslc2.controller.RestCall;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.DatabaseAndRole;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.util.PTUtility;

import java.io.IOException;
import java.util.List;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXException;

@Version("%full_filespec: XmlDatabaseCatalogWriter.java,7.1.1.1.1:java:W#1 %")
public class XmlDatabaseCatalogWriter extends AbstractXmlWriter {

	private static final String DC = "http://purl.org/dc/terms/";
	private static final String OSLC_DISCOVERY = "http://open-services.net/xmlns/discovery/1.0/";
	
	/**
	 * Sends a list of databases and roles wrapped in a service provider
	 * catalog to the caller.
	 * 
	 * @param call the call to respond to
	 */
	public void sendResponse(final RestCall call, final List<DatabaseAndRole> accessibleDatabases, final boolean useDatabaseRoles) throws IOException {
		try {
			// Hands the catalog content type to the inherited response setup, which returns the
			// handler that receives every later event.
			final TransformerHandler root = prepareResponse(call, "application/x-oslc-disc-service-provider-catalog+xml");
			root.startDocument();
	
			// The prefix mappings are started after startDocument and before the first element, so
			// they are declared on the root element.
			root.startPrefixMapping("", "http://open-services.net/xmlns/discovery/1.0/");
			root.startPrefixMapping("dc", "http://purl.org/dc/terms/");
			root.startPrefixMapping("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
	
			startElement(root, OSLC_DISCOVERY, "ServiceProviderCatalog", createSingleAttribute(root, "rdf:about", call.getBaseRequestURI()));
			final String title = StringBundle.forName("52_patch").getResourceString("databaseCatalogTitle");
			startElement(root, DC, "dc:title");
			characters(root, title);
			endElement(root, "dc:title");
			for (DatabaseAndRole dbAndRole : accessibleDatabases) {
				
				// If useDatabaseRoles is true, add an entry for each role.
				// Otherwise, add a single entry for the database.
				if (useDatabaseRoles) {
					// A database with two roles gets two entries, each titled with the database
					// alias, then " - ", then the role.
					for (String userRole : dbAndRole.getWebRolesList()) {
						databaseAndRoleProviderCatalog(root, call, dbAndRole, userRole);
					}
				} else {
					databaseCatalog(root, call, dbAndRole);
				}
			}
			endElement(root, "ServiceProviderCatalog");
			root.endDocument();
		} catch (Exception e) {
			// Catches every exception from the whole document, including SAX errors raised in the
			// helper methods, and passes it to fail.
			fail(call, e);
		}
	}
	
	/**
	 * Add entry for database role into catalog
	 * @param root
	 * @param call
	 * @param dbAndRole
	 * @param userRole
	 * @throws SAXException
	 */
	private void databaseAndRoleProviderCatalog(final TransformerHandler root, final RestCall call, final DatabaseAndRole dbAndRole,
			final String userRole) throws SAXException {
		final String servicePrefix;
		try {
			// The URL is built before any element is started, so a failed lookup returns without
			// leaving an unbalanced element in the output.
			servicePrefix = RestUrls.forRole(dbAndRole.getDatabaseName(), userRole).toString();
		} catch (ChangeRuntimeException e) {
			log.warn(e.getMessage());
			return;
		}

		startElement(root, OSLC_DISCOVERY, "entry");
		startElement(root, OSLC_DISCOVERY, "ServiceProvider");
		startElement(root, DC, "dc:title");
		characters(root, dbAndRole.getDatabaseAlias() + " - " + userRole);
		endElement(root, "dc:title");
		// The details link points at the server's user resource and is the same for every entry.
		startElement(root, OSLC_DISCOVERY, "details", createSingleAttribute(root, "rdf:resource", PTUtility.joinUrl(call.getServerContextUrl(), "user").toString()));
		endElement(root, "details");
		
		startElement(root, OSLC_DISCOVERY, "services", createSingleAttribute(root, "rdf:resource", servicePrefix));
		endElement(root, "services");
		endElement(root, "ServiceProvider");
		endElement(root, "entry");
	}
	
	/**
	 * Add entry for database into catalog.
	 * 
	 * @param root
	 * @param call
	 * @param dbAndRole
	 * @throws SAXException
	 */
	private void databaseCatalog(final TransformerHandler root, final RestCall call, final DatabaseAndRole dbAndRole) throws SAXException {
		final String servicePrefix;
		try {
			servicePrefix = RestUrls.forDatabase(dbAndRole.getDatabaseName()).toString();
		} catch (ChangeRuntimeException e) {
			log.warn(e.getMessage());
			return;
		}

		startElement(root, OSLC_DISCOVERY, "entry");
		// Without roles, each database is written as a nested catalog whose rdf:about is the
		// database URL, instead of a ServiceProvider with a services link.
		startElement(root, OSLC_DISCOVERY, "ServiceProviderCatalog", createSingleAttribute(root, "rdf:about", servicePrefix));
		startElement(root, DC, "dc:title");
		characters(root, dbAndRole.getDatabaseAlias());
		endElement(root, "dc:title");
		startElement(root, OSLC_DISCOVERY, "details", createSingleAttribute(root, "rdf:resource", PTUtility.joinUrl(call.getServerContextUrl(), "user").toString()));
		endElement(root, "details");
		endElement(root, "ServiceProviderCatalog");
		endElement(root, "entry");
	}
	
}
