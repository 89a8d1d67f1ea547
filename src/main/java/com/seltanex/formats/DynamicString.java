package com.seltanex.formats;

import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.MultiBuilder;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.MessageBoardDisplayInfo;
import com.seltanex.util.TextReplacer;

import dev.morphia.annotations.Embedded;
import dev.morphia.annotations.Transient;

import java.io.DataInput;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;

/**
 * Text with placeholders for live data, such as "<Radar>" for the measured speed. replaceText
 * fills the placeholders in through a TextReplacer before the text is shown; it is then laid out
 * like a StaticString.
 */
@Embedded
public class DynamicString extends TextMessageData
{
    @Transient
    DisplayFrame displayFrame = null;

    public DynamicString() {}

    public DynamicString(DataInput in) throws IOException
    {
        super(in.readUTF());
    }

    public DynamicString(String text)
    {
        super(text);
    }

    public DynamicString(DynamicString ds)
    {
        super(ds.text);
    }

    public DynamicString(JsonMessagePage page)
    {
        super(page.text);
    }

    int type()
    {
        return Message.TYPE_DYNAMIC_STRING;
    }

    public void dispose()
    {
        displayFrame = null;
    }

    public void invalidateDisplayCaches()
    {
        displayFrame = null;
    }

    public Iterator<DisplayFrame> frameIterator(int width, int height, int displayTime, DisplayBuffer buffer, DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay)
    {
        if (displayFrame == null) {
            buffer.drawAutomaticText(text, env == null ? null : env.getCharacterCells());
            displayFrame = new DisplayFrame(buffer.getBuffer(), true);
        }
        displayFrame.setDisplayTime(displayTime);
        return Collections.singletonList(displayFrame).iterator();
    }

    public MultiBuilder toMulti(MessageBoardDisplayInfo mbDisplayInfo)
    {
        return new MultiBuilder().add(text.toUpperCase());
    }

    public MessageData replaceText(TextReplacer r) throws SensorValueInvalidException
    {
        String newText = r.replace(text);
        if (newText == null) throw new SensorValueInvalidException();
        if (newText == text) return this;
        return new DynamicString(newText);
    }
}
