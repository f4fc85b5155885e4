// Stand-in for the directory client library's TDSDirObjectFactory (com.torlavex.tds.engine.ldap.jndi): the JNDI
// object factory that turns directory entries into the library's entry objects. Not the real library.
package com.torlavex.tds.engine.ldap.jndi;

import com.torlavex.tds.engine.ldap.jndi.appregistry.TDSAppRegistryManager;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.spi.DirObjectFactory;

public class TDSDirObjectFactory implements DirObjectFactory
{
    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment, Attributes attrs)
            throws Exception
    {
        if (!(obj instanceof Context) || attrs == null)
            return null;
        return wrap(((Context) obj).getNameInNamespace(), attrs);
    }

    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment) throws Exception
    {
        return null;
    }

    /** The entry object for an entry, by its object classes; null for an entry of no known kind. */
    static Object wrap(String dn, Attributes attrs) throws NamingException
    {
        Attribute oc = attrs.get("objectClass");
        if (oc == null)
            return null;
        if (hasClass(oc, "rdsChangeProject"))
            return new RDSChangeProject(dn, attrs);
        if (hasClass(oc, "rdsChangeProjectRole"))
            return new RDSChangeProjectRole(dn, attrs);
        if (hasClass(oc, "rdsChangeProjectRule"))
            return new RDSChangeProjectRule(dn, attrs);
        if (hasClass(oc, "rdsChangeRuleAttribute"))
            return new RDSChangeRuleAttribute(dn, attrs);
        if (hasClass(oc, "javaSerializedObject"))
            return new TDSPreference(dn, attrs);
        if (hasClass(oc, "groupOfUniqueNames"))
            return new TDSGroup(dn, attrs);
        if (hasClass(oc, "person"))
            return new TDSUser(dn, attrs);
        return TDSAppRegistryManager.wrap(dn, attrs, oc);
    }

    public static boolean hasClass(Attribute objectClasses, String name) throws NamingException
    {
        for (int i = 0; i < objectClasses.size(); i++)
            if (name.equalsIgnoreCase(String.valueOf(objectClasses.get(i))))
                return true;
        return false;
    }
}
