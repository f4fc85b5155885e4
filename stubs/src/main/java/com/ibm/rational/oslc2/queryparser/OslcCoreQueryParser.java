/*
 * Stand-in for the outside OSLC library's OslcCoreQueryParser: parses the OSLC Core 2.0 query
 * parameters oslc.where (conjunctions of comparisons and "in" terms with URI, string, typed,
 * boolean and decimal values), oslc.orderBy and oslc.searchTerms. Syntax errors answer 400.
 */
package com.ibm.rational.oslc2.queryparser;

import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.utils.DateUtils;

import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

public class OslcCoreQueryParser implements OslcQueryParser
{
	private String text;
	private int pos;

	public synchronized QueryNode parseWhere(String where) throws RestException {
		start(where);
		List<QueryNode> terms = new ArrayList<QueryNode>();
		terms.add(term());
		while (skipWs() && lookingAtWord("and")) {
			pos += 3;
			terms.add(term());
		}
		end();
		return terms.size() == 1 ? terms.get(0) : new QueryNode.And(terms);
	}

	public synchronized List<SortProperty> parseOrderBy(String orderBy) throws RestException {
		start(orderBy);
		List<SortProperty> result = sortTerms(Collections.<String>emptyList());
		end();
		return result;
	}

	public synchronized List<String> parseSearchTerms(String searchTerms) throws RestException {
		start(searchTerms);
		List<String> terms = new ArrayList<String>();
		do {
			skipWs();
			terms.add(string());
			skipWs();
		} while (accept(','));
		end();
		return terms;
	}

	private void start(String s) {
		text = s;
		pos = 0;
	}

	private void end() throws RestException {
		skipWs();
		if (pos != text.length()) {
			throw error("unexpected text");
		}
	}

	private RestException error(String what) {
		return new RestException(HttpServletResponse.SC_BAD_REQUEST, "Invalid OSLC query at " + pos + " (" + what + "): " + text);
	}

	private boolean skipWs() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
		return true;
	}

	private boolean lookingAtWord(String w) {
		return text.startsWith(w, pos) && pos + w.length() < text.length()
				&& !Character.isLetterOrDigit(text.charAt(pos + w.length()))
				&& text.charAt(pos + w.length()) != '_';
	}

	private boolean accept(char c) {
		skipWs();
		if (pos < text.length() && text.charAt(pos) == c) {
			pos++;
			return true;
		}
		return false;
	}

	private void expect(char c) throws RestException {
		if (!accept(c)) {
			throw error("expected '" + c + "'");
		}
	}

	private String identifier() throws RestException {
		skipWs();
		int s = pos;
		if (pos < text.length() && text.charAt(pos) == '*') {
			pos++;
			return "*";
		}
		while (pos < text.length()) {
			char c = text.charAt(pos);
			if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == ':') {
				pos++;
			} else {
				break;
			}
		}
		if (s == pos) {
			throw error("expected a property name");
		}
		return text.substring(s, pos);
	}

	private QueryNode term() throws RestException {
		String property = identifier();
		skipWs();
		if (lookingAtWord("in")) {
			pos += 2;
			expect('[');
			List<Object> values = new ArrayList<Object>();
			do {
				values.add(value());
			} while (accept(','));
			expect(']');
			return new QueryNode.In(property, values);
		}
		if (accept('{')) {
			throw error("nested property terms are not supported");
		}
		String op;
		if (text.startsWith("!=", pos) || text.startsWith("<=", pos) || text.startsWith(">=", pos)) {
			op = text.substring(pos, pos + 2);
			pos += 2;
		} else if (pos < text.length() && "=<>".indexOf(text.charAt(pos)) >= 0) {
			op = text.substring(pos, pos + 1);
			pos++;
		} else {
			throw error("expected a comparison operator");
		}
		return new QueryNode.Comparison(property, op, value());
	}

	private Object value() throws RestException {
		skipWs();
		if (pos >= text.length()) {
			throw error("expected a value");
		}
		char c = text.charAt(pos);
		if (c == '<') {
			int close = text.indexOf('>', pos);
			if (close < 0) {
				throw error("unterminated URI");
			}
			String uri = text.substring(pos + 1, close);
			pos = close + 1;
			try {
				return new URI(uri);
			} catch (URISyntaxException e) {
				throw error("malformed URI");
			}
		}
		if (c == '"') {
			String s = string();
			if (text.startsWith("^^", pos)) {
				pos += 2;
				String type = identifier();
				if (type.endsWith("dateTime") || type.endsWith("date")) {
					Date d = DateUtils.fromAnyXsdDateOrTime(s);
					if (d == null) {
						throw error("malformed date");
					}
					return d;
				}
				if (type.endsWith("boolean")) {
					return Boolean.valueOf(s);
				}
				if (type.endsWith("integer") || type.endsWith("decimal") || type.endsWith("double") || type.endsWith("float")) {
					return number(s);
				}
			} else if (accept('@')) {
				identifier();
			}
			return s;
		}
		if (lookingAtWordOrEnd("true")) {
			pos += 4;
			return Boolean.TRUE;
		}
		if (lookingAtWordOrEnd("false")) {
			pos += 5;
			return Boolean.FALSE;
		}
		int s = pos;
		while (pos < text.length() && "+-.0123456789eE".indexOf(text.charAt(pos)) >= 0) {
			pos++;
		}
		return number(text.substring(s, pos));
	}

	private boolean lookingAtWordOrEnd(String w) {
		return text.startsWith(w, pos) && (pos + w.length() == text.length() || lookingAtWord(w));
	}

	private Object number(String s) throws RestException {
		try {
			BigDecimal d = new BigDecimal(s);
			return d.scale() <= 0 ? (Object) Long.valueOf(d.longValueExact()) : (Object) Double.valueOf(d.doubleValue());
		} catch (RuntimeException e) {
			throw error("expected a value");
		}
	}

	private String string() throws RestException {
		if (pos >= text.length() || text.charAt(pos) != '"') {
			throw error("expected a quoted string");
		}
		StringBuilder sb = new StringBuilder();
		pos++;
		while (pos < text.length() && text.charAt(pos) != '"') {
			char c = text.charAt(pos++);
			if (c == '\\' && pos < text.length()) {
				c = text.charAt(pos++);
			}
			sb.append(c);
		}
		if (pos >= text.length()) {
			throw error("unterminated string");
		}
		pos++;
		return sb.toString();
	}

	private List<SortProperty> sortTerms(List<String> path) throws RestException {
		List<SortProperty> result = new ArrayList<SortProperty>();
		do {
			skipWs();
			SortProperty.Order order = null;
			if (accept('+')) {
				order = SortProperty.Order.ASCENDING;
			} else if (accept('-')) {
				order = SortProperty.Order.DESCENDING;
			}
			List<String> p = new ArrayList<String>(path);
			p.add(identifier());
			if (order != null) {
				result.add(new SortProperty(p, order));
			} else {
				expect('{');
				result.addAll(sortTerms(p));
				expect('}');
			}
		} while (accept(','));
		return result;
	}
}
