package com.seltanex.formats;

import com.seltanex.gui.BufferJPanel;
import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFont;
import com.seltanex.render.DisplayFontCharacter;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.LocalDisplayFontManager;
import com.seltanex.render.MultiBuilder;
import com.seltanex.render.NullDisplayPanel;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.MessageBoardDisplayInfo;
import com.seltanex.util.TextReplacer;
import com.seltanex.util.Utilities;

import dev.morphia.annotations.Embedded;
import dev.morphia.annotations.Transient;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.swing.JFrame;


/**
 * Plain text with no formatting codes, split into pages when rendered. Only the text is persisted;
 * the font and all rendering caches are transient and rebuilt on demand.
 */
@Embedded
public class LongString extends MessageData {

	/* PERSISTENT FIELDS */

	/** The text to be displayed. */
	private String text;

	/* TRANSIENT FIELDS */

	/** The font that will be used to display this string. */
	private transient DisplayFont font;


	public LongString() {
	}


	/**
	 * Reads only the text. The type byte that write() emits first has already been consumed by
	 * Message(DataInput) to choose this class.
	 */
	public LongString(DataInput in) throws IOException {
		text = in.readUTF();

		font = null;
	}


	public LongString(String s) {
		text = s;
		font = null;
	}

	public LongString(String s, DisplayFont f) {
		text = s;
		font = f;
	}

	public LongString(LongString ls) {
		text = ls.text;
		font = ls.font;
	}


	public LongString(JsonMessagePage page) {
		text = page.text;
	}


	/**
	 * The leading type code is what Message(DataInput) switches on, so it must come before the
	 * text.
	 */
	public void write(DataOutput out) throws IOException {
		out.writeByte(Message.TYPE_LONG_STRING);
		out.writeUTF(text);
	}


	public final void setFont(DisplayFont f) {
		font = f;
	}


	public final String getText() { return text; }
	public final String toString() { return text; }
	public final String getTitle() { return text; }


	public void dispose() {
		// Rendered frames stay cached across passes until released here.
		frameIterator = null; // dispose of an iterator if possible
		displayFrames = null; // dispose of frames to avoid memory leak
	}


	public String renderingProblem() {
		return null;
	}



	/* FRAME ITERATION */

	@Transient FrameIterator frameIterator = null;

	/**
	 * The iterator is built once. Later calls only rewind it, so a new width, height or font
	 * manager takes effect only after invalidateDisplayCaches(). displayTime, buffer, env and
	 * drawDelay are not used here.
	 */
	public final Iterator<DisplayFrame> frameIterator(int width, int height, int displayTime, DisplayBuffer buffer, DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay) {
		// Keeping a cached copy of the frameIterator results in faster execution time. 
		if(frameIterator == null)
			frameIterator = new FrameIterator(width, height, displayTime, fontManager);
		else
			frameIterator.reset();
		return frameIterator;
	}

	/**
	 * The next frameIterator() call repaginates and replaces displayFrames with fresh empty slots.
	 */
	public void invalidateDisplayCaches() {
		// Set the frameIterator to null in order to clear it.
		frameIterator = null;
	}

	// remember that these are all transient
	@Transient DisplayBuffer displayBuffer = null;
	@Transient DisplayFrame[] displayFrames = null;
	@Transient DisplayFontCharacter[][][] pages = null;


	/**
	 * Pages are computed eagerly in the constructor. Frames are drawn lazily into the outer
	 * displayFrames array, so a rewound pass reuses them.
	 */
	private final class FrameIterator implements Iterator<DisplayFrame>{
		int index = 0;

		//TODO: If the font used here and the font in the sign differ at all, then the display time of the frame will also differ.

