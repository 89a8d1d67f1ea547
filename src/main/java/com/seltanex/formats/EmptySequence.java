package com.seltanex.formats;

import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.MultiBuilder;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.MessageBoardDisplayInfo;
import com.seltanex.util.TextReplacer;

import dev.morphia.Datastore;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;

import org.bson.types.ObjectId;

/**
 * A sequence with nothing in it: no stages, no blocks and no frames. It is written like an empty
 * NestedSequence titled "_blank", so it reads back as a sequence that isBlank() accepts.
 */
public class EmptySequence extends Sequence
{
    public EmptySequence()
    {
        title = "_blank";
    }

    public void save(Datastore ds, ObjectId libraryID)
    {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " cannot be persisted in morphia");
    }

    public Iterator<DisplayFrame> frameIterator(int width, int height, DisplayBuffer buffer, DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay)
    {
        return Collections.<DisplayFrame>emptyList().iterator();
    }

    public String renderingProblem() { return null; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public SequenceStage[] getStages() { return new SequenceStage[0]; }
    public Sequence[] getDataBlocks() { return new Sequence[0]; }
    public int getDisplayTime() { return 0; }

    public void write(DataOutput out, int formatVersion) throws IOException
    {
        out.writeByte(1);
        out.writeByte(formatVersion);
        out.writeUTF(title);
        if (formatVersion != 0) {
            out.writeByte(0);
        }
        out.writeInt(0);
        out.writeInt(0);
        if (formatVersion == 0) {
            out.writeInt(0);
        }
    }

    public void invalidateDisplayCaches() {}
    public void dispose() {}
    public String getMessageText() { return ""; }
    public boolean messageContainsText() { return false; }

    public MultiBuilder toMulti(MessageBoardDisplayInfo mbDisplayInfo)
    {
        return new MultiBuilder().add("");
    }

    public String debugAsText() { return "{" + getClass().getSimpleName() + "}"; }

    public Sequence replaceText(TextReplacer r) { return this; }

    @Override
    public boolean equals(Object o)
    {
        return o != null && o.getClass() == getClass();
    }

    @Override
    public int hashCode()
    {
        return getClass().hashCode();
    }

    @Override
    public String toString()
    {
        return title;
    }
}
