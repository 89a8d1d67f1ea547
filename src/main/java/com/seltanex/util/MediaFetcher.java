package com.seltanex.util;

import com.seltanex.formats.LineEffects;
import com.seltanex.formats.Sequence;

/**
 * What editors and panes ask of the program that hosts them (Command Center's unit pages, the
 * unit's touch console): show a note, ask for text, a sequence or line effects, and size a board
 * preview. Answers come back asynchronously through the requester.
 */
public interface MediaFetcher
{
	void showText(String text);
	/** Asks for a line of text, starting from initial. */
	void getString(String prompt, TextRequester requester, String initial);
	/** Lets the user compose a sequence, starting from initial. */
	void getSequence(String title, SequenceRequester requester, Sequence initial);
	void getLineEffects(LineEffects current, LineEffectsRequester requester);
	/** Asks whether the named sequence should be put on an override schedule. */
	void askToSetOverrideSchedule(String sequenceTitle, boolean temporary);
	/** Whether the host has a mouse (tooltips) rather than a touch screen. */
	boolean useTooltips();
	/** Fills sizes with the pixel size and the left and right padding for a preview of a width x height board. */
	void getPixelDisplaySizes(int width, int height, int[] sizes, boolean large);
}
