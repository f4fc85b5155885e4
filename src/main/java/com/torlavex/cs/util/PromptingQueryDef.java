package com.torlavex.cs.util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.torlavex.cs.XmlException;
import com.torlavex.cs.report.Placeholder;

/**
 * A prompting query: a query whose placeholders the user fills in before it runs. Its XML form
 * (the query's PROMPTING_QUERY_XML) lists the placeholders:
 * &lt;prompting_query&gt;&lt;placeholder name="%placeholder_1%" attribute="crstatus"
 * label="Status"/&gt;...&lt;/prompting_query&gt;, where a placeholder gives either an
 * attribute or a type (CCM_STRING, CCM_DATE, CCM_LISTBOX with value children).
 */
public class PromptingQueryDef {
	private final List<Placeholder> placeholders = new ArrayList<Placeholder>();

	public static PromptingQueryDef fromXml(String xml) throws XmlException {
		Document doc;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw new XmlException("Invalid prompting query XML: " + e.getMessage(), e);
		}
		PromptingQueryDef def = new PromptingQueryDef();
		NodeList nodes = doc.getElementsByTagName("placeholder");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			Placeholder p = new Placeholder(e.getAttribute("name"));
			if (e.hasAttribute("attribute")) {
				p.setAttributeBased(true);
				p.setAttributeOrType(e.getAttribute("attribute"));
			} else if (e.hasAttribute("type")) {
				p.setAttributeOrType(e.getAttribute("type"));
			}
			if (e.hasAttribute("label")) {
				p.setLabel(e.getAttribute("label"));
			}
			NodeList values = e.getElementsByTagName("value");
			if (values.getLength() > 0) {
				List<String> lb = new ArrayList<String>();
				for (int j = 0; j < values.getLength(); j++) {
					lb.add(values.item(j).getTextContent());
				}
				p.setListboxValues(lb);
			}
			def.placeholders.add(p);
		}
		return def;
	}

	public List<Placeholder> getPlaceholders() {
		return Collections.unmodifiableList(placeholders);
	}

	/** The attributes the placeholders prompt for, each once, in order. */
	public List<String> getAttributeNames() {
		LinkedHashSet<String> names = new LinkedHashSet<String>();
		for (Placeholder p : placeholders) {
			if (p.isAttributeBased()) {
				names.add(p.getAttributeOrType());
			}
		}
		return new ArrayList<String>(names);
	}

	public List<Placeholder> getPlaceholdersByAttribute(String attribute) {
		List<Placeholder> result = new ArrayList<Placeholder>();
		for (Placeholder p : placeholders) {
			if (p.isAttributeBased() && p.getAttributeOrType().equals(attribute)) {
				result.add(p);
			}
		}
		return result;
	}

	/** The first placeholder prompting for the attribute; null when none does. */
	public Placeholder getPlaceholderByAttribute(String attribute) {
		List<Placeholder> found = getPlaceholdersByAttribute(attribute);
		return found.isEmpty() ? null : found.get(0);
	}

	/** True when more than one placeholder prompts for the attribute. */
	public boolean attributeHasDuplicates(String attribute) {
		return getPlaceholdersByAttribute(attribute).size() > 1;
	}
}
