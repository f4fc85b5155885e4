/*
 * Stand-in for the outside OSLC library's SimpleQueryParser: parses an OSLC CM 1.0 simple query,
 * terms "property op value" or "property in [value,...]" joined with "and".
 */
package com.ibm.rational.cm.rest.query.impl;

import com.ibm.rational.cm.rest.query.InvalidQuerySyntax;
import com.ibm.rational.cm.rest.query.ast.In;
import com.ibm.rational.cm.rest.query.ast.Node;
import com.ibm.rational.cm.rest.query.ast.Query;
import com.ibm.rational.cm.rest.query.ast.Term;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SimpleQueryParser
{
	private static final String VALUE = "(\"(?:[^\"\\\\]|\\\\.)*\"|<[^>]*>|[^\\s\\],]+)";
	private static final Pattern TERM = Pattern.compile("\\s*([\\w.:-]+)\\s*(!=|<=|>=|=|<|>)\\s*" + VALUE + "\\s*");
	private static final Pattern IN = Pattern.compile("\\s*([\\w.:-]+)\\s+in\\s*\\[([^\\]]*)\\]\\s*");
	private static final Pattern AND = Pattern.compile("and\\b");
	private static final Pattern IN_VALUE = Pattern.compile("\\s*" + VALUE + "\\s*(,|$)");

	public static Query parse(String text) {
		List<Node> nodes = new ArrayList<Node>();
		int pos = 0;
		while (true) {
			Matcher in = IN.matcher(text).region(pos, text.length());
			Matcher term = TERM.matcher(text).region(pos, text.length());
			if (in.lookingAt()) {
				List<String> values = new ArrayList<String>();
				Matcher v = IN_VALUE.matcher(in.group(2));
				int vpos = 0;
				while (vpos < in.group(2).length() && v.find(vpos) && v.start() == vpos) {
					values.add(v.group(1));
					vpos = v.end();
				}
				if (vpos < in.group(2).trim().length()) {
					throw new InvalidQuerySyntax("Malformed 'in' values: " + in.group(2));
				}
				nodes.add(new In(in.group(1), values));
				pos = in.end();
			} else if (term.lookingAt()) {
				nodes.add(new Term(term.group(1), term.group(2), term.group(3)));
				pos = term.end();
			} else {
				throw new InvalidQuerySyntax("Malformed query at " + pos + ": " + text);
			}
			if (pos == text.length()) {
				return new Query(nodes, null);
			}
			Matcher and = AND.matcher(text).region(pos, text.length());
			if (!and.lookingAt()) {
				throw new InvalidQuerySyntax("Expected 'and' at " + pos + ": " + text);
			}
			pos = and.end();
		}
	}
}
