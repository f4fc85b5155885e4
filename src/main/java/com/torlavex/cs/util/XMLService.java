package com.torlavex.cs.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Reads and writes the flat XML settings files: one root element whose child elements each
 * hold one text value.
 */
public final class XMLService {
	private static final String ENCODING = "UTF-8";

	private XMLService() {
	}

	/**
	 * The text of each element named in tags, by name; an empty element gives "" and a missing
	 * one no entry.
	 */
	public static Map<String, String> readXML(String fileName, List<String> tags) throws IOException, XMLStreamException {
		Map<String, String> values = new HashMap<String, String>();
		InputStream in = new FileInputStream(fileName);
		try {
			XMLInputFactory factory = XMLInputFactory.newInstance();
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			XMLStreamReader reader = factory.createXMLStreamReader(in);
			while (reader.hasNext()) {
				if (reader.next() == XMLStreamConstants.START_ELEMENT && tags.contains(reader.getLocalName())) {
					String name = reader.getLocalName();
					values.put(name, reader.getElementText().trim());
				}
			}
			reader.close();
		} finally {
			in.close();
		}
		return values;
	}

	/**
	 * Writes the map in its order: "comments" becomes a comment, "root" names the root element,
	 * and every other entry becomes a child element holding its value.
	 */
	public static void saveXML(String fileName, Map<String, String> data) throws XMLStreamException {
		OutputStream out;
		try {
			out = new FileOutputStream(fileName);
		} catch (IOException e) {
			throw new XMLStreamException("Cannot write " + fileName, e);
		}
		try {
			XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out, ENCODING);
			writer.writeStartDocument(ENCODING, "1.0");
			writer.writeCharacters("\n");
			String comments = data.get("comments");
			if (comments != null) {
				writer.writeComment(comments);
				writer.writeCharacters("\n");
			}
			String root = data.get("root");
			writer.writeStartElement(root == null ? "config" : root);
			for (Map.Entry<String, String> e : data.entrySet()) {
				if (e.getKey().equals("comments") || e.getKey().equals("root")) {
					continue;
				}
				writer.writeCharacters("\n  ");
				writer.writeStartElement(e.getKey());
				if (e.getValue() != null) {
					writer.writeCharacters(e.getValue());
				}
				writer.writeEndElement();
			}
			writer.writeCharacters("\n");
			writer.writeEndElement();
			writer.writeEndDocument();
			writer.close();
		} finally {
			try {
				out.close();
			} catch (IOException e) {
				throw new XMLStreamException("Cannot write " + fileName, e);
			}
		}
	}
}
