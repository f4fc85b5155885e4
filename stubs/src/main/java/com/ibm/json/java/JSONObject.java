/*
 * Stand-in for the outside JSON library's com.ibm.json.java.JSONObject (not on the public
 * registry): a map of names to values with a real JSON parser and writer, only the members
 * the program calls.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JSONObject extends HashMap
{
	private static final long serialVersionUID = 1L;

	public static JSONObject parse(String text) throws IOException {
		return parse(new StringReader(text));
	}

	public static JSONObject parse(Reader reader) throws IOException {
		Object value = new Parser(reader).parseDocument();
		if (!(value instanceof JSONObject)) {
			throw new IOException("JSON text is not an object");
		}
		return (JSONObject) value;
	}

	public String serialize() throws IOException {
		StringWriter sw = new StringWriter();
		serialize(sw);
		return sw.toString();
	}

	public void serialize(Writer writer) throws IOException {
		write(writer, this);
		writer.flush();
	}

	@Override
	public String toString() {
		try {
			return serialize();
		} catch (IOException e) {
			return super.toString();
		}
	}

	static void write(Writer w, Object value) throws IOException {
		if (value == null) {
			w.write("null");
		} else if (value instanceof Map) {
			w.write('{');
			boolean first = true;
			for (Iterator it = ((Map) value).entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				if (!first) {
					w.write(',');
				}
				first = false;
				writeString(w, String.valueOf(e.getKey()));
				w.write(':');
				write(w, e.getValue());
			}
			w.write('}');
		} else if (value instanceof Collection) {
			w.write('[');
			boolean first = true;
			for (Object o : (Collection) value) {
				if (!first) {
					w.write(',');
				}
				first = false;
				write(w, o);
			}
			w.write(']');
		} else if (value instanceof Object[]) {
			write(w, java.util.Arrays.asList((Object[]) value));
		} else if (value instanceof Number || value instanceof Boolean) {
			w.write(value.toString());
		} else {
			writeString(w, value.toString());
		}
	}

	static void writeString(Writer w, String s) throws IOException {
		w.write('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': w.write("\\\""); break;
			case '\\': w.write("\\\\"); break;
			case '\n': w.write("\\n"); break;
			case '\r': w.write("\\r"); break;
			case '\t': w.write("\\t"); break;
			case '\b': w.write("\\b"); break;
			case '\f': w.write("\\f"); break;
			case '/': w.write("\\/"); break;
			default:
				if (c < 0x20) {
					w.write(String.format("\\u%04x", (int) c));
				} else {
					w.write(c);
				}
			}
		}
		w.write('"');
	}

	/** Recursive-descent reader of JSON text. */
	static final class Parser
	{
		private final Reader in;
		private int c;

		Parser(Reader in) throws IOException {
			this.in = in;
			c = in.read();
		}

		Object parseDocument() throws IOException {
			Object v = value();
			skipWs();
			if (c != -1) {
				throw error("trailing characters");
			}
			return v;
		}

		private IOException error(String msg) {
			return new IOException("Invalid JSON: " + msg);
		}

		private void next() throws IOException {
			c = in.read();
		}

		private void skipWs() throws IOException {
			while (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
				next();
			}
		}

		private void expect(char ch) throws IOException {
			skipWs();
			if (c != ch) {
				throw error("expected '" + ch + "'");
			}
			next();
		}

		private Object value() throws IOException {
			skipWs();
			switch (c) {
			case '{': {
				next();
				JSONObject o = new JSONObject();
				skipWs();
				if (c == '}') {
					next();
					return o;
				}
				while (true) {
					skipWs();
					if (c != '"') {
						throw error("expected name");
					}
					String key = string();
					expect(':');
					o.put(key, value());
					skipWs();
					if (c == ',') {
						next();
					} else if (c == '}') {
						next();
						return o;
					} else {
						throw error("expected ',' or '}'");
					}
				}
			}
			case '[': {
				next();
				JSONArray a = new JSONArray();
				skipWs();
				if (c == ']') {
					next();
					return a;
				}
				while (true) {
					a.add(value());
					skipWs();
					if (c == ',') {
						next();
					} else if (c == ']') {
						next();
						return a;
					} else {
						throw error("expected ',' or ']'");
					}
				}
			}
			case '"':
				return string();
			case 't':
				word("true");
				return Boolean.TRUE;
			case 'f':
				word("false");
				return Boolean.FALSE;
			case 'n':
				word("null");
				return null;
			default:
				if (c == '-' || (c >= '0' && c <= '9')) {
					return number();
				}
				throw error(c == -1 ? "unexpected end" : "unexpected '" + (char) c + "'");
			}
		}

		private void word(String w) throws IOException {
			for (int i = 0; i < w.length(); i++) {
				if (c != w.charAt(i)) {
					throw error("expected " + w);
				}
				next();
			}
		}

		private Object number() throws IOException {
			StringBuilder sb = new StringBuilder();
			boolean real = false;
			while (c == '-' || c == '+' || c == '.' || c == 'e' || c == 'E' || (c >= '0' && c <= '9')) {
				if (c == '.' || c == 'e' || c == 'E') {
					real = true;
				}
				sb.append((char) c);
				next();
			}
			try {
				return real ? (Object) Double.valueOf(sb.toString()) : (Object) Long.valueOf(sb.toString());
			} catch (NumberFormatException e) {
				throw error("bad number " + sb);
			}
		}

		private String string() throws IOException {
			next();
			StringBuilder sb = new StringBuilder();
			while (c != '"') {
				if (c == -1) {
					throw error("unterminated string");
				}
				if (c == '\\') {
					next();
					switch (c) {
					case 'n': sb.append('\n'); break;
					case 'r': sb.append('\r'); break;
					case 't': sb.append('\t'); break;
					case 'b': sb.append('\b'); break;
					case 'f': sb.append('\f'); break;
					case 'u': {
						char[] hex = new char[4];
						for (int i = 0; i < 4; i++) {
							next();
							hex[i] = (char) c;
						}
						try {
							sb.append((char) Integer.parseInt(new String(hex), 16));
						} catch (NumberFormatException e) {
							throw error("bad escape");
						}
						break;
					}
					case '"': case '\\': case '/': sb.append((char) c); break;
					default: throw error("bad escape");
					}
				} else {
					sb.append((char) c);
				}
				next();
			}
			next();
			return sb.toString();
		}
	}
}
