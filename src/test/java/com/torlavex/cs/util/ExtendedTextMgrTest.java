/*
 * Converts HTML, whose link text is partly bold, to plain text and expects the bracketed URL
 * exactly once.
 */
package com.torlavex.cs.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExtendedTextMgrTest {

	@Test
	public void linkWithPartlyBoldTextSpellsItsUrlOnce() {
		String text = ExtendedTextMgr.fromHtmlString("see <a href=\"http://example.com/cr\">the <b>new</b> CR</a>").toText();
		// A split limit of -1 keeps trailing empty pieces, so the piece count minus one counts
		// matches even at the very end of the text.
		assertEquals(text, 1, text.split("\\[http://example.com/cr\\]", -1).length - 1);
	}
}
