/*
 * Chooses the reader for a request body by its media type. addResourceReader files a reader under
 * each content type it declares, and a later reader replaces an earlier one for the same type;
 * getResourceReader looks up the type taken from the request's Content-Type.
 */
package com.torlavex.cs.rest;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.http.util.MediaRange;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.util.Generic;

import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * A map of ResourceReader instances, taking a media type to the reader
 * registered for that media type.
 */
@Version("%full_filespec: ResourceReaderRegistry.java,4.1.1:java:W#1 %")
public class ResourceReaderRegistry
{
   private final Map<String, ResourceReader> readers = Generic.hashMap();
   
   
   public void addResourceReader( ResourceReader reader )
   {
      for (String type : reader.getContentTypes())
         readers.put( type, reader );
   }
   
   
   /**
    * A missing header and an unregistered type both end in 415; for the second, the type string
    * itself is the message.
    */
   public ResourceReader getResourceReader( RestCall call ) throws RestException
   {
      MediaRange type = call.getContentType();
      
      String content_type;
      if (type == null)
         throw new RestException( HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE, StringBundle.forName( "52_patch" ).getResourceString( "missingContentTypeHeader" ) );
      else
         content_type = type.getType();
      
      ResourceReader reader = readers.get( content_type );
      if( reader == null )
         throw new RestException( HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE, content_type );
      
      return reader;
   }
}
