/*
 * Parses the signature lines of an e-signature attribute value and renders them as HTML, RTF, XML,
 * CSV or plain text. LoadESignature fills the shared list and must run before the renderers, which
 * otherwise see an empty list. Parse problems go to the PTError passed in.
 */
package com.torlavex.cs.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The electronic signatures held in an e-signature (CCM_E_SIGNATURE) attribute value: one
 * signature per line, written as user|date|meaning, rendered for the report formats.
 */
public class ESignatureMgr {
	private final PTError error;
	private final List<String[]> signatures = new ArrayList<String[]>();

	public ESignatureMgr(PTError error) {
		this.error = error;
	}

	/** Reads the attribute value; a line without user and date sets a general error and is skipped. */
	public void LoadESignature(String value) {
		// Clearing first means that a second load replaces the earlier signatures instead of
		// adding to them.
		signatures.clear();
		for (String line : value.split("\r?\n")) {
			if (line.trim().length() == 0) {
				continue;
			}
			// The limit of 3 keeps any further bars in the meaning: "ann|d1|ok|final" gives the
			// meaning "ok|final", and a missing meaning becomes an empty string.
			String[] parts = line.split("\\|", 3);
			if (parts.length < 2) {
				error.setGeneralError("Invalid e-signature entry: " + line);
				continue;
			}
			signatures.add(new String[] { parts[0].trim(), parts[1].trim(), parts.length > 2 ? parts[2].trim() : "" });
		}
	}

	private static String line(String[] s) {
		// "ann|d1|approved" renders as "ann, d1: approved"; without a meaning it renders as "ann,
		// d1".
		return s[0] + ", " + s[1] + (s[2].length() > 0 ? ": " + s[2] : "");
	}

	public String toHTML() {
		StringBuilder sb = new StringBuilder();
		for (String[] s : signatures) {
			sb.append(PTUtility.createValidHtmlString(line(s))).append("<BR>");
		}
		return sb.toString();
	}

	public String toRTF() {
		StringBuilder sb = new StringBuilder();
		for (String[] s : signatures) {
			sb.append(StringUtils.encodeString(line(s), "RTF")).append("\\par ");
		}
		return sb.toString();
	}

	public String toXML() {
		StringBuilder sb = new StringBuilder();
		for (String[] s : signatures) {
			sb.append("<signature><user>").append(PTUtility.xmlEncode(s[0], false)).append("</user><date>")
					.append(PTUtility.xmlEncode(s[1], false)).append("</date><meaning>")
					.append(PTUtility.xmlEncode(s[2], false)).append("</meaning></signature>");
		}
		return sb.toString();
	}

	public String toCSV() {
		return StringUtils.encodeString(toTXT(), "CSV");
	}

	public String toTXT() {
		StringBuilder sb = new StringBuilder();
		for (String[] s : signatures) {
			// The separator goes only between entries, so there is no trailing separator.
			if (sb.length() > 0) {
				sb.append(PTUtility.Line_Separator);
			}
			sb.append(line(s));
		}
		return sb.toString();
	}
}