		FrameIterator(int w, int h, int displayTime, DisplayFontManager fontManager) {

				
				// Pagination and drawing go to an off-screen panel of the requested size, never to
				// the caller's buffer.
				displayBuffer = new DisplayBuffer(new NullDisplayPanel(w, h), fontManager);

				// With no font set, calculatePages picks the layout from the display size alone.
				if (font == null) {
					pages = displayBuffer.calculatePages(text, w, h);
				} else {
					pages = displayBuffer.calculatePages(text, font);
				}
			

			// One slot per page; a null slot means that page has not been drawn yet.
			displayFrames = new DisplayFrame[pages.length];
			Arrays.fill(displayFrames, null);
			index = 0;
		}

		public void reset(){
			index = 0;
		}

		/**
		 * index reaches the end only after next() has drawn every slot. Later passes after reset()
		 * therefore read cached frames only, and pages and displayBuffer can be dropped.
		 */
		@Override
		public boolean hasNext() {
			// If we still need to generate frames for this message, return true.
			if(index < displayFrames.length)
				return true;
			// If we are finished giving back display frames, dispose of the display buffer and page.
			// Keep the display frames if they already exist.
			pages = null;
			displayBuffer = null;
			return false;
		}

		@Override
		public DisplayFrame next() {
			// Frames are rendered lazily and cached for later passes.
			if(displayFrames[index] == null){
				// The page must be drawn before getBuffer() is copied into the frame.
				displayBuffer.drawLines(pages[index]);
				DisplayFrame f = displayFrames[index] = new DisplayFrame(displayBuffer.getBuffer(), true);
				// Each page's time comes from its content, not from the message's displayTime.
				f.setDisplayTime(displayBuffer.calculatePageTime(pages[index]));
			}

			// Post-increment advances to the following page for the next call.
			return displayFrames[index++];
		}

		@Override
		public void remove() {
		}
	}

	/** LongString has no bold part of the message, so we just return the message text. */
	public String getPrettyText() { return text; }



	/* BUILD INTO MULTI */

	/** a LongString has no multi-codes, so just add its upper-cased text */
	public MultiBuilder toMulti(MessageBoardDisplayInfo mbDisplayInfo) {
		// Text is sent upper-cased with no MULTI tags added.
		return new MultiBuilder().add(text.toUpperCase());
	}



	/* COMPARISONS */

	public int hashCode() {  return text.hashCode(); }  

	/**
	 * Only the text is compared; the font is ignored, which matches hashCode().
	 */
	public boolean equals(Object o){
		if (o instanceof LongString)
			return text.equals(((LongString)o).text);
		return false;
	}



	/* MAIN */

	/** Render a string to a slice of the display buffer for testing. */
	static public void main(String[] args) {
		JFrame frame = new JFrame();
		// A 48 by 27 panel, the same size later passed to frameIterator.
		BufferJPanel p = new BufferJPanel(48, 27);
		frame.setContentPane(p);
		frame.pack();
		frame.setVisible(true);

		LocalDisplayFontManager fm = new LocalDisplayFontManager("fonts/");
		DisplayBuffer buf = new DisplayBuffer(p, fm);

		LongString s = new LongString("Four score and seven years ago our forefathers came to the continent using exit 51 at mile 17 in order to establish a more perfect union.");

		for(Iterator<DisplayFrame> itr = s.frameIterator(48, 27, 0, buf, fm, null, 0); itr.hasNext();) {
			DisplayFrame f = itr.next();
			p.draw(f, 50);
			Utilities.sleep(f.displayTime);
		}
	}

	public MessageData replaceText(TextReplacer r) throws SensorValueInvalidException {
		String new_text = r.replace(text);
		if (new_text == null) throw new SensorValueInvalidException();
		// Identity check: a replacer that returns the same String instance means no change. An
		// equal but distinct string still produces a copy.
		if (new_text == text) return this;
		LongString ls = new LongString(this);
		ls.text = new_text;
		return ls;
	}

	protected boolean containsText() {
		// Only the empty string counts as having no text.
		return !"".equals(text);
	}


        @Override
        public void fillOutJsonMessagePage(JsonMessagePage page){
            page.type = Message.TYPE_LONG_STRING;
            page.text = text;
        }

}
