/*
 * Sets up the REST servlet once at startup. It builds shared converters, property sifters, a query
 * helper and two API objects, one for version 1 and one for version 2 property naming. It
 * registers response writers, request readers and error writers in two content-handler registries,
 * then builds the URI handler tree and registers each handler. Each handler gets its parent
 * handler through its constructor, so objects are created from the root (database) down. Any
 * failure during setup is logged and rethrown as a ServletException, so the container sees
 * initialisation fail.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.handlers.ContentHandlerRegistry;
import com.ibm.rational.oslc2.reader.XmlResourceReader;
import com.ibm.rational.oslc2.utils.Messages;
import com.ibm.team.oslc.cm.reference.writers.ReferenceJsonErrorWriter;
import com.ibm.team.oslc.cm.reference.writers.ReferenceXmlErrorWriter;
import com.ibm.team.oslc.cm.sample.rest.CrContentHandlerRegistry;
import com.ibm.team.oslc.cm.sample.rest.RestServletController;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.internal.api.CommonApi;
import com.torlavex.cs.lifecycle.ProcessService;
import com.torlavex.cs.rest.AtomSchemaWriter;
import com.torlavex.cs.rest.ChangeSchemaWriter;
import com.torlavex.cs.rest.JsonResourceReader;
import com.torlavex.cs.rest.OslcSchemaWriter;
import com.torlavex.cs.rest.PropertyExpander1;
import com.torlavex.cs.rest.PropertyExpander2;
import com.torlavex.cs.rest.PropertySifter;
import com.torlavex.cs.rest.RenameProperties;
import com.torlavex.cs.rest.ResourceReaderRegistry;
import com.torlavex.cs.rest.RestApi1;
import com.torlavex.cs.rest.RestApi2;
import com.torlavex.cs.rest.RestConverter;
import com.torlavex.cs.rest.RestQueryUtil;
import com.torlavex.cs.rest.SynergyQueryGen;
import com.torlavex.cs.rest.view.CompactXmlWriter;
import com.torlavex.cs.rest.view.HtmlErrorWriter;
import com.torlavex.cs.rest.view.HtmlResourceWriter;
import com.torlavex.cs.rest.view.HtmlResourceWriter2;
import com.torlavex.cs.rest.view.JsonResourceWriter;
import com.torlavex.cs.rest.view.XmlDatabaseCatalogWriter;
import com.torlavex.cs.rest.view.XmlResourceWriter;
import com.torlavex.cs.rest.view.XmlRoleCatalogWriter;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.webservices.QueryLookup;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.TransformerHandler;

import org.apache.log4j.Logger;

@Version("%full_filespec: ChangeRestServlet.java,41:java:W#1 %")
public class ChangeRestServlet extends RestServletController {

	/**
	 * XML writer for the six listed XML media types that adds a UTF-8 charset to the content type
	 * it passes to the base class, so application/xml is sent as application/xml;charset=UTF-8.
	 */
	private static class CrXmlResourceWriter extends com.ibm.rational.oslc2.response.writer.XmlResourceWriter {
		CrXmlResourceWriter() {
			super(new String[] { "application/xml",
				   "text/xml",
				   "application/rdf+xml",
				   "application/atom+xml",
				   "application/x-oslc-disc-service-provider-catalog+xml",
				   "application/x-oslc-cm-service-description+xml" });
		}
		
		@Override
		protected TransformerHandler prepareResponse(RestCall restCall, String mime) throws IOException, TransformerConfigurationException {
			return super.prepareResponse(restCall, mime + ";charset=UTF-8");			
		}
	}
	
	/**
	 * Runs once per servlet instance; every object built here is shared by all later requests, so
	 * any state these objects hold is seen by concurrent calls.
	 */
	@Override
	public void init() throws ServletException {
		try {
			// Set before any handler or writer is built, so messages produced afterwards are
			// resolved through ResourceStringsStrategy.
			Messages.setMessageStrategy(new ResourceStringsStrategy());
			// Each API version gets its own converter and sifter built on the matching
			// RenameProperties table. The V1 pair feeds RestApi1 and the body readers; the V2 pair
			// feeds RestApi2, DialogHandler, CrHandler2 and CreationFactoryHandler.
			RestConverter conv1 = new RestConverter(RenameProperties.V1);
			PropertySifter sift1 = new PropertySifter(RenameProperties.V1, new PropertyExpander1());
			RestConverter conv2 = new RestConverter(RenameProperties.V2);
			PropertySifter sift2 = new PropertySifter(RenameProperties.V2, new PropertyExpander2());
			// One ShapeService instance is shared by RestApi2 and ShapeHandler.
			ShapeService shapeLookup = new ShapeService();
			// A single query helper serves both API objects.
			RestQueryUtil queryUtil = new RestQueryUtil(new SynergyQueryGen(), PTUtility.getSystemData());
			CommonApi commonApi = ServiceLocator.commonApi();
			RestApi1 restApi1 = new RestApi1(queryUtil, commonApi, conv1, sift1);
			RestApi2 restApi2 = new RestApi2(queryUtil, commonApi, conv2, sift2, shapeLookup);
			ProcessService processService = ServiceLocator.processService();
			PrefilledSubmits prepareSubmit = ServiceLocator.prefilledSubmits();
			// Change-request writers go into CrContentHandlerRegistry, which CrHandler1 asks for a
			// writer on each request. The generic ContentHandlerRegistry gets the other writers
			// and the RDF/XML body reader.
			CrContentHandlerRegistry crRegistry = CrContentHandlerRegistry.getInstance();
			crRegistry.registerResourceWriter(new XmlResourceWriter());
			crRegistry.registerResourceWriter(new JsonResourceWriter());
			crRegistry.registerResourceWriter(new HtmlResourceWriter());
			ContentHandlerRegistry registry = ContentHandlerRegistry.getInstance();
			registry.registerResourceWriter(new HtmlResourceWriter2());
			registry.registerResourceWriter( new CompactXmlWriter());
			registry.registerResourceReader(new XmlResourceReader(Arrays.asList("application/rdf+xml", "application/xml", 
					"application/x-oslc-cm-change-request+xml")));
			registry.registerResourceWriter( new CrXmlResourceWriter());
			// The same XML error writer is both registered and made the default, so it serves as
			// the fallback and as one of the three registered error formats.
			ReferenceXmlErrorWriter errorWriter = new ReferenceXmlErrorWriter();
			crRegistry.setDefaultErrorWriter(errorWriter);
			crRegistry.registerErrorWriter(errorWriter);
			crRegistry.registerErrorWriter(new ReferenceJsonErrorWriter());
			crRegistry.registerErrorWriter(new HtmlErrorWriter());
			// A separate registry of request-body readers (XML and JSON), both using the V1
			// converter. It is shared by DialogHandler, CrHandler1 and CollRefHandler.
			ResourceReaderRegistry readerRegistry = new ResourceReaderRegistry();
			readerRegistry.addResourceReader(new com.torlavex.cs.rest.XmlResourceReader(conv1));
			readerRegistry.addResourceReader(new JsonResourceReader(conv1));
			
			// Catalog and schema writers are created once and shared. The role catalog writer goes
			// to both the database and role handlers, the Atom schema writer to CrHandler1,
			// QueriesHandler and ReportsHandler, and the OSLC schema writer to SchemaHandler and
			// CrHandler1.
			XmlRoleCatalogWriter roleCatalogWriter = new XmlRoleCatalogWriter();
			XmlDatabaseCatalogWriter databaseCatalogWriter = new XmlDatabaseCatalogWriter();
			OslcSchemaWriter oslcSchemaWriter = new OslcSchemaWriter();
			AtomSchemaWriter atomSchemaWriter = new AtomSchemaWriter();
			ChangeSchemaWriter changeSchemaWriter = new ChangeSchemaWriter();
			
			// A parent must exist before its children: database before role, role before most
			// others, crHandler before collRefHandler and discussionHandler, and discussionHandler
			// before commentHandler.
			DatabaseHandler databaseHandler = new DatabaseHandler(databaseCatalogWriter, roleCatalogWriter);
			RoleHandler roleHandler = new RoleHandler(databaseHandler, roleCatalogWriter, processService);
			DialogHandler dialogHandler = new DialogHandler(roleHandler, readerRegistry, conv2, prepareSubmit, processService);
			SchemaHandler schemaHandler = new SchemaHandler(processService, changeSchemaWriter, oslcSchemaWriter);	
			// dialogHandler is the MultiAuthHandler handed to CrHandler1's delegating base class.
			CrHandler1 crHandler1 = new CrHandler1(dialogHandler, restApi1, oslcSchemaWriter, processService, readerRegistry, atomSchemaWriter);
			CrHandler2 crHandler2 = new CrHandler2(dialogHandler, processService, restApi2, conv2, sift2);
			// CrHandler wraps both version-specific handlers and picks one of them for each
			// request.
			CrHandler crHandler = new CrHandler(roleHandler, crHandler1, crHandler2);
			CollRefHandler collRefHandler = new CollRefHandler(crHandler, restApi1, readerRegistry, processService);
			// QueriesHandler and ReportsHandler each receive their own QueryLookup instance.
			QueriesHandler queriesHandler = new QueriesHandler(roleHandler, restApi1, new QueryLookup(), atomSchemaWriter, processService);
			ReportsHandler reportsHandler = new ReportsHandler(roleHandler, restApi1, new QueryLookup(), atomSchemaWriter, processService);
			PersonHandler personHandler = new PersonHandler(roleHandler, restApi2);
			DiscussionHandler discussionHandler = new DiscussionHandler(crHandler, restApi2, processService);
			CommentHandler commentHandler = new CommentHandler(discussionHandler, restApi2, processService);
			WhoamiHandler whoamiHandler = new WhoamiHandler(roleHandler, restApi2);
			CreationFactoryHandler creationFactoryHandler = new CreationFactoryHandler(roleHandler, conv2, restApi1, processService);
			ShapeHandler shapeHandler = new ShapeHandler(roleHandler, shapeLookup, processService);
			
			// The database handler also serves the empty path
			registerHandler("", databaseHandler);
			registerHandler(databaseHandler);			
			registerHandler(roleHandler);
			registerHandler(schemaHandler);
			registerHandler(crHandler);
			registerHandler(dialogHandler);
			registerHandler(collRefHandler);
			registerHandler(queriesHandler);
			registerHandler(reportsHandler);
			registerHandler(personHandler);
			registerHandler(discussionHandler);
			registerHandler(commentHandler);
			registerHandler(whoamiHandler);
			registerHandler(creationFactoryHandler);
			registerHandler(shapeHandler);
			
		} catch (Exception e) {
			// Logged at debug level only; the wrapped ServletException carries the original cause
			// to the container.
			log.debug(e.getMessage(), e);
			throw new ServletException(e);
		} 
	}
	private static final Logger log = Logger.getLogger(ChangeRestServlet.class);

}
