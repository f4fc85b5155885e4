package com.torlavex.cs.util.date;

import java.text.DateFormatSymbols;

/**
 * The default locale's names for the morning and afternoon markers.
 */
public class AmPm {
	private final String[] names = DateFormatSymbols.getInstance().getAmPmStrings();

	public String getAm() {
		return names[0];
	}

	public String getPm() {
		return names[1];
	}
}
