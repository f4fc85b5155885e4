package com.torlavex.cs.rest.controller;

import com.torlavex.cs.FormData;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Values posted for a submit dialog, kept under a generated id for the dialog to open.
 */
public class PrefilledSubmits {

	/**
	 * The submit form to open and the values to fill in.
	 */
	public static class Prefilled {
		private final String submitName;
		private final FormData form;

		public Prefilled(String submitName, FormData form) {
			this.submitName = submitName;
			this.form = form;
		}

		public String getSubmitName() {
			return submitName;
		}

		public FormData getForm() {
			return form;
		}
	}

	/**
	 * An opened dialog keeps its entry, so a reload finds it; beyond this many entries the least
	 * recently used one is dropped.
	 */
	private static final int MAX_SUBMITS = 1000;

	private final Map<String, Prefilled> submits = Collections.synchronizedMap(new LinkedHashMap<String, Prefilled>(16, 0.75f, true) {
		protected boolean removeEldestEntry(Map.Entry<String, Prefilled> eldest) {
			return size() > MAX_SUBMITS;
		}
	});

	public Prefilled get(String id) {
		return submits.get(id);
	}

	public void put(String id, Prefilled prefilled) {
		submits.put(id, prefilled);
	}
}
