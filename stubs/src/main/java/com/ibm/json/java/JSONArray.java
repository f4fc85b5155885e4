/*
 * Stand-in for the outside JSON library's com.ibm.json.java.JSONArray (not on the public
 * registry): a list of JSON values with a real parser and writer, only the members the program
 * calls.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

public class JSONArray extends ArrayList
{
	private static final long serialVersionUID = 1L;

	public static JSONArray parse(String text) throws IOException {
		Object value = new JSONObject.Parser(new StringReader(text)).parseDocument();
		if (!(value instanceof JSONArray)) {
			throw new IOException("JSON text is not an array");
		}
		return (JSONArray) value;
	}

	public String serialize() throws IOException {
		StringWriter sw = new StringWriter();
		JSONObject.write(sw, this);
		return sw.toString();
	}

	@Override
	public String toString() {
		try {
			return serialize();
		} catch (IOException e) {
			return super.toString();
		}
	}
}
