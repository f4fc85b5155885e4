/*
 * Stand-in for the outside OSLC library's URLTokenizer: the non-empty segments of a URL path.
 */
package com.ibm.rational.cm.rest.uri;

import java.util.ArrayList;
import java.util.List;

public class URLTokenizer
{
	private final List<String> tokens = new ArrayList<String>();
	private int next;

	public URLTokenizer(String path) {
		if (path != null) {
			for (String s : path.split("/")) {
				if (s.length() > 0) {
					tokens.add(s);
				}
			}
		}
	}

	public boolean hasMoreTokens() {
		return next < tokens.size();
	}

	public String nextToken() {
		return tokens.get(next++);
	}
}
