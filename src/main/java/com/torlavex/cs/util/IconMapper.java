package com.torlavex.cs.util;

/**
 * Maps engine object types (the type and cvtype attributes) to icon image tags for reports.
 */
public final class IconMapper {
	private static final IconMapper INSTANCE = new IconMapper();

	private IconMapper() {
	}

	public static IconMapper instance() {
		return INSTANCE;
	}

	/** An IMG tag for the type's icon, titled with the type; "" for an empty type. */
	public String getIconForForType(String type) {
		if (type == null || type.length() == 0) {
			return "";
		}
		String name = type.replaceAll("[^A-Za-z0-9_]", "_");
		return "<IMG SRC=\"" + PTUtility.getPTImages() + "type_" + name + ".gif\" ALT=\""
				+ PTUtility.createValidHtmlString(type) + "\" TITLE=\"" + PTUtility.createValidHtmlString(type)
				+ "\" BORDER=0>";
	}
}
