package com.seltanex.formats;

import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.PictureElement;

import dev.morphia.annotations.Embedded;
import dev.morphia.annotations.Transient;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * One step of a sequence: which data block to show (index into getDataBlocks()), for how long
 * (milliseconds), the transition effect that leads out of it and its page annotations. Written as
 * index, display time and transition effect (ints); format versions above 0 add the annotation
 * count (unsigned byte) and the annotations.
 */
@Embedded
public class SequenceStage
{
    /** Frames of a transition effect, and how long each is shown (ms). */
    static final int EFFECT_STEPS = 8, EFFECT_STEP_TIME = 50;

    public int index;
    public int displayTime;
    public int transitionEffect;
    @Embedded
    Annotation[] annotations = Annotation.NULL_ARRAY;
    @Transient
    private Sequence target;

    public SequenceStage() {}

    public SequenceStage(int index, int displayTime, int transitionEffect, Annotation[] annotations, Sequence target)
    {
        this.index = index;
        this.displayTime = displayTime;
        this.transitionEffect = transitionEffect;
        this.annotations = annotations == null ? Annotation.NULL_ARRAY : annotations;
        this.target = target;
    }

    /** Copies everything but the target, which the copying sequence sets to its own copy of the block. */
    public SequenceStage(SequenceStage s)
    {
        this(s.index, s.displayTime, s.transitionEffect, copy(s.annotations), null);
    }

    public static SequenceStage read(DataInput in, int formatVersion) throws IOException
    {
        SequenceStage s = new SequenceStage(in.readInt(), in.readInt(), in.readInt(), Annotation.NULL_ARRAY, null);
        if (formatVersion > 0) {
            int count = in.readUnsignedByte();
            if (count > 0) {
                s.annotations = new Annotation[count];
                for (int i = 0; i < count; i++) {
                    s.annotations[i] = Annotation.read(in);
                }
            }
        }
        return s;
    }

    public void write(DataOutput out, int formatVersion) throws IOException
    {
        out.writeInt(index);
        out.writeInt(displayTime);
        out.writeInt(transitionEffect);
        if (formatVersion > 0) {
            out.writeByte(annotations.length);
            for (Annotation a : annotations) {
                a.write(out);
            }
        }
    }

    private static Annotation[] copy(Annotation[] a)
    {
        if (a == null || a.length == 0) return Annotation.NULL_ARRAY;
        Annotation[] ret = new Annotation[a.length];
        for (int i = 0; i < a.length; i++) ret[i] = a[i].copy();
        return ret;
    }

    public Sequence getTarget() { return target; }
    public void setTarget(Sequence target) { this.target = target; }
    public int getTargetIndex() { return index; }
    public int getDisplayTime() { return displayTime; }
    public int getTransitionEffect() { return transitionEffect; }
    public Annotation[] getAnnotations() { return annotations; }

    public void invalidateDisplayCaches()
    {
        if (target != null) target.invalidateDisplayCaches();
    }

    /**
     * The target's frames. With a PageFlashAnnotation each frame is split into on (the frame) and
     * off (blank) periods that together last the frame's display time.
     */
    public Iterator<DisplayFrame> frameIterator(int width, int height, DisplayBuffer buffer, DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay)
    {
        Iterator<DisplayFrame> frames = target.frameIterator(width, height, buffer, fontManager, env, drawDelay);
        PageFlashAnnotation flash = null;
        for (Annotation a : annotations) {
            if (a instanceof PageFlashAnnotation) flash = (PageFlashAnnotation) a;
        }
        if (flash == null || flash.onTime <= 0) return frames;
        List<DisplayFrame> ret = new ArrayList<DisplayFrame>();
        while (frames.hasNext()) {
            DisplayFrame f = frames.next();
            int left = f.displayTime;
            if (left <= 0) {
                ret.add(f);
                continue;
            }
            do {
                DisplayFrame on = new DisplayFrame(f);
                on.setDisplayTime(Math.min(flash.onTime, left));
                ret.add(on);
                left -= flash.onTime;
                if (left > 0 && flash.offTime > 0) {
                    DisplayFrame off = new DisplayFrame(f.width, f.height);
                    off.blank();
                    off.setDisplayTime(Math.min(flash.offTime, left));
                    ret.add(off);
                    left -= flash.offTime;
                }
            } while (left > 0);
        }
        return ret.iterator();
    }

    /**
     * The frames that lead from this stage's last frame to the next stage's first. Effect 0 has
     * none; any other effect wipes the next frame in from the left.
     */
    public Iterator<DisplayFrame> effectFrameIterator(DisplayFrame from, DisplayFrame to)
    {
        if (transitionEffect == 0 || from == null || to == null || from.width != to.width || from.height != to.height) {
            return Collections.<DisplayFrame>emptyList().iterator();
        }
        PictureElement[][] a = from.getPixels(), b = to.getPixels();
        List<DisplayFrame> ret = new ArrayList<DisplayFrame>();
        for (int step = 1; step < EFFECT_STEPS; step++) {
            int edge = from.width * step / EFFECT_STEPS;
            PictureElement[][] px = new PictureElement[from.height][];
            for (int i = 0; i < from.height; i++) {
                px[i] = a[i].clone();
                System.arraycopy(b[i], 0, px[i], 0, edge);
            }
            DisplayFrame f = new DisplayFrame(px, false);
            f.setDisplayTime(EFFECT_STEP_TIME);
            ret.add(f);
        }
        return ret.iterator();
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof SequenceStage)) return false;
        SequenceStage s = (SequenceStage) o;
        return index == s.index && displayTime == s.displayTime && transitionEffect == s.transitionEffect
            && Arrays.equals(annotations, s.annotations);
    }

    @Override
    public int hashCode()
    {
        return (index * 31 + displayTime) * 31 + transitionEffect;
    }

    @Override
    public String toString()
    {
        return "{stage " + index + " " + displayTime + "ms effect " + transitionEffect + " " + Arrays.toString(annotations) + "}";
    }
}
