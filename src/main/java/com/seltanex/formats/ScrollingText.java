package com.seltanex.formats;

import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.MultiBuilder;
import com.seltanex.render.NullDisplayPanel;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.MessageBoardDisplayInfo;
import com.seltanex.util.TextReplacer;

import dev.morphia.annotations.Embedded;
import dev.morphia.annotations.Transient;

import java.awt.Rectangle;
import java.io.DataInput;
import java.io.IOException;
import java.util.Iterator;

/**
 * One line of text that moves across the board from right to left, one column per frame. The text
 * comes in at the right edge and has left at the left edge after the message's display time (but
 * at least MIN_STEP_TIME ms per column).
 */
@Embedded
public class ScrollingText extends TextMessageData
{
    static final int MIN_STEP_TIME = 20;

    @Transient
    FrameIterator frameIterator = null;

    public ScrollingText() {}

    public ScrollingText(DataInput in) throws IOException
    {
        super(in.readUTF());
    }

    public ScrollingText(String text)
    {
        super(text);
    }

    public ScrollingText(ScrollingText st)
    {
        super(st.text);
    }

    public ScrollingText(JsonMessagePage page)
    {
        super(page.text);
    }

    int type()
    {
        return Message.TYPE_SCROLL_STRING;
    }

    public void dispose()
    {
        frameIterator = null;
    }

    public void invalidateDisplayCaches()
    {
        frameIterator = null;
    }

    public Iterator<DisplayFrame> frameIterator(int width, int height, int displayTime, DisplayBuffer buffer, DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay)
    {
        if (frameIterator == null || frameIterator.width != width || frameIterator.height != height) {
            frameIterator = new FrameIterator(width, height, displayTime, fontManager);
        }
        frameIterator.step = 0;
        return frameIterator;
    }

    private final class FrameIterator implements Iterator<DisplayFrame>
    {
        final int width, height;
        /** The text drawn on one line, cut to its lit columns; [row][column]. */
        final int[][] strip;
        final int steps, stepTime;
        int step;

        FrameIterator(int width, int height, int displayTime, DisplayFontManager fontManager)
        {
            this.width = width;
            this.height = height;
            // Wide enough for the text on one line in a font as tall as the board.
            int wide = Math.max(width, text.length() * height);
            DisplayBuffer db = new DisplayBuffer(new NullDisplayPanel(wide, height), fontManager);
            db.drawAutomaticText(text, (Rectangle[][]) null);
            int[][] all = new DisplayFrame(db.getBuffer(), false).toIntensityArray();
            int first = wide, last = -1;
            for (int[] row : all) {
                for (int x = 0; x < wide; x++) {
                    if (row[x] > 0) {
                        first = Math.min(first, x);
                        last = Math.max(last, x);
                    }
                }
            }
            int len = Math.max(0, last - first + 1);
            strip = new int[height][len];
            for (int y = 0; y < height; y++) {
                if (len > 0) System.arraycopy(all[y], first, strip[y], 0, len);
            }
            steps = len + width + 1;
            stepTime = Math.max(MIN_STEP_TIME, displayTime / steps);
        }

        public boolean hasNext()
        {
            return step < steps;
        }

        /** Frame k shows strip column c at board column c + width - k. */
        public DisplayFrame next()
        {
            int[][] px = new int[height][width];
            int len = strip[0].length;
            for (int x = 0; x < width; x++) {
                int c = x + step - width;
                if (c < 0 || c >= len) continue;
                for (int y = 0; y < height; y++) px[y][x] = strip[y][c];
            }
            step++;
            DisplayFrame f = new DisplayFrame(px);
            f.setDisplayTime(stepTime);
            return f;
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }

    public MultiBuilder toMulti(MessageBoardDisplayInfo mbDisplayInfo)
    {
        // NTCIP moving text: circular, to the left, over the whole line (width 0), 1 pixel per step, a step every tenth of a second.
        return new MultiBuilder().add("[mvcl0,1,1," + text.toUpperCase() + "]");
    }

    public MessageData replaceText(TextReplacer r) throws SensorValueInvalidException
    {
        String newText = r.replace(text);
        if (newText == null) throw new SensorValueInvalidException();
        if (newText == text) return this;
        return new ScrollingText(newText);
    }
}
