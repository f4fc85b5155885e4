package com.torlavex.cs.rest.view;

import com.ibm.rational.cm.rest.response.writer.AbstractXmlWriter;
import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.utils.AttributeProperty;
import com.ibm.rational.oslc2.utils.CollRefProperty;
import com.ibm.rational.oslc2.utils.DateUtils;
import com.ibm.rational.oslc2.utils.RestProperty;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.rest.Page;
import com.torlavex.cs.rest.RestCr;
import com.torlavex.cs.rest.controller.QuickSearchAction;
import com.torlavex.cs.util.PTUtility;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

@Version("%full_filespec: XmlResourceWriter.java,18.1.1.1.5:java:W#1 %")
public class XmlResourceWriter extends AbstractXmlWriter implements CrResourceWriter {

  /**
   * List of content-types to support from the incoming HTTP Accept.
   */
  private final String[] TYPES = {
      "application/xml",
      "text/xml",
      "application/xml",
      "application/atom+xml",
      "application/x-oslc-cm-change-request+xml",
  };
  
  /**
   * Writes the CR as an oslc_cm ChangeRequest whose rdf:about is its URI. The prefixes used by the
   * properties must already be mapped by openOslcDocument or openAtomDocument.
   */
  private void changeRequest(TransformerHandler handler, RestCr cr) throws SAXException {
    Attributes att = createSingleAttribute(handler, "rdf:about", cr.getUri().toString());
    startElement(handler, "http://open-services.net/xmlns/cm/1.0/", "ChangeRequest", att);
    XmlPropertyVisitor visitor = new XmlPropertyVisitor(handler);
    for (RestProperty property : (List<RestProperty>) (List) cr.properties()) {
      property.acceptVisitor(visitor);
    }
    endElement(handler, "http://open-services.net/xmlns/cm/1.0/", "ChangeRequest");
  }
  
  /**
   * Writes a CR.
   * @param restCall The RestCall to write to. 
   * @param cr The CR to write to the page. 
   */
  @Override
  public void sendChangeRequest(RestCall restCall, RestCr cr) throws IOException {
    // Writes a single CR as a plain application/xml document. Runtime exceptions pass through;
    // checked ones are wrapped in IOException.
    try {
      TransformerHandler handler = openOslcDocument(restCall);
      changeRequest(handler, cr);
      closeOslcDocument(handler);
    } catch (Exception e) {
      if(e instanceof RuntimeException){
        throw (RuntimeException)e;
      }else{
        throw new IOException("Failed to convert the CR XML.", e);
      }
    } 
  }

  @Override
  public void sendCollRef(RestCall restCall, CollRefProperty property) throws IOException {
    // Same document framing as a single CR, but its only content is the link collection element.
    try {
      TransformerHandler handler = openOslcDocument(restCall);
      property.acceptVisitor(new XmlPropertyVisitor(handler));
      closeOslcDocument(handler);
    } catch (Exception e) {
      if(e instanceof RuntimeException){
        throw (RuntimeException)e;
      }else{
        throw new IOException("Failed to convert the link collection XML.", e);
      }
    } 
  }

  
  /**
   * The tag is a qualified name such as "oslc_cm:totalCount", written with an empty namespace URI.
   * Its prefix must already be mapped when this runs.
   */
  protected void simpleElement(TransformerHandler handler, String tag, String value)
    throws SAXException {
    startElement(handler, "", tag);
    characters(handler, value);
    endElement(handler, tag);
  }
  


  /**
   * Writes the HttpServletResponse. 
   *
   * @param restCall the rest service call.
   * @param page the results page to write
   */
  @Override
  public void sendChangeRequests(RestCall restCall, Page<RestCr> page) throws IOException{
    try {
      TransformerHandler handler = openAtomDocument(restCall);
      
      // One timestamp is shared by the feed and all its entries.
      Date aFewSecondsAgo = new Date();
      // Index 0 holds the previous-page URL and index 1 the next-page URL, hence the swapped order
      // in the call below.
      String[] urls = RestUrls.forPreviousNextPages(restCall, page);

      // A null title selects the default feed title from the resource bundle.
      startCrAtomFeed(handler,restCall, null, aFewSecondsAgo, page, urls[1], urls[0]);

      // The total count is written before any entry, so it follows the feed header.
      simpleElement(handler, "oslc_cm:totalCount", String.valueOf(page.totalCount()));
      for (RestCr cr : page.results()) {
        startAtomEntry(handler);
        atomTitle(handler, buildTitle(cr));
        atomLink(handler, "alternate", cr.getUri().toString());
        atomId(handler, cr.getUri().toString());
        atomUpdated(handler, aFewSecondsAgo);
        atomAuthor(handler, PTUtility.getStringProvider().getResourceString("productName"));
        startAtomContent(handler);
        changeRequest(handler, cr);
        endAtomContent(handler);
        endAtomEntry(handler);
      }

      endAtomFeed(handler);
      closeAtomDocument(handler);
    } catch (Exception e) {
      if(e instanceof RuntimeException){
        throw (RuntimeException)e;
      }else{
        throw new IOException("Failed to convert the CR XML.", e);
      }
    } 
  }
  
