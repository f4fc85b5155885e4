/*
 * Serializes REST properties as XML elements through a SAX handler that is fixed at construction.
 * Each visit method writes one element named by the property. Attributes become text elements, and
 * links carry rdf:resource plus an optional label attribute, with any linked resource's properties
 * nested inside. Link collections wrap their links. SAX failures are rethrown unchecked because
 * the visit methods declare no checked exceptions.
 */
package com.torlavex.cs.rest.view;

import com.ibm.rational.cm.rest.response.writer.AbstractXmlWriter;
import com.ibm.rational.oslc2.utils.AttributeProperty;
import com.ibm.rational.oslc2.utils.CollRefProperty;
import com.ibm.rational.oslc2.utils.DateUtils;
import com.ibm.rational.oslc2.utils.LinkProperty;
import com.ibm.rational.oslc2.utils.RestProperty;
import com.ibm.rational.oslc2.utils.RestPropertyVisitor;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.StringUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

@Version("%full_filespec: XmlPropertyVisitor.java,15:java:W#1 %")
class XmlPropertyVisitor extends AbstractXmlWriter implements RestPropertyVisitor {
  
  /**
   * Constructor.
   * @param handler the SAX transformer
   */
  public XmlPropertyVisitor(TransformerHandler handler) {
    this.handler = handler;
  }

  private final TransformerHandler handler;
  
  /**
   * Dates are formatted as UTC strings through DateUtils.toUtc, and every other value uses
   * toString; the type assertion only runs when assertions are enabled.
   */
  static String asString(Object value) {
    assert value instanceof Date
      || value instanceof String
      || value instanceof Boolean
      || value instanceof Number;
    if (value instanceof Date) {
      return DateUtils.toUtc((Date) value);
    } else { 
      return value.toString();
    }
  }


  public void visitAttribute(AttributeProperty property) {
    try {
      startElement(handler, "", property.name());
      String attributeValueString = asString(property.value());
      // The text passes through StringUtils.stripControlCharacters before it is written.
      attributeValueString = StringUtils.stripControlCharacters(attributeValueString);
      characters(handler, attributeValueString);
      endElement(handler, "", property.name());
    } catch (SAXException e) {
      throw new RuntimeException("Error writing XML property", e);
    }
  }

  public void visitLink(LinkProperty property) {
    try {
      HashMap<String, String> attMap = Generic.hashMap(new String[]{"rdf:resource", property.url().toString()});
      // The label attribute is added only when present, so a link with a null label carries
      // rdf:resource alone.
      if (property.label() != null) {
        attMap.put("oslc_cm:label", property.label());
      }
      startElement(handler, "", property.name(), createAttributes(handler, attMap));
      
      // Nested properties are visited with this same visitor, so their elements are written inside
      // the link element before it closes.
      if (property.getRestResource() != null) {
        for (RestProperty p : (List<RestProperty>) (List) property.getRestResource().properties()) {
          p.acceptVisitor(this);
        }
      }
      
      endElement(handler, "", property.name());
    }
    catch (SAXException e) {
      throw new RuntimeException("Error writing XML property", e);
    }
  }

  public void visitLinkCollection(CollRefProperty property) {
    try {
      Attributes att = createSingleAttribute(handler, "oslc_cm:collref", property.url().toString());
      startElement(handler, "", property.name(), att);
      // Each link is written through visitLink inside the collection element; an empty collection
      // yields the element with only its collref attribute.
      for (LinkProperty lp : (List<LinkProperty>) (List) property.links()) {
        visitLink(lp);
      }
      endElement(handler, "", property.name());
    }
    catch (SAXException e) {
      throw new RuntimeException("Error writing XML property", e);
    }
  }

}
