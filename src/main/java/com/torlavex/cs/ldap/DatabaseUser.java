package com.torlavex.cs.ldap;

/**
 * A user of a Change database, as written to the user migration file for import into the directory.
 */
public class DatabaseUser {

	private final String userName;
	private final String password;
	private final String email;

	public DatabaseUser(String userName, String password, String email) {
		this.userName = userName;
		this.password = password;
		this.email = email;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public String getEmail() {
		return email;
	}
}
