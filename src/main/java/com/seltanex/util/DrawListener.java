package com.seltanex.util;

import com.seltanex.render.DisplayFrame;

/** Told about every frame a display panel draws. */
public interface DrawListener
{
	void draw(DisplayFrame frame);
}
