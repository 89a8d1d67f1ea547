/*
 * Holds a sequence as an ordered list of stages, each showing one of a list of data blocks (a
 * Message or a further NestedSequence) chosen by target index, so several stages can share one
 * block. It can be built as a deep copy of another Sequence, from a versioned binary record, from
 * JSON pages, or by the Morphia mapper. The copy, binary and mapper paths point each stage at
 * blocks[targetIndex] once all blocks exist. A cached frame iterator walks the stages in order,
 * takes frames from each stage's own iterator, and stamps that stage's transition onto its last
 * frame. Equality, hashing, text output, MULTI output and text replacement are derived from the
 * stages, blocks and annotations.
 */
package com.seltanex.formats;

import com.seltanex.info.Log;
import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.MultiBuilder;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.MessageBoardDisplayInfo;
import com.seltanex.util.TextDoesNotFitOnDisplayException;
import com.seltanex.util.TextReplacer;

import dev.morphia.Datastore;
import dev.morphia.annotations.Embedded;
import dev.morphia.annotations.Entity;
import dev.morphia.annotations.PostLoad;
import dev.morphia.annotations.Transient;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.bson.types.ObjectId;

@Entity("messages")
public
final
class
    NestedSequence
extends
    Sequence
{
    public static final String LOG_ID = "NEST_SEQ";
    
    /**
     * Stages give the display order; blocks hold the content the stages point to.
     */
    @Embedded
    private SequenceStage[] stages;
    @Embedded
    private Sequence[] blocks;
    
    /**
     * Defaults to the shared NULL_ARRAY; equals skips the element comparison when both sides hold
     * the same array.
     */
    @Embedded
    Annotation annotations[] = Annotation.NULL_ARRAY; 
    
    public NestedSequence() {}

    /**
     * After loading, stages carry only target indices, so the links are rebuilt here. When stages
     * is non-null, blocks must be non-null and cover every index.
     */
    @PostLoad
    private void morphiaPostLoad() {
        if(stages != null) {
            for(SequenceStage stage: stages) {
                stage.setTarget(blocks[stage.getTargetIndex()]);
            }
        }
    }

    /**
     * Sets the inherited libraryID before saving into the messages collection.
     */
    public void save(Datastore ds, ObjectId libraryID) {
        this.libraryID = libraryID;
        ds.save(this);
    }

    /**
     * Blocks are copied before stages so that each new stage targets the new block at the same
     * index, not the source's block. Any block that is not a Message is copied as a
     * NestedSequence.
     */
    public NestedSequence(Sequence seq) {
        SequenceStage stagesToCopy[] = seq.getStages();
        Sequence blocksToCopy[] = seq.getDataBlocks();

        title = seq.getTitle();
        stages = new SequenceStage[stagesToCopy.length];
        blocks = new Sequence[blocksToCopy.length];

        for(int i = 0; i < blocks.length; i++) {
            if(blocksToCopy[i] instanceof Message) {
                blocks[i] = new Message((Message)blocksToCopy[i]);
            } else {
                blocks[i] = new NestedSequence(blocksToCopy[i]);
            }
        }

        for(int i = 0; i < stages.length; i++) {
            stages[i] = new SequenceStage(stagesToCopy[i]);
            stages[i].setTarget(blocks[stagesToCopy[i].getTargetIndex()]);
        }

        // Each annotation is copied; an empty source array becomes the shared NULL_ARRAY.
        Annotation[] seq_annotations = seq.getAnnotations();
        if(seq_annotations.length > 0) {
            this.annotations = new Annotation[seq_annotations.length];
            for(int i = 0; i < seq_annotations.length; i++) {
                this.annotations[i] = seq_annotations[i].copy();
            }
        } else {
            this.annotations = Annotation.NULL_ARRAY;
        }
	}

    public
    NestedSequence(DataInput in)
    throws
        IOException
    {
        // The leading block-type byte is not read here; the caller consumes it, as the block loop
        // below does. Version 0 has no annotations and carries an extra int after the two counts.
        // Any later version has an unsigned annotation count byte right after the title.
        final int formatVersion = in.readUnsignedByte();
        title = in.readUTF();
        if(formatVersion > 0) {
            final int count = in.readUnsignedByte();
            if(count > 0) {
                annotations = new Annotation[count];
                for(int i = 0; i < count; i++) {
                    annotations[i] = Annotation.read(in);
                }
            } else {
                annotations = Annotation.NULL_ARRAY;
            }
        } else {
            annotations = Annotation.NULL_ARRAY;
        }
        // Both arrays are sized straight from the stream, stages first and then blocks, matching
        // the order in write.
        stages = new SequenceStage[in.readInt()];
        blocks  = new Sequence[in.readInt()];
        if(formatVersion == 0) {
            in.readInt(); // unused field in format version 0
        }
        for(int i = 0; i < stages.length; i++) {
            stages[i] = SequenceStage.read(in, formatVersion);
        }
        for(int i = 0; i < blocks.length; i++) {
            // The block's type byte is read here, so each constructor starts just after it: 0 is a
            // Message and 1 is a NestedSequence.
            final int blockType = in.readUnsignedByte();
            switch(blockType) {
            case 0:
                    blocks[i] = new Message(in);
                    break;
            case 1:
                    blocks[i] = new NestedSequence(in);
                    break;
            default:
                throw new IOException("Unknown sequence block type (" + blockType + ")");
            }
        }
        // Targets are linked only after every block has been read, because a stage may point to a
        // block that comes later in the stream.
        for(int i = 0; i < stages.length; i++) {
            stages[i].setTarget(blocks[stages[i].getTargetIndex()]);
        }
    }
    /**
     * Only the type of each JSON annotation is kept.
     */
    public NestedSequence(JsonMessage msg) {
        this.title = msg.title;
        this.annotations = new Annotation[msg.annotations == null ? 0 : msg.annotations.size()];
        
        if(msg.annotations != null) {
            int index = 0;
            for(JsonMessageAnnotation annotation : msg.annotations) {
                annotations[index++] = new Annotation(annotation.type);
            }
        }
        
        if(msg.pages != null) {
            ArrayList<SequenceStage> _stages = new ArrayList<SequenceStage>();
            ArrayList<Sequence> _blocks = new ArrayList<Sequence>();
            
            for(JsonMessagePage page : msg.pages) {
                Message m = new Message(page);
                // indexOf uses Message.equals, so pages with equal content share one block: pages
                // A, B, A give blocks [A, B] and stage indices 0, 1, 0. The stage itself is still
                // given the new Message m as its target.
                int index = _blocks.indexOf(m);
                if(index == -1) {
                    index = _blocks.size();
                    _blocks.add(m);
                }
                
                // Page display time is scaled by 1000 and truncated, so 2.5 becomes 2500 and
                // 0.0015 becomes 1. Every stage receives the sequence-level annotations.
                SequenceStage s = new SequenceStage(index, (int) (1000.0 * page.displayTime), page.transitionEffect, annotations, m);
                _stages.add(s);
            }
            
            stages = _stages.toArray(new SequenceStage[_stages.size()]);
            blocks = _blocks.toArray(new Sequence[_blocks.size()]);
        } else {
            stages = new SequenceStage[0];
            blocks = new Sequence[0];
        }
        
    }
    /**
     * Writes block type 1 and then the version. Version 0 omits annotations and writes a zero int
     * where the reader skips one. The annotation count is a single byte, so counts above 255 do
     * not come back the same.
     */
    public void write(DataOutput out, int formatVersion) throws IOException
    {
        out.writeByte(1);
        out.writeByte(formatVersion);

        out.writeUTF(title);
        if(formatVersion != 0) {
            out.writeByte(annotations.length);
            for(Annotation annotation: annotations) {
                annotation.write(out);
            }
        }
        out.writeInt(stages.length);
        out.writeInt(blocks.length);
        if(formatVersion == 0) {
            out.writeInt(0);
        }
        for(SequenceStage stage: stages) {
            stage.write(out, formatVersion);
        }
        // Each block writes its own type byte and uses the same format version.
        for(Sequence block: blocks) {
            block.write(out, formatVersion);
        }
    }
    /**
     * Goes through the stages rather than the blocks, so it relies on each stage invalidating its
     * own target.
     */
    public void invalidateDisplayCaches() {
        for(SequenceStage stage: stages) {
            stage.invalidateDisplayCaches();
        }
    }

    /**
     * Drops the cached iterator and disposes every block once, including blocks shared by several
     * stages.
     */
    public void dispose()
    {
        itr = null;
        for(int i = 0; i < blocks.length; i++) {
            blocks[i].dispose();
        }
    }
    public SequenceStage[] getStages() { return stages; }
    public Sequence[] getDataBlocks() { return blocks; }
    public String getTitle() {
        return title;
    }
    public void setTitle(String newTitle) {
        title = newTitle;
    }
    public Annotation[] getAnnotations()
    {
        return annotations;
    }
    /**
     * Sums the stage display times; stages of 2000 and 3000 give 5000, and no stages gives 0.
     */
    public int getDisplayTime() {
        int dt = 0;
        for(int i = 0; i < stages.length; i++) {
            dt += stages[i].getDisplayTime();
        }
        return dt;
    }
    /**
     * Returns null until an iterator has been created. After that it returns the first non-null
     * problem among the stage targets, in stage order.
     */
    public String renderingProblem() {
        if(itr == null) {
            return null;
        }
        for(int i = 0; i < stages.length; i++) {
            String ret = stages[i].getTarget().renderingProblem();
            if(ret != null) {
                return ret;
            }
        }
        return null;
    }
    @Transient SequenceFrameIterator itr = null;
    @Override
    public Iterator<DisplayFrame> frameIterator(
        int width,
        int height,
        DisplayBuffer buffer,
        DisplayFontManager fontManager,
        OperatingEnvironment env,
        int drawDelay
    ) {
        // Like MultiString, the cached iterator keeps the arguments of its first creation; later
        // calls only rewind it.
        if(itr == null) {
            return(itr = new SequenceFrameIterator(width, height, buffer, fontManager, env, drawDelay));
        } else {
            itr.reset();
            return itr;
        }
    }

    /**
     * Tracks the current stage index and that stage's own frame iterator.
     */
    private class SequenceFrameIterator implements Iterator<DisplayFrame> {
        final DisplayFontManager fontManager;
        final int width, height;
        final int drawDelay;
        int stage;
        Iterator<DisplayFrame> iterator;
        final OperatingEnvironment env;
        final DisplayBuffer buffer;
        public SequenceFrameIterator(
            int width,
            int height,
            DisplayBuffer buffer,
            DisplayFontManager fontManager,
            OperatingEnvironment env,
            int drawDelay
        ) {
            this.width = width;
            this.height = height;
            this.buffer = buffer;
            this.fontManager = fontManager;
            this.env = env;
            this.drawDelay = drawDelay;
            reset();
        }
        public
        void
        reset()
        {
            stage = 0;
            // With no stages the iterator is left as it was and only a warning is logged; hasNext
            // then returns false.
            if (stages.length > 0) {
                iterator = stages[stage].frameIterator(width, height, buffer, fontManager, env, drawDelay);
            } else {
                Log.warn(LOG_ID, "Sequence " + title + " has a stage length of " + stages.length);
            }
        }
        @Override
        public boolean hasNext() {
            // Reports more frames whenever a later stage remains, even if the current stage is
            // used up. next then moves to that stage and takes its first frame without checking,
            // so every stage must yield at least one frame.
            if (stage < stages.length - 1) {
                    return true;
            } else {
                if (stages.length > 0) {
                    return (iterator != null && iterator.hasNext());
                } else {
                    return false;
                }
            }
        }
        
        @Override
        public
        DisplayFrame
        next()
        {
            DisplayFrame next =null;
            if(iterator.hasNext()) {
                next = iterator.next();
                // The last frame of a stage gets that stage's transition; for a stage of three
                // frames, only the third is stamped.
                if(!iterator.hasNext()) {
                    next.transition = stages[stage].transitionEffect;
                }
            } else {
                // When the current stage is used up, the iterator advances to the next stage and
                // builds that stage's iterator.
                if(stage < stages.length - 1) {
                    stage++;
                    iterator = stages[stage].frameIterator(width, height, buffer, fontManager, env, drawDelay);
                    next = iterator.next();
                    if(!iterator.hasNext()) {
                        next.transition = stages[stage].transitionEffect;
                    }
                } else {
                    // Past the last frame of the last stage this prints a message and returns
                    // null.
                    System.out.println("NestedSequence.FrameIterator.next: ERROR! Someone has called next when hasNext returned false!");
                    next = null;
                }
            }
            return next;
        }
        @Override
        public void remove() {
            throw new UnsupportedOperationException("removing is not supported");
        }
    }
    
    @Override
    public String toString() {
        return this.title;
    }
    
    @Override
    public boolean equals(Object o)
    {
        if(o == null) {
            return false;
        }
        if(this == o) {
            return true;
        }
        // Accepts any Sequence, so a different subclass with the same title, stages, blocks and
        // annotations compares equal.
        if(!(o instanceof Sequence)) {
            return false;
        }
        Sequence s = (Sequence)o;
        SequenceStage[] s_stages = s.getStages();
        Sequence[] s_blocks = s.getDataBlocks();
        Annotation[] s_annotations = s.getAnnotations();
        
        // Check for strict equivalence.
        if(!this.title.equals(s.title)) {
            return false;
        } else if(this.stages.length != s_stages.length) {
            return false;
        } else if(this.blocks.length != s_blocks.length) {
            return false;
        }
        // Stages and blocks must match position by position.
        for(int i = 0; i < this.stages.length; i++) {
            if(!this.stages[i].equals(s_stages[i])) {
                return false;
            }
        }
        for(int i = 0; i < this.blocks.length; i++) {
            if(!this.blocks[i].equals(s_blocks[i])) {
                return false;
            }
        }
        // Annotations are compared ignoring order, and only for presence: each annotation here
        // must equal some annotation in the other array of the same length. So [X, X] equals [X,
        // Y].
        if(this.annotations != s_annotations) {
            if(this.annotations.length != s_annotations.length) {
                return false;
            }
            for(Annotation annotation: annotations) {
                boolean found = false;
                for(Annotation other: s_annotations) {
                    if(annotation.equals(other)) {
                        found = true;
                    }
                }
                if(!found) {
                    return false;
                }
            }
        }
        return true;
    }
    
    @Override
    public int hashCode()
    {
        // Mixes in stages, then blocks, then annotations; title is not included. The first element
        // h gives code h, and the next element h2 gives (h << 3) ^ h2 ^ (h >> 5).
        int code = 0;

        for(SequenceStage s: stages) {
            code = (code << 3) ^ s.hashCode() ^ (code >> 5);
        }
        for(Sequence s: blocks) {
            code = (code << 3) ^ s.hashCode() ^ (code >> 5);
        }
        for(Annotation annotation: annotations) {
            code = (code << 3) ^ annotation.hashCode() ^ (code >> 5);
        }
        return code;
    }
    
    @Override
    public String getMessageText() {
        StringBuilder sb = new StringBuilder();
        // Joins the targets' text with " | ", once per stage, so a shared block appears each time
        // it is shown; no stages gives "".
        final int stop = stages.length - 1;

        for (int i = 0; i <= stop; ++i) {
            SequenceStage s = stages[i];

            sb.append(s.getTarget().getMessageText());

            if (i < stop) {
                sb.append(" | ");
            }
        }

        return sb.toString();
    }
    @Override
    public MultiBuilder toMulti(MessageBoardDisplayInfo mbDisplayInfo) throws TextDoesNotFitOnDisplayException {
        // Appends each stage target's MULTI in stage order, adding no separators of its own.
        MultiBuilder mb = new MultiBuilder();
        for(SequenceStage s: this.stages) {
            mb.add(s.getTarget().toMulti(mbDisplayInfo));
        }
        return mb;
    }
    
    @Override
    public String debugAsText() {
        // Same joining as getMessageText, using debug text and a " |\n " separator.
        StringBuilder sb = new StringBuilder();
        final int stop = stages.length - 1;

        for (int i = 0; i <= stop; ++i) {
            SequenceStage s = stages[i];

            sb.append(s.getTarget().debugAsText());

            if (i < stop) {
                sb.append(" |\n ");
            }
        }

        return sb.toString();
    }
    
    @Override
    public Sequence replaceText(TextReplacer r) throws SensorValueInvalidException {
        // Always builds a new SequenceBuffer, even when nothing is replaced, and each stage keeps
        // its time, transition and annotations. An exception from any target propagates and no
        // partial result is returned.
        SequenceBuffer sb = new SequenceBuffer(this.title);
        for(SequenceStage ss : this.stages) {
            sb.addStage(ss.getTarget().replaceText(r), ss.displayTime, ss.transitionEffect, ss.getAnnotations());
        }
        if(this.annotations.length > 0) {
            sb.addAnnotations(this.annotations);        
        }
        
        return sb;
    }
    
    @Override
    public boolean messageContainsText() {
        // True as soon as any stage target contains text; no stages gives false.
        for(SequenceStage ss : this.stages) {
            if(ss.getTarget().messageContainsText()) {
                return true;
            }
        }
        return false;
    }
    
    
}
