package com.torlavex.cs.util.velocitytools;

/**
 * One option of an HTML select: a label and a value, ordered by label.
 */
public class HtmlOption implements Comparable<HtmlOption> {
	private final String label;
	private final String value;

	public HtmlOption(String label, String value) {
		this.label = label;
		this.value = value;
	}

	public String getText() {
		return label;
	}

	public String getValue() {
		return value;
	}

	@Override
	public int compareTo(HtmlOption other) {
		return String.CASE_INSENSITIVE_ORDER.compare(label, other.label);
	}
}
