package com.torlavex.cs.rest;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The list of links stored in a remote link attribute, as marshalled by OslcLinkMarshaller.
 */
@XmlRootElement
public class Links
{
   private List<Link> links;

   public Links( List<Link> links )
   {
      this.links = links;
   }

   /**
    * JAXB needs a no-arg constructor.
    */
   @SuppressWarnings("unused")
   private Links()
   {
   }

   @XmlElement(name = "link")
   public List<Link> getLinks()
   {
      return links;
   }

   @SuppressWarnings("unused")
   private void setLinks( List<Link> links )
   {
      this.links = links;
   }
}
