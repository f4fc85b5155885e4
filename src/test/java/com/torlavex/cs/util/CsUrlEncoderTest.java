/*
 * Pins two encoders. encode writes a space as '+', 'é' as its two UTF-8 bytes %C3%A9 and '/' as
 * %2F. encodeFileName16 turns "a b/" into bare hex with no '%', giving "a20b2f".
 */
package com.torlavex.cs.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CsUrlEncoderTest
{
    @Test
    public void encodesUnsafeCharactersAsUtf8BytesAndSpacesAsPlus() throws Exception
    {
        assertEquals("a+%C3%A9%2F", CsUrlEncoder.encode("a \u00e9/", "UTF-8", true));
    }

    @Test
    public void fileNamesGetBareHexForEveryOtherCharacter()
    {
        assertEquals("a20b2f", CsUrlEncoder.encodeFileName16("a b/"));
    }
}
