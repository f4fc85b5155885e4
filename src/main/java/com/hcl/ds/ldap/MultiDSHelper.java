package com.hcl.ds.ldap;

import com.torlavex.cs.ldap.ProfileBean;
import com.torlavex.cs.user.DisplayName;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Joins the users of the primary and secondary directory servers.
 */
public class MultiDSHelper
{
	public static boolean isSecondaryLDAPConfigured()
	{
		return !LdapUtil.getOnlyPrimaryDS() && LdapUtil.configFile(LdapUtil.SECONDARY_CONFIG).exists();
	}

	/** The primary profiles followed by the secondary ones whose user name the primary server lacks. */
	public static List<ProfileBean> removeDuplicateUsers_Profile(List<ProfileBean> secondary, List<ProfileBean> primary)
	{
		List<ProfileBean> result = new ArrayList<ProfileBean>(primary);
		Set<String> seen = new HashSet<String>();
		for (ProfileBean p : primary)
			seen.add(p.getUid());
		for (ProfileBean p : secondary)
			if (seen.add(p.getUid()))
				result.add(p);
		return result;
	}

	/** The names in order, each user name kept once. */
	public static List<DisplayName> removeDuplicateUsers_DisplayNames(List<DisplayName> names)
	{
		List<DisplayName> result = new ArrayList<DisplayName>();
		Set<String> seen = new HashSet<String>();
		for (DisplayName n : names)
			if (seen.add(n.getName()))
				result.add(n);
		return result;
	}
}
