// Stand-in for the directory client library's TDSSSOManager (com.torlavex.tds.engine.ldap.jndi.sso): issues and checks
// single sign-on tokens (the user's DN and an expiry time, signed with HMAC-SHA256 under a key held by this
// process). Not the real library.
package com.torlavex.tds.engine.ldap.jndi.sso;

import com.torlavex.tds.common.TDSSSOException;
import com.torlavex.tds.engine.ldap.jndi.TDSUser;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;

public class TDSSSOManager
{
    private static final long VALIDITY_MILLIS = 8L * 60 * 60 * 1000;
    private final byte[] key = new byte[32];

    public TDSSSOManager()
    {
        new SecureRandom().nextBytes(key);
    }

    public TDSSSOToken[] getSSONavigationToken(LdapContext ctx, TDSUser user) throws NamingException, TDSSSOException
    {
        if (user.getDN() == null)
            throw new TDSSSOException("User has no directory entry");
        String payload = Base64.getUrlEncoder().encodeToString(
                (user.getDN() + "\n" + (System.currentTimeMillis() + VALIDITY_MILLIS)).getBytes(StandardCharsets.UTF_8));
        return new TDSSSOToken[] { new TDSSSOToken("TDS_SSO_TOKEN", payload + "." + sign(payload)) };
    }

    public TDSUser validateSSOToken(LdapContext ctx, TDSSSOToken[] tokens) throws NamingException, TDSSSOException
    {
        String value = tokens == null || tokens.length == 0 ? null : tokens[0].getTokenValue();
        int dot = value == null ? -1 : value.lastIndexOf('.');
        if (dot < 0 || !MessageDigest.isEqual(sign(value.substring(0, dot)).getBytes(StandardCharsets.UTF_8),
                value.substring(dot + 1).getBytes(StandardCharsets.UTF_8)))
            throw new TDSSSOException("Invalid single sign-on token");
        String[] parts = new String(Base64.getUrlDecoder().decode(value.substring(0, dot)), StandardCharsets.UTF_8).split("\n");
        if (Long.parseLong(parts[1]) < System.currentTimeMillis())
            throw new TDSSSOException("Expired single sign-on token");
        return new TDSUser(parts[0], ctx.getAttributes(parts[0]));
    }

    private String sign(String payload) throws TDSSSOException
    {
        try
        {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return Base64.getUrlEncoder().encodeToString(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
        }
        catch (GeneralSecurityException e)
        {
            throw new TDSSSOException("Cannot sign single sign-on token", e);
        }
    }
}
