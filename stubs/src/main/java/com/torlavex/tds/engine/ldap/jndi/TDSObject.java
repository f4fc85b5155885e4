// Stand-in for the directory client library (com.torlavex.tds.engine.ldap.jndi): common part of the entry
// wrappers (an entry's DN and its attributes). Not the real library.
package com.torlavex.tds.engine.ldap.jndi;

import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

public class TDSObject
{
    protected final String dn;
    protected final Attributes attributes;

    protected TDSObject(String dn, Attributes attributes)
    {
        this.dn = dn;
        this.attributes = attributes != null ? attributes : new BasicAttributes(true);
    }

    public String getDN()
    {
        return dn;
    }

    protected Object firstValue(String id)
    {
        try
        {
            Attribute attr = attributes.get(id);
            return attr != null && attr.size() > 0 ? attr.get() : null;
        }
        catch (NamingException e)
        {
            return null;
        }
    }

    protected static String asString(Object value)
    {
        return value instanceof byte[] ? new String((byte[]) value) : (String) value;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    protected Vector values(String id)
    {
        Vector result = new Vector();
        Attribute attr = attributes.get(id);
        if (attr == null)
            return result;
        try
        {
            NamingEnumeration<?> all = attr.getAll();
            while (all.hasMore())
                result.add(asString(all.next()));
        }
        catch (NamingException e)
        {
            // a value that cannot be read is left out
        }
        return result;
    }
}
