package com.torlavex.cs.rest;

import com.torlavex.cs.lifecycle.AttributeDefinition;
import com.torlavex.cs.lifecycle.CrProcess;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Completes a requested property map, e.g. the wildcard, into the properties to fetch.
 */
public abstract class PropertyExpander
{
   public abstract Map<String, Map> expand( Map<String, Map> properties, CrProcess process );

   /**
    * Every attribute that may be shown, each without sub-properties, in process order. Private
    * attributes are left out, since asking for them is refused.
    */
   protected static Map<String, Map> asPropertyMap( List<AttributeDefinition> defs )
   {
      Map<String, Map> result = new LinkedHashMap<String, Map>();
      for( AttributeDefinition def : defs )
      {
         if( !PropertySifter.isPrivateAttributeDef( def ) )
            result.put( def.getName(), Collections.emptyMap() );
      }
      return result;
   }
}
