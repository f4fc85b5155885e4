/*
 * Streams an XML Schema for the change namespace through the response's SAX handler: one flat
 * element per attribute definition of the process, in process order, skipping the ones
 * PropertySifter calls private. Each element's type comes from xsdType; any exception goes to
 * fail.
 */
package com.torlavex.cs.rest;

import com.ibm.rational.cm.rest.response.writer.AbstractXmlWriter;
import com.ibm.rational.oslc2.controller.RestCall;
import com.torlavex.cs.lifecycle.AttributeDefinition;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.util.Generic;

import java.io.IOException;

import javax.xml.transform.sax.TransformerHandler;

/**
 * Writes the XML schema of the "change" namespace: one element per attribute of the CR process
 * that REST clients may see, typed by the attribute's type.
 */
public class ChangeSchemaWriter extends AbstractXmlWriter
{
   private static final String XSD = "http://www.w3.org/2001/XMLSchema";
   private static final String CHANGE = "http://www.ibm.com/xmlns/prod/rational/change/1.0/";

   public void sendChangeSchema( RestCall call, CrProcess process ) throws IOException
   {
      try
      {
         TransformerHandler h = prepareResponse( call, "application/xml" );
         h.startDocument();
         h.startPrefixMapping( "xsd", XSD );
         startElement( h, XSD, "xsd:schema", createAttributes( h, Generic.hashMap( "targetNamespace", CHANGE, "elementFormDefault", "qualified" ) ) );
         for( AttributeDefinition def : process.getAttributeDefs() )
         {
            // Private attributes are skipped by the same rule that the property expander uses.
            if( PropertySifter.isPrivateAttributeDef( def ) )
               continue;
            // Element names are the process attribute names as they stand, not renamed to OSLC
            // names.
            startElement( h, XSD, "xsd:element", createAttributes( h, Generic.hashMap( "name", def.getName(), "type", xsdType( def.getType() ) ) ) );
            endElement( h, XSD, "xsd:element" );
         }
         endElement( h, XSD, "xsd:schema" );
         h.endPrefixMapping( "xsd" );
         h.endDocument();
      }
      catch (Exception e)
      {
         fail( call, e );
      }
   }

   /**
    * Maps an attribute type to a built-in schema type; for example "date" and "time" both become
    * xsd:dateTime and "int" becomes xsd:integer, while any other type, or null, falls back to
    * xsd:string.
    */
   private static String xsdType( String type )
   {
      if( "date".equals( type ) || "time".equals( type ) )
         return "xsd:dateTime";
      if( "boolean".equals( type ) )
         return "xsd:boolean";
      if( "int".equals( type ) )
         return "xsd:integer";
      if( "float".equals( type ) )
         return "xsd:double";
      return "xsd:string";
   }
}
