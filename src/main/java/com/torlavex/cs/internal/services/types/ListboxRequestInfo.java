package com.torlavex.cs.internal.services.types;

import java.io.Serializable;

/**
 * A listbox filled from a database: its name and the database attribute (or list) it is read from.
 */
public class ListboxRequestInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String listboxName;
	private String databaseAttribute;

	public ListboxRequestInfo(String listboxName, String databaseAttribute) {
		this.listboxName = listboxName;
		this.databaseAttribute = databaseAttribute;
	}

	public String getListboxName() {
		return listboxName;
	}

	public String getDatabaseAttribute() {
		return databaseAttribute;
	}
}
