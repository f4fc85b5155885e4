/*
 * Reads users from the secondary directory server. It loads that server's settings from the
 * secondary file and passes them to the same package-private LdapServiceProvider methods the
 * primary server uses. Every call reloads the settings, and a missing or unreadable file becomes a
 * NamingException. testAndInitializeConnection follows the primary version: the test search must
 * succeed before the settings are written.
 */
package com.hcl.ds.ldap;

import com.hcl.cm.ldap.client.LdapException;
import com.torlavex.cs.ldap.ProfileBean;
import com.torlavex.cs.user.DisplayName;

import java.util.List;

import javax.naming.NamingException;

/**
 * Users of the secondary generic directory server (settings in ldap_config2.xml).
 */
public class MultiDSHandler
{
	public static List<ProfileBean> listUsers(String attr, String value) throws NamingException
	{
		return LdapServiceProvider.listUsers(secondary(), attr, value);
	}

	public static List<DisplayName> getAllUsers(String attr, String value) throws NamingException
	{
		return LdapServiceProvider.getAllUsers(secondary(), attr, value);
	}

	public static List<DisplayName> getAllUserDisplayNames(String nameFormat) throws NamingException
	{
		return LdapServiceProvider.getAllUserDisplayNames(secondary(), nameFormat);
	}

	/** Checks the settings against the server and, when they work, stores them as the secondary server. */
	public static void testAndInitializeConnection(LDAPConnectionParameters params) throws LdapException
	{
		LdapServiceProvider.testConnection(params);
		LdapUtil.save(LdapUtil.SECONDARY_CONFIG, params);
	}

	private static LDAPConnectionParameters secondary() throws NamingException
	{
		// Null comes back when the file is absent or cannot be read.
		LDAPConnectionParameters params = LdapUtil.load(LdapUtil.SECONDARY_CONFIG);
		if (params == null)
			throw new NamingException("No secondary directory server is configured");
		return params;
	}
}
