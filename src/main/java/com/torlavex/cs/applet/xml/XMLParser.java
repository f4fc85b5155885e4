package com.torlavex.cs.applet.xml;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the XML replies of the server with the JDK's DOM parser.
 */
public class XMLParser {

	/**
	 * Parse the XML text into a document.
	 * @param xml
	 * @return the document
	 * @throws XMLException if the text is not well-formed XML
	 */
	public static Document loadDocument(String xml) throws XMLException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw new XMLException(e);
		}
	}

	/**
	 * The first element of the given name below the node (depth first), or null.
	 * @param node
	 * @param tagName
	 * @return the element or null
	 */
	public static Element getElementByTagName(Node node, String tagName) {
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				if (tagName.equals(child.getNodeName())) {
					return (Element) child;
				}
				Element found = getElementByTagName(child, tagName);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * The text of the element, trimmed when asked; null for no element.
	 * @param element
	 * @param trim
	 * @return the text
	 */
	public static String getElementValue(Element element, boolean trim) {
		if (element == null) {
			return null;
		}
		String value = element.getTextContent();
		return trim ? value.trim() : value;
	}
}
