/*
 * Renders a REST error as a minimal HTML page whose title and heading are the status code, then
 * the escaped message and, when the error has one, a link to its location.
 */
package com.torlavex.cs.rest.view;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.response.writer.ErrorWriter;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes REST errors as an HTML page for browsers.
 */
public class HtmlErrorWriter implements ErrorWriter
{
   private static final String[] TYPES = { "text/html", "application/xhtml+xml" };

   public String[] getContentTypes()
   {
      return TYPES;
   }

   public boolean supports( RestCall call )
   {
      // Accepts every call; nothing about the request narrows it.
      return true;
   }

   public void sendError( RestCall call, RestException error ) throws IOException
   {
      // Set before getWriter so the writer encodes in UTF-8; the servlet API ignores a charset set
      // after the writer is obtained.
      call.getServletResponse().setContentType( "text/html;charset=UTF-8" );
      PrintWriter out = call.getServletResponse().getWriter();
      HtmlView.begin( out, String.valueOf( error.getStatus() ) );
      out.println( "<p>" + HtmlView.escape( error.getMessage() ) + "</p>" );
      if( error.getLocation() != null )
         out.println( "<a href=\"" + HtmlView.escape( error.getLocation().toString() ) + "\">"
               + HtmlView.escape( error.getLocation().toString() ) + "</a>" );
      HtmlView.end( out );
   }
}
