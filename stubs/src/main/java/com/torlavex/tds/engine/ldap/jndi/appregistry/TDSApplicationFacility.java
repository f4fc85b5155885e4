// Stand-in for the directory client library's TDSApplicationFacility (com.torlavex.tds.engine.ldap.jndi.appregistry): an entry of
// the application registry. Not the real library.
package com.torlavex.tds.engine.ldap.jndi.appregistry;

import com.torlavex.tds.engine.ldap.jndi.TDSObject;

import java.util.List;

import javax.naming.directory.Attributes;

public class TDSApplicationFacility extends TDSObject
{
    TDSApplicationFacility(String dn, Attributes attributes)
    {
        super(dn, attributes);
    }

    public String getAttributeIdVal(String id)
    {
        return asString(firstValue(id));
    }

    @SuppressWarnings("rawtypes")
    public List getAttributeIdVals(String id)
    {
        return values(id);
    }
}
