package com.seltanex.formats;

import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.OperatingEnvironment;

import java.util.Collections;
import java.util.Iterator;

/** Blanks the sign: a single dark frame, shown for DISPLAY_TIME milliseconds. */
public class BlankSequence extends EmptySequence
{
    public static final int DISPLAY_TIME = 1000;

    @Override
    public Iterator<DisplayFrame> frameIterator(int width, int height, DisplayBuffer buffer, DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay)
    {
        DisplayFrame f = new DisplayFrame(width, height);
        f.blank();
        f.setDisplayTime(DISPLAY_TIME);
        return Collections.singletonList(f).iterator();
    }

    @Override
    public int getDisplayTime()
    {
        return DISPLAY_TIME;
    }
}
