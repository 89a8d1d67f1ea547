/*
 * Builds an in-memory sequence through addStage. Each distinct target block is kept once in
 * blocks, and every stage stores that block's index, so a block shown in several stages is shared.
 * SequenceFrameIterator plays each stage's frames and then that stage's transition frames into the
 * next stage. write emits a header, the annotations, the counts, the stages and then the blocks.
 * save always throws, so these buffers are only used in memory or through write.
 */
package com.seltanex.formats;

import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.MultiBuilder;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.MessageBoardDisplayInfo;
import com.seltanex.util.TextReplacer;

import dev.morphia.Datastore;
import dev.morphia.annotations.Entity;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.bson.types.ObjectId;

final
@Entity( "messages" )
public class SequenceBuffer extends Sequence {
    /**
     * Stages in play order; each holds an index into blocks.
     */
    private final List<SequenceStage> stages;
    /**
     * Distinct stage targets; a block's position is the index its stages refer to.
     */
    private final List<Sequence> blocks;
    /**
     * Annotations for the whole sequence, separate from each stage's own annotations.
     */
    private final List<Annotation> annotations;

    /**
     * title stays null until setTitle is called.
     */
    public SequenceBuffer() {
	stages = new Vector<SequenceStage>();
	blocks = new Vector<Sequence>();
	annotations = new Vector<Annotation>();
    }
    
    public SequenceBuffer(String title) {
	this.title = title;
	
	stages = new Vector<SequenceStage>();
	blocks = new Vector<Sequence>();
	annotations = new Vector<Annotation>();
    }    

    public void save(Datastore ds, ObjectId libraryID) {
        throw new UnsupportedOperationException("SequenceBuffers cannot be persisted in morphia");
    }
    
    public void addAnnotations(Annotation[] anntns) {
	for(Annotation a : anntns) {
	    annotations.add(a);
	}
    }
    
    /**
     * indexOf uses equals, so a block equal to an earlier one reuses that slot. For example,
     * adding A, B, A gives blocks [A, B] and stage indices 0, 1, 0.
     */
    public void addStage(Sequence targetBlock, int displayTime, int transitionEffect) {
	int index = blocks.indexOf(targetBlock);
	if(index == -1) {
	    index = blocks.size();
	    blocks.add(targetBlock);
	}
	SequenceStage stage = new SequenceStage(index, displayTime, transitionEffect, Annotation.NULL_ARRAY, targetBlock);
	stages.add(stage);
    }

    /**
     * Same de-duplication as above; the given annotations are attached to this stage only.
     */
    public void addStage(Sequence targetBlock, int displayTime, int transitionEffect, Annotation[] annotations) {
	int index = blocks.indexOf(targetBlock);
	if(index == -1) {
	    index = blocks.size();
	    blocks.add(targetBlock);
	}
	SequenceStage stage = new SequenceStage(index, displayTime, transitionEffect, annotations, targetBlock);
	stages.add(stage);
    }
    
    /**
     * Takes the block's own display time and uses transition effect 0.
     */
    public void addStage(Sequence targetBlock) {
	addStage(targetBlock, targetBlock.getDisplayTime(), 0);
    }
    
    public void setTitle(String title) {
	this.title = title;
    }
    
    public String getTitle() {
	return title;
    }
    
    public void invalidateDisplayCaches() {
	for(SequenceStage stage : stages) {
	    stage.invalidateDisplayCaches();
	}
    }
    
    /**
     * Zero-length arrays that give toArray its element type; an empty list returns these same
     * shared arrays.
     */
    static private final SequenceStage NULL_SEQUENCE_STAGE_ARRAY[] = new SequenceStage[0];
    static private final Sequence NULL_SEQUENCE_ARRAY[] = new Sequence[0];
    
    public Annotation[] getAnnotations() {
	return annotations.toArray(Annotation.NULL_ARRAY);
    }
    
    public SequenceStage[] getStages() {
	return stages.toArray(NULL_SEQUENCE_STAGE_ARRAY);
    }
    
    public Sequence[] getDataBlocks() {
	return blocks.toArray(NULL_SEQUENCE_ARRAY);
    }
    
    /**
     * Sums the stage times, so stages of 2000 and 3000 give 5000.
     */
    public int getDisplayTime() {
	int dt = 0;
	for(SequenceStage stage : stages) {
	    dt += stage.getDisplayTime();
	}
	return dt;
    }
    
