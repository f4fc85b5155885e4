/*
 * Pins PTUtility's name-to-number tables and string helpers. Unknown names and null give -1, while
 * an unknown control number throws. escape16 output reads back through unescape16. parseValues and
 * parseString differ on empty items. xmlEncode and the lenient double parser are checked on small
 * worked inputs.
 */
package com.torlavex.cs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class PTUtilityTest {

	@Test
	public void actionFlagsMapToTheNumbersTheServletsSwitchOn() {
		assertEquals(50, PTUtility.getActionType("frameset_form"));
		assertEquals(49, PTUtility.getActionType("tokenless_frameset_form"));
		assertEquals(86, PTUtility.getActionType("tokenless_submit_problem"));
		assertEquals(61, PTUtility.getActionType("CCM_PROBLEM_PROBLEM"));
		assertEquals(-1, PTUtility.getActionType("no_such_action"));
		assertEquals(-1, PTUtility.getActionType(null));
	}

	@Test
	public void controlTypeNamesAndNumbersConvertBothWays() throws Exception {
		assertEquals(11, PTUtility.getControlType("CCM_LISTBOX"));
		assertEquals("CCM_DATE", PTUtility.getControlType(122));
		assertEquals(-1, PTUtility.getControlType("CCM_UNKNOWN"));
		// A miss by number throws NoSuchFieldException instead of returning -1, unlike a miss by
		// name.
		assertThrows(NoSuchFieldException.class, () -> PTUtility.getControlType(9999));
	}

	@Test
	public void escape16IsReadBackByUnescape16() {
		String text = "a b&c/\u00e9\u20ac";
		// 'é', below 256, becomes %E9, '€' becomes %u20AC, space and '&' become %20 and %26, and
		// '/' is kept.
		assertEquals("a%20b%26c/%E9%u20AC", PTUtility.escape16(text));
		assertEquals(text, PTUtility.unescape16(PTUtility.escape16(text)));
		// A '%' not followed by a valid escape is left as it is.
		assertEquals("100%", PTUtility.unescape16("100%"));
	}

	@Test
	public void parseValuesKeepsEmptyItemsButParseStringDropsThem() {
		// "|a||b" gives four items from parseValues (empty, a, empty, b) but only a and b from
		// parseString.
		assertEquals(4, PTUtility.parseValues("|a||b", "|").size());
		assertEquals(2, PTUtility.parseString("|a||b", "|").size());
	}

	@Test
	public void xmlEncodeWritesOneReferencePerCharacter() {
		// The emoji is a surrogate pair in Java yet comes out as the single reference &#128512; of
		// its code point; 'é' is &#233;.
		assertEquals("a&amp;&#233;&#128512;", PTUtility.xmlEncode("a&\u00e9\ud83d\ude00", true));
	}

	@Test
	public void lenientParseSkipsUnitLettersButKeepsExponents() {
		// "12,5 EUR" reads as 12.5 with both flags true: the comma serves as the decimal point and
		// the unit letters are skipped. With both flags false, a trailing unit makes the parse
		// throw.
		assertEquals(12.5, PTUtility.parseStrForDouble("12,5 EUR", true, true), 0);
		assertEquals(1500, PTUtility.parseStrForDouble("1.5e3", false, true), 0);
		assertEquals(2E-4, PTUtility.parseStrForDouble("2E-4", false, false), 0);
		assertThrows(NumberFormatException.class, () -> PTUtility.parseStrForDouble("12 EUR", false, false));
	}
}
