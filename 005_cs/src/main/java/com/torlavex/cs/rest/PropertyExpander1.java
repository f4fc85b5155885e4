package com.torlavex.cs.rest;

import com.torlavex.cs.lifecycle.CrProcess;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * OSLC CM 1.0 expansion: the wildcard and the default request all attributes of the process and
 * the Dublin Core properties of the V1 schema (see OslcSchemaWriter.dcElements).
 */
public class PropertyExpander1 extends PropertyExpander
{
   private static final List<String> DC_ATTRIBUTES = Arrays.asList( "dc:identifier", "dc:title", "dc:description",
         "dc:type", "dc:subject", "dc:creator", "dc:modified", "dc:created" );

   @Override
   public Map<String, Map> expand( Map<String, Map> properties, CrProcess process )
   {
      if( !properties.equals( PropertyParser.WILDCARD ) && !properties.equals( PropertyParser.DEFAULT ) )
         return properties;
      Map<String, Map> result = asPropertyMap( process.getAttributeDefs() );
      for( String dc : DC_ATTRIBUTES )
         result.put( dc, Collections.emptyMap() );
      return result;
   }
}
