/*
 * Stand-in for the outside OSLC library's XmlResourceWriter: writes OSLC 2 resources as
 * RDF/XML. A resource with a type name becomes a typed node (rdf:Description otherwise) with
 * rdf:about when it has a URI; literal properties become elements with their text (typed with
 * rdf:datatype for dates, booleans and numbers); links to bare references become rdf:resource,
 * links to described resources nest them. The property filter selects what is written.
 */
package com.ibm.rational.oslc2.response.writer;

import com.ibm.rational.cm.rest.response.writer.AbstractXmlWriter;
import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.http.util.MediaRange;
import com.ibm.rational.oslc2.resources.ResponseInfo;
import com.ibm.rational.oslc2.resources.RestResource;
import com.ibm.rational.oslc2.utils.AttributeProperty;
import com.ibm.rational.oslc2.utils.CollRefProperty;
import com.ibm.rational.oslc2.utils.DateUtils;
import com.ibm.rational.oslc2.utils.LinkProperty;
import com.ibm.rational.oslc2.utils.PropertyFilter;
import com.ibm.rational.oslc2.utils.RestProperty;

import java.io.IOException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class XmlResourceWriter extends AbstractXmlWriter implements ResourceWriter
{
	private static final String XSD = "http://www.w3.org/2001/XMLSchema#";
	private static final String[] DEFAULT_TYPES = { "application/rdf+xml", "application/xml", "text/xml" };
	private final String[] types;

	public XmlResourceWriter() {
		this(DEFAULT_TYPES);
	}

	public XmlResourceWriter(String[] types) {
		this.types = types;
	}

	public String[] getContentTypes() {
		return types;
	}

	public void sendResponse(RestCall call, RestResource resource, PropertyFilter filter) throws IOException {
		sendResponse(call, resource, filter, null);
	}

	public void sendResponse(RestCall call, RestResource resource, PropertyFilter filter, ResponseInfo info) throws IOException {
		try {
			TransformerHandler h = prepareResponse(call, negotiatedType(call));
			Map<String, String> namespaces = new LinkedHashMap<String, String>();
			addNamespaces(resource, namespaces);
			if (info != null) {
				addNamespaces(info, namespaces);
			}
			Set<String> used = new LinkedHashSet<String>();
			used.add("rdf");
			collectPrefixes(resource, used);
			if (info != null) {
				collectPrefixes(info, used);
			}
			h.startDocument();
			for (String prefix : used) {
				if (namespaces.containsKey(prefix)) {
					h.startPrefixMapping(prefix, namespaces.get(prefix));
				}
			}
			startElement(h, "rdf:RDF");
			PropertyFilter all = filter != null ? filter : new PropertyFilter(null);
			writeNode(h, resource, all);
			if (info != null) {
				writeNode(h, info, all.nested("oslc:responseInfo"));
			}
			endElement(h, "rdf:RDF");
			for (String prefix : used) {
				if (namespaces.containsKey(prefix)) {
					h.endPrefixMapping(prefix);
				}
			}
			h.endDocument();
		} catch (Exception e) {
			fail(call, e);
		}
	}

	private String negotiatedType(RestCall call) {
		for (MediaRange range : MediaRange.parseAccept(call.getServletRequest().getHeader("Accept"))) {
			for (String t : types) {
				if (range.matches(t)) {
					return t;
				}
			}
		}
		return types[0];
	}

	private static void addNamespaces(RestResource r, Map<String, String> into) {
		for (NameSpace ns : new NameSpace[] { NameSpace.RDF_NAMESPACE,
				NameSpace.DC_NAMESPACE, NameSpace.OSLC_NAMESPACE, NameSpace.OSLC_CM_2_NAMESPACE, NameSpace.FOAF_NAMESPACE }) {
			if (!into.containsKey(ns.getPrefix())) {
				into.put(ns.getPrefix(), ns.getUri());
			}
		}
		if (r.getNamespaces() != null) {
			for (NameSpace ns : r.getNamespaces()) {
				into.put(ns.getPrefix(), ns.getUri());
			}
		}
		for (RestProperty p : r.properties()) {
			if (p instanceof LinkProperty && ((LinkProperty) p).getRestResource() != null) {
				addNamespaces(((LinkProperty) p).getRestResource(), into);
			}
		}
	}

	private static void collectPrefixes(RestResource r, Set<String> into) {
		if (r.getName() != null && r.getName().indexOf(':') > 0) {
			into.add(r.getName().substring(0, r.getName().indexOf(':')));
		}
		for (RestProperty p : r.properties()) {
			if (p.name().indexOf(':') > 0) {
				into.add(p.name().substring(0, p.name().indexOf(':')));
			}
			if (p instanceof LinkProperty && ((LinkProperty) p).getRestResource() != null) {
				collectPrefixes(((LinkProperty) p).getRestResource(), into);
			}
		}
	}

	private static boolean isReference(RestResource r) {
		return r.getName() == null && r.properties().isEmpty() && r.getUri() != null;
	}

	private void writeNode(TransformerHandler h, RestResource r, PropertyFilter filter) throws SAXException {
		String element = r.getName() != null ? r.getName() : "rdf:Description";
		AttributesImpl atts = r.getUri() != null ? createSingleAttribute(h, "rdf:about", r.getUri()) : new AttributesImpl();
		startElement(h, element, atts);
		for (RestProperty p : r.properties()) {
			if (filter.includes(p.name())) {
				writeProperty(h, p, filter.nested(p.name()));
			}
		}
		endElement(h, element);
	}

	private void writeProperty(TransformerHandler h, RestProperty p, PropertyFilter filter) throws SAXException {
		if (p instanceof AttributeProperty) {
			Object value = ((AttributeProperty) p).value();
			AttributesImpl atts = new AttributesImpl();
			String text;
			if (value instanceof Date) {
				text = DateUtils.toUtc((Date) value);
				atts = createSingleAttribute(h, "rdf:datatype", XSD + "dateTime");
			} else {
				text = String.valueOf(value);
				if (value instanceof Boolean) {
					atts = createSingleAttribute(h, "rdf:datatype", XSD + "boolean");
				} else if (value instanceof Integer || value instanceof Long) {
					atts = createSingleAttribute(h, "rdf:datatype", XSD + "integer");
				} else if (value instanceof Number) {
					atts = createSingleAttribute(h, "rdf:datatype", XSD + "double");
				}
			}
			startElement(h, p.name(), atts);
			characters(h, text);
			endElement(h, p.name());
		} else if (p instanceof LinkProperty) {
			RestResource target = ((LinkProperty) p).getRestResource();
			if (target == null) {
				return;
			}
			if (isReference(target)) {
				startElement(h, p.name(), createSingleAttribute(h, "rdf:resource", target.getUri()));
			} else {
				startElement(h, p.name());
				writeNode(h, target, filter);
			}
			endElement(h, p.name());
		} else if (p instanceof CollRefProperty) {
			for (LinkProperty link : ((CollRefProperty) p).links()) {
				writeProperty(h, new LinkProperty(p.name(), link.getRestResource()), filter);
			}
		}
	}
}
