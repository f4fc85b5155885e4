/*
 * Pairs a listbox name with its returned values as one serializable result.
 */
package com.torlavex.cs.internal.services.types;

import java.io.Serializable;
import java.util.List;

/**
 * The values a database gave for one listbox.
 */
public class ListboxResponseInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String listboxName;
	private List<String> listboxValues;

	public ListboxResponseInfo(String listboxName, List<String> listboxValues) {
		this.listboxName = listboxName;
		// The list is stored as given, not copied, so later changes by the caller show through the
		// getter.
		this.listboxValues = listboxValues;
	}

	public String getListboxName() {
		return listboxName;
	}

	public List<String> getListboxValues() {
		return listboxValues;
	}
}
