/*
 * Pulls the action and argument values out of a CsAPI XML request so that callers can work from
 * plain strings, numbers and arrays. LoadXMLData must run first. Every other method takes the
 * Document it returns, and when it returns null the request has already been flagged in the given
 * PTError. Lookups go through a few private helpers: element finds the first match, text trims it,
 * number and flag convert it, and texts gathers every match. No per-instance state is kept, so one
 * instance can read any number of documents.
 */
package com.torlavex.cs.util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.torlavex.cm.jrfc.types.CV;

/**
 * Reads the parts of a CsAPI request. The request is an XML document (a SOAP-ENV:Request
 * element) whose csapi_* child elements carry the action and its arguments: each getter
 * returns the text of its element, csapi_ followed by the argument's name in lower case with
 * underscores (getProblemNumber reads csapi_problem_number), or null when the element is absent.
 */
public class CsApiMgr {
	/**
	 * Only LoadXMLData logs, at info level, and only for requests that fail to parse.
	 */
	private static final Logger log = Logger.getLogger(CsApiMgr.class);
	/**
	 * Prepended by element, texts and getModUserCount, and through them by text, number and flag;
	 * getFlag and getCsAPINodeAttribute use their tag as given, so callers must pass the full name
	 * there.
	 */
	private static final String PREFIX = "csapi_";

