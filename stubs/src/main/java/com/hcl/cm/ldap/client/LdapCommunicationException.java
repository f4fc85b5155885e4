// Stand-in for the generic LDAP client library's LdapCommunicationException (com.hcl.cm.ldap.client): the directory could not be reached.
package com.hcl.cm.ldap.client;

public class LdapCommunicationException extends LdapException
{
    public LdapCommunicationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
