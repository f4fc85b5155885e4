// Stand-in for the engine client library (com.torlavex.cm): a small working replacement, see README.md, "Stand-ins (`stubs/`)".
package com.torlavex.cm.ccm_client.remote;

import com.torlavex.cm.errorapi.CcmException;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** A request to a client started by the launcher, signed with a MAC. */
public class Request
{
    private final String text;

    private Request(String text)
    {
        this.text = text;
    }

    public static Request makeRequest(String command, String route, String key, String[] argv) throws CcmException
    {
        if (command == null || route == null)
        {
            throw new CcmException("A request needs a command and a route.");
        }
        StringBuilder sb = new StringBuilder(command).append(' ').append(route).append(' ').append(key);
        for (String a : argv == null ? new String[0] : argv)
        {
            sb.append(' ').append(a);
        }
        return new Request(sb.toString());
    }

    /** The request text followed by its HMAC-SHA256 (hex) keyed with the token. */
    public String toMacString(String token) throws CcmException
    {
        try
        {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(String.valueOf(token).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder sb = new StringBuilder(text).append(' ');
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8)))
            {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        }
        catch (Exception e)
        {
            throw new CcmException("Cannot sign the request: " + e.getMessage(), e);
        }
    }
}
