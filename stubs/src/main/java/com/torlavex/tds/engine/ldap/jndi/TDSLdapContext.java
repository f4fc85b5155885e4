// Stand-in for the directory client library (com.torlavex.tds.engine.ldap.jndi): the LDAP context the library
// hands out. lookup() builds the entry object from the entry's attributes, so a stored preference is read
// without Java deserialization inside JNDI. Not the real library.
package com.torlavex.tds.engine.ldap.jndi;

import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;

public class TDSLdapContext extends InitialLdapContext
{
    TDSLdapContext(Hashtable<?, ?> environment) throws NamingException
    {
        super(environment, null);
    }

    @Override
    public Object lookup(String name) throws NamingException
    {
        Attributes attrs = getAttributes(name);
        Object entry = TDSDirObjectFactory.wrap(name, attrs);
        return entry != null ? entry : super.lookup(name);
    }
}
