// Stand-in for the directory client library's TDSManager (com.torlavex.tds.engine.ldap.jndi): plain JNDI work
// (search, bind to authenticate, password change, group membership) against an LDAP server whose tree sits
// under dc=torlavex,dc=com (users in ou=People, groups in ou=Groups). Not the real library.
package com.torlavex.tds.engine.ldap.jndi;

import com.torlavex.tds.common.TDSException;
import com.torlavex.tds.common.TDSInvalidCredentialsException;
import com.torlavex.tds.common.TDSNoSuchObjectException;
import com.torlavex.tds.common.TDSPasswordInHistoryException;
import com.torlavex.tds.common.TDSPasswordPolicyException;
import com.torlavex.tds.engine.ldap.jndi.appregistry.TDSAppRegistryManager;
import com.torlavex.tds.engine.ldap.jndi.sso.TDSSSOManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

public class TDSManager
{
    public static final String SUFFIX = "dc=torlavex,dc=com";
    public static final String USER_BASE = "ou=People," + SUFFIX;
    public static final String GROUP_BASE = "ou=Groups," + SUFFIX;
    static final String POLICY_DN = "cn=Password Policy," + SUFFIX;
    static final String LOGON_ATTRIBUTE = "uid";
    static final String USER_NAME_ATTRIBUTE = "tdsSYNERGYUserName";

    private static final TDSManager instance = new TDSManager();

    private TDSAppRegistryManager appRegistryManager;
    private TDSSSOManager ssoManager;

    private TDSManager()
    {
    }

    public static TDSManager getInstance()
    {
        return instance;
    }

    public synchronized void initClientLib() throws TDSException
    {
        if (appRegistryManager == null)
            appRegistryManager = new TDSAppRegistryManager();
        if (ssoManager == null)
            ssoManager = new TDSSSOManager();
    }

    public synchronized void uninitializeClientLib() throws TDSException
    {
        appRegistryManager = null;
    }

