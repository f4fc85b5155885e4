// Stand-in for the directory client library's TDSNamingEnumeration (com.torlavex.tds.engine.ldap.jndi):
// the results of a tdssearch, already read. Not the real library.
package com.torlavex.tds.engine.ldap.jndi;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.naming.NamingEnumeration;

public class TDSNamingEnumeration implements NamingEnumeration<Object>
{
    private Iterator<? extends Object> items;

    public TDSNamingEnumeration(List<? extends Object> items)
    {
        this.items = items.iterator();
    }

    public boolean hasMore()
    {
        return items.hasNext();
    }

    public Object next()
    {
        return items.next();
    }

    public boolean hasMoreElements()
    {
        return hasMore();
    }

    public Object nextElement()
    {
        if (!items.hasNext())
            throw new NoSuchElementException();
        return items.next();
    }

    public void close()
    {
        items = java.util.Collections.emptyList().iterator();
    }
}
