package com.torlavex.cs.rest;

import com.torlavex.cs.lifecycle.CrProcess;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * OSLC CM 1.0 expansion: the wildcard and the default request all attributes of the process,
 * each under its published V1 name (problem_synopsis as dc:title).
 */
public class PropertyExpander1 extends PropertyExpander
{
   @Override
   public Map<String, Map> expand( Map<String, Map> properties, CrProcess process )
   {
      if( !properties.equals( PropertyParser.WILDCARD ) && !properties.equals( PropertyParser.DEFAULT ) )
         return properties;
      Map<String, Map> result = new LinkedHashMap<String, Map>();
      for( String name : asPropertyMap( process.getAttributeDefs() ).keySet() )
         result.put( RenameProperties.V1.toOslc( name ), Collections.emptyMap() );
      return result;
   }
}
