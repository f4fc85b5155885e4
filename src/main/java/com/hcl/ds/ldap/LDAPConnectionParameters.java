/*
 * Holds the settings for one directory server, with public setters for callers that configure it
 * and package-private getters for the search code in this package. The getters fill in defaults
 * when a value is unset or empty: uid as login attribute, cn as group name attribute, uniqueMember
 * as member attribute, groupOfUniqueNames as group object class, an empty search base and a
 * match-all user filter. The password is stored encrypted and is decrypted only when
 * getClearPassword is called. toProperties and fromProperties copy the raw fields, not the
 * defaulted values, to and from the stored property keys, so a field left unset stays unset after
 * a save and load.
 */
package com.hcl.ds.ldap;

import com.torlavex.cs.util.PasswordManager;

import java.util.Properties;

/**
 * Connection settings of a generic directory server: URL, bind user and password, the user login
 * attribute, search base, user filter and subtree flag, and how groups are found (object class, name
 * attribute, member attribute). The password is kept encrypted.
 */
public class LDAPConnectionParameters
{
	private String url;
	private String userId;
	private String password;
	private String loginAttribute;
	private String searchBase;
	private String filter;
	private boolean searchSubtree;
	private String nameAttr;
	private String memberAttr;
	private String objectValue;

	public void setUrl(String url)
	{
		this.url = url;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	/**
	 * @param encrypt true when the given password is clear text (it is then encrypted), false when it is
	 *            already encrypted
	 */
	public void setPassword(String password, boolean encrypt)
	{
		// Null stays null in either mode. With encrypt false the value is stored as given, so it
		// must already be in the form getClearPassword can decrypt.
		this.password = encrypt && password != null ? new PasswordManager().encrypt(password) : password;
	}

	public void setLoginAttribute(String loginAttribute)
	{
		this.loginAttribute = loginAttribute;
	}

	public void setSearchBase(String searchBase)
	{
		this.searchBase = searchBase;
	}

	public void setFilter(String filter)
	{
		this.filter = filter;
	}

	public void setSearchSubtree(boolean searchSubtree)
	{
		this.searchSubtree = searchSubtree;
	}

	public void setNameAttr(String nameAttr)
	{
		this.nameAttr = nameAttr;
	}

	public void setMemberAttr(String memberAttr)
	{
		this.memberAttr = memberAttr;
	}

	public void setObjectValue(String objectValue)
	{
		this.objectValue = objectValue;
	}

	String getUrl()
	{
		return url;
	}

	String getUserId()
	{
		return userId;
	}

	String getClearPassword()
	{
		// Decrypts on every call; the field itself keeps the encrypted form.
		return password == null ? null : new PasswordManager().decrypt(password);
	}

	String getLoginAttribute()
	{
		// Here an empty string also counts as unset, unlike getSearchBase, which only maps null.
		return loginAttribute == null || loginAttribute.length() == 0 ? "uid" : loginAttribute;
	}

	String getSearchBase()
	{
		// In JNDI an empty name searches from the entry the provider URL points to.
		return searchBase == null ? "" : searchBase;
	}

	/** The user filter as a parenthesised LDAP filter. */
	String getUserFilter()
	{
		// A blank filter matches every entry. A filter without an opening parenthesis is wrapped,
		// so "objectClass=person" becomes "(objectClass=person)", while "(ou=staff)" is returned
		// as it is.
		if (filter == null || filter.trim().length() == 0)
			return "(objectClass=*)";
		String f = filter.trim();
		return f.startsWith("(") ? f : "(" + f + ")";
	}

	boolean isSearchSubtree()
	{
		return searchSubtree;
	}

	String getNameAttr()
	{
		return nameAttr == null || nameAttr.length() == 0 ? "cn" : nameAttr;
	}

	String getMemberAttr()
	{
		return memberAttr == null || memberAttr.length() == 0 ? "uniqueMember" : memberAttr;
	}

	String getObjectValue()
	{
		return objectValue == null || objectValue.length() == 0 ? "groupOfUniqueNames" : objectValue;
	}

	Properties toProperties()
	{
		Properties p = new Properties();
		// Raw fields are written rather than the defaulted getters, and null ones are left out.
		// fromProperties therefore restores them as null, and the getters apply their defaults
		// again. The password is written still encrypted.
		String[][] values = { { "url", url }, { "user-id", userId }, { "password", password },
				{ "login-attribute", loginAttribute }, { "search-base", searchBase }, { "filter", filter },
				{ "group-name-attribute", nameAttr }, { "group-member-attribute", memberAttr },
				{ "group-object-class", objectValue } };
		for (String[] v : values)
			if (v[1] != null)
				p.setProperty(v[0], v[1]);
		// Always written, so a stored file records false explicitly.
		p.setProperty("search-subtree", String.valueOf(searchSubtree));
		return p;
	}

	static LDAPConnectionParameters fromProperties(Properties p)
	{
		LDAPConnectionParameters params = new LDAPConnectionParameters();
		params.url = p.getProperty("url");
		params.userId = p.getProperty("user-id");
		// Taken as stored, still encrypted, without going through setPassword, so it is not
		// encrypted a second time.
		params.password = p.getProperty("password");
		params.loginAttribute = p.getProperty("login-attribute");
		params.searchBase = p.getProperty("search-base");
		params.filter = p.getProperty("filter");
		// A missing value, or anything other than "true" in any letter case, parses to false.
		params.searchSubtree = Boolean.parseBoolean(p.getProperty("search-subtree"));
		params.nameAttr = p.getProperty("group-name-attribute");
		params.memberAttr = p.getProperty("group-member-attribute");
		params.objectValue = p.getProperty("group-object-class");
		return params;
	}
}
