/*
 * Writes any OSLC 2 resource as one HTML page: the title is the resource URI, or the request URI
 * when the resource has none, followed by the resource's properties and, when response info is
 * given, a second definition list for it.
 */
package com.torlavex.cs.rest.view;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.resources.ResponseInfo;
import com.ibm.rational.oslc2.resources.RestResource;
import com.ibm.rational.oslc2.response.writer.ResourceWriter;
import com.ibm.rational.oslc2.utils.PropertyFilter;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * HTML for browsers asking OSLC 2 resources. A single CR is shown by the CR form instead (see
 * CrHandler2); other resources are written as plain HTML.
 */
public class HtmlResourceWriter2 implements ResourceWriter
{
   private static final String[] TYPES = { "text/html", "application/xhtml+xml" };

   public String[] getContentTypes()
   {
      return TYPES;
   }

   public boolean supports( RestCall call )
   {
      return true;
   }

   public void sendResponse( RestCall call, RestResource resource, PropertyFilter filter ) throws IOException
   {
      // Without response info only the resource itself is written.
      sendResponse( call, resource, filter, null );
   }

   public void sendResponse( RestCall call, RestResource resource, PropertyFilter filter, ResponseInfo info ) throws IOException
   {
      // Set before getWriter so the writer uses UTF-8.
      call.getServletResponse().setContentType( "text/html;charset=UTF-8" );
      PrintWriter out = call.getServletResponse().getWriter();
      HtmlView.begin( out, resource.getUri() != null ? resource.getUri() : call.getRequestUri() );
      HtmlView.resource( out, resource );
      if( info != null )
         HtmlView.resource( out, info );
      HtmlView.end( out );
   }
}