  /**
   * Uses the first dc:title or change:problem_synopsis property, combined with the CR label. Falls
   * back to the bare label when neither is present. The matching property is cast to
   * AttributeProperty, so it must be one.
   */
  private static String buildTitle(RestCr cr) {
    for (RestProperty property : (List<RestProperty>) (List) cr.properties() ) {
      String name = property.name();
      if(name.equals("dc:title") ||
         name.equals("change:problem_synopsis")){
        AttributeProperty att = (AttributeProperty) property;
         return QuickSearchAction.formatLabel(cr.label(), att.value().toString());
      }  
    }
    return cr.label();
  }
  
  /**
   * Maps the oslc_cm, rdf, dc and change prefixes. The default Atom namespace is mapped later by
   * the feed-start method, and endAtomFeed ends it.
   */
  protected TransformerHandler openAtomDocument(RestCall restCall) throws IOException, SAXException, TransformerConfigurationException {
    TransformerHandler handler = prepareResponse(restCall, "application/atom+xml");
    handler.startDocument();
    
    // oslc cm and rdf
    handler.startPrefixMapping("oslc_cm", "http://open-services.net/xmlns/cm/1.0/");
    handler.startPrefixMapping("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
    // oslc dublin core oslc terms
    handler.startPrefixMapping("dc", "http://purl.org/dc/terms/");
    // change
    handler.startPrefixMapping("change", "http://www.ibm.com/xmlns/prod/rational/change/1.0/");
    return handler;
  }
  
  /**
   * Ends the four mappings in reverse of the order openAtomDocument started them.
   */
  protected void closeAtomDocument(TransformerHandler handler) throws SAXException {
    handler.endPrefixMapping("change");
    handler.endPrefixMapping("dc");
    handler.endPrefixMapping("rdf");
    handler.endPrefixMapping("oslc_cm");
    handler.endDocument();
  }
  
  /**
   * Same prefixes as the Atom document, but the response type is application/xml and there is no
   * feed wrapper.
   */
  private TransformerHandler openOslcDocument(RestCall restCall) throws IOException, SAXException, TransformerConfigurationException {
    TransformerHandler handler = prepareResponse(restCall, "application/xml");
    handler.startDocument();
    
    // oslc cm and rdf
    handler.startPrefixMapping("oslc_cm", "http://open-services.net/xmlns/cm/1.0/");
    handler.startPrefixMapping("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
    // oslc dublin core oslc terms
    handler.startPrefixMapping("dc", "http://purl.org/dc/terms/");
    // change
    handler.startPrefixMapping("change", "http://www.ibm.com/xmlns/prod/rational/change/1.0/");
    return handler;
  }
  
  private void closeOslcDocument(TransformerHandler handler) throws SAXException {
    handler.endPrefixMapping("change");
    handler.endPrefixMapping("dc");
    handler.endPrefixMapping("rdf");
    handler.endPrefixMapping("oslc_cm");
    handler.endDocument();
  }

  

  @Override
  public String[] getContentTypes() {
    return TYPES;
  }
  
  /**
   * Starts writing the atom feed for the given results page.
   * @param handler SAX transformer
   * @param restCall the rest service call.
   * @param title String title
   * @param aFewSecondsAgo Date when processed
   * @param page the results page
   * @param nextPage next URL
   * @param prevPage previous URL
   * @throws SAXException
   */
  protected void startCrAtomFeed(TransformerHandler handler,
                               RestCall restCall, 
                               String title,
                               Date aFewSecondsAgo,
                               Page<RestCr> page,
                               String nextPage,
                               String prevPage) throws SAXException {
    // The request URI serves as both the feed id and its self link.
    String requestForThisPage = restCall.getRequestUri();
    
    handler.startPrefixMapping("", "http://www.w3.org/2005/Atom");
    
    AttributesImpl feedAtts = new AttributesImpl();
    
    // When a next page exists, the feed element itself also carries rel and href attributes for
    // it, in addition to the next link written by addPageLinks.
    if (nextPage != null) {
        feedAtts.addAttribute("", "", "rel", "", "next");
        feedAtts.addAttribute("", "", "href", "", nextPage);
    }

    // Paging totals are written as attributes of the feed element. Page is the external page
    // number.
    feedAtts.addAttribute("", "", "TotalPages", "", String.valueOf(page.totalPages()));
    feedAtts.addAttribute("", "", "Page", "", String.valueOf(page.externalPageNumber()));
    startElement(handler, "http://www.w3.org/2005/Atom", "feed", feedAtts);
    
    if (title == null) {
        title = StringBundle.forName("52_patch").getResourceString("changeQueryAtomFeed");
    }
    atomTitle(handler, title);
    atomId(handler, requestForThisPage);
    atomAuthor(handler, restCall);
    // Page links are written before the self link.
    addPageLinks(handler, nextPage, prevPage);
    atomLink(handler, "self", requestForThisPage);
    atomUpdated(handler, aFewSecondsAgo);

  }
  
  
  /**
   * Outputs an atom id element
   * @param handler SAX transformer
   * @param id String to use as ID
   * @throws SAXException
   */
  protected void atomId(TransformerHandler handler, String id) throws SAXException {
    startElement(handler, "http://www.w3.org/2005/Atom", "id");
    characters(handler, id);
    endElement(handler, "http://www.w3.org/2005/Atom", "id");
  }

  /**
   * Outputs an atom link element
   * @param handler SAX transformer
   * @param rel String to use as rel
   * @param href String to use as href
   * @throws SAXException
   */
  protected void atomLink(TransformerHandler handler, String rel, String href) throws SAXException {
    AttributesImpl linkAtts = new AttributesImpl();
    linkAtts.addAttribute("", "", "rel", "", rel);
    linkAtts.addAttribute("", "", "href", "", href);
    startElement(handler, "http://www.w3.org/2005/Atom", "link", linkAtts);
    endElement(handler, "http://www.w3.org/2005/Atom", "link");
  }
  
  /**
   * Outputs an atom author element
   * @param handler SAX transformer
   * @param restCall the rest service call.
   * @throws SAXException
   */
  protected void atomAuthor(TransformerHandler handler, RestCall restCall) throws SAXException {
    // The author name always comes from the productName resource, whatever the call.
    atomAuthor(handler, PTUtility.getStringProvider().getResourceString("productName"));
  }

  /**
   * Outputs an atom author element
   * @param handler SAX transformer
   * @param name String to use as name
   * @throws SAXException
   */
  protected void atomAuthor(TransformerHandler handler, String name) throws SAXException {
    startElement(handler, "http://www.w3.org/2005/Atom", "author");
    startElement(handler, "http://www.w3.org/2005/Atom", "name");
    characters(handler, name);
    endElement(handler, "http://www.w3.org/2005/Atom", "name");
    endElement(handler, "http://www.w3.org/2005/Atom", "author");
  }
  
  /**
   * Atom updated element
   * @param handler SAX transformer
   * @param aFewSecondsAgo Date
   * @throws SAXException
   */
  protected void atomUpdated(TransformerHandler handler, Date aFewSecondsAgo) throws SAXException {
    startElement(handler, "http://www.w3.org/2005/Atom", "updated");
    // The date is written in UTC.
    characters(handler, DateUtils.toUtc(aFewSecondsAgo));
    endElement(handler, "http://www.w3.org/2005/Atom", "updated");
  }
  
  /**
   * Atom Entry tag
   * @param handler SAX transformer
   * @throws SAXException
   */
  protected void startAtomEntry(TransformerHandler handler) throws SAXException {
    startElement(handler, "http://www.w3.org/2005/Atom", "entry");
  }

  /**
   * Atom Entry tag
   * @param handler SAX transformer
   * @throws SAXException
   */
  protected void endAtomEntry(TransformerHandler handler) throws SAXException {
    endElement(handler, "http://www.w3.org/2005/Atom", "entry");
  }


  private void addPageLinks(TransformerHandler handler, String nextPage, String prevPage)
      throws SAXException {
    // Writes next before previous. Writes nothing when both are null.
    if (nextPage != null || prevPage != null) {
      if (nextPage != null) {
        atomLink(handler, "next", nextPage);
      }
      if (prevPage != null) {
        atomLink(handler, "previous", prevPage);
      }
    }
  }
    
  /**
   * Close and output the atom feed element.
   * @param handler SAX transformer
   * @throws SAXException
   */
  protected void endAtomFeed(TransformerHandler handler) throws SAXException {
    endElement(handler, "http://www.w3.org/2005/Atom", "feed");
    // Ends the default Atom mapping started with the feed. It runs only after the feed element has
    // closed.
    handler.endPrefixMapping("");
  }
  

  /**
   * Outputs the atom title element. 
   * @param handler
   * @param title
   * @throws SAXException
   */
  protected void atomTitle(TransformerHandler handler, String title) throws SAXException {
    startElement(handler, "http://www.w3.org/2005/Atom", "title");
    characters(handler, title);
    endElement(handler, "http://www.w3.org/2005/Atom", "title");
  }
  

  /**
   * Starts the xml content Atom element. 
   * @param handler SAX transformer
   * @throws SAXException
   */
  protected void startAtomContent(TransformerHandler handler) throws SAXException {
    AttributesImpl attributes = new AttributesImpl();
    // The content is typed application/xml because the payload written between start and end is an
    // XML element.
    attributes.addAttribute("", "", "type", "", "application/xml");
    startElement(handler, "content", attributes);
  }

  /**
   * Ends the xml content Atom element. 
   * @param handler SAX transformer
   * @throws SAXException
   */
  protected void endAtomContent(TransformerHandler handler) throws SAXException {
    endElement(handler, "content");
  }

}
