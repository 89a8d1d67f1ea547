package com.seltanex.util;

/** Receives the text asked for (e.g. through MediaFetcher.getString); null when the user cancelled. */
public interface TextRequester
{
	void handleText(String text);
}
