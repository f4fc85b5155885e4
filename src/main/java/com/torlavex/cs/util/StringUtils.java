package com.torlavex.cs.util;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * String helpers for configuration entries, JavaScript output and report encodings.
 */
public final class StringUtils {
	private StringUtils() {
	}

	/**
	 * The trimmed text between the first begin tag and the following end tag; "" when either
	 * is missing. For example extract("[NAME] a [/NAME]", "[NAME]", "[/NAME]") gives "a".
	 */
	public static String extract(String buffer, String beginTag, String endTag) {
		return extract(buffer, beginTag, endTag, 0);
	}

	/** As extract, looking for the begin tag from the given index on. */
	public static String extract(String buffer, String beginTag, String endTag, int fromIndex) {
		if (buffer == null) {
			return "";
		}
		int begin = buffer.indexOf(beginTag, fromIndex);
		if (begin == -1) {
			return "";
		}
		begin += beginTag.length();
		int end = buffer.indexOf(endTag, begin);
		if (end == -1) {
			return "";
		}
		return buffer.substring(begin, end).trim();
	}

	/** A quoted JavaScript string literal of the value; null gives the literal null. */
	public static String valueToJSString(String value) {
		if (value == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder(value.length() + 2);
		sb.append('"');
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\'': sb.append("\\'"); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			case '/':
				// keeps "</script>" in a value from ending the page's script
				sb.append(i > 0 && value.charAt(i - 1) == '<' ? "\\/" : "/");
				break;
			default:
				if (c < 0x20 || c == '\u2028' || c == '\u2029') {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.append('"').toString();
	}

	/**
	 * Encodes a value for the given output: HTML (markup characters, line breaks as BR),
	 * HTML_MARKUP_ONLY (markup characters only), XML, CSV (quoted, quotes doubled) or RTF
	 * (control characters escaped, line breaks as \par). Any other encoding leaves it as is.
	 */
	public static String encodeString(String value, String encoding) {
		if (value == null || encoding == null) {
			return value;
		}
		if (encoding.equals("HTML")) {
			return PTUtility.createValidHtmlString(value).replace("\r\n", "\n").replace("\n", "<BR>");
		}
		if (encoding.equals("HTML_MARKUP_ONLY")) {
			return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		}
		if (encoding.equals("XML")) {
			return PTUtility.xmlEncode(value, false);
		}
		if (encoding.equals("CSV")) {
			return "\"" + value.replace("\"", "\"\"") + "\"";
		}
		if (encoding.equals("RTF")) {
			return value.replace("\\", "\\\\").replace("{", "\\{").replace("}", "\\}")
					.replace("\r\n", "\n").replace("\n", "\\par ");
		}
		return value;
	}

	/**
	 * Replaces special characters by the strings the map gives for them: the key CRLF stands
	 * for any line break, other keys for themselves.
	 */
	public static String encodeString(String value, Map<String, String> replacements) {
		if (value == null) {
			return null;
		}
		String result = value;
		for (Map.Entry<String, String> e : replacements.entrySet()) {
			if (e.getKey().equals("CRLF")) {
				result = result.replaceAll("\r\n|\r|\n", Matcher.quoteReplacement(e.getValue()));
			} else {
				result = result.replace(e.getKey(), e.getValue());
			}
		}
		return result;
	}

	/** Replaces each match of the pattern by the literal replacement. */
	public static String convertChar(String value, String pattern, String replacement) {
		if (value == null) {
			return null;
		}
		return value.replaceAll(pattern, Matcher.quoteReplacement(replacement));
	}

	/** True for null, empty or blank values. */
	public static boolean valueIsEmty(String value) {
		return value == null || value.trim().length() == 0;
	}

	/** Removes control characters other than tab, line feed and carriage return. */
	public static String stripControlCharacters(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Splits on the separator string, leaving out empty items. */
	public static ArrayList<String> split(String value, String separator) {
		ArrayList<String> items = new ArrayList<String>();
		if (value == null) {
			return items;
		}
		int start = 0;
		while (start <= value.length()) {
			int at = value.indexOf(separator, start);
			if (at == -1) {
				at = value.length();
			}
			String item = value.substring(start, at);
			if (item.length() > 0) {
				items.add(item);
			}
			start = at + separator.length();
		}
		return items;
	}
}
