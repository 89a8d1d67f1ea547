package com.seltanex.util;

/**
 * Keeps the last capacity items pushed; the oldest is dropped when full.
 */
public class CircularBuffer<T> {
	private final Object[] items;
	private int next = 0;
	private int size = 0;

	public CircularBuffer(int capacity) {
		items = new Object[capacity];
	}

	public synchronized void push(T item) {
		items[next] = item;
		next = (next + 1) % items.length;
		if (size < items.length) size++;
	}

	public synchronized int size() {
		return size;
	}

	/** Copies the held items, oldest first, into the start of dest (at most dest.length of them). */
	@SuppressWarnings("unchecked")
	public synchronized void store(T[] dest) {
		int start = (next - size + items.length) % items.length;
		for (int i = 0; i < size && i < dest.length; i++) dest[i] = (T)items[(start + i) % items.length];
	}
}
