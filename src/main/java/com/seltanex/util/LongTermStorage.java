/*
 * Declares a key-value store contract in which each entry is addressed by a class plus a string
 * key. boolean, int, long, double and String each get a retrieve overload that takes a fallback
 * default and a matching store overload, and clear takes the same class and key pair.
 */
package com.seltanex.util;

public abstract class LongTermStorage {

	public abstract boolean retrieve(Class<?> type, String key, boolean defaultValue);
	public abstract int retrieve(Class<?> type, String key, int defaultValue);
	public abstract long retrieve(Class<?> type, String key, long defaultValue);
	public abstract double retrieve(Class<?> type, String key, double defaultValue);
	public abstract String retrieve(Class<?> type, String key, String defaultValue);
	public abstract void store(Class<?> type, String key, boolean value);
	public abstract void store(Class<?> type, String key, int value);
	public abstract void store(Class<?> type, String key, long value);
	public abstract void store(Class<?> type, String key, double value);
	public abstract void store(Class<?> type, String key, String value);
	public abstract void clear(Class<?> type, String key);
	
}
