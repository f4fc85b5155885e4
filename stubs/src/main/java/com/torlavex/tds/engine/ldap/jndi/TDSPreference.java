// Stand-in for the directory client library's TDSPreference (com.torlavex.tds.engine.ldap.jndi): a stored
// preference entry (a Java object bound per RFC 2713). Not the real library.
package com.torlavex.tds.engine.ldap.jndi;

import javax.naming.directory.Attributes;

public class TDSPreference extends TDSObject
{
    TDSPreference(String dn, Attributes attributes)
    {
        super(dn, attributes);
    }

    /** The raw value: javaSerializedData comes back as its bytes. */
    public Object getAttrIdVal(String id)
    {
        return firstValue(id);
    }
}
