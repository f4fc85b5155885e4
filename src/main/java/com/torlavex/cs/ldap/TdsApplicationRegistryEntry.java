/*
 * Carries one database's name, alias and optional id, along with five boolean flags that start
 * false and are set by callers. The name is fixed at construction, while the alias and id can be
 * changed later.
 */
package com.torlavex.cs.ldap;

/**
 * One database as registered (or to be registered) in the TDS application registry, with its state flags.
 */
public class TdsApplicationRegistryEntry {

	/**
	 * This is the only field without a setter, so it stays the same for the entry's whole life.
	 */
	private String databaseName;
	private String databaseAlias;
	private String databaseId;
	/**
	 * Each flag is set on its own; no setter changes another flag.
	 */
	private boolean registered;
	private boolean registeredByAnother;
	private boolean modified;
	private boolean deleted;
	private boolean invalid;

	public TdsApplicationRegistryEntry(String databaseName, String databaseAlias) {
		// This form leaves the id null until setDatabaseId is called.
		this(databaseName, databaseAlias, null);
	}

	public TdsApplicationRegistryEntry(String databaseName, String databaseAlias, String databaseId) {
		this.databaseName = databaseName;
		this.databaseAlias = databaseAlias;
		this.databaseId = databaseId;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public String getDatabaseAlias() {
		return databaseAlias;
	}

	public void setDatabaseAlias(String databaseAlias) {
		this.databaseAlias = databaseAlias;
	}

	public String getDatabaseId() {
		return databaseId;
	}

	public void setDatabaseId(String databaseId) {
		this.databaseId = databaseId;
	}

	public boolean isRegistered() {
		return registered;
	}

	public void setRegistered(boolean registered) {
		this.registered = registered;
	}

	public boolean isRegisteredByAnother() {
		return registeredByAnother;
	}

	public void setRegisteredByAnother(boolean registeredByAnother) {
		this.registeredByAnother = registeredByAnother;
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public boolean isInvalid() {
		return invalid;
	}

	public void setInvalid(boolean invalid) {
		this.invalid = invalid;
	}
}
