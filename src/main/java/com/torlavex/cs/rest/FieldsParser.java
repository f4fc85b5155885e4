package com.torlavex.cs.rest;

import com.torlavex.cs.lifecycle.CrProcess;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parses the "fields" parameter, a comma separated list of CR attribute names, into a property
 * map; an empty list asks for the default properties.
 */
public class FieldsParser
{
   public static Map<String, Map> parse( String fields, CrProcess process )
   {
      Map<String, Map> result = new LinkedHashMap<String, Map>();
      for( String field : fields.split( "," ) )
      {
         String name = field.trim();
         if( name.length() > 0 )
            result.put( RenameProperties.V1.toPrefixedName( name, process ), Collections.emptyMap() );
      }
      return result.isEmpty() ? PropertyParser.DEFAULT : result;
   }
}
