package com.torlavex.cs.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Arithmetic for report totals and averages.
 */
public final class MathUtils {
	private MathUtils() {
	}

	/** Rounds half up to the given number of decimal places. */
	public static double round(double value, int places) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return value;
		}
		return new BigDecimal(Double.toString(value)).setScale(places, RoundingMode.HALF_UP).doubleValue();
	}

	/** The quotient, or 0 when dividing by zero (an empty group). */
	public static double divide(double dividend, double divisor) {
		return divisor == 0 ? 0 : dividend / divisor;
	}

	/** Plain decimal text without exponent or trailing zeros: 2.50 gives "2.5", 3.0 gives "3". */
	public static String doubleToString(double value) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return Double.toString(value);
		}
		String s = new BigDecimal(Double.toString(value)).stripTrailingZeros().toPlainString();
		return s.equals("-0") ? "0" : s;
	}
}
