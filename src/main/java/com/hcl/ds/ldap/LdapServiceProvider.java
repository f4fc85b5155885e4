/*
 * Reads users and groups from a directory server through JNDI. Each public lookup loads the
 * primary server's settings from its configuration file, builds an LDAP filter from them and runs
 * a search. A search opens a new DirContext, copies every result into a list and closes the
 * context; getGroupMembers instead keeps one context open while it reads each member entry.
 * Results become ProfileBean or DisplayName objects, with the shown name built from the system's
 * user name format. The package-private overloads take explicit settings so the secondary-server
 * handler can reuse the same code, and toLdapException turns NamingException into LdapException
 * where the signature requires it.
 */
package com.hcl.ds.ldap;

import com.hcl.cm.ldap.client.LdapCommunicationException;
import com.hcl.cm.ldap.client.LdapException;
import com.torlavex.cs.ldap.ProfileBean;
import com.torlavex.cs.user.DisplayName;
import com.torlavex.cs.util.PTUtility;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.log4j.Logger;

/**
 * Users and groups of the primary generic directory server (settings in ldap_config.xml), read with JNDI.
 */
public class LdapServiceProvider
{
	private static final Logger log = Logger.getLogger(LdapServiceProvider.class);

	/** Number of users the settings find; 0 when the server answers but no user matches. */
	public static int testConnection(LDAPConnectionParameters params) throws LdapException
	{
		try
		{
			// Runs the same search listUsers runs with no extra attribute, so the count is the
			// number of entries that pass the user filter and have a login value. Connecting and
			// binding happen inside this call, so bad credentials or an unreachable URL show up
			// here.
			return searchUsers(params, null, null).size();
		}
		catch (NamingException e)
		{
			throw toLdapException(e);
		}
	}

	/** Checks the settings against the server and, when they work, stores them as the primary server. */
	public static void testAndInitializeConnection(LDAPConnectionParameters params) throws LdapException
	{
		// Any failure throws before save is reached, so settings that do not work are never
		// written.
		testConnection(params);
		LdapUtil.save(LdapUtil.PRIMARY_CONFIG, params);
	}

	public static List<ProfileBean> listUsers(String attr, String value) throws NamingException
	{
		return listUsers(primary(), attr, value);
	}

	public static List<DisplayName> getAllUsers(String attr, String value) throws NamingException
	{
		return getAllUsers(primary(), attr, value);
	}

	public static List<DisplayName> getAllUserDisplayNames(String nameFormat) throws NamingException
	{
		return getAllUserDisplayNames(primary(), nameFormat);
	}

	/** Names of the groups whose name matches the pattern (* allowed). */
	public static List<String> getGroup(String pattern) throws LdapException
	{
		List<String> names = new ArrayList<String>();
		try
		{
			LDAPConnectionParameters params = primary();
			// Searches the whole subtree under the base regardless of the subtree flag and returns
			// only the name attribute. The pattern keeps * as a wildcard, so "dev*" finds every
			// group whose name starts with dev.
			for (SearchResult sr : search(params, params.getSearchBase(), "(&(objectClass=" + params.getObjectValue() + ")("
					+ params.getNameAttr() + "=" + escapePattern(pattern) + "))", new String[] { params.getNameAttr() }, true))
				names.add(value(sr.getAttributes(), params.getNameAttr()));
		}
		catch (NamingException e)
		{
			throw toLdapException(e);
		}
		return names;
	}

	/** The users that are members of the named group. */
	public static List<DisplayName> getGroupMembers(String groupName) throws NamingException
	{
		LDAPConnectionParameters params = primary();
		String nameFormat = PTUtility.getSystemData().getUserNameFormat();
		List<DisplayName> members = new ArrayList<DisplayName>();
		DirContext ctx = connect(params);
		try
		{
			// After escapePattern, * is escaped as well, so the group name is matched literally:
			// "a*b" becomes the filter value a\2ab.
			for (SearchResult group : search(ctx, params.getSearchBase(), "(&(objectClass=" + params.getObjectValue() + ")("
					+ params.getNameAttr() + "=" + escapePattern(groupName).replace("*", "\\2a") + "))", new String[] { params.getMemberAttr() }, true))
			{
				// Each value of the member attribute is read as the DN of an entry and looked up
				// on the same open context. A group with no member attribute adds nothing.
				Attribute member = group.getAttributes().get(params.getMemberAttr());
				for (int i = 0; member != null && i < member.size(); i++)
				{
					Attributes user = ctx.getAttributes((String) member.get(i));
					// Member entries that lack the login attribute are skipped, so only entries
					// with a login name get a DisplayName.
					if (value(user, params.getLoginAttribute()) != null)
						members.add(displayName(params, user, nameFormat));
				}
			}
		}
		finally
		{
			// Closed in finally because every member lookup in the loop shares this context, so it
			// is released even when one of them throws.
			ctx.close();
		}
		return members;
	}