	/** Parses the request; null, with a fatal error set, when it is not well-formed XML. */
	public Document LoadXMLData(String xml, PTError error) {
		// Any exception from setting up the parser or from parsing lands in the catch below, so a
		// bad request comes back as null with the error set rather than as an exception.
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setExpandEntityReferences(false);
			// With this feature on, a request containing any DOCTYPE declaration fails to parse
			// and takes the null path; a parser that does not support the feature fails at this
			// call and takes the same path.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// The factory is left not namespace aware, so the tag lookups below match each
			// element's qualified name exactly as written in the request.
			return builder.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			log.info("CsApiMgr: invalid request XML: " + e.getMessage());
			// The parser's own message is appended, so the caller's error text says what was wrong
			// with the XML.
			error.setGeneralError("Invalid XML data: " + e.getMessage());
			return null;
		}
	}

	private static Element element(Document doc, String name) {
		// getElementsByTagName searches the whole document in document order, so this returns the
		// first match at any depth, which may sit inside another block such as a csapi_mod_user
		// entry.
		NodeList nodes = doc.getElementsByTagName(PREFIX + name);
		return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
	}

	private static String text(Document doc, String name) {
		Element e = element(doc, name);
		// An element that is present but empty or all whitespace gives an empty string, not null,
		// so callers can tell empty from absent.
		return e == null ? null : e.getTextContent().trim();
	}

	/** The element's number; 0 when absent or not a number. */
	private static int number(Document doc, String name) {
		try {
			String value = text(doc, name);
			// Example: " 42 " trims to 42, while "4x", a value too large for int, or an absent
			// element gives 0, so a missing value and an explicit 0 look the same.
			return value == null ? 0 : Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static boolean flag(Document doc, String name) {
		String value = text(doc, name);
		// Case is ignored for true and yes but 1 must match exactly: "YES" and "True" give true,
		// while "on", "2" and "01" give false.
		return value != null && (value.equalsIgnoreCase("true") || value.equals("1") || value.equalsIgnoreCase("yes"));
	}

	private static String[] texts(Document doc, String name) {
		NodeList nodes = doc.getElementsByTagName(PREFIX + name);
		// Sized from the match count, so no matches gives an empty array, never null, and the
		// values keep document order.
		String[] values = new String[nodes.getLength()];
		for (int i = 0; i < values.length; i++) {
			values[i] = nodes.item(i).getTextContent().trim();
		}
		return values;
	}

	/** The text of the child element tag of a node that is (or is below) a parent element. */
	public String getCsAPINodeAttribute(Node node, String tag, String parentTag) {
		// Text, attribute and other non-element nodes give null.
		if (node == null || node.getNodeType() != Node.ELEMENT_NODE) {
			return null;
		}
		// This searches all descendants, not only direct children, and the tag gets no csapi_
		// prefix.
		NodeList children = ((Element) node).getElementsByTagName(tag);
		return children.getLength() == 0 ? null : children.item(0).getTextContent().trim();
	}

	/** True when the named flag element holds true, 1 or yes. */
	public boolean getFlag(Document doc, String tag) {
		// Unlike getAllTransitionsFlag, the tag is used as given without the csapi_ prefix, and an
		// absent element counts as false.
		NodeList nodes = doc.getElementsByTagName(tag);
		if (nodes.getLength() == 0) {
			return false;
		}
		String value = nodes.item(0).getTextContent().trim();
		return value.equalsIgnoreCase("true") || value.equals("1") || value.equalsIgnoreCase("yes");
	}

	/** The index-th (1-based) csapi_value element's text. */
	public String getValueTag(Document doc, int index) {
		String[] values = texts(doc, "value");
		// With three csapi_value elements, index 1 gives the first, and index 0 or 4 gives null;
		// every call rebuilds the whole array.
		return index >= 1 && index <= values.length ? values[index - 1] : null;
	}

	public Node getRequestData(Document doc) {
		// Null when the request has no csapi_request_data element.
		return element(doc, "request_data");
	}

	/** The first csapi_mod_user element; its siblings follow it. */
	public Node getModUsers(Document doc) {
		return element(doc, "mod_user");
	}

	public int getModUserCount(Document doc) {
		// Counts every csapi_mod_user element at any depth, not only the siblings of the element
		// getModUsers returns.
		return doc.getElementsByTagName(PREFIX + "mod_user").getLength();
	}

	/** The objects named by the csapi_owner elements, as object ids. */
	public CV[] getOwners(Document doc) {
		String[] ids = texts(doc, "owner");
		List<CV> owners = new ArrayList<CV>(ids.length);
		for (String id : ids) {
			// Integer.parseInt gets the trimmed text, so an empty or non-numeric owner throws
			// NumberFormatException out of this method, unlike the number helper, which falls back
			// to 0.
			owners.add(new CV(Integer.parseInt(id)));
		}
		return owners.toArray(new CV[owners.size()]);
	}

	public String[] getAttributes(Document doc) {
		return texts(doc, "attribute");
	}

	/**
	 * Returns the text of every csapi_type element, while getType below returns only the first.
	 */
	public String[] getTypes(Document doc) {
		return texts(doc, "type");
	}

	public String[] getValues(Document doc) {
		return texts(doc, "value");
	}

	public boolean getAllTransitionsFlag(Document doc) {
		// Goes through flag, so an absent element reads as false.
		return flag(doc, "all_transitions");
	}

	/**
	 * Each one-line getter below reads a single element through text, returning null when it is
	 * absent and the trimmed text otherwise; yes/no style values such as is_binary or both_way
	 * come back as raw strings for the caller to interpret.
	 */
	public String getActionFlag(Document doc) { return text(doc, "action_flag"); }
	public String getActionItem(Document doc) { return text(doc, "action_item"); }
	public String getActionType(Document doc) { return text(doc, "action_type"); }
	public String getAppID(Document doc) { return text(doc, "app_id"); }
	public String getAttachmentName(Document doc) { return text(doc, "attachment_name"); }
	public String getAttachmentSize(Document doc) { return text(doc, "attachment_size"); }
	public String getAttributeFlag(Document doc) { return text(doc, "attribute_flag"); }
	public String getAttributeList(Document doc) { return text(doc, "attribute_list"); }
	public String getBothWay(Document doc) { return text(doc, "both_way"); }
	/**
	 * These three return the text of every matching element as an array, which is empty when there
	 * are none.
	 */
	public String[] getCSAttributes(Document doc) { return texts(doc, "cs_attributes"); }
	public String[] getCSLabels(Document doc) { return texts(doc, "cs_labels"); }
	public String[] getCSTypes(Document doc) { return texts(doc, "cs_types"); }
	public String getCVType(Document doc) { return text(doc, "cvtype"); }
	public String getCfgName(Document doc) { return text(doc, "cfg_name"); }
	public String getChosenQuery(Document doc) { return text(doc, "chosen_query"); }
	public String getChosenReport(Document doc) { return text(doc, "chosen_report"); }
	public String getComment(Document doc) { return text(doc, "comment"); }
	public String getConfigFile(Document doc) { return text(doc, "config_file"); }
	public String getCvid(Document doc) { return text(doc, "cvid"); }
	public String getDataListbox(Document doc) { return text(doc, "data_listbox"); }
	public String getDatabase(Document doc) { return text(doc, "database"); }
	public String getDatabaseName(Document doc) { return text(doc, "database_name"); }
	public String getExternalData(Document doc) { return text(doc, "external_data"); }
	public String getFromObject(Document doc) { return text(doc, "from_object"); }
	public String getGroupName(Document doc) { return text(doc, "group_name"); }
	public String getIsModifiable(Document doc) { return text(doc, "is_modifiable"); }
	public String getIsBinary(Document doc) { return text(doc, "is_binary"); }
	/**
	 * The int getters for key_id, profile_type, query_config_type and report_config_type go
	 * through number, so an absent or malformed value reads as 0.
	 */
	public int getKeyID(Document doc) { return number(doc, "key_id"); }
	public String getKeyName(Document doc) { return text(doc, "key_name"); }
	public String getKeyValue(Document doc) { return text(doc, "key_value"); }
	public String getLicenseKey(Document doc) { return text(doc, "license_key"); }
	public String getList(Document doc) { return text(doc, "list"); }
	public String getListbox(Document doc) { return text(doc, "listbox"); }
	public String getName(Document doc) { return text(doc, "name"); }
	public String getObject(Document doc) { return text(doc, "object"); }
	public String getPackageName(Document doc) { return text(doc, "package_name"); }
	public String getPassword(Document doc) { return text(doc, "password"); }
	public String getPreferenceName(Document doc) { return text(doc, "preference_name"); }
	public String getProblemNumber(Document doc) { return text(doc, "problem_number"); }
	public String getProblemStatus(Document doc) { return text(doc, "problem_status"); }
	public int getProfileType(Document doc) { return number(doc, "profile_type"); }
	public String getQuery(Document doc) { return text(doc, "query"); }
	public int getQueryConfigType(Document doc) { return number(doc, "query_config_type"); }
	public String getQueryString(Document doc) { return text(doc, "query_string"); }
	public String getRelation(Document doc) { return text(doc, "relation"); }
	public String getRelationFlag(Document doc) { return text(doc, "relation_flag"); }
	public String getRelationType(Document doc) { return text(doc, "relation_type"); }
	public String getReport(Document doc) { return text(doc, "report"); }
	public int getReportConfigType(Document doc) { return number(doc, "report_config_type"); }
	public String getReportTitle(Document doc) { return text(doc, "report_title"); }
	public String getRole(Document doc) { return text(doc, "role"); }
	public String getSortOrder(Document doc) { return text(doc, "sort_order"); }
	public String getState(Document doc) { return text(doc, "state"); }
	public String getSubSys(Document doc) { return text(doc, "subsys"); }
	public String getSubstitutionValue(Document doc) { return text(doc, "substitution_value"); }
	public String getTaskNumber(Document doc) { return text(doc, "task_number"); }
	public String getTaskStatus(Document doc) { return text(doc, "task_status"); }
	public String getTemplateFlag(Document doc) { return text(doc, "template_flag"); }
	public String getToObject(Document doc) { return text(doc, "to_object"); }
	public String getToken(Document doc) { return text(doc, "token"); }
	/**
	 * Reads the same element name as getTypes, but only its first occurrence.
	 */
	public String getType(Document doc) { return text(doc, "type"); }
	public String getUser(Document doc) { return text(doc, "user"); }
	public String getUserName(Document doc) { return text(doc, "user_name"); }
	public String getValueListbox(Document doc) { return text(doc, "value_listbox"); }
	public String getVersion(Document doc) { return text(doc, "version"); }
	public String getWebType(Document doc) { return text(doc, "web_type"); }
}
