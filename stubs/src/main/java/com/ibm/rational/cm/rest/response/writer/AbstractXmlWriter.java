/*
 * Stand-in for the outside OSLC library's AbstractXmlWriter: base of the SAX-based XML response
 * writers. prepareResponse sets the content type and returns a handler writing indented UTF-8
 * XML to the response; the handler remembers the prefix mappings, so elements given as
 * (namespace URI, local name) get the prefix mapped to their namespace.
 */
package com.ibm.rational.cm.rest.response.writer;

import com.ibm.rational.oslc2.controller.RestCall;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public abstract class AbstractXmlWriter
{
	protected static final Log log = LogFactory.getLog(AbstractXmlWriter.class);

	protected TransformerHandler prepareResponse(RestCall call, String contentType) throws IOException, TransformerConfigurationException {
		HttpServletResponse response = call.getServletResponse();
		response.setCharacterEncoding("UTF-8");
		response.setContentType(contentType);
		TransformerHandler handler = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
		handler.getTransformer().setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		handler.getTransformer().setOutputProperty(OutputKeys.INDENT, "yes");
		handler.setResult(new StreamResult(response.getWriter()));
		return new PrefixTrackingHandler(handler);
	}

	/** An XML writer serves every call of its content types. */
	public boolean supports(RestCall call) {
		return true;
	}

	/** Answers 500 with the failure unless the response is already under way. */
	protected void fail(RestCall call, Exception e) throws IOException {
		log.error("Failed to write the XML response.", e);
		if (!call.getServletResponse().isCommitted()) {
			call.getServletResponse().reset();
			call.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
		}
	}

	protected void startElement(TransformerHandler handler, String name) throws SAXException {
		startElement(handler, "", name, new AttributesImpl());
	}

	protected void startElement(TransformerHandler handler, String name, Attributes atts) throws SAXException {
		startElement(handler, "", name, atts);
	}

	protected void startElement(TransformerHandler handler, String uri, String name) throws SAXException {
		startElement(handler, uri, name, new AttributesImpl());
	}

	protected void startElement(TransformerHandler handler, String uri, String name, Attributes atts) throws SAXException {
		String qName = qName(handler, uri, name);
		handler.startElement(uriOf(handler, uri, qName), localName(qName), qName, atts);
	}

	protected void endElement(TransformerHandler handler, String name) throws SAXException {
		endElement(handler, "", name);
	}

	protected void endElement(TransformerHandler handler, String uri, String name) throws SAXException {
		String qName = qName(handler, uri, name);
		handler.endElement(uriOf(handler, uri, qName), localName(qName), qName);
	}

	protected void characters(TransformerHandler handler, String text) throws SAXException {
		if (text != null) {
			handler.characters(text.toCharArray(), 0, text.length());
		}
	}

	protected AttributesImpl createAttributes(TransformerHandler handler, Map<String, String> attributes) {
		AttributesImpl atts = new AttributesImpl();
		for (Map.Entry<String, String> e : attributes.entrySet()) {
			atts.addAttribute(uriOf(handler, "", e.getKey()), localName(e.getKey()), e.getKey(), "CDATA", e.getValue());
		}
		return atts;
	}

	protected AttributesImpl createSingleAttribute(TransformerHandler handler, String name, String value) {
		AttributesImpl atts = new AttributesImpl();
		atts.addAttribute(uriOf(handler, "", name), localName(name), name, "CDATA", value);
		return atts;
	}

	private static String localName(String qName) {
		return qName.substring(qName.indexOf(':') + 1);
	}

	/** The name as given if prefixed, else prefixed with the prefix mapped to the namespace. */
	private static String qName(TransformerHandler handler, String uri, String name) {
		if (name.indexOf(':') >= 0 || uri == null || uri.length() == 0 || !(handler instanceof PrefixTrackingHandler)) {
			return name;
		}
		String prefix = ((PrefixTrackingHandler) handler).prefixFor(uri);
		return prefix == null || prefix.length() == 0 ? name : prefix + ":" + name;
	}

	private static String uriOf(TransformerHandler handler, String uri, String qName) {
		if (uri != null && uri.length() > 0) {
			return uri;
		}
		int colon = qName.indexOf(':');
		if (colon > 0 && handler instanceof PrefixTrackingHandler) {
			String u = ((PrefixTrackingHandler) handler).uriFor(qName.substring(0, colon));
			return u == null ? "" : u;
		}
		return "";
	}

	/** Passes everything to the real handler, keeping the active prefix mappings. */
	private static final class PrefixTrackingHandler implements TransformerHandler
	{
		private final TransformerHandler target;
		private final Map<String, Deque<String>> uris = new HashMap<String, Deque<String>>();
		private final List<String[]> order = new ArrayList<String[]>();

		PrefixTrackingHandler(TransformerHandler target) {
			this.target = target;
		}

		String uriFor(String prefix) {
			Deque<String> d = uris.get(prefix);
			return d == null || d.isEmpty() ? null : d.peek();
		}

		String prefixFor(String uri) {
			for (int i = order.size() - 1; i >= 0; i--) {
				String[] m = order.get(i);
				if (m[1].equals(uri) && uri.equals(uriFor(m[0]))) {
					return m[0];
				}
			}
			return null;
		}

		public void startPrefixMapping(String prefix, String uri) throws SAXException {
			Deque<String> d = uris.get(prefix);
			if (d == null) {
				d = new ArrayDeque<String>();
				uris.put(prefix, d);
			}
			d.push(uri);
			order.add(new String[] { prefix, uri });
			target.startPrefixMapping(prefix, uri);
		}

		public void endPrefixMapping(String prefix) throws SAXException {
			Deque<String> d = uris.get(prefix);
			if (d != null && !d.isEmpty()) {
				d.pop();
			}
			target.endPrefixMapping(prefix);
		}

		public void setResult(Result result) { target.setResult(result); }
		public void setSystemId(String systemID) { target.setSystemId(systemID); }
		public String getSystemId() { return target.getSystemId(); }
		public Transformer getTransformer() { return target.getTransformer(); }
		public void setDocumentLocator(Locator locator) { target.setDocumentLocator(locator); }
		public void startDocument() throws SAXException { target.startDocument(); }
		public void endDocument() throws SAXException { target.endDocument(); }
		public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException { target.startElement(uri, localName, qName, atts); }
		public void endElement(String uri, String localName, String qName) throws SAXException { target.endElement(uri, localName, qName); }
		public void characters(char[] ch, int start, int length) throws SAXException { target.characters(ch, start, length); }
		public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException { target.ignorableWhitespace(ch, start, length); }
		public void processingInstruction(String t, String data) throws SAXException { target.processingInstruction(t, data); }
		public void skippedEntity(String name) throws SAXException { target.skippedEntity(name); }
		public void startDTD(String name, String publicId, String systemId) throws SAXException { target.startDTD(name, publicId, systemId); }
		public void endDTD() throws SAXException { target.endDTD(); }
		public void startEntity(String name) throws SAXException { target.startEntity(name); }
		public void endEntity(String name) throws SAXException { target.endEntity(name); }
		public void startCDATA() throws SAXException { target.startCDATA(); }
		public void endCDATA() throws SAXException { target.endCDATA(); }
		public void comment(char[] ch, int start, int length) throws SAXException { target.comment(ch, start, length); }
		public void notationDecl(String name, String publicId, String systemId) throws SAXException { target.notationDecl(name, publicId, systemId); }
		public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName) throws SAXException { target.unparsedEntityDecl(name, publicId, systemId, notationName); }
	}
}