	/** Profiles of the users matching the given LDAP filter. */
	public static List<ProfileBean> getMatchingGroupMembers(String filter) throws NamingException
	{
		LDAPConnectionParameters params = primary();
		List<ProfileBean> profiles = new ArrayList<ProfileBean>();
		// The caller's filter is wrapped in parentheses if needed and combined with AND with the
		// configured user filter. For example, "mail=*" with the user filter (objectClass=person)
		// gives (&(objectClass=person)(mail=*)). Unlike searchUsers, no login-attribute clause is
		// added. The filter must not be null.
		String f = filter.trim().startsWith("(") ? filter.trim() : "(" + filter.trim() + ")";
		for (SearchResult sr : search(params, params.getSearchBase(), "(&" + params.getUserFilter() + f + ")", null, params.isSearchSubtree()))
			profiles.add(profile(params, sr.getAttributes()));
		return profiles;
	}

	/** Users of the primary server plus those of the secondary one, when configured. */
	public static int getUserCountFromAllDS()
	{
		// Failures are logged and not thrown. If the primary count succeeds and the secondary
		// search throws, the primary count has already been assigned and is returned; if the
		// primary search fails, the result is 0.
		int count = 0;
		try
		{
			count = searchUsers(primary(), null, null).size();
			if (MultiDSHelper.isSecondaryLDAPConfigured())
				count += searchUsers(LdapUtil.load(LdapUtil.SECONDARY_CONFIG), null, null).size();
		}
		catch (NamingException e)
		{
			log.error("Failed to count directory users: " + e.getMessage());
		}
		return count;
	}

	static List<ProfileBean> listUsers(LDAPConnectionParameters params, String attr, String value) throws NamingException
	{
		List<ProfileBean> profiles = new ArrayList<ProfileBean>();
		for (SearchResult sr : searchUsers(params, attr, value))
			profiles.add(profile(params, sr.getAttributes()));
		return profiles;
	}

	static List<DisplayName> getAllUsers(LDAPConnectionParameters params, String attr, String value) throws NamingException
	{
		String nameFormat = PTUtility.getSystemData().getUserNameFormat();
		List<DisplayName> names = new ArrayList<DisplayName>();
		for (SearchResult sr : searchUsers(params, attr, value))
			names.add(displayName(params, sr.getAttributes(), nameFormat));
		return names;
	}

	static List<DisplayName> getAllUserDisplayNames(LDAPConnectionParameters params, String nameFormat) throws NamingException
	{
		List<DisplayName> names = new ArrayList<DisplayName>();
		for (SearchResult sr : searchUsers(params, null, null))
			names.add(displayName(params, sr.getAttributes(), nameFormat));
		return names;
	}

	private static LDAPConnectionParameters primary() throws NamingException
	{
		// Read from the file on every call, so changed settings take effect at the next lookup.
		LDAPConnectionParameters params = LdapUtil.load(LdapUtil.PRIMARY_CONFIG);
		if (params == null)
			throw new NamingException("No directory server is configured");
		return params;
	}

	/** Users passing the configured filter that have a login name; with attr, also attr=value (* allowed). */
	private static List<SearchResult> searchUsers(LDAPConnectionParameters params, String attr, String value) throws NamingException
	{
		// For example, user filter (objectClass=person), login attribute uid, attr mail and value
		// "a(b" give (&(objectClass=person)(uid=*)(mail=a\28b)). An empty or null value becomes
		// mail=*. Without attr, only the first two parts remain.
		String filter = "(&" + params.getUserFilter() + "(" + params.getLoginAttribute() + "=*)"
				+ (attr != null && attr.length() > 0 ? "(" + attr + "=" + escapePattern(value == null || value.length() == 0 ? "*" : value) + ")" : "") + ")";
		return search(params, params.getSearchBase(), filter, null, params.isSearchSubtree());
	}

