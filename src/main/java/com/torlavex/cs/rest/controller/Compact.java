/*
 * Builds oslc:Compact resources whose setters each store one OSLC or Dublin Core property, with
 * the nested Preview type filling the small and large preview entries.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.resources.GenericRestResource;

/**
 * An oslc:Compact resource: short title, icon and previews shown when hovering a link.
 */
public class Compact extends GenericRestResource {

	/**
	 * One oslc:Preview: the preview document and its size hints.
	 */
	public static class Preview extends GenericRestResource {
		public Preview() {
			super("oslc:Preview", null);
		}

		public void setDocument(String url) {
			// The document URL is stored as a reference resource, not as plain text; setIcon does
			// the same for the icon.
			setProperty("oslc:document", createReferenceResource(url));
		}

		/**
		 * Size hints are kept as text, exactly as the caller gives them.
		 */
		public void setHintWidth(String width) {
			setProperty("oslc:hintWidth", width);
		}

		public void setHintHeight(String height) {
			setProperty("oslc:hintHeight", height);
		}

		public void setInitialHeight(String height) {
			setProperty("oslc:initialHeight", height);
		}
	}

	public Compact(String uri) {
		super("oslc:Compact", uri);
	}

	public void setTitle(String title) {
		setProperty("dcterms:title", title);
	}

	public void setShortTitle(String title) {
		setProperty("oslc:shortTitle", title);
	}

	public void setIcon(String url) {
		setProperty("oslc:icon", createReferenceResource(url));
	}

	public void setSmallPreview(Preview preview) {
		setProperty("oslc:smallPreview", preview);
	}

	public void setLargePreview(Preview preview) {
		setProperty("oslc:largePreview", preview);
	}
}
