package com.seltanex.util;

import com.seltanex.formats.Sequence;

/**
 * Receives the sequence asked for (e.g. through MediaFetcher.getSequence or from a message
 * composition pane); null when the user cancelled. Returns whether the sequence was taken.
 */
public interface SequenceRequester
{
	boolean handleRequestedSequence(Sequence sequence);
}