	private static List<SearchResult> search(LDAPConnectionParameters params, String base, String filter, String[] attrs, boolean subtree)
			throws NamingException
	{
		DirContext ctx = connect(params);
		try
		{
			// All results are read into the list before the finally block closes the context.
			return search(ctx, base, filter, attrs, subtree);
		}
		finally
		{
			ctx.close();
		}
	}

	private static List<SearchResult> search(DirContext ctx, String base, String filter, String[] attrs, boolean subtree)
			throws NamingException
	{
		SearchControls sc = new SearchControls();
		// One-level scope reads only the direct children of the base, not the base entry itself.
		sc.setSearchScope(subtree ? SearchControls.SUBTREE_SCOPE : SearchControls.ONELEVEL_SCOPE);
		// A null array asks for every attribute of each entry.
		sc.setReturningAttributes(attrs);
		List<SearchResult> list = new ArrayList<SearchResult>();
		NamingEnumeration<SearchResult> en = ctx.search(base, filter, sc);
		try
		{
			// Everything is copied out before the enumeration and then the context are closed,
			// because callers use the results afterwards.
			while (en.hasMore())
				list.add(en.next());
		}
		finally
		{
			en.close();
		}
		return list;
	}

	private static DirContext connect(LDAPConnectionParameters params) throws NamingException
	{
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, params.getUrl());
		// Connect timeout in milliseconds, a property of the JNDI LDAP provider.
		env.put("com.sun.jndi.ldap.connect.timeout", "5000");
		// Without a bind user no credentials are set, and the context is opened anonymously.
		if (params.getUserId() != null && params.getUserId().length() > 0)
		{
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, params.getUserId());
			// A null password binds with an empty one.
			env.put(Context.SECURITY_CREDENTIALS, params.getClearPassword() == null ? "" : params.getClearPassword());
		}
		return new InitialDirContext(env);
	}

	private static ProfileBean profile(LDAPConnectionParameters params, Attributes attrs) throws NamingException
	{
		ProfileBean profile = new ProfileBean();
		String uid = value(attrs, params.getLoginAttribute());
		profile.setUid(uid);
		profile.setGivenName(nonNull(value(attrs, "givenName")));
		profile.setSn(nonNull(value(attrs, "sn")));
		profile.setMail(nonNull(value(attrs, "mail")));
		String nameFormat = PTUtility.getSystemData().getUserNameFormat();
		// The userID format shows the login name itself. Any other format goes to
		// DisplayName.formatDisplayName with the given name and surname, which are empty strings
		// when missing.
		profile.setDisplayName("userID".equals(nameFormat) ? uid
				: DisplayName.formatDisplayName(nameFormat, uid, profile.getGivenName(), profile.getSn()));
		return profile;
	}

	private static DisplayName displayName(LDAPConnectionParameters params, Attributes attrs, String nameFormat) throws NamingException
	{
		String uid = value(attrs, params.getLoginAttribute());
		String shown = "userID".equals(nameFormat) ? uid
				: DisplayName.formatDisplayName(nameFormat, uid, nonNull(value(attrs, "givenName")), nonNull(value(attrs, "sn")));
		return new DisplayName(shown, uid);
	}

	private static String value(Attributes attrs, String id) throws NamingException
	{
		Attribute a = attrs.get(id);
		// Only the first value of a multi-valued attribute is used. A missing attribute, or one
		// with no values, gives null.
		return a == null || a.size() == 0 ? null : String.valueOf(a.get());
	}

	private static String nonNull(String s)
	{
		return s == null ? "" : s;
	}

	/** Escapes filter metacharacters of a search value, keeping * as wildcard. */
	private static String escapePattern(String value)
	{
		StringBuilder sb = new StringBuilder();
		// Backslash, parentheses and NUL become their \xx hex escapes, so "a(b)" becomes a\28b\29.
		// The * character passes through unchanged so callers can use it as a wildcard. A null
		// value throws.
		for (char c : value.toCharArray())
		{
			switch (c)
			{
				case '\\': sb.append("\\5c"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\0': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	static LdapException toLdapException(NamingException e)
	{
		// Both cases of an unreachable server become LdapCommunicationException, so callers can
		// tell them apart from other directory errors, such as a rejected bind.
		if (e instanceof CommunicationException || e instanceof ServiceUnavailableException)
			return new LdapCommunicationException("The directory server cannot be reached: " + e.getMessage(), e);
		return new LdapException(e.getMessage(), e);
	}
}
