package com.seltanex.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/**
 * A map kept in a list, in insertion order; small and cheap for a handful of entries.
 */
public class ArrayMap<K, V> extends AbstractMap<K, V> {
	private final ArrayList<Entry<K, V>> entries = new ArrayList<>();

	@Override
	public V put(K key, V value) {
		for (Entry<K, V> e : entries) {
			if (java.util.Objects.equals(e.getKey(), key)) return e.setValue(value);
		}
		entries.add(new SimpleEntry<>(key, value));
		return null;
	}

	@Override
	public Set<Entry<K, V>> entrySet() {
		return new AbstractSet<Entry<K, V>>() {
			@Override
			public Iterator<Entry<K, V>> iterator() {
				return entries.iterator();
			}

			@Override
			public int size() {
				return entries.size();
			}
		};
	}
}
