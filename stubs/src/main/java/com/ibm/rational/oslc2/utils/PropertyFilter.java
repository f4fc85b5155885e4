/*
 * Stand-in for the outside OSLC library's PropertyFilter: the property selection of
 * oslc.properties / oslc.select ("a,b{c,d},*"); null or empty selects everything.
 */
package com.ibm.rational.oslc2.utils;

import java.util.LinkedHashMap;
import java.util.Map;

public class PropertyFilter
{
	private final Map<String, PropertyFilter> selected;

	public PropertyFilter(String spec) {
		if (spec == null || spec.trim().length() == 0) {
			selected = null;
		} else {
			selected = new LinkedHashMap<String, PropertyFilter>();
			parse(spec, 0, selected);
		}
	}

	private PropertyFilter(Map<String, PropertyFilter> selected) {
		this.selected = selected;
	}

	/** Parses a comma list up to the matching '}' or the end; returns the index after it. */
	private static int parse(String spec, int pos, Map<String, PropertyFilter> into) {
		StringBuilder name = new StringBuilder();
		while (pos < spec.length()) {
			char c = spec.charAt(pos++);
			if (c == '{') {
				Map<String, PropertyFilter> nested = new LinkedHashMap<String, PropertyFilter>();
				pos = parse(spec, pos, nested);
				into.put(name.toString().trim(), new PropertyFilter(nested));
				name.setLength(0);
			} else if (c == ',' || c == '}') {
				if (name.toString().trim().length() > 0) {
					into.put(name.toString().trim(), new PropertyFilter((Map<String, PropertyFilter>) null));
				}
				name.setLength(0);
				if (c == '}') {
					return pos;
				}
			} else {
				name.append(c);
			}
		}
		if (name.toString().trim().length() > 0) {
			into.put(name.toString().trim(), new PropertyFilter((Map<String, PropertyFilter>) null));
		}
		return pos;
	}

	public boolean includes(String property) {
		return selected == null || selected.containsKey("*") || selected.containsKey(property);
	}

	/** The selection inside the property, everything when not narrowed. */
	public PropertyFilter nested(String property) {
		PropertyFilter f = selected == null ? null : selected.get(property);
		return f != null ? f : new PropertyFilter((Map<String, PropertyFilter>) null);
	}
}
