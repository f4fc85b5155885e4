// Stand-in for the directory client library's TDSSSOToken (com.torlavex.tds.engine.ldap.jndi.sso): a named
// single sign-on token. Not the real library.
package com.torlavex.tds.engine.ldap.jndi.sso;

import java.io.Serializable;

public class TDSSSOToken implements Serializable
{
    private static final long serialVersionUID = 1L;

    final String name;
    private final String value;

    public TDSSSOToken(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public String getTokenValue()
    {
        return value;
    }
}
