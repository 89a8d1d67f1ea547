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
import dev.morphia.annotations.Embedded;
import dev.morphia.annotations.Entity;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;

import org.bson.types.ObjectId;

/**
   Message is the class which holds a full-screen message which will
   be flashed on the board.
*/

@Entity("messages")
public class Message extends Sequence {

	/* Types of embedded message data. */

	/** MessageData type code for StaticString. */
	static final int TYPE_STATIC_STRING = 0;

	/** MessageData type code for DynamicString. */
	static final int TYPE_DYNAMIC_STRING = 1;

	/** MessageData type code for MultiString. */
	static final int TYPE_MULTI_STRING = 2;

	/** MessageData type code for a Image. */
	static final int TYPE_IMAGE = 3;

	/** MessageData type code for a LongString. */
	static final int TYPE_LONG_STRING = 4;

	/** MessageData type code for a SFM String. */
	static final int TYPE_SFM_STRING = 5;

    /** MessageData type code for a Scrolling Text. */
	static final int TYPE_SCROLL_STRING = 6;

	/** MessageData type code for an SFM2 String. */
	static final int TYPE_SFM2_STRING = 7;

	/* PERSISTENT FIELDS */

	/** How long to display this message in milliseconds. */
	private int runningTime;

	/** The average luminous intensity of the message in Candela per square Meter. */
	private int averageLuminousIntensity;

	/** The data of this message. */
	@Embedded
	private MessageData messageData;


	/** False for scrolling text, MULTI and SFM2 data. */
	public boolean isStatic = true;



	/* METHODS */

	public Message() {
	}

	/**
	 * libraryID is set before saving so the stored document carries it.
	 */
	public void save(Datastore ds, ObjectId libraryID) {
		this.libraryID = libraryID;
		ds.save(this); // store this message in the database
	}


	/** Create a new message of specified data and duration. */
	public Message(MessageData data, String title, int runningTime) {
		this.title = title;
		this.runningTime = runningTime;
		// -1 is written as one byte and reads back as 255 through readUnsignedByte.
		this.averageLuminousIntensity = -1;
		this.messageData = data;
        // Relies on messageData having been assigned on the line above; text scrolling, MULTI and
        // SFM2 data are the non-static kinds.
        this.isStatic = !(data instanceof ScrollingText) && !(messageData instanceof MultiString) && !(messageData instanceof Sfm2String);
	}

	/** Create a new untitled message with a running time of 2000 ms. */
	public Message(MessageData data) {
		this.title = "";
		this.runningTime = 2000;
		this.averageLuminousIntensity = -1;
		this.messageData = data;
        this.isStatic = !(data instanceof ScrollingText) && !(messageData instanceof MultiString) && !(messageData instanceof Sfm2String);
	}



    /** JSON message - create a message from a JsonMessagePage object */
    public Message(JsonMessagePage page){
        // Seconds to milliseconds, truncated: 2.5 gives 2500 and 1.9999 gives 1999. In this
        // constructor the title is not set and isStatic keeps its default of true. Any
        // unrecognised type becomes a StaticString.
        this.runningTime = (int)(1000.0 * page.displayTime);
        if(page.type == TYPE_IMAGE) 
			messageData = new Image(page);
		else if(page.type == TYPE_SFM_STRING) 
			messageData = new SfmString(page);
		else if(page.type == TYPE_SFM2_STRING) 
			messageData = new Sfm2String(page);
		else if(page.type == TYPE_DYNAMIC_STRING)
			messageData = new DynamicString(page);
		else if(page.type == TYPE_LONG_STRING)
			messageData = new LongString(page);
		else if(page.type == TYPE_MULTI_STRING)
			messageData = new MultiString(page);
		else if(page.type == TYPE_SCROLL_STRING)
			messageData = new ScrollingText(page);
		else
			messageData = new StaticString(page);
    }



	/** Create a new message that is a duplicate of the given one. */
	public Message(Message m) {
		// The data object is copied below so the two messages do not share caches. Only unknown
		// MessageData kinds are shared.
		this.title = m.title;
		this.runningTime = m.runningTime;
		this.averageLuminousIntensity = m.averageLuminousIntensity;

		// duplicate message data
		if (m.messageData instanceof Image)
			messageData = new Image((Image)m.messageData);
		else if (m.messageData instanceof StaticString)
			messageData = new StaticString((StaticString)m.messageData);
		else if (m.messageData instanceof DynamicString)
			messageData = new DynamicString((DynamicString)m.messageData);
		else if (m.messageData instanceof MultiString)
			messageData = new MultiString((MultiString)m.messageData);

		else if (m.messageData instanceof Sfm2String)
			messageData = new Sfm2String((Sfm2String)m.messageData);
		else if (m.messageData instanceof SfmString)
			messageData = new SfmString((SfmString)m.messageData);
		else if (m.messageData instanceof LongString)
			messageData = new LongString((LongString)m.messageData);
		else if (m.messageData instanceof ScrollingText)
			messageData = new ScrollingText((ScrollingText)m.messageData);
		else
			// assume MessageData is immutable and doesn't need to be duplicated
			messageData = m.messageData;

        this.isStatic = !(messageData instanceof ScrollingText) && !(messageData instanceof MultiString) && !(messageData instanceof Sfm2String);
	}



