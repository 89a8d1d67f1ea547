package com.seltanex.util;

import com.seltanex.formats.LineEffects;

/** Receives the line effects chosen after a MediaFetcher.getLineEffects request; null when none were chosen. */
public interface LineEffectsRequester
{
	void handleLineEffects(LineEffects effects);
}
