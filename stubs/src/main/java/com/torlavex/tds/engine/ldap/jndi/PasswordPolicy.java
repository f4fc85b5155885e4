// Stand-in for the directory client library's PasswordPolicy (com.torlavex.tds.engine.ldap.jndi): the
// directory's password policy entry. Not the real library.
package com.torlavex.tds.engine.ldap.jndi;

import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

public class PasswordPolicy extends TDSObject
{
    PasswordPolicy(String dn, Attributes attributes)
    {
        super(dn, attributes);
    }

    /** The policy's pwd* settings as "name: value" lines, for the change-password page. */
    @Override
    @SuppressWarnings("unchecked")
    public String toString()
    {
        StringBuilder text = new StringBuilder();
        try
        {
            NamingEnumeration<? extends Attribute> all = attributes.getAll();
            while (all.hasMore())
            {
                Attribute attr = all.next();
                if (attr.getID().toLowerCase().startsWith("pwd"))
                    text.append(text.length() > 0 ? "\n" : "").append(attr.getID()).append(": ").append(String.join(", ", (List<String>) values(attr.getID())));
            }
        }
        catch (NamingException e)
        {
            // an attribute that cannot be read is left out
        }
        return text.toString();
    }
}
