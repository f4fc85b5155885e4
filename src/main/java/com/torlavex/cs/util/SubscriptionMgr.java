package com.torlavex.cs.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The subscribers held in a subscription (CCM_SUBSCRIPTION) attribute value: one subscriber per
 * line, written as user|e-mail address. Renders them for the report formats and gives the
 * addresses to notify.
 */
public class SubscriptionMgr {
	private final PTError error;
	private final List<String[]> subscribers = new ArrayList<String[]>();

	public SubscriptionMgr(PTError error) {
		this.error = error;
	}

	/** Reads the attribute value; a line without an address sets a general error and is skipped. */
	public void LoadSubscriptions(String value) {
		subscribers.clear();
		for (String line : value.split("\r?\n")) {
			if (line.trim().length() == 0) {
				continue;
			}
			String[] parts = line.split("\\|", -1);
			if (parts.length < 2 || parts[1].trim().length() == 0) {
				error.setGeneralError("Invalid subscription entry: " + line);
				continue;
			}
			subscribers.add(new String[] { parts[0].trim(), parts[1].trim() });
		}
	}

	/** The addresses of all subscribers other than the given user, who made the change. */
	public List<String> getSubscriberEmailList(String exceptUser) {
		List<String> emails = new ArrayList<String>();
		for (String[] s : subscribers) {
			if (!s[0].equals(exceptUser) && !emails.contains(s[1])) {
				emails.add(s[1]);
			}
		}
		return emails;
	}

	/** The addresses separated by commas, as a mail recipient list. */
	public String convertSubscriberListToString(List<String> emails) {
		return PTUtility.join(emails, ",");
	}

	public String toHTML() {
		StringBuilder sb = new StringBuilder();
		for (String[] s : subscribers) {
			sb.append(PTUtility.createValidHtmlString(s[0])).append(" &lt;")
					.append(PTUtility.createValidHtmlString(s[1])).append("&gt;<BR>");
		}
		return sb.toString();
	}

	public String toRTF() {
		StringBuilder sb = new StringBuilder();
		for (String[] s : subscribers) {
			sb.append(StringUtils.encodeString(s[0] + " <" + s[1] + ">", "RTF")).append("\\par ");
		}
		return sb.toString();
	}

	public String toXML() {
		StringBuilder sb = new StringBuilder();
		for (String[] s : subscribers) {
			sb.append("<subscriber><user>").append(PTUtility.xmlEncode(s[0], false)).append("</user><email>")
					.append(PTUtility.xmlEncode(s[1], false)).append("</email></subscriber>");
		}
		return sb.toString();
	}

	public String toCSV() {
		return StringUtils.encodeString(toTXT(), "CSV");
	}

	public String toTXT() {
		StringBuilder sb = new StringBuilder();
		for (String[] s : subscribers) {
			if (sb.length() > 0) {
				sb.append(PTUtility.Line_Separator);
			}
			sb.append(s[0]).append(" <").append(s[1]).append('>');
		}
		return sb.toString();
	}
}
