/*
 * Stand-in for the outside OSLC library's XmlResourceReader: reads an RDF/XML request body into
 * an OSLC resource (the first node below rdf:RDF, or the root itself). Elements with
 * rdf:resource become links to references, elements holding a node become links to that
 * resource, other elements literal attributes (xsd:dateTime and xsd:boolean typed ones become
 * Date and Boolean). Names of the standard namespaces get their usual prefixes.
 */
package com.ibm.rational.oslc2.reader;

import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.resources.GenericRestResource;
import com.ibm.rational.oslc2.resources.RestResource;
import com.ibm.rational.oslc2.response.writer.NameSpace;
import com.ibm.rational.oslc2.utils.DateUtils;

import java.io.IOException;
import java.io.Reader;
import java.util.List;

import javax.servlet.http.HttpServletResponse;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlResourceReader implements ResourceReader
{
	private static final String RDF = NameSpace.RDF_NAMESPACE.getUri();
	private static final NameSpace[] KNOWN = { NameSpace.RDF_NAMESPACE, NameSpace.DC_NAMESPACE,
			NameSpace.OSLC_NAMESPACE, NameSpace.OSLC_CM_2_NAMESPACE, NameSpace.FOAF_NAMESPACE };
	private final List<String> types;

	public XmlResourceReader(List<String> types) {
		this.types = types;
	}

	public String[] getContentTypes() {
		return types.toArray(new String[types.size()]);
	}

	public RestResource read(Reader body) throws RestException {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element root = f.newDocumentBuilder().parse(new InputSource(body)).getDocumentElement();
			if (RDF.equals(root.getNamespaceURI()) && "RDF".equals(root.getLocalName())) {
				root = firstElement(root);
				if (root == null) {
					throw new RestException(HttpServletResponse.SC_BAD_REQUEST, "Empty rdf:RDF document");
				}
			}
			return readNode(root);
		} catch (SAXException e) {
			throw new RestException(HttpServletResponse.SC_BAD_REQUEST, e);
		} catch (IOException e) {
			throw new RestException(HttpServletResponse.SC_BAD_REQUEST, e);
		} catch (ParserConfigurationException e) {
			throw new RestException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
		}
	}

	private static Element firstElement(Element e) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String name(Element e) {
		String uri = e.getNamespaceURI();
		for (NameSpace ns : KNOWN) {
			if (ns.getUri().equals(uri)) {
				return ns.getPrefix() + ":" + e.getLocalName();
			}
		}
		return e.getPrefix() == null ? e.getLocalName() : e.getPrefix() + ":" + e.getLocalName();
	}

	private static GenericRestResource readNode(Element e) {
		String about = e.getAttributeNodeNS(RDF, "about") != null ? e.getAttributeNS(RDF, "about") : null;
		boolean untyped = RDF.equals(e.getNamespaceURI()) && "Description".equals(e.getLocalName());
		GenericRestResource r = new GenericRestResource(untyped ? null : name(e), about);
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) {
				continue;
			}
			Element p = (Element) n;
			String pname = name(p);
			Element nested = firstElement(p);
			if (p.getAttributeNodeNS(RDF, "resource") != null) {
				r.addProperty(pname, GenericRestResource.createReferenceResource(p.getAttributeNS(RDF, "resource")));
			} else if (nested != null) {
				r.addProperty(pname, readNode(nested));
			} else {
				String text = p.getTextContent();
				String type = p.getAttributeNS(RDF, "datatype");
				Object value = text;
				if (type.endsWith("#dateTime") && DateUtils.fromAnyXsdDateOrTime(text) != null) {
					value = DateUtils.fromAnyXsdDateOrTime(text);
				} else if (type.endsWith("#boolean")) {
					value = Boolean.valueOf(text.trim());
				}
				r.addProperty(pname, value);
			}
		}
		return r;
	}
}
