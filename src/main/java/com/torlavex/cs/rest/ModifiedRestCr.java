package com.torlavex.cs.rest;

import com.torlavex.cs.FormData;

import java.util.List;
import java.util.Map;

/**
 * A CR as read from a request body: its attribute values and its links by property name.
 */
public class ModifiedRestCr
{
   private final FormData attributes;
   private final Map<String, List<Link>> links;

   public ModifiedRestCr( FormData attributes, Map<String, List<Link>> links )
   {
      this.attributes = attributes;
      this.links = links;
   }

   public FormData attributes()
   {
      return attributes;
   }

   public Map<String, List<Link>> links()
   {
      return links;
   }
}
