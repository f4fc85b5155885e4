package com.torlavex.cs.internal.services.types;

import java.io.Serializable;
import java.util.List;

/**
 * The database listboxes the central server wants filled from one remote database.
 */
public class DatabaseListboxRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	private String database;
	private List<ListboxRequestInfo> listboxes;

	public DatabaseListboxRequest(String database, List<ListboxRequestInfo> listboxes) {
		this.database = database;
		this.listboxes = listboxes;
	}

	public String getDatabase() {
		return database;
	}

	public List<ListboxRequestInfo> getListboxes() {
		return listboxes;
	}
}
