// Stand-in for the generic LDAP client library's LdapException (com.hcl.cm.ldap.client); not the real library.
package com.hcl.cm.ldap.client;

public class LdapException extends Exception
{
    public LdapException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
