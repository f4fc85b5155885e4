/*
 * Writes an OSLC discovery service provider catalog that lists one entry per database.
 * sendResponse opens the response with the catalog content type and declares the discovery
 * (default), Dublin Core and RDF prefixes. It then writes the root element about the base request
 * URI and a localized title, and calls databaseServiceProvider for each pair in list order. Any
 * exception raised while writing is handed to fail together with the call.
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

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

@Version("%full_filespec: XmlFlatCatalogWriter.java,1.2.1:java:W#1 %")
public class XmlFlatCatalogWriter extends AbstractXmlWriter {
  
  public void sendResponse(RestCall restCall, List<DatabaseAndRole> pairs)
      throws IOException {
    
    try {
      TransformerHandler handler = prepareResponse(restCall, "application/x-oslc-disc-service-provider-catalog+xml");
      handler.startDocument();
      
      // oslc discovery, dublin core terms and rdf
      handler.startPrefixMapping("", "http://open-services.net/xmlns/discovery/1.0/");
      handler.startPrefixMapping("dc", "http://purl.org/dc/terms/");
      handler.startPrefixMapping("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
      
      Attributes attrs = createSingleAttribute(handler, "rdf:about", restCall.getBaseRequestURI());
      startElement(handler, "http://open-services.net/xmlns/discovery/1.0/", "ServiceProviderCatalog", attrs);
      
      startElement(handler, "http://purl.org/dc/terms/", "dc:title");
      String title = StringBundle.forName("52_patch").getResourceString("databaseCatalogTitle");
      characters(handler, title);
      endElement(handler, "dc:title");
      
      // databaseServiceProvider drops pairs whose database URL cannot be built, so the catalog may
      // hold fewer entries than pairs; an empty list yields a catalog holding only its title.
      for(DatabaseAndRole pair : pairs){
        databaseServiceProvider(handler, restCall, pair);
      }
      
      endElement(handler, "ServiceProviderCatalog");
      handler.endDocument();
      
    } catch (Exception e) {
      fail(restCall, e);
    }
  }
  
  /**
   * Writes one service provider entry for the given database; the entry is
   * skipped when the database URL cannot be built.
   */
  private void databaseServiceProvider(
      TransformerHandler handler,
      RestCall restCall,
      DatabaseAndRole database) throws SAXException {
    // The services URL is built before any element is opened, so the early return on failure
    // leaves no half-written entry in the document.
    String queryCapRef;
    try {
      queryCapRef = RestUrls.forDatabase(database.getDatabaseName()).toString();
    } catch (ChangeRuntimeException ex) {
      // The failure is logged as a warning and not rethrown, so the remaining databases are still
      // written.
      log.warn(ex.getMessage());
      return;
    }
    startElement(handler, "http://open-services.net/xmlns/discovery/1.0/", "entry");
    startElement(handler, "http://open-services.net/xmlns/discovery/1.0/", "ServiceProvider");
    // title
    startElement(handler, "http://purl.org/dc/terms/", "dc:title");
    // The entry title is the database alias, while the services URL above is built from the
    // database name.
    characters(handler, database.getDatabaseAlias());
    endElement(handler, "dc:title");
    // details
    String server = restCall.getServerContextUrl();
    // Every entry gets the same details link, which is the server context URL with "user" joined
    // on.
    String userUrl = PTUtility.joinUrl(server, "user").toString();
    Attributes detailAtts = createSingleAttribute(handler, "rdf:resource", userUrl);
    startElement(handler, "http://open-services.net/xmlns/discovery/1.0/", "details", detailAtts);
    endElement(handler, "details");
    
    // services
    Attributes serviceAtts = createSingleAttribute(handler, "rdf:resource", queryCapRef);
    startElement(handler, "http://open-services.net/xmlns/discovery/1.0/", "services", serviceAtts);
    endElement(handler, "services");
    endElement(handler, "ServiceProvider");
    endElement(handler, "entry");
  }

  
}
