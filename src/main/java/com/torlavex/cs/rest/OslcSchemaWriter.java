/*
 * Streams an XML Schema for OSLC change requests of one process, as SAX events, to the handler
 * that prepareResponse returns for the request. sendOslcSchema declares the namespace prefixes and
 * opens the schema root. It then imports the change, RDF and Dublin Core schemas and declares two
 * global attributes. Next it calls changeRequestType, oslcTotalCount and oslcChangeRequest in
 * turn, then closes the root. Each start event is matched by an end event in nesting order, so the
 * helpers must run while schema is open, and any exception while writing is passed to fail with
 * the request.
 */
package com.torlavex.cs.rest;

import com.ibm.rational.cm.rest.response.writer.AbstractXmlWriter;
import com.ibm.rational.oslc2.controller.RestCall;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.lifecycle.AttributeDefinition;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.rest.view.RestUrls;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.StringUtils;

import java.io.IOException;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

@Version("%full_filespec: OslcSchemaWriter.java,5:java:W#1 %")
public class OslcSchemaWriter extends AbstractXmlWriter {

  public void sendOslcSchema(RestCall request, UserInfo userInfo, CrProcess processDef) throws IOException {
    try {
      TransformerHandler handler = prepareResponse(request, "application/xml");
      handler.startDocument();

      // The default namespace and xsd both map to XML Schema, so unprefixed element names such as
      // schema, import and element are XSD names.
      handler.startPrefixMapping("", "http://www.w3.org/2001/XMLSchema"); // set default namespace
      handler.startPrefixMapping("xsd", "http://www.w3.org/2001/XMLSchema");
      // These prefixes are mapped before the root opens, so the change:, oslc_cm:, rdf: and dc:
      // values written into ref and type attributes below can be resolved.
      handler.startPrefixMapping("change", "http://www.ibm.com/xmlns/prod/rational/change/1.0/");
      handler.startPrefixMapping("oslc_cm", "http://open-services.net/xmlns/cm/1.0/");
      handler.startPrefixMapping("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
      handler.startPrefixMapping("dc", "http://purl.org/dc/terms/");

      // The target namespace is the oslc_cm one, so the ChangeRequest complex type defined later
      // is addressed as oslc_cm:ChangeRequest by the element that oslcChangeRequest writes.
      Attributes attr = createAttributes(handler, Generic.hashMap("elementFormDefault", "qualified",
          "targetNamespace", "http://open-services.net/xmlns/cm/1.0/"));
      startElement(handler, "schema", attr);

      // The change schema location depends on the caller's user, context database and role, while
      // the RDF and Dublin Core locations below take no arguments.
      String mappingTo = RestUrls.forChangeSchema(userInfo.getUser(), userInfo.getContextDatabase(), userInfo.getRole()).toString();
      attr = createAttributes(handler, Generic.hashMap("namespace", "http://www.ibm.com/xmlns/prod/rational/change/1.0/",
          "schemaLocation", mappingTo));
      // Each import is opened and closed at once, giving an empty element that only carries its
      // attributes.
      startElement(handler, "import", attr);
      endElement(handler, "import");

      mappingTo = RestUrls.forRdfSchema().toString();
      attr = createAttributes(handler, Generic.hashMap("namespace", "http://www.w3.org/1999/02/22-rdf-syntax-ns#",
          "schemaLocation", mappingTo));
      startElement(handler, "import", attr);
      endElement(handler, "import");

      mappingTo = RestUrls.forDcSchema().toString();
      attr = createAttributes(handler, Generic.hashMap("namespace", "http://purl.org/dc/terms/",
          "schemaLocation", mappingTo));
      startElement(handler, "import", attr);
      endElement(handler, "import");
      // Global attribute declarations in the target namespace: collref for a reference URI and
      // label for display text.
      attr = createAttributes(handler, Generic.hashMap("name", "collref",  "type", "xsd:anyURI"));
      startElement(handler, "http://www.w3.org/2001/XMLSchema", "attribute", attr);
      endElement(handler,  "attribute");
      attr = createAttributes(handler, Generic.hashMap("name", "label",  "type", "xsd:string"));
      startElement(handler, "http://www.w3.org/2001/XMLSchema", "attribute", attr);
      endElement(handler,  "attribute");

      changeRequestType(handler, processDef);
      oslcTotalCount(handler);
      oslcChangeRequest(handler);

      endElement(handler, "schema");
      handler.endDocument();
    } catch (Exception ex) {
      fail(request, ex);
    }
  }

  private void oslcTotalCount(TransformerHandler handler) throws SAXException {
    Attributes attr = createAttributes(handler,  Generic.hashMap("name", "totalCount",
        "type", "xsd:integer"));
    startElement(handler, "http://www.w3.org/2001/XMLSchema", "element", attr);
    endElement(handler, "element");
  }

  private void attributeDef(TransformerHandler handler, AttributeDefinition attrDef) throws SAXException {
    // For an attribute named status, the ref is change:status; the prefixed name is XML-encoded
    // before it is written.
    Attributes attributes = createSingleAttribute(handler, "ref",  xmlEscape("change:" + attrDef.getName()));
    startElement(handler,  "http://www.w3.org/2001/XMLSchema", "element", attributes);
    endElement(handler,  "element");
  }

  private static String xmlEscape(String value) {
    return StringUtils.encodeString(value, "XML");
  }

  private void changeRequestType(TransformerHandler handler, CrProcess process) throws SAXException {
    // The type name has no prefix because named types belong to the target namespace set on the
    // root.
    startElement(handler, "http://www.w3.org/2001/XMLSchema", "complexType", createSingleAttribute(handler, "name", "ChangeRequest")); // CRM identifier

    // An xsd:all group lets its child elements appear in any order, and minOccurs 0 makes the
    // whole group optional.
    startElement(handler, "http://www.w3.org/2001/XMLSchema", "all", createSingleAttribute(handler, "minOccurs", "0")); //$NON-NLS-1$ //$NON-NLS-2$
    dcElements(handler);

    for (AttributeDefinition attrDef : process.getAttributeDefs()) {
      // Private attributes are left out, matching JsonResourceReader, which refuses writes to them
      // with 403.
      if ( PropertySifter.isPrivateAttributeDef(attrDef)) {
        continue;
      }
      attributeDef(handler, attrDef);
    }

    endElement(handler, "all");
    // The rdf:about reference comes after the all group closes, because XSD places attribute
    // declarations after a complex type's content model.
    startElement(handler, "http://www.w3.org/2001/XMLSchema", "attribute", createSingleAttribute(handler, "ref", "rdf:about"));
    endElement(handler, "attribute");
    endElement(handler, "complexType");
  }

  /**
   * Writes references to eight Dublin Core terms at the start of the all group; they resolve
   * through the imported Dublin Core schema.
   */
  void dcElements(TransformerHandler handler) throws SAXException {
    startElement(handler, "http://www.w3.org/2001/XMLSchema", "element", createSingleAttribute(handler, "ref", "dc:identifier"));
    endElement(handler, "element");

    startElement(handler, "http://www.w3.org/2001/XMLSchema", "element", createSingleAttribute(handler, "ref", "dc:title"));
    endElement(handler, "element");

    startElement(handler, "http://www.w3.org/2001/XMLSchema", "element", createSingleAttribute(handler, "ref", "dc:description"));
    endElement(handler, "element");

    startElement(handler, "http://www.w3.org/2001/XMLSchema", "element", createSingleAttribute(handler, "ref", "dc:type"));
    endElement(handler, "element");

    startElement(handler, "http://www.w3.org/2001/XMLSchema", "element", createSingleAttribute(handler, "ref", "dc:subject"));
    endElement(handler, "element");

    startElement(handler, "http://www.w3.org/2001/XMLSchema", "element", createSingleAttribute(handler, "ref", "dc:creator"));
    endElement(handler, "element");
    
    startElement(handler, "http://www.w3.org/2001/XMLSchema", "element", createSingleAttribute(handler, "ref", "dc:modified"));
    endElement(handler, "element");

    startElement(handler, "http://www.w3.org/2001/XMLSchema", "element", createSingleAttribute(handler, "ref", "dc:created"));
    endElement(handler, "element");
  }

  private void oslcChangeRequest(TransformerHandler handler) throws SAXException {
    // Global element whose type points back at the complex type from changeRequestType through the
    // oslc_cm prefix.
    Attributes attr = createAttributes(handler, Generic.hashMap("name", "ChangeRequest",  "type", "oslc_cm:ChangeRequest"));
    startElement(handler,  "http://www.w3.org/2001/XMLSchema", "element", attr);
    endElement(handler, "element");
  }
}
