/*
 * Maps each key to a list of distinct values and also keeps every key's list in a packed array,
 * lists, so all values can be walked without touching the map. put adds a value, giving a new list
 * the first free slot and doubling the array when none is free. remove drops a value and, once a
 * list empties, removes the key and shifts later slots left. The values iterators rely on non-null
 * slots staying contiguous from index 0.
 */
package com.seltanex.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class MappedList<K, V> {
	
	HashMap<K, ArrayList<V>> map;
	
	ArrayList<V> [] lists;
	
	public MappedList() {
		map = new HashMap<K, ArrayList<V>>();
		// Slot capacity starts at 8 and grows only by doubling in put.
		lists = new ArrayList[8];
	}

	public MappedList(int initialCapacity) {
		map = new HashMap<K, ArrayList<V>>(initialCapacity);
		lists = new ArrayList[initialCapacity];
	}

	public MappedList(int initialCapacity, float loadFactor) {
		map = new HashMap<K, ArrayList<V>>(initialCapacity, loadFactor);
		lists = new ArrayList[initialCapacity];
	}

	public void put(K key, V value) {
		ArrayList<V> list;
		
		// A key needs a slot when it is absent or when its list came from getArrayList or
		// iterator, which create lists without registering them.
		if (!map.containsKey(key) || !isListed(map.get(key))) {
			list = map.containsKey(key) ? map.get(key) : new ArrayList<V>();
			map.put(key, list);
			
			boolean needToGrow = true;
			for (int i = 0; i < lists.length; i++) {
				if (lists[i] == null) {
					needToGrow = false;
					break;
				}
			}
			
			// Every slot is taken here, so, for example, 8 filled slots become a 16-slot array
			// with the old lists copied to the front.
			if (needToGrow) {
				ArrayList<V> [] n = new ArrayList[2 * lists.length];
				System.arraycopy(lists, 0, n, 0, lists.length);
				lists = n;
			}
			
			for (int i = 0; i < lists.length; i++) {
				if (lists[i] == null) {
					lists[i] = list;
					break;
				}
			}
		} else {
			list = map.get(key);
		}
		
		// Duplicate values under one key are skipped, judged by equals.
		if (!list.contains(value)) {
			list.add(value);
		}
	}

	private boolean isListed(ArrayList<V> list) {
		for (int i = 0; i < lists.length; i++) {
			// Compares by identity, since two keys may hold lists that are equal in content.
			if (lists[i] == list) return true;
		}
		return false;
	}

	public Iterator<K> keyIterator() {
		return map.keySet().iterator();
	}

	public Iterator<V> iterator(K key) {
		ArrayList<V> list;
		
		if (!map.containsKey(key)) {
			list = new ArrayList<V>();
			map.put(key, list);
		} else {
			list = map.get(key);
		}

		return list.iterator();
	}

	public ArrayList<V> getArrayList(K key) {
		ArrayList<V> list;
		
		if (!map.containsKey(key)) {
			list = new ArrayList<V>();
			map.put(key, list);
		} else {
			list = map.get(key);
		}

		return list;
	}

	
	
	public boolean containsKey(K key) {
		return map.containsKey(key);
	}

	public Iterator<V> reusableValuesIterator() {
		// The single shared iterator is reset and returned, so a second call restarts any walk
		// still using it.
		reusableIterator.reset();
		return reusableIterator;
	}

	private final ValuesIterator reusableIterator = new ValuesIterator();
	
	public Iterator<V> valuesIterator() {
		return new ValuesIterator();
	}
	
	class ValuesIterator implements Iterator<V> {

		public ValuesIterator() {
			reset();
		}
		
		int i, j, count;
		
		public void reset() {
			i = 0; j = 0; count = 0;
			if(lists == null || lists[0] == null) { return; }
			count = lists[0].size();
		}

		@Override
		public boolean hasNext() {
			// True while the current list has values left or the next slot holds a list; because
			// slots are packed, the first null slot ends the walk.
			return j < count || (i < lists.length - 1 && lists[i+1] != null);
		}

		@Override
		public V next() {
			if (j < count) {
				return lists[i].get(j++);
			} else {
				i++;
				j = 0;
				count = lists[i].size();
				return lists[i].get(j++);
			}
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();			
		}		
	}
	
	public void remove(K key, V o) {
		ArrayList<V> list;
		
		// For a missing key the empty list made here is removed again below, so the map ends up
		// unchanged.
		if (!map.containsKey(key)) {
			list = new ArrayList<V>();
			map.put(key, list);
		} else {
			list = map.get(key);
		}
		
		list.remove(o);
		if (list.size() == 0) {
			map.remove(key);
			
			int index = -1;
			for (int i = 0; i < lists.length; i++) {
				if (lists[i] == list) { index = i; break; }
			}
			if (index == -1) return;
			
			// Later slots shift left one place, keeping non-null lists contiguous for
			// ValuesIterator.
			for (int i = index; i < lists.length - 1; i++) {
				lists[i] = lists[i + 1];
			}
			lists[lists.length - 1] = null;
		}
	}
	
	/**
	 * Counts only values in registered lists, so lists made by getArrayList or iterator and never
	 * given a value through put are not counted.
	 */
	public int size() {
		int size = 0;
		for (int i = 0; i < lists.length; i++) {
			if (lists[i] != null) size += lists[i].size();
		}
		return size;
	}
}
