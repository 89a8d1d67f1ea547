package com.seltanex.util;

/**
 * State that is written to disk on request, for example before the unit shuts down.
 */
public interface Saveable {
	void saveData();
}
