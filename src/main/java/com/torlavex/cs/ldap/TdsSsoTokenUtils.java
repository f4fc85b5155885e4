/*
 * Static helpers that obtain, read and check single-sign-on tokens against the directory service,
 * using TDSClient's derived LDAP context. generateSsoToken asks the SSO manager for navigation
 * tokens for a user, and getSsoToken reads the first token's value from the "tdsSSOToken" session
 * attribute. validateSsoToken finds a token in a request cookie or parameter and has the SSO
 * manager resolve it to a user, while invalidateSsoToken ends the HTTP session. In
 * generateSsoToken and the request form of validateSsoToken, directory failures are logged and
 * turn into a null result.
 */
package com.torlavex.cs.ldap;

import com.torlavex.cs.util.PTUtility;
import com.torlavex.tds.common.TDSSSOException;
import com.torlavex.tds.engine.ldap.jndi.TDSUser;
import com.torlavex.tds.engine.ldap.jndi.sso.TDSSSOToken;

import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class TdsSsoTokenUtils
{
    private static final Logger log = Logger.getLogger(TdsSsoTokenUtils.class);


    /**
     * Returns null when the directory cannot be reached or the token cannot be created, so callers
     * must check the result. Each call fetches the context and manager anew.
     */
    public static TDSSSOToken[] generateSsoToken(TDSUser user)
    {
        TDSSSOToken tdsSSOToken[] = null;
        try
        {
            TDSClient tdsClient = TDSClient.getInstance();
            LdapContext ctx = null; // use the derived context
            ctx = tdsClient.getDerivedContext();
            com.torlavex.tds.engine.ldap.jndi.TDSManager manager = tdsClient.getTDSManager();
            com.torlavex.tds.engine.ldap.jndi.sso.TDSSSOManager ssoManager = manager.getTDSSSOManager(ctx);
            tdsSSOToken = ssoManager.getSSONavigationToken(ctx, user);
        }
        catch (NamingException e)
        {
            log.error("Change is unable to connect to TDS. Please contact your administrator.");
        }
        catch (TDSSSOException e)
        {
            log.error("Could not generate TDS_SSO_TOKEN");
        }
        return tdsSSOToken;
    }

    /**
     * Precondition: the session must hold a non-empty token array under "tdsSSOToken"; otherwise
     * this throws NullPointerException or ArrayIndexOutOfBoundsException.
     */
    public static String getSsoToken(HttpServletRequest request)
    {
        TDSSSOToken ssoToken[] =  (TDSSSOToken[])request.getSession().getAttribute("tdsSSOToken");
        return ssoToken[0].getTokenValue();
    }

    /**
     * The cookie is tried first and the request parameter second, and an empty value counts as
     * missing. With no token, a localized NoTdsSsoTokenException is thrown. A NamingException is
     * logged and gives null, while a TDSSSOException propagates to the caller.
     */
    public static TDSUser validateSsoToken(HttpServletRequest request) throws NoTdsSsoTokenException, TDSSSOException
    {
        String tokenValue = null;
        TDSUser user = null;
        try
        {

            Cookie[] cookies = request.getCookies();

            if (null != cookies)
            {
                for (Cookie cookie : cookies)
                {
                    // The first cookie named TDS_SSO_TOKEN wins, even if its value is empty; an
                    // empty value still falls through to the parameter.
                    if (cookie.getName().equals("TDS_SSO_TOKEN"))
                    {
                        tokenValue = cookie.getValue();
                        break;
                    }
                }
            }

            // fall back to the request parameter when no cookie carries the token
            if (null == tokenValue || tokenValue.length() == 0)
            {
                tokenValue = request.getParameter("TDS_SSO_TOKEN");
            }
            if (null == tokenValue || tokenValue.length() == 0)
            {
                throw new NoTdsSsoTokenException(PTUtility.getSystemData().getResourceString("noTdsSsoToken"));
            }
            user = validateSsoToken(tokenValue);
        }
        catch (NamingException e1)
        {
            log.error("Change is unable to connect to TDS. Please contact your administrator.");
        }

        return user;
    }

    /**
     * A null or empty value throws NoTdsSsoTokenException. Otherwise the value is wrapped in a
     * one-element token array named TDS_SSO_TOKEN, which is the form the SSO manager's validate
     * call takes.
     */
    public static TDSUser validateSsoToken(String tokenValue) throws TDSSSOException, NamingException, NoTdsSsoTokenException
    {
        TDSUser user = null;
        if (null != tokenValue && !tokenValue.equals(""))
        {
            TDSClient tdsClient = TDSClient.getInstance();
            LdapContext ctx = null; // use the derived context
            TDSSSOToken tok = new TDSSSOToken("TDS_SSO_TOKEN", tokenValue);
            TDSSSOToken tokens[] = {tok};
            ctx = tdsClient.getDerivedContext();
            com.torlavex.tds.engine.ldap.jndi.TDSManager manager = tdsClient.getTDSManager();
            com.torlavex.tds.engine.ldap.jndi.sso.TDSSSOManager ssoManager = manager.getTDSSSOManager(ctx);
            user = ssoManager.validateSSOToken(ctx, tokens);
        }
        else
        {
            throw new NoTdsSsoTokenException(PTUtility.getSystemData().getResourceString("noTdsSsoToken"));
        }

        return user;
    }

    public static void invalidateSsoToken(HttpServletRequest request)
    {
        // Invalidating the session also drops the token array that getSsoToken reads; the
        // TDS_SSO_TOKEN cookie is left untouched.
        request.getSession().invalidate();
    }
}