    /**
     * Layout: byte 1, the version byte and the UTF title. For versions other than 0, an annotation
     * count byte follows, then each annotation. Next come the stage and block counts as ints, an
     * extra int 0 for version 0, then all stages, then all blocks in list order, which is the
     * order stage indices refer to.
     */
    public void write(DataOutput out, int formatVersion) throws IOException {
	out.writeByte(1);
	out.writeByte(formatVersion);
	out.writeUTF(title);
	if(formatVersion != 0)
	{
	    out.writeByte(annotations.size());
	    for(Annotation a : annotations) {
		a.write(out);
	    }
	}
	out.writeInt(stages.size());
	out.writeInt(blocks.size());
	if(formatVersion == 0) {
	    out.writeInt(0);
	}
	for(SequenceStage stage : stages) {
	    stage.write(out, formatVersion);
	}
	for(Sequence b : blocks) {
	    b.write(out, formatVersion);
	}
    }
    
    /**
     * Each block appears once in blocks, so a shared block is disposed only once.
     */
    public void dispose() {
	for(Sequence b : blocks) {
	    b.dispose();
	}
    }
    
    
    /**
     * Walks the stages in order. It interleaves each stage's frames with the frames of that
     * stage's transition into the following stage, and after the last stage it wraps to stage 0
     * for that stage's transition.
     */
    private class SequenceFrameIterator implements Iterator<DisplayFrame> {
	final DisplayFontManager fontManager;
	final int width;
	final int height;
        final int drawDelay;
	/**
	 * Index of the stage being played; it reaches stageCount once the last stage has handed over
	 * to its transition.
	 */
	int stage;
	Iterator<DisplayFrame> stageIterator;
	Iterator<DisplayFrame> effectIterator;
	DisplayFrame lastStageFrame;
	/**
	 * Most recent frame taken from a stage iterator; after a stage change it holds the new stage's
	 * first frame until the transition frames run out.
	 */
	DisplayFrame nextStageFrame = null;
	final int stageCount;
	final SequenceStage lastStage;
	final OperatingEnvironment env;
	final DisplayBuffer buffer;
	
	
	public SequenceFrameIterator(int width, int height, DisplayBuffer buffer, DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay) {
	    this.width = width;
	    this.height = height;
	    this.fontManager = fontManager;
	    this.env = env;
            this.buffer = buffer;
            this.drawDelay = drawDelay;
            
	    // Needs at least one stage; with none, get(-1) and get(0) throw.
	    stageCount = stages.size();
	    lastStage = stages.get(stageCount - 1);
	    
	    stage = 0;
	    effectIterator = null;
	    stageIterator = stages.get(0).frameIterator(width, height, buffer, fontManager, env, drawDelay);
	}

	@Override
	public boolean hasNext() {
	    // Any stage before the last always has more to show.
	    if(stage < stageCount - 1) return true;
	    // With no transition on the last stage, playback ends when its frames run out. Otherwise
	    // it stays true on the last stage and then lasts only while the wrap-around transition
	    // frames remain.
	    if(lastStage.getTransitionEffect() == 0) {
		if(stage == stageCount - 1) {
		    return stageIterator.hasNext();
		} else {
		    return false;
		}
	    } else {
		if(stage == stageCount - 1) return true;
		if(effectIterator != null) {
		    return effectIterator.hasNext();
		} else {
		    return false;
		}
	    }
	}

	@Override
	public DisplayFrame next() {
	    // Transition frames come first. When they run out, the iterator is cleared and the next
	    // stage's first frame, already pulled at the stage change, is returned.
	    if(effectIterator != null && effectIterator.hasNext()) {
		return effectIterator.next();
	    } else if(effectIterator != null) {
		effectIterator = null;
		return nextStageFrame;
	    }

	    // Otherwise the current stage keeps supplying frames, and the frame is remembered for the
	    // transition.
	    if(stageIterator.hasNext()) {
		nextStageFrame = stageIterator.next();
		lastStageFrame = nextStageFrame;
		return nextStageFrame;
	    } else if(stage < stageCount) {
		stageIterator = stages.get((stage + 1) % stageCount).frameIterator(width, height, buffer, fontManager, env, drawDelay);
		lastStageFrame = nextStageFrame;
		// Assumes the next stage yields at least one frame.
		nextStageFrame = stageIterator.next();
		effectIterator = stages.get(stage).effectFrameIterator(lastStageFrame, nextStageFrame);
		stage++;
		return this.next();
	    }

	    // Reached only after the stage index has passed the last stage and no stage or effect
	    // frames are left.
	    return null;
	}

