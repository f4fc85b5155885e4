/*
 * Streams an XML Schema through the SAX handler set up for the response: a feed in the Atom
 * namespace with an optional total count and any number of entries whose content holds one change
 * request. That element is not declared here but imported from the user's OSLC schema URL, built
 * from user, context database and role. Each startElement is closed by a matching endElement in
 * reverse order, so the nesting of the calls is the nesting of the schema; any exception goes to
 * fail.
 */
package com.torlavex.cs.rest;

import com.ibm.rational.cm.rest.response.writer.AbstractXmlWriter;
import com.ibm.rational.oslc2.controller.RestCall;
import com.torlavex.cs.rest.view.RestUrls;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;

import java.io.IOException;

import javax.xml.transform.sax.TransformerHandler;

/**
 * Writes the XML schema of the Atom feeds of CR queries: a feed whose entries hold OSLC CM 1.0
 * change requests as described by the user's oslc.xsd.
 */
public class AtomSchemaWriter extends AbstractXmlWriter
{
   private static final String XSD = "http://www.w3.org/2001/XMLSchema";
   private static final String ATOM = "http://www.w3.org/2005/Atom";
   private static final String OSLC_CM = "http://open-services.net/xmlns/cm/1.0/";

   public void sendAtomSchema( RestCall call, UserInfo userInfo ) throws IOException
   {
      try
      {
         TransformerHandler h = prepareResponse( call, "application/xml" );
         h.startDocument();
         // Both prefixes are mapped before the root element starts and unmapped after it ends, in
         // reverse order, so they are declared on xsd:schema.
         h.startPrefixMapping( "xsd", XSD );
         h.startPrefixMapping( "oslc_cm", OSLC_CM );
         // The target namespace is Atom's, so feed and entry are Atom elements; qualified form
         // puts the local child elements in that namespace too.
         startElement( h, XSD, "xsd:schema", createAttributes( h, Generic.hashMap( "targetNamespace", ATOM, "elementFormDefault", "qualified" ) ) );
         startElement( h, XSD, "xsd:import", createAttributes( h, Generic.hashMap( "namespace", OSLC_CM,
               "schemaLocation", RestUrls.forOslcSchema( userInfo.getUser(), userInfo.getContextDatabase(), userInfo.getRole() ).toString() ) ) );
         endElement( h, XSD, "xsd:import" );
         startElement( h, XSD, "xsd:element", createSingleAttribute( h, "name", "feed" ) );
         startElement( h, XSD, "xsd:complexType" );
         startElement( h, XSD, "xsd:sequence" );
         startElement( h, XSD, "xsd:element", createAttributes( h, Generic.hashMap( "ref", "oslc_cm:totalCount", "minOccurs", "0" ) ) );
         endElement( h, XSD, "xsd:element" );
         // Entries are optional and unbounded, so a feed with no entries still validates.
         startElement( h, XSD, "xsd:element", createAttributes( h, Generic.hashMap( "name", "entry", "minOccurs", "0", "maxOccurs", "unbounded" ) ) );
         startElement( h, XSD, "xsd:complexType" );
         startElement( h, XSD, "xsd:sequence" );
         startElement( h, XSD, "xsd:element", createSingleAttribute( h, "name", "content" ) );
         startElement( h, XSD, "xsd:complexType" );
         startElement( h, XSD, "xsd:sequence" );
         // Content refers by prefixed name to the change request element of the imported schema.
         startElement( h, XSD, "xsd:element", createSingleAttribute( h, "ref", "oslc_cm:ChangeRequest" ) );
         endElement( h, XSD, "xsd:element" );
         endElement( h, XSD, "xsd:sequence" );
         endElement( h, XSD, "xsd:complexType" );
         endElement( h, XSD, "xsd:element" );
         endElement( h, XSD, "xsd:sequence" );
         endElement( h, XSD, "xsd:complexType" );
         endElement( h, XSD, "xsd:element" );
         endElement( h, XSD, "xsd:sequence" );
         endElement( h, XSD, "xsd:complexType" );
         endElement( h, XSD, "xsd:element" );
         endElement( h, XSD, "xsd:schema" );
         h.endPrefixMapping( "oslc_cm" );
         h.endPrefixMapping( "xsd" );
         h.endDocument();
      }
      catch (Exception e)
      {
         fail( call, e );
      }
   }
}
