/*
 * Abstract base for message sequences stored in the "messages" collection. Subclasses supply
 * persistence, frame iteration, serialization, text replacement and MULTI conversion. This class
 * adds a blank test and a JSON export. toJsonMessage walks getStages in order and resolves each
 * stage's index into getDataBlocks, flattening nested sequences into one list of pages.
 */
package com.seltanex.formats;

import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.MultiBuilder;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.MessageBoardDisplayInfo;
import com.seltanex.util.TextDoesNotFitOnDisplayException;
import com.seltanex.util.TextReplacer;

import dev.morphia.Datastore;
import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;
import dev.morphia.annotations.Indexed;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.bson.types.ObjectId;

@Entity( "messages" )
public
abstract class Sequence {
    @Id public ObjectId mongoID;
    /**
     * Indexed, so queries that filter on the library id can use the index.
     */
    @Indexed public ObjectId libraryID;
    protected String title;
    
    public abstract void save(Datastore ds, ObjectId libraryID);
    public abstract Iterator<DisplayFrame> frameIterator(int width, int height, DisplayBuffer buffer, DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay);
    public abstract String renderingProblem();
    public abstract String getTitle();
    public abstract void setTitle(String title);
    public abstract SequenceStage[] getStages();
    public abstract Sequence[] getDataBlocks();
    public abstract int getDisplayTime();
    /**
     * Returns the shared empty array by default; subclasses that keep annotations override this.
     */
    public Annotation[] getAnnotations() {
	return Annotation.NULL_ARRAY;
    }
    public abstract void write(DataOutput out, int formatVersion) throws IOException;
    public abstract void invalidateDisplayCaches();
    public abstract void dispose();
    public abstract String getMessageText();
    public abstract boolean messageContainsText();

    /**
     * Checks in order: the blank or empty subclasses, the exact title "_blank", then exactly one
     * Message data block whose data is a StaticString with empty text or a MultiString with an
     * empty title. Any other shape, such as two blocks, is not blank. s must be non-null because
     * its title is read.
     */
    public static boolean isBlank(Sequence s) {
        if(s instanceof BlankSequence) {
            return true;
        } else if(s instanceof EmptySequence) {
            return true;
        } else if("_blank".equals(s.getTitle())) {
            return true;
        } else {
            Sequence db[] = s.getDataBlocks();
            if(db.length != 1) {
                return false;
            }
            if(!(db[0] instanceof Message)) {
                return false;
            }
            Message m = (Message) db[0];
            MessageData md = m.getData();
            if(md instanceof StaticString) {
                return "".equals(((StaticString) md).getText());
            } else if(md instanceof MultiString) {
                return "".equals(md.getTitle());
            } else {
                return false;
            }
        }
    }
    
    public abstract MultiBuilder toMulti(MessageBoardDisplayInfo mbDisplayInfo) throws TextDoesNotFitOnDisplayException;
    public abstract String debugAsText();
    public abstract Sequence replaceText(TextReplacer r) throws SensorValueInvalidException;

    
    /**
     * Only each annotation's type is copied into the JSON.
     */
    public JsonMessage toJsonMessage() {
        JsonMessage msg = new JsonMessage();
        msg.title = getTitle();
        msg.annotations = new ArrayList<>();
        for(Annotation a : getAnnotations()) {
            JsonMessageAnnotation an = new JsonMessageAnnotation();
            an.type = a.type;
            msg.annotations.add(an);
        }
        msg.pages = new ArrayList<>();
        
        Sequence blocks[] = getDataBlocks();
        for(SequenceStage stage : getStages()) {
            Sequence seq = blocks[stage.index];
            if(seq instanceof Message) {
                JsonMessagePage p = ((Message)seq).toJsonMessagePage();
                // The stage time is divided by 1000.0, so 2500 becomes 2.5.
                p.displayTime = stage.displayTime / 1000.0;
                p.transitionEffect = stage.transitionEffect;
                msg.pages.add(p);
            } else {
                // A nested sequence is exported recursively and only its pages are appended. This
                // stage's display time and transition, and the nested title and annotations, are
                // not applied.
                JsonMessage c = seq.toJsonMessage();
                for(JsonMessagePage mp : c.pages) {
                    msg.pages.add(mp);
                }                
            }
        }
        
        return msg;
    }
}
