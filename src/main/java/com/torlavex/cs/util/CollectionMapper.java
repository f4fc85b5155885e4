package com.torlavex.cs.util;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds lookup maps from collections of named objects.
 */
public final class CollectionMapper {
	private CollectionMapper() {
	}

	/** Maps each object's name to the object, keeping the collection's order; a later duplicate wins. */
	public static <T extends Named> Map<String, T> mapNamesToObjects(Collection<? extends T> objects) {
		Map<String, T> map = new LinkedHashMap<String, T>();
		for (T object : objects) {
			map.put(object.getName(), object);
		}
		return map;
	}
}