	/**
	 * Format version 0 layout: title (UTF), running time (int), intensity (unsigned byte), data
	 * type (unsigned byte), then the data's own fields. Any other version or data type throws
	 * IOException.
	 */
	public Message(DataInput in) throws IOException {
		int fileVersion = in.readUnsignedByte();
		switch (fileVersion) {
		case 0:  {
			String messageTitle = in.readUTF();
			runningTime = in.readInt();
			averageLuminousIntensity = in.readUnsignedByte();
			int embeddedDataType = in.readUnsignedByte();
			switch (embeddedDataType) {
			case TYPE_STATIC_STRING:
				messageData = new StaticString(in);
				// An empty stored title falls back to the data's title. Image and text-scroll data
				// keep the empty title instead.
				if (messageTitle.length() > 0)
					title = messageTitle;
				else
					title = messageData.getTitle();
				break;
			case TYPE_DYNAMIC_STRING:
				messageData = new DynamicString(in);
				if (messageTitle.length() > 0)
					title = messageTitle;
				else
					title = messageData.getTitle();
				break;
			case TYPE_MULTI_STRING:
				messageData = new MultiString(in);
				if (messageTitle.length() > 0)
					title = messageTitle;
				else
					title = messageData.getTitle();
				break;
			case TYPE_IMAGE:
				messageData = new Image(in);
				title = messageTitle;
				break;
			case TYPE_LONG_STRING:
				messageData = new LongString(in);
				if (messageTitle.length() > 0)
					title = messageTitle;
				else
					title = messageData.getTitle();
				break;
			case TYPE_SFM_STRING:
				messageData = new SfmString(in);
				if (messageTitle.length() > 0)
					title = messageTitle;
				else
					title = messageData.getTitle();
				break;
			case TYPE_SCROLL_STRING:
				messageData = new ScrollingText(in);
				title = messageTitle;
				break;
			case TYPE_SFM2_STRING:
				messageData = new Sfm2String(in);
				if (messageTitle.length() > 0)
					title = messageTitle;
				else
					title = messageData.getTitle();
				break;
			default:
				throw new IOException("Unsupported embedded data type (" + embeddedDataType + ") in message \"" + messageTitle + "\"");
			}
			// Computed once the data kind is known; this matches the other constructors.
			isStatic = !(messageData instanceof ScrollingText) && !(messageData instanceof MultiString) && !(messageData instanceof Sfm2String);
			break;
		}
		default:
			throw new IOException("Unsupported Message Format ("+fileVersion+")");
		}
	}



	/**
	 * formatVersion is not consulted; version 0 is always written.
	 */
	public void write(DataOutput out, int formatVersion) throws IOException {
		out.writeByte(0);		// block type: message (NestedSequence and LibrarianPacket read it)

		out.writeByte(0);		// version code

		// writeShort(0) is the same bytes writeUTF writes for "", so a missing title reads back as
		// empty.
		if (title != null && title.length() > 0) out.writeUTF(title);
		else out.writeShort(0);

		out.writeInt(runningTime);
		// Only the low 8 bits are kept, so values above 255 wrap on the way back.
		out.writeByte(averageLuminousIntensity);

		// The data writes its own type code first, which the reader takes as embeddedDataType.
		messageData.write(out);
	}


	public final String getTitle() {
		return title;
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	public final MessageData getData() {
		return messageData;
	}

	public int getDisplayTime(){
		return this.runningTime;
	}

	public void dispose(){
		this.messageData.dispose();
	}

    public SequenceStage[] getStages(){
        SequenceStage[] s = new SequenceStage[1];
        // A message is a single stage lasting runningTime milliseconds.
        s[0] = new SequenceStage(0, this.runningTime, 0, Annotation.NULL_ARRAY, this);
        return s;
    }

    public Sequence[] getDataBlocks(){
        Sequence[] s = new Sequence[1];
        s[0] = this;
        return s;
    }

	public String renderingProblem() {
		return messageData.renderingProblem();
	}

	public final boolean isFlat() {
		return true;
	}

	public void invalidateDisplayCaches(){
		messageData.invalidateDisplayCaches();
	}

	public final Iterator<DisplayFrame> frameIterator(int width, int height, DisplayBuffer buffer, DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay) {
		// runningTime is passed through as the data's displayTime.
		return messageData.frameIterator(width, height, runningTime, buffer, fontManager, env, drawDelay);
	}


	public String toString() {
		return messageData.toString();
	}

	/**
	 * Only the data is compared; title, running time and intensity are ignored, which matches
	 * hashCode().
	 */
	public boolean equals(Object o) {
		if (o == null) return false;
		if (!(o instanceof Message)) return false;
		if (this == o) return true;
		Message m = (Message)o;
		return (messageData == m.messageData) || ((messageData != null) && messageData.equals(m.messageData));
	}
	public int hashCode() {return messageData.hashCode(); }




	/** Returns the human-readable text of the message data. */
	public String getMessageText() {
		return messageData.getPrettyText();
	}


	/** BUILD INTO MULTI */

	public MultiBuilder toMulti(MessageBoardDisplayInfo mbDisplayInfo) throws TextDoesNotFitOnDisplayException {
		return new MultiBuilder().add(messageData.toMulti(mbDisplayInfo));
	}



    /** DEBUG */

    public String debugAsText(){
        return messageData.debugAsText();
    }



	/* REPLACE TEXT */

	/** Returns this message if the data is unchanged by the replacement, otherwise a new message with the replaced data. */
	public Message replaceText(TextReplacer r) throws SensorValueInvalidException{
		MessageData d = messageData.replaceText(r);
		// Identity comparison; MessageData.replaceText returns the same instance when nothing
		// changed. A new message resets intensity to -1 and recomputes isStatic.
		if (d == messageData) return this;
		return new Message(d, title, runningTime);
	}

	/** Does this message contain any text? */
	public boolean messageContainsText() {
		return messageData.containsText();
	}


    // Builds a JSON page from the message data
    public JsonMessagePage toJsonMessagePage(){
        JsonMessagePage page = new JsonMessagePage();
        // The data sets the page type and content.
        messageData.fillOutJsonMessagePage(page);
        return page;
    }

	public MessageData getMessagedata() {
		return messageData;
	}


}
