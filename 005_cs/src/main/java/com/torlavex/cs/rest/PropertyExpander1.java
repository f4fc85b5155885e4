package com.torlavex.cs.rest;

import com.torlavex.cs.lifecycle.CrProcess;

import java.util.Map;

/**
 * OSLC CM 1.0 expansion: the wildcard and the default request all attributes of the process.
 */
public class PropertyExpander1 extends PropertyExpander
{
   @Override
   public Map<String, Map> expand( Map<String, Map> properties, CrProcess process )
   {
      if( properties.equals( PropertyParser.WILDCARD ) || properties.equals( PropertyParser.DEFAULT ) )
         return asPropertyMap( process.getAttributeDefs() );
      return properties;
   }
}
