/*
 * Collects the listbox results for one named database, added one at a time; the list starts empty
 * and getListboxes returns that same list, so later additions show through it.
 */
package com.torlavex.cs.internal.services.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The listbox values one remote database gave.
 */
public class DatabaseListboxResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private String database;
	private List<ListboxResponseInfo> listboxes = new ArrayList<ListboxResponseInfo>();

	public DatabaseListboxResponse(String database) {
		this.database = database;
	}

	public String getDatabase() {
		return database;
	}

	public List<ListboxResponseInfo> getListboxes() {
		return listboxes;
	}

	/**
	 * Appends in call order; null and repeated entries are kept as given.
	 */
	public void addListboxResponse(ListboxResponseInfo listbox) {
		listboxes.add(listbox);
	}
}
