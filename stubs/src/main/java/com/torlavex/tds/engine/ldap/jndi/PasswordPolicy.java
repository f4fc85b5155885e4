// Stand-in for the directory client library's PasswordPolicy (com.torlavex.tds.engine.ldap.jndi): the
// directory's password policy entry. Not the real library.
package com.torlavex.tds.engine.ldap.jndi;

import javax.naming.directory.Attributes;

public class PasswordPolicy extends TDSObject
{
    PasswordPolicy(String dn, Attributes attributes)
    {
        super(dn, attributes);
    }
}
