// Stand-in for the engine client library (com.torlavex.cm): a small working replacement, see README.md, "Stand-ins (`stubs/`)".
package com.torlavex.cm.util;

import java.nio.charset.StandardCharsets;

/** Encodes a string so that it can stand on an engine start line (hex of its UTF-8 bytes). */
public final class StringEncoder
{
    private StringEncoder()
    {
    }

    public static String encodeString(String s)
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8))
        {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
