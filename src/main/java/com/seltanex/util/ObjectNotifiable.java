package com.seltanex.util;

/**
 * Receives an object when something it listens to happens.
 */
public interface ObjectNotifiable {
	void notify(Object o);
}
