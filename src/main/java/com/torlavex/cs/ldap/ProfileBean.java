package com.torlavex.cs.ldap;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A directory user's profile as shown in the user pickers: user name, names, mail, display name and the
 * CM roles the user holds in each database.
 */
public class ProfileBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String uid;
	private String givenName;
	private String sn;
	private String mail;
	private String displayName;
	private Map<String, List<String>> rolesByDatabase;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getGivenName() {
		return givenName;
	}

	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public Map<String, List<String>> getRolesByDatabase() {
		return rolesByDatabase;
	}

	public void setRolesByDatabase(Map<String, List<String>> rolesByDatabase) {
		this.rolesByDatabase = rolesByDatabase;
	}
}