	@Override
	public void remove() {
	}
	
    }
    
    
    public Iterator<DisplayFrame> frameIterator(int width, int height, DisplayBuffer buffer, DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay) {
	return new SequenceFrameIterator(width, height, buffer, fontManager, env, drawDelay);
    }
    
    /**
     * Returns the first non-null problem among stage targets in stage order, or null when none
     * reports one.
     */
    public String renderingProblem() {
	for(int i = 0; i < stages.size(); i++) {
	    String ret = stages.get(i).getTarget().renderingProblem();
	    if(ret != null) {
		return ret;
	    }
	}
	
	return null;
    }
    
    
    /**
     * Stages and blocks must match position by position. Annotations must match in count, and each
     * of ours must occur somewhere in the other's. That makes [a, a] equal to [a, b], since a is
     * found both times.
     */
    public boolean equals(Object o) {
	if(o == this) return true;
	if(!(o instanceof Sequence)) return false;
	Sequence s = (Sequence) o;
	if(!title.equals(s.getTitle())) return false;
	
	SequenceStage[] s_stages = s.getStages();
	if(stages.size() != s_stages.length) return false;
	Sequence[] s_blocks = s.getDataBlocks();
	if(blocks.size() != s_blocks.length) return false;
	for(int i = 0; i < stages.size(); i++) {
	    if(!stages.get(i).equals(s_stages[i]))
		return false;
	}
	for(int i = 0; i < blocks.size(); i++) {
	    if(!blocks.get(i).equals(s_blocks[i]))
		return false;
	}
	
	Annotation[] s_annotations = s.getAnnotations();
	if(annotations.size() != 0 || s_annotations.length != 0) {
	    if(annotations.size() != s_annotations.length) return false;
	    for(Annotation a : annotations) {
		boolean found = false;
		for(Annotation b : s_annotations) {
		    if(a.equals(b)) {
			found = true;
		    }
		}
		if(!found) return false;
	    }
	    
	}
	
	
	return true;
    }
    
    @Override
    public String getMessageText() {
	// Joins stage texts with " | ", for example "A | B"; with no stages, stop is -1 and the result
	// is "".
	StringBuilder sb = new StringBuilder();
	final int stop = stages.size() - 1;
	for(int i = 0; i <= stop; i++) {
	    SequenceStage s = stages.get(i);
	    sb.append(s.getTarget().getMessageText());
	    if(i < stop) {
		sb.append(" | ");
	    }
	}
	return sb.toString();
    }
    
    @Override
    public String toString() {
	// Produces {"title": A / B}, using the same text as debugAsText.
	StringBuilder sb = new StringBuilder();
        sb.append("{\"");
        sb.append(title);
        sb.append("\": ");
	final int stop = stages.size() - 1;
	for(int i = 0; i <= stop; i++) {
	    SequenceStage s = stages.get(i);
	    sb.append(s.getTarget().getMessageText());
	    if(i < stop) {
		sb.append(" / ");
	    }
	}
        sb.append("}");
	return sb.toString();
    }
    
    @Override
    public MultiBuilder toMulti(MessageBoardDisplayInfo mbDisplayInfo) {
        return null;
    }
    
    @Override
    public String debugAsText() {
        StringBuilder sb = new StringBuilder();
        sb.append("{\"");
        sb.append(title);
        sb.append("\": ");
        final int stop = stages.size() - 1;
        for(int i = 0; i <= stop; i++) {
            SequenceStage s = stages.get(i);
            sb.append(s.getTarget().getMessageText());
            if(i < stop) {
                sb.append(" / ");
            }
        }
        sb.append("}");
        return sb.toString();
    }

    
    @Override
    public Sequence replaceText(TextReplacer r) throws SensorValueInvalidException {
        // Rebuilds the buffer stage by stage with the replaced targets; addStage merges replaced
        // targets that come out equal. A failing replacement throws out before any buffer is
        // returned.
        SequenceBuffer sb = new SequenceBuffer(title);
        for(SequenceStage ss : stages) {
            sb.addStage(ss.getTarget().replaceText(r), ss.displayTime, ss.transitionEffect, ss.getAnnotations());
        }
        // Sequence-level annotations are copied only when there are some.
        if(annotations.size() > 0) {
            sb.addAnnotations(getAnnotations());
        }
        return sb;
    }


    @Override
    public boolean messageContainsText() {
	for(SequenceStage ss : stages) {
	    if(ss.getTarget().messageContainsText()) {
		return true;
	    }
	}
	return false;
    }
}
