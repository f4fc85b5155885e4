/*
 * Pins three StringUtils helpers. extract returns the trimmed text between two markers, or "" when
 * the start marker is absent or never closed. split drops empty items. convertChar replaces
 * backslashes in a database path.
 */
package com.torlavex.cs.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class StringUtilsTest {

	@Test
	public void extractReturnsTrimmedTextBetweenTagsOrEmpty() {
		assertEquals("myGroup.txt", StringUtils.extract("[NAME] g [/NAME][FILE] myGroup.txt [/FILE]", "[FILE]", "[/FILE]"));
		assertEquals("", StringUtils.extract("[NAME] g [/NAME]", "[FILE]", "[/FILE]"));
		assertEquals("", StringUtils.extract("[FILE] unterminated", "[FILE]", "[/FILE]"));
	}

	@Test
	public void splitDropsEmptyItems() {
		assertEquals(Arrays.asList("Admin", "User"), StringUtils.split(" Admin  User ", " "));
	}

	@Test
	public void databasePathBackslashesBecomeBars() {
		// The second argument holds the two characters \\, which as a regular expression match one
		// backslash; a literal search for two backslashes would find none in this path.
		assertEquals("C:|db|one", StringUtils.convertChar("C:\\db\\one", "\\\\", "|"));
	}
}
