/*
 * Parses OSLC change-request XML bodies with a shared StAX event reader. buildLinks reads a
 * document whose root is one link attribute and returns its links. buildSingleCrForm reads a
 * ChangeRequest root and routes each child by its attribute definition. Relationship and
 * remote-link attributes go through extractLinks into a link map. Other attributes become form
 * attributes via the RestConverter. Malformed XML and unexpected element names become a
 * RestException with status 400, and private attributes give 403.
 */
package com.torlavex.cs.rest;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.utils.RestProperty;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.FormData;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.lifecycle.AttributeDefinition;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;

import java.io.Reader;
import java.net.URI;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.log4j.Logger;

@Version("%full_filespec: XmlResourceReader.java,11.1.4:java:W#1 %")
public class XmlResourceReader implements ResourceReader {

    private static final Logger log = Logger.getLogger(XmlResourceReader.class);
    /**
     * A single factory, configured once, shared by all instances.
     */
    private static final XMLInputFactory staxFactory = createStaxFactory();
    private final RestConverter restConverter;

    public static final QName CHANGE_REQUEST_QNAME = new QName("http://open-services.net/xmlns/cm/1.0/", "ChangeRequest");
    public static final QName RESOURCE_QNAME = new QName("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "resource");
    public static final QName LABEL_QNAME = new QName("http://open-services.net/xmlns/cm/1.0/", "label");

    public XmlResourceReader(RestConverter restConverter) {
        this.restConverter = restConverter;
    }

    // request bodies are untrusted, so DTDs and external entities are not processed
    private static XMLInputFactory createStaxFactory() {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        return factory;
    }

    /**
     * Creates a prefixed name for the given <code>QName</code>. If the name has no prefix, only the local
     * part is returned.
     */
    public static String asPrefixedName(QName qn) {
        String prefix = qn.getPrefix();
        if (PTUtility.isNullOrEmpty(prefix)) {
            return qn.getLocalPart();
        } else {
            return prefix + ":" + qn.getLocalPart();
        }
    }

    public List<Link> buildLinks(Reader reader, String attributeName) throws RestException {
        // The root element's prefixed name must equal attributeName with the "change" prefix as
        // built by RestProperty.addPrefix.
        String expectedName = RestProperty.addPrefix("change", attributeName);
        try {
            XMLEventReader r = staxFactory.createXMLEventReader(reader);
            // nextTag then moves past whitespace and comments to the root element.
            r.nextEvent(); // skip document start
            XMLEvent e = r.nextTag();
            StartElement element = e.asStartElement();
            ensureExpectedName(expectedName, element.getName());
            return extractLinks(expectedName, element, r);
        } catch(NullPointerException | IllegalArgumentException ex) {
            log.warn("Mallformed XML create request", ex);
            throw new RestException(HttpServletResponse.SC_BAD_REQUEST, ex);
        } catch (XMLStreamException ex) {
            log.warn("Mallformed XML create request", ex);
            throw new RestException(HttpServletResponse.SC_BAD_REQUEST, ex);
        }
    }

    /**
     * @param expectedName expected prefixed name of the link elements
     * @param element must be a start element
     * @param r XML reader
     * @return a list of links
     */
    private List<Link> extractLinks(String expectedName, StartElement element, XMLEventReader r) throws XMLStreamException, RestException {
        // An element carrying rdf:resource is one link, and its children are not read. Otherwise,
        // every descendant start element must have the expected name and a resource attribute.
        Attribute resource = element.getAttributeByName(RESOURCE_QNAME);
        // A direct resource link (a single link)
        if (resource != null) {
            Attribute labelAttr = element.getAttributeByName(LABEL_QNAME);
            String label = labelAttr == null ? null : labelAttr.getValue();
            return Generic.arrayList(new Link(URI.create(resource.getValue()), label));
        // An indirect resource link (a nested list of links)
        } else {
            List<Link> links = Generic.arrayList();
            // depth counts open child elements, and the end tag seen at depth 0 is the parent's
            // own. For example, parent, child start (depth 1), child end (1 to 0), parent end (0,
            // so stop). The reader is left just after the parent's end tag.
            int depth = 0;
            while (r.hasNext()) {
                XMLEvent e = r.nextEvent();
                if (e.isStartElement()) {
                    depth += 1;
                    StartElement childElement = e.asStartElement();
                    ensureExpectedName(expectedName, childElement.getName());
                    Attribute childResource = childElement.getAttributeByName(RESOURCE_QNAME);
                    if (childResource == null) {
                        throw new RestException(HttpServletResponse.SC_BAD_REQUEST, StringBundle.forName("52_patch").getResourceString("linkXMissingResource", expectedName));
                    }
                    Attribute labelAttr = childElement.getAttributeByName(LABEL_QNAME);
                    String label = labelAttr == null ? null : labelAttr.getValue();
                    links.add(new Link(URI.create(childResource.getValue()), label));
                } else if (e.isEndElement()) {
                    if (0 == depth--) {
                        break;
                    }
                }
            }
            return links;
        }
    }


    private static void ensureExpectedName(String expectedName, QName actualName) throws RestException {
        // Compares the prefix:local form, so the document must use the same prefix text, not just
        // the same namespace.
        if (!asPrefixedName(actualName).equals(expectedName)) {
            throw new RestException(HttpServletResponse.SC_BAD_REQUEST, "Unexpected link name. Expected '" + expectedName + "', but was '" + asPrefixedName(actualName) + "'.");
        }
    }

    public ModifiedRestCr buildSingleCrForm(Reader reader, CrProcess process) throws RestException {
        try {
            XMLEventReader r = staxFactory.createXMLEventReader(reader);
            FormData attrs = new FormData();
            Map<String, List<Link>> linkMap = Generic.hashMap();

            r.nextEvent(); // skip document start
            XMLEvent e = r.nextTag();
            StartElement element = e.asStartElement();
            // QName.equals compares namespace and local part, so any prefix is accepted on the
            // root.
            if (!element.getName().equals(CHANGE_REQUEST_QNAME)) {
                throw new RestException(HttpServletResponse.SC_BAD_REQUEST, "Unexpected XML element: " + element.getName());
            }
            while (r.hasNext()) {
                e = r.nextEvent();
                if (e.isStartElement()) {
                    StartElement childElement = e.asStartElement();
                    QName qname = childElement.getName();
                    if (qname.equals(CHANGE_REQUEST_QNAME)) {
                        // A nested ChangeRequest start tag is skipped, and its children are read
                        // as if they were direct children.
                        continue; // same as the root element, skipped
                    }
                    String name = asPrefixedName(qname);
                    // The prefixed element name is mapped with RenameProperties.V1.toSynergy
                    // before the attribute definition lookup.
                    String synergyName = RenameProperties.V1.toSynergy(name);
                    AttributeDefinition attrDef = process.getAttributeDef(synergyName);
                    if (attrDef.isRelationship() || attrDef.isRemoteLink()) {
                        // extractLinks reads a nested list through its end tag, so the loop
                        // resumes at the next sibling. For the single-resource form, the end tag
                        // is left and then ignored by this loop.
                        List<Link> links = extractLinks(name, childElement, r);
                        linkMap.put(name, links);
                    } else {
                        // The private-attribute check applies only to non-link attributes and
                        // rejects them with 403.
                        if (PropertySifter.isPrivateAttributeDef(attrDef)) {
                            throw new RestException(HttpServletResponse.SC_FORBIDDEN, StringBundle.forName("52_patch").getResourceString("reservedPropertyX", name));
                        }
                        // The element's text is read through its end tag; an empty element
                        // gives an empty value.
                        String value = r.getElementText().trim();
                        attrs.addAttribute(restConverter.asFormAttribute(name, value, process));
                    }
                }
            }
            return new ModifiedRestCr(attrs, linkMap);
        } catch (XMLStreamException | IllegalArgumentException ex) {
            log.warn("Malformed XML create request.", ex);
            throw new RestException(HttpServletResponse.SC_BAD_REQUEST, ex);
        }
    }

    /**
     * The XML media types this reader handles.
     */
    private static final String[] TYPES = new String[]{"application/x-oslc-cm-change-request+xml", "application/xml", "text/xml"};

    public String[] getContentTypes() {
        return TYPES;
    }

    public boolean supports(RestCall call) throws RestException {
        // Accepts every call without inspecting it.
        return true;
    }
}
