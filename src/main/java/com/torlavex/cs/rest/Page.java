package com.torlavex.cs.rest;

import java.util.Collections;
import java.util.List;

/**
 * One page of results with the total count and the page infos of the previous and next pages
 * (null where there is none).
 */
public class Page<T>
{
   private final List<T> results;
   private final PageInfo pageInfo;
   private final int totalCount;

   private Page( List<T> results, PageInfo pageInfo, int totalCount )
   {
      this.results = results;
      this.pageInfo = pageInfo;
      this.totalCount = totalCount;
   }

   /**
    * Cuts the requested page out of all results; a page behind the end is empty.
    */
   public static <T> Page<T> getPage( List<T> all, PageInfo pageInfo )
   {
      long from = (long) pageInfo.pageNumber() * pageInfo.pageSize();
      long to = Math.min( from + pageInfo.pageSize(), all.size() );
      List<T> results = from >= all.size() ? Collections.<T>emptyList() : all.subList( (int) from, (int) to );
      return new Page<T>( results, pageInfo, all.size() );
   }

   /** No results at all. */
   public static <T> Page<T> emptyPage()
   {
      return new Page<T>( Collections.<T>emptyList(), new PageInfo( Integer.MAX_VALUE, 0 ), 0 );
   }

   public List<T> results()
   {
      return results;
   }

   public int totalCount()
   {
      return totalCount;
   }

   public PageInfo previous()
   {
      if( pageInfo.pageNumber() == 0 || totalCount == 0 )
         return null;
      // a page behind the end points back to the last page
      int previous = Math.min( pageInfo.pageNumber() - 1, totalPages() - 1 );
      return new PageInfo( pageInfo.pageSize(), previous );
   }

   public PageInfo next()
   {
      if( pageInfo.pageNumber() + 1 >= totalPages() )
         return null;
      return new PageInfo( pageInfo.pageSize(), pageInfo.pageNumber() + 1 );
   }

   public int totalPages()
   {
      return (int) Math.max( 1, ( (long) totalCount + pageInfo.pageSize() - 1 ) / pageInfo.pageSize() );
   }

   /** The page number as shown to users, counting from 1. */
   public int externalPageNumber()
   {
      return pageInfo.pageNumber() + 1;
   }

   /** The same page with other results, e.g. the converted ones. */
   public <U> Page<U> swapResults( List<U> newResults )
   {
      return new Page<U>( newResults, pageInfo, totalCount );
   }
}
