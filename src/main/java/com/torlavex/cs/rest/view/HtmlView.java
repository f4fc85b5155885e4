/*
 * Static helpers the HTML writers call in order: begin writes the head and an h1 title, resource
 * and link write the body, end closes the document and flushes. resource and link call each other,
 * so a link without a URL is expanded inline as its target's properties. All text HtmlView writes
 * passes through escape.
 */
package com.torlavex.cs.rest.view;

import com.ibm.rational.oslc2.resources.RestResource;
import com.ibm.rational.oslc2.utils.AttributeProperty;
import com.ibm.rational.oslc2.utils.CollRefProperty;
import com.ibm.rational.oslc2.utils.LinkProperty;
import com.ibm.rational.oslc2.utils.RestProperty;

import java.io.PrintWriter;

/**
 * Plain HTML rendering of REST resources shared by the HTML writers: a resource is a definition
 * list of its properties, links are anchors.
 */
final class HtmlView
{
   private HtmlView()
   {
   }

   static String escape( String s )
   {
      // Null becomes an empty string, so a missing title or value writes nothing rather than
      // "null".
      if( s == null )
         return "";
      StringBuilder sb = new StringBuilder( s.length() );
      // For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;; every other character is copied
      // unchanged.
      for( char c : s.toCharArray() )
      {
         switch (c)
         {
            case '<': sb.append( "&lt;" ); break;
            case '>': sb.append( "&gt;" ); break;
            case '&': sb.append( "&amp;" ); break;
            case '"': sb.append( "&quot;" ); break;
            default: sb.append( c );
         }
      }
      return sb.toString();
   }

   static void begin( PrintWriter out, String title )
   {
      out.println( "<html><head><title>" + escape( title ) + "</title></head><body>" );
      out.println( "<h1>" + escape( title ) + "</h1>" );
   }

   static void end( PrintWriter out )
   {
      out.println( "</body></html>" );
      // Flushing pushes the buffered page to the response; none of the writers flush on their own.
      out.flush();
   }

   static void link( PrintWriter out, LinkProperty link )
   {
      String url = link.url() == null ? null : link.url().toString();
      // With no label the URL itself is shown as the anchor text.
      String text = link.label() != null ? link.label() : url;
      if( url == null )
         resource( out, link.getRestResource() );
      else
         out.println( "<a href=\"" + escape( url ) + "\">" + escape( text ) + "</a>" );
   }

   static void resource( PrintWriter out, RestResource resource )
   {
      out.println( "<dl>" );
      for( RestProperty p : resource.properties() )
      {
         out.println( "<dt>" + escape( p.name() ) + "</dt><dd>" );
         if( p instanceof AttributeProperty )
            out.println( escape( XmlPropertyVisitor.asString( ( (AttributeProperty) p ).value() ) ) );
         else if( p instanceof LinkProperty )
            link( out, (LinkProperty) p );
         else if( p instanceof CollRefProperty )
            for( LinkProperty l : ( (CollRefProperty) p ).links() )
               link( out, l );
         out.println( "</dd>" );
      }
      out.println( "</dl>" );
   }
}
