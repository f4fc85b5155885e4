// Stand-in for the directory client library's TDSAppRegistryManager (com.torlavex.tds.engine.ldap.jndi.appregistry):
// registers application servers and their facilities under ou=Application Registry,dc=torlavex,dc=com.
// Not the real library.
package com.torlavex.tds.engine.ldap.jndi.appregistry;

import com.torlavex.tds.engine.ldap.jndi.TDSDirObjectFactory;
import com.torlavex.tds.engine.ldap.jndi.TDSManager;
import com.torlavex.tds.engine.ldap.jndi.TDSNamingEnumeration;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.Rdn;

public class TDSAppRegistryManager
{
    static final String REGISTRY_BASE = "ou=Application Registry," + TDSManager.SUFFIX;

    /**
     * kind 5: application servers matching the filter; kind 6: the facilities of the server whose DN is given
     * as the filter.
     */
    public TDSNamingEnumeration tdssearch(LdapContext ctx, String filter, String[] attrs, short kind) throws NamingException
    {
        List<SearchResult> found = kind == 6
                ? TDSManager.search(ctx, filter, "(objectClass=tdsApplicationFacility)", null, attrs)
                : TDSManager.search(ctx, REGISTRY_BASE, "(&(objectClass=tdsApplicationServer)" + (filter.startsWith("(") ? filter : "(" + filter + ")") + ")", null, attrs);
        List<Object> items = new ArrayList<Object>();
        for (SearchResult sr : found)
            items.add(kind == 6 ? new TDSApplicationFacility(sr.getNameInNamespace(), sr.getAttributes())
                    : new TDSApplicationServer(sr.getNameInNamespace(), sr.getAttributes()));
        return new TDSNamingEnumeration(items);
    }

    /** Registers a server; a null id gets a new one. An id already registered gives NameAlreadyBoundException. */
    public TDSApplicationServer registerApplicationServer(LdapContext ctx, String toolOid, String id, String[] names)
            throws NamingException
    {
        String serverId = id != null ? id : UUID.randomUUID().toString();
        Attributes attrs = new BasicAttributes(true);
        Attribute oc = new BasicAttribute("objectClass");
        oc.add("top");
        oc.add("tdsApplicationServer");
        attrs.put(oc);
        attrs.put("tdsTLSToolOID", toolOid);
        attrs.put("tdsFullyQualifiedObjectId", serverId);
        Attribute nameAttr = new BasicAttribute("tdsExtendedTLSAttribute", true);
        for (String name : names)
            nameAttr.add(name);
        attrs.put(nameAttr);
        String dn = "tdsFullyQualifiedObjectId=" + Rdn.escapeValue(serverId) + "," + REGISTRY_BASE;
        ctx.bind(dn, null, attrs);
        return new TDSApplicationServer(dn, attrs);
    }

    public TDSApplicationFacility addApplicationFacility(LdapContext ctx, TDSApplicationServer server, String url,
            TDSStatus status, FacilityType type) throws NamingException
    {
        Attributes attrs = new BasicAttributes(true);
        Attribute oc = new BasicAttribute("objectClass");
        oc.add("top");
        oc.add("tdsApplicationFacility");
        attrs.put(oc);
        attrs.put("tdsApplicationServerFacilityType", type.toString());
        attrs.put("tdsBaseURL", url);
        attrs.put("tdsStatus", status.toString());
        String dn = "tdsApplicationServerFacilityType=" + type + "," + server.getDN();
        ctx.bind(dn, null, attrs);
        return new TDSApplicationFacility(dn, attrs);
    }

    public void removeApplicationRegistryEntry(LdapContext ctx, TDSApplicationServer server) throws NamingException
    {
        for (SearchResult sr : TDSManager.search(ctx, server.getDN(), "(objectClass=tdsApplicationFacility)", null, null))
            ctx.unbind(sr.getNameInNamespace());
        ctx.unbind(server.getDN());
    }

    /** Entry object for a registry entry (used by the object factory); null when it is none. */
    public static Object wrap(String dn, Attributes attrs, Attribute objectClasses) throws NamingException
    {
        if (TDSDirObjectFactory.hasClass(objectClasses, "tdsApplicationServer"))
            return new TDSApplicationServer(dn, attrs);
        if (TDSDirObjectFactory.hasClass(objectClasses, "tdsApplicationFacility"))
            return new TDSApplicationFacility(dn, attrs);
        return null;
    }
}
