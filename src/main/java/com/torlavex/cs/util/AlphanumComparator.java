/*
 * Compares strings character by character, but where both reach digits it compares whole digit
 * runs as numbers: by length once leading zeros are stripped, then lexically, so runs of any size
 * work without parsing.
 */
package com.torlavex.cs.util;

import java.util.Comparator;

/**
 * Orders strings so that runs of digits compare by numeric value: "a2" before "a10".
 */
public class AlphanumComparator implements Comparator<String> {
	@Override
	public int compare(String s1, String s2) {
		int i = 0;
		int j = 0;
		while (i < s1.length() && j < s2.length()) {
			char c1 = s1.charAt(i);
			char c2 = s2.charAt(j);
			if (Character.isDigit(c1) && Character.isDigit(c2)) {
				int e1 = i;
				while (e1 < s1.length() && Character.isDigit(s1.charAt(e1))) {
					e1++;
				}
				int e2 = j;
				while (e2 < s2.length() && Character.isDigit(s2.charAt(e2))) {
					e2++;
				}
				// One digit always stays: "007" becomes "7" and "000" becomes "0", so "a007" ties
				// with "a7".
				String n1 = s1.substring(i, e1).replaceFirst("^0+(?=.)", "");
				String n2 = s2.substring(j, e2).replaceFirst("^0+(?=.)", "");
				int cmp = n1.length() != n2.length() ? n1.length() - n2.length() : n1.compareTo(n2);
				if (cmp != 0) {
					return cmp;
				}
				i = e1;
				j = e2;
			} else {
				if (c1 != c2) {
					return c1 - c2;
				}
				i++;
				j++;
			}
		}
		// If one string runs out, the one with more left is greater: "ab" against "abc" gives -1.
		return (s1.length() - i) - (s2.length() - j);
	}
}
