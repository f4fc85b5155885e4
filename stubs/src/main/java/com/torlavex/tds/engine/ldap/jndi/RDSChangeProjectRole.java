// Stand-in for the directory client library's RDSChangeProjectRole (com.torlavex.tds.engine.ldap.jndi): a
// project role entry, made by TDSDirObjectFactory. Not the real library.
package com.torlavex.tds.engine.ldap.jndi;

import java.util.List;

import javax.naming.directory.Attributes;

public class RDSChangeProjectRole extends TDSObject
{
    RDSChangeProjectRole(String dn, Attributes attributes)
    {
        super(dn, attributes);
    }

    public String getGuid()
    {
        return asString(firstValue("tdsFullyQualifiedObjectId"));
    }

    public String getRoleName()
    {
        return asString(firstValue("rdsChangeRoleName"));
    }

    @SuppressWarnings("unchecked")
    public List<String> getMembers()
    {
        return values("rdsChangeUniqueMember");
    }
}