    public LdapContext getTDSContext(String host, int port, String user, String password, TLSClient_Info info,
            String factoryClass, Boolean ssl) throws NamingException, TDSException
    {
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, (Boolean.TRUE.equals(ssl) ? "ldaps://" : "ldap://") + host + ":" + port);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, user == null ? "" : user);
        env.put(Context.SECURITY_CREDENTIALS, password == null ? "" : password);
        if (factoryClass != null)
            env.put(Context.OBJECT_FACTORIES, factoryClass);
        env.put("com.sun.jndi.ldap.connect.timeout", "5000");
        if (info != null)
            env.put("com.torlavex.tds.client.host", info.clientHost);
        return new TDSLdapContext(env);
    }

    public LdapContext getConnectionPooledContext(LdapContext ctx) throws NamingException
    {
        Hashtable<Object, Object> env = new Hashtable<Object, Object>(ctx.getEnvironment());
        env.put("com.sun.jndi.ldap.connect.pool", "true");
        return new TDSLdapContext(env);
    }

    public void releaseTDSContext(LdapContext ctx) throws NamingException
    {
        ctx.close();
    }

    /** kind 0 searches users, 1 groups. Null or empty attrs return all attributes. */
    public TDSNamingEnumeration tdssearch(LdapContext ctx, String filter, String[] attrs, short kind) throws NamingException
    {
        String base = kind == 1 ? GROUP_BASE : USER_BASE;
        List<Object> found = new ArrayList<Object>();
        for (SearchResult sr : search(ctx, base, filter, null, attrs))
            found.add(kind == 1 ? new TDSGroup(sr.getNameInNamespace(), sr.getAttributes())
                    : new TDSUser(sr.getNameInNamespace(), sr.getAttributes()));
        return new TDSNamingEnumeration(found);
    }

    public static List<SearchResult> search(DirContext ctx, String base, String filter, Object[] args, String[] attrs)
            throws NamingException
    {
        SearchControls sc = new SearchControls();
        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
        sc.setReturningAttributes(attrs == null || attrs.length == 0 ? null : attrs);
        List<SearchResult> list = new ArrayList<SearchResult>();
        NamingEnumeration<SearchResult> en = args == null ? ctx.search(base, filter, sc) : ctx.search(base, filter, args, sc);
        try
        {
            while (en.hasMore())
                list.add(en.next());
        }
        finally
        {
            en.close();
        }
        return list;
    }

    private SearchResult findUser(LdapContext ctx, String attr, String value) throws NamingException, TDSException
    {
        List<SearchResult> found = search(ctx, USER_BASE, "(" + attr + "={0})", new Object[] { value }, null);
        if (found.isEmpty())
            throw new TDSNoSuchObjectException("No directory user with " + attr + "=" + value);
        return found.get(0);
    }

    /** Opens a context bound as the given entry; a wrong password gives TDSInvalidCredentialsException. */
    private DirContext bindAs(LdapContext ctx, String dn, String password) throws NamingException, TDSException
    {
        if (password == null || password.length() == 0)
            throw new TDSInvalidCredentialsException("Empty password for " + dn);
        Hashtable<Object, Object> env = new Hashtable<Object, Object>(ctx.getEnvironment());
        env.remove("com.sun.jndi.ldap.connect.pool");
        env.put(Context.SECURITY_PRINCIPAL, dn);
        env.put(Context.SECURITY_CREDENTIALS, password);
        try
        {
            return new InitialDirContext(env);
        }
        catch (AuthenticationException e)
        {
            throw new TDSInvalidCredentialsException("Invalid credentials for " + dn, e);
        }
    }

    public TDSUser authenticateTDSUser(LdapContext ctx, String userName, String password) throws NamingException, TDSException
    {
        SearchResult sr = findUser(ctx, LOGON_ATTRIBUTE, userName);
        bindAs(ctx, sr.getNameInNamespace(), password).close();
        return new TDSUser(sr.getNameInNamespace(), sr.getAttributes());
    }

    public String getUserLogonAttribute(LdapContext ctx) throws NamingException, TDSException
    {
        return LOGON_ATTRIBUTE;
    }

    /** This library authenticates users by binding to the directory as them. */
    public boolean isOperatingSystemAuthenticationSupported()
    {
        return true;
    }

    public void changeUserPassword(LdapContext ctx, String synergyUserName, String oldPassword, String newPassword)
            throws NamingException, TDSException
    {
        SearchResult sr = findUser(ctx, USER_NAME_ATTRIBUTE, synergyUserName);
        DirContext userCtx = bindAs(ctx, sr.getNameInNamespace(), oldPassword);
        try
        {
            if (newPassword == null || newPassword.equals(oldPassword))
                throw new TDSPasswordInHistoryException("The new password must differ from the old one");
            Attribute minLength = getPasswordPolicy(ctx).attributes.get("pwdMinLength");
            if (minLength != null && newPassword.length() < Integer.parseInt((String) minLength.get()))
                throw new TDSPasswordPolicyException("The new password is shorter than " + minLength.get() + " characters");
            userCtx.modifyAttributes(sr.getNameInNamespace(), new ModificationItem[] {
                    new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("userPassword", newPassword)) });
        }
        finally
        {
            userCtx.close();
        }
    }

    public boolean canTDSUserChangePassword(LdapContext ctx, String synergyUserName) throws NamingException, TDSException
    {
        SearchResult sr = findUser(ctx, USER_NAME_ATTRIBUTE, synergyUserName);
        Attribute allow = getPasswordPolicy(ctx).attributes.get("pwdAllowUserChange");
        return sr.getAttributes().get("userPassword") != null
                && (allow == null || "TRUE".equalsIgnoreCase((String) allow.get()));
    }

    public PasswordPolicy getPasswordPolicy(LdapContext ctx) throws NamingException, TDSPasswordPolicyException
    {
        try
        {
            return new PasswordPolicy(POLICY_DN, ctx.getAttributes(POLICY_DN));
        }
        catch (NameNotFoundException e)
        {
            throw new TDSPasswordPolicyException("No password policy entry " + POLICY_DN, e);
        }
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public Vector getUsersOfGroup(LdapContext ctx, TDSGroup group) throws NamingException
    {
        Vector users = new Vector();
        for (Object member : memberEntries(ctx, group))
            if (member instanceof TDSUser)
                users.add(member);
        return users;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public Vector getNestedGroups(LdapContext ctx, TDSGroup group) throws NamingException
    {
        Vector groups = new Vector();
        for (Object member : memberEntries(ctx, group))
            if (member instanceof TDSGroup)
                groups.add(member);
        return groups;
    }

    private List<Object> memberEntries(LdapContext ctx, TDSGroup group) throws NamingException
    {
        List<Object> entries = new ArrayList<Object>();
        Attribute members = ctx.getAttributes(group.getDN(), new String[] { "uniqueMember" }).get("uniqueMember");
        for (int i = 0; members != null && i < members.size(); i++)
        {
            String dn = (String) members.get(i);
            try
            {
                Object entry = TDSDirObjectFactory.wrap(dn, ctx.getAttributes(dn));
                if (entry != null)
                    entries.add(entry);
            }
            catch (NameNotFoundException e)
            {
                // a member that no longer exists is skipped
            }
        }
        return entries;
    }

    /** Every group holding the user, directly or through nested groups. */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public Vector getAllParentGroupsOfUser(TDSUser user, LdapContext ctx) throws NamingException
    {
        Vector groups = new Vector();
        Set<String> seen = new HashSet<String>();
        LinkedList<String> pending = new LinkedList<String>();
        pending.add(user.getDN());
        while (!pending.isEmpty())
        {
            for (SearchResult sr : search(ctx, GROUP_BASE, "(uniqueMember={0})", new Object[] { pending.removeFirst() }, null))
            {
                if (seen.add(sr.getNameInNamespace().toLowerCase()))
                {
                    groups.add(new TDSGroup(sr.getNameInNamespace(), sr.getAttributes()));
                    pending.add(sr.getNameInNamespace());
                }
            }
        }
        return groups;
    }

    /** The directory's operation mode (attribute tdsOperationMode of the suffix entry; 1 when unset). */
    public int getOperationMode(LdapContext ctx) throws NamingException, TDSException
    {
        Attribute mode = ctx.getAttributes(SUFFIX, new String[] { "tdsOperationMode" }).get("tdsOperationMode");
        return mode == null ? 1 : Integer.parseInt((String) mode.get());
    }

    public synchronized TDSAppRegistryManager getAppRegistryManager()
    {
        if (appRegistryManager == null)
            appRegistryManager = new TDSAppRegistryManager();
        return appRegistryManager;
    }

    public synchronized TDSSSOManager getTDSSSOManager(LdapContext ctx)
    {
        if (ssoManager == null)
            ssoManager = new TDSSSOManager();
        return ssoManager;
    }
}
