package com.seltanex.rstdisplay;

/**
 * Takes the keys of a USB keyboard plugged into the unit. RSTSLTInterface.getCurrentHandler names
 * the one that gets them; while it names none, the interface handles them itself.
 */
public interface KeyboardHandler
{
	void handleChar(char c);

	void handleSpace();

	/** which is the key's USB usage code: 79 right, 80 left, 81 down, 82 up. */
	void handleArrow(int which);

	void handleBackspace();

	void handleEnter();

	void handleEscape();
}
