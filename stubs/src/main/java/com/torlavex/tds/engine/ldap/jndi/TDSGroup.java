// Stand-in for the directory client library's TDSGroup (com.torlavex.tds.engine.ldap.jndi): a group entry. Not the real library.
package com.torlavex.tds.engine.ldap.jndi;

import javax.naming.directory.Attributes;

public class TDSGroup extends TDSObject
{
    TDSGroup(String dn, Attributes attributes)
    {
        super(dn, attributes);
    }

    public String getAttrIdVal(String id) throws javax.naming.NamingException
    {
        return asString(firstValue(id));
    }
}
