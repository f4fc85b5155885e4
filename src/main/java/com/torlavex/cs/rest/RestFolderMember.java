package com.torlavex.cs.rest;

import java.net.URI;

/**
 * One entry of a REST folder (a saved query, report or sub-folder): its label, the element tag it
 * is written with and its URL.
 */
public class RestFolderMember
{
   private final String label;
   private final String tag;
   private final URI url;

   public RestFolderMember( String label, String tag, URI url )
   {
      this.label = label;
      this.tag = tag;
      this.url = url;
   }

   public String label()
   {
      return label;
   }

   public String tag()
   {
      return tag;
   }

   public URI url()
   {
      return url;
   }
}
