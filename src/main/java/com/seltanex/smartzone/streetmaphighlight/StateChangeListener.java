/*
 * Callbacks color map components use to report edits, validate names and request removal.
 */
package com.seltanex.smartzone.streetmaphighlight;

public interface StateChangeListener
{
	public void stateChange(Object o);

	public boolean isNameChangeValid(String newValue);

	public void remove(Object o);

}
