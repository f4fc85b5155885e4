/*
 * Stand-in for the outside OSLC library's com.ibm.rational.oslc2.http.util.MediaRange: one media
 * range of an Accept or Content-Type header ("type/subtype;q=0.5;charset=...").
 */
package com.ibm.rational.oslc2.http.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MediaRange
{
	private final String type;
	private final float quality;

	public MediaRange(String header) {
		String[] parts = header.split(";");
		type = parts[0].trim().toLowerCase();
		float q = 1f;
		for (int i = 1; i < parts.length; i++) {
			String p = parts[i].trim();
			if (p.startsWith("q=")) {
				try {
					q = Float.parseFloat(p.substring(2));
				} catch (NumberFormatException e) {
					q = 0f;
				}
			}
		}
		quality = q;
	}

	/** The bare media type without parameters, e.g. "application/xml". */
	public String getType() {
		return type;
	}

	/** True if this range (possibly with wildcards) covers the given concrete media type. */
	public boolean matches(String mediaType) {
		String t = mediaType.toLowerCase();
		if (type.equals("*/*") || type.equals("*") || type.equals(t)) {
			return true;
		}
		return type.endsWith("/*") && t.startsWith(type.substring(0, type.length() - 1));
	}

	/** Parses an Accept header into ranges ordered by quality, best first; q=0 ranges are dropped. */
	public static List<MediaRange> parseAccept(String header) {
		List<MediaRange> ranges = new ArrayList<MediaRange>();
		if (header == null || header.trim().length() == 0) {
			ranges.add(new MediaRange("*/*"));
			return ranges;
		}
		for (String part : header.split(",")) {
			if (part.trim().length() > 0) {
				MediaRange r = new MediaRange(part);
				if (r.quality > 0f) {
					ranges.add(r);
				}
			}
		}
		Collections.sort(ranges, new Comparator<MediaRange>() {
			public int compare(MediaRange a, MediaRange b) {
				return Float.compare(b.quality, a.quality);
			}
		});
		return ranges;
	}
}
