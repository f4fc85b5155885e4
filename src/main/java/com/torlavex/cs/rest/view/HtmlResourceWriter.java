/*
 * Each method opens a page through prepare, writes its body with HtmlView and closes it with
 * HtmlView.end, which flushes. A page of change requests shows the total count, one linked item
 * per CR under its label, then anchors to neighbouring pages; a link collection becomes one
 * paragraph per link.
 */
package com.torlavex.cs.rest.view;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.utils.CollRefProperty;
import com.ibm.rational.oslc2.utils.LinkProperty;
import com.torlavex.cs.rest.Page;
import com.torlavex.cs.rest.RestCr;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * HTML for browsers asking OSLC CM 1.0 resources. A single CR is shown by the CR form instead
 * (see CrHandler1); pages of CRs and link collections are written as plain HTML.
 */
public class HtmlResourceWriter implements CrResourceWriter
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

   private static PrintWriter prepare( RestCall call ) throws IOException
   {
      // Content type and charset go on the response before getWriter, since the servlet API
      // applies the charset only then.
      call.getServletResponse().setContentType( "text/html;charset=UTF-8" );
      return call.getServletResponse().getWriter();
   }

   public void sendChangeRequest( RestCall call, RestCr changeRequest ) throws IOException
   {
      PrintWriter out = prepare( call );
      // The CR's label is both title and heading; its properties follow as a definition list.
      HtmlView.begin( out, changeRequest.label() );
      HtmlView.resource( out, changeRequest );
      HtmlView.end( out );
   }

   public void sendChangeRequests( RestCall call, Page<RestCr> page ) throws IOException
   {
      PrintWriter out = prepare( call );
      HtmlView.begin( out, call.getRequestUri() );
      out.println( "<p>" + page.totalCount() + "</p><ul>" );
      for( RestCr cr : page.results() )
      {
         out.println( "<li>" );
         HtmlView.link( out, new LinkProperty( cr.label(), cr, cr.label() ) );
         out.println( "</li>" );
      }
      out.println( "</ul>" );
      // Entries of the returned array may be null, and a null entry writes no anchor.
      String[] pages = RestUrls.forPreviousNextPages( call, page );
      for( String url : pages )
      {
         if( url != null )
            out.println( "<a href=\"" + HtmlView.escape( url ) + "\">" + HtmlView.escape( url ) + "</a>" );
      }
      HtmlView.end( out );
   }

   public void sendCollRef( RestCall call, CollRefProperty collRef ) throws IOException
   {
      PrintWriter out = prepare( call );
      HtmlView.begin( out, collRef.name() );
      for( LinkProperty link : collRef.links() )
      {
         out.println( "<p>" );
         HtmlView.link( out, link );
         out.println( "</p>" );
      }
      HtmlView.end( out );
   }
}
