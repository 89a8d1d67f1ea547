package com.seltanex.util;

/** Replaces the dynamic parts of a message's text (e.g. sensor readings) with current values. */
public interface TextReplacer
{
	/**
	 * Returns text itself (the same instance) when nothing changes, the replaced text otherwise,
	 * or null when a value the text needs is not valid.
	 */
	String replace(String text);
}
