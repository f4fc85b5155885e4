/*
 * Writes an OSLC discovery service provider catalog for one database, with one entry per web role.
 * sendResponse declares the same discovery, Dublin Core and RDF prefixes as the database catalog.
 * It then writes the root element about the base request URI and a localized title, and calls
 * roleServiceProvider for each role in list order. Any exception, including one raised while
 * building a role URL, is handed to fail.
 */
package com.torlavex.cs.rest.view;

import com.ibm.rational.cm.rest.response.writer.AbstractXmlWriter;
import com.ibm.rational.oslc2.controller.RestCall;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.DatabaseAndRole;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.util.PTUtility;

import java.io.IOException;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

@Version("%full_filespec: XmlRoleCatalogWriter.java,3.2.1:java:W#1 %")
public class XmlRoleCatalogWriter extends AbstractXmlWriter{
  
  public void sendResponse(RestCall restCall, DatabaseAndRole dbRole) 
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
      String title = StringBundle.forName("52_patch").getResourceString("roleCatalogTitle");
      characters(handler, title);
      endElement(handler, "dc:title");
      
      // Every entry shares the database name and only the role varies; an empty role list yields a
      // catalog holding just its title.
      for(String webRole : dbRole.getWebRolesList())
        roleServiceProvider(handler, restCall, dbRole.getDatabaseName(), webRole);
      
      endElement(handler, "ServiceProviderCatalog");
      handler.endDocument();
      
    } catch (Exception e) {
      fail(restCall, e);
    }
  }
  
  private void roleServiceProvider(
      TransformerHandler handler,
      RestCall restCall,
      String database,
      String role) throws SAXException {
    
    // An exception from RestUrls.forRole below is not caught here, so it ends the whole catalog at
    // sendResponse's catch rather than skipping one role.
    startElement(handler, "http://open-services.net/xmlns/discovery/1.0/", "entry");
    startElement(handler, "http://open-services.net/xmlns/discovery/1.0/", "ServiceProvider");
    // title
    startElement(handler, "http://purl.org/dc/terms/", "dc:title");
    // The entry title is the role name itself.
    characters(handler, role);
    endElement(handler, "dc:title");
    // details
    String server = restCall.getServerContextUrl();
    // The details link is the server context URL with "user" joined on, the same for every role.
    String userUrl = PTUtility.joinUrl(server, "user").toString();
    Attributes detailAtts = createSingleAttribute(handler, "rdf:resource", userUrl);
    startElement(handler, "http://open-services.net/xmlns/discovery/1.0/", "details", detailAtts);
    endElement(handler, "details");
    
    // services
    Attributes serviceAtts = createSingleAttribute(
        handler, "rdf:resource", RestUrls.forRole(database, role).toString());
    startElement(handler, "http://open-services.net/xmlns/discovery/1.0/", "services", serviceAtts);
    endElement(handler, "services");
    endElement(handler, "ServiceProvider");
    endElement(handler, "entry");
  }
  
}
