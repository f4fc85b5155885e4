package com.torlavex.cs.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Factories for generic collections that infer their type arguments from the assignment.
 */
public final class Generic {
	private Generic() {
	}

	/** Raw, so that callers may also cast it to any list type. */
	@SuppressWarnings("rawtypes")
	public static <T> ArrayList arrayList() {
		return new ArrayList<T>();
	}

	@SuppressWarnings("rawtypes")
	public static <T> ArrayList arrayList(int capacity) {
		return new ArrayList<T>(capacity);
	}

	public static <T> ArrayList<T> arrayList(Collection<? extends T> items) {
		return new ArrayList<T>(items);
	}

	public static <T> ArrayList<T> arrayList(T... items) {
		ArrayList<T> list = new ArrayList<T>(items.length);
		Collections.addAll(list, items);
		return list;
	}

	public static <T> HashSet<T> hashSet() {
		return new HashSet<T>();
	}

	public static <T> HashSet<T> hashSet(T... items) {
		HashSet<T> set = new HashSet<T>(items.length);
		Collections.addAll(set, items);
		return set;
	}

	public static <T> HashSet<T> hashSet(Collection<? extends T> items) {
		return new HashSet<T>(items);
	}

	/** Raw, so that callers may also cast it to any map type. */
	@SuppressWarnings("rawtypes")
	public static <K, V> HashMap hashMap() {
		return new HashMap<K, V>();
	}

	@SuppressWarnings("rawtypes")
	public static <K, V> HashMap hashMap(int capacity) {
		return new HashMap<K, V>(capacity);
	}

	public static <K, V> HashMap<K, V> hashMap(Map<? extends K, ? extends V> map) {
		return new HashMap<K, V>(map);
	}

	/** A map of the key, value pairs given in turn: hashMap(k1, v1, k2, v2, ...). */
	@SuppressWarnings("unchecked")
	public static <K, V> HashMap<K, V> hashMap(K key, V value, Object... morePairs) {
		if (morePairs.length % 2 != 0) {
			throw new IllegalArgumentException("Keys and values must come in pairs");
		}
		HashMap<K, V> map = new HashMap<K, V>();
		map.put(key, value);
		for (int i = 0; i < morePairs.length; i += 2) {
			map.put((K) morePairs[i], (V) morePairs[i + 1]);
		}
		return map;
	}

	/** A map of the key, value pairs given in turn in one array. */
	public static <T> HashMap<T, T> hashMap(T[] pairs) {
		if (pairs.length % 2 != 0) {
			throw new IllegalArgumentException("Keys and values must come in pairs");
		}
		HashMap<T, T> map = new HashMap<T, T>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put(pairs[i], pairs[i + 1]);
		}
		return map;
	}

	public static <K, V> LinkedHashMap<K, V> linkedHashMap() {
		return new LinkedHashMap<K, V>();
	}

	public static <K, V> LinkedHashMap<K, V> linkedHashMap(int capacity) {
		return new LinkedHashMap<K, V>(capacity);
	}

	/** A read-only view of the map whose lists are read-only too. */
	public static <K, V> Map<K, List<V>> unmodifableMapOfLists(Map<K, List<V>> map) {
		Map<K, List<V>> copy = new LinkedHashMap<K, List<V>>();
		for (Map.Entry<K, List<V>> e : map.entrySet()) {
			copy.put(e.getKey(), Collections.unmodifiableList(e.getValue()));
		}
		return Collections.unmodifiableMap(copy);
	}
}
