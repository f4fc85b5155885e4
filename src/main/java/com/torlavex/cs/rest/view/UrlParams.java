/*
 * Holds name and value pairs in insertion order, keeping duplicates, and joins them with '&' only
 * between pairs, each name and value passed through RestUrls.encode; with no pairs the text is
 * empty.
 */
package com.torlavex.cs.rest.view;

import java.util.ArrayList;
import java.util.List;

/**
 * Query parameters of a URL in order, written url-encoded as "a=1&b=2".
 */
public class UrlParams
{
   private final List<String[]> params;

   public UrlParams()
   {
      params = new ArrayList<String[]>();
   }

   public UrlParams( UrlParams other )
   {
      params = new ArrayList<String[]>( other.params );
   }

   public void add( String name, Object value )
   {
      // A null value becomes the text "null".
      params.add( new String[] { name, String.valueOf( value ) } );
   }

   @Override
   public String toString()
   {
      StringBuilder sb = new StringBuilder();
      for( String[] p : params )
      {
         if( sb.length() > 0 )
            sb.append( '&' );
         sb.append( RestUrls.encode( p[0] ) ).append( '=' ).append( RestUrls.encode( p[1] ) );
      }
      return sb.toString();
   }
}
