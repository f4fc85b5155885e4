package com.torlavex.cs.rest.controller;

import com.torlavex.cs.FormData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values posted for a submit dialog, kept under a generated id until the dialog is opened.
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
	}

	private final Map<String, Prefilled> submits = new ConcurrentHashMap<String, Prefilled>();

	public Prefilled get(String id) {
		return submits.get(id);
	}

	public void put(String id, Prefilled prefilled) {
		submits.put(id, prefilled);
	}
}
