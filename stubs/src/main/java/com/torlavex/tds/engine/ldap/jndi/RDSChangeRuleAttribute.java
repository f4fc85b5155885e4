// Stand-in for the directory client library's RDSChangeRuleAttribute (com.torlavex.tds.engine.ldap.jndi): an entry of the
// application data subtree, made by TDSDirObjectFactory. Not the real library.
package com.torlavex.tds.engine.ldap.jndi;

import javax.naming.directory.Attributes;

public class RDSChangeRuleAttribute extends TDSObject
{
    RDSChangeRuleAttribute(String dn, Attributes attributes)
    {
        super(dn, attributes);
    }
}
