package com.torlavex.cs.rest;

import com.ibm.rational.oslc2.exceptions.RestException;
import com.torlavex.cs.config.StringBundle;

import javax.servlet.http.HttpServletResponse;

/**
 * Size and number (0 based) of a requested page of results. Without a page size every result is
 * on one page.
 */
public class PageInfo
{
   private final int pageSize;
   private final int pageNumber;

   public PageInfo( int pageSize, int pageNumber )
   {
      this.pageSize = pageSize;
      this.pageNumber = pageNumber;
   }

   /**
    * Reads the page size and number parameters; a missing size means all results, a missing number
    * the first page. Values that are no numbers, a size below 1 or a negative number answer 400.
    */
   public static PageInfo fromStrings( String pageSize, String pageNumber ) throws RestException
   {
      try
      {
         int size = pageSize == null ? Integer.MAX_VALUE : Integer.parseInt( pageSize.trim() );
         int number = pageNumber == null ? 0 : Integer.parseInt( pageNumber.trim() );
         if( size >= 1 && number >= 0 )
            return new PageInfo( size, number );
      }
      catch (NumberFormatException e)
      {
         // answered below
      }
      throw new RestException( HttpServletResponse.SC_BAD_REQUEST, StringBundle.forName( "52_patch" ).getResourceString( "malformedQueryValueX", pageSize + "/" + pageNumber ) );
   }

   public int pageSize()
   {
      return pageSize;
   }

   public int pageNumber()
   {
      return pageNumber;
   }
}
