package com.seltanex.formats;

import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFont;
import com.seltanex.render.DisplayFontCharacter;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.MultiBuilder;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.MessageBoardDisplayInfo;
import com.seltanex.util.TextDoesNotFitOnDisplayException;
import com.seltanex.util.TextReplacer;

import dev.morphia.annotations.Embedded;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Base for the data embedded in a Message. write() must start with the matching Message.TYPE_
 * code, because Message(DataInput) dispatches on it.
 */
@Embedded
public abstract class MessageData {

	/* PUBLIC INTERFACE */

	abstract public void write(DataOutput out) throws IOException;

	abstract public void dispose();

	/**
	 * displayTime is in milliseconds, taken from Message.runningTime.
	 */
	abstract public Iterator<DisplayFrame> frameIterator(int width, int height, int displayTime, DisplayBuffer buffer, DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay);

	abstract public String getTitle();

	abstract public void invalidateDisplayCaches();

    abstract public String renderingProblem();

	// A line of text describing this message to a human
	abstract public String getPrettyText();

	abstract public MultiBuilder toMulti(MessageBoardDisplayInfo mbDisplayInfo) throws TextDoesNotFitOnDisplayException;

	/**
	 * Must return this when nothing changes, because callers test for a change by identity.
	 */
	abstract public MessageData replaceText(TextReplacer r) throws SensorValueInvalidException;



	/* FONT CONVERSION */

	/**
	 * Finds the NTCIP font that most closely matches the dimensions of a SOLARTech font.
	 * 
	 * @param mbDisplayInfo
	 * @param fontName
	 * @param text
	 * @return the "best" matched NTCIP font
	 */
	public int getClosestFontMatch(MessageBoardDisplayInfo mbDisplayInfo, String fontName, String text) {
		// Upper-casing must happen before the character codes are collected, so lookups use the
		// upper-case glyphs.
		text = text.toUpperCase(); //All letters in ntcip fonts are uppercase
		DisplayFont targetSolartechFont = mbDisplayInfo.getSolartechFont(fontName);
		DisplayFont[] availableNtcipFonts = mbDisplayInfo.getUnitDisplayFontManager().getFonts();
		Arrays.sort(availableNtcipFonts);//sort fonts
		ArrayList<DisplayFont> potentialMatches = new ArrayList<DisplayFont>();//all the fonts that contain the glyphs of the text and that are at most as large as the solartech font
		int[] charCodes = new int[text.length()];//character codes of the string
		for(int i = 0; i < text.length(); i++) {
			charCodes[i] = (int)text.charAt(i);
		}

		//find fonts that contain all needed chars
		for(int i = 0; i < availableNtcipFonts.length; i++){
			//compare on y-axis
			if(availableNtcipFonts[i].height > targetSolartechFont.height
					|| availableNtcipFonts[i].spacing_bottom > targetSolartechFont.spacing_bottom) //font must be at most as high and have at most the bottom spacing of the target font
				continue; //go to next font

			// A font is kept when every non-newline character has a glyph and at least one is no
			// wider and no further indented than in the target font. Empty or newline-only text
			// never qualifies.
			boolean containsAllChars = false;
			//compare on x-axis
			for(int j = 0; j < charCodes.length; j++) { //loop over all characters we need
				// 10 is '\n', which has no glyph to check.
				if(charCodes[j]!=10) {//do it only if character isnt a newline
					if(availableNtcipFonts[i].characters.get(charCodes[j]) == null){//if font doesnt contain char, break
						containsAllChars = false;
						break; 
					}
					if(availableNtcipFonts[i].characters.get(charCodes[j]).width > targetSolartechFont.characters.get(charCodes[j]).width //character has to be at most as wide as the char in the solartech font
							|| availableNtcipFonts[i].characters.get(charCodes[j]).spacing_left > targetSolartechFont.characters.get(charCodes[j]).spacing_left)  //character must be at most as far indented as in the solartech font
						continue; 			                    
					else {
						containsAllChars = true;
					}
				}
			}
			if(containsAllChars)
				potentialMatches.add(availableNtcipFonts[i]);
		}

		//Out of the fonts remaining, find the one that is the closest match
		HashMap<DisplayFont, Integer> fontsAndMatchCount = new HashMap<DisplayFont, Integer>();//maps potential fonts to the number of similarities that they have with the target font
		// Score example for "AB": 1 for equal bottom spacing, 1 for equal left spacing of 'A',
		// then up to 2 per character for equal width and height, so 6 at most.
		for(int i = 0; i < potentialMatches.size(); i++){ //iterate over all potential matches
			int matchCount = 0;
			if(potentialMatches.get(i).spacing_bottom == targetSolartechFont.spacing_bottom){ //if the bottom spacing of the font is the same
				matchCount++;
			}
			// A non-newline character exists here, since empty or newline-only text leaves no candidates.
			int first = 0;
			while(charCodes[first]==10) first++;
			if(potentialMatches.get(i).characters.get(charCodes[first]).spacing_left == targetSolartechFont.characters.get(charCodes[first]).spacing_left){ //if the left spacing of the first non-newline character is the same
				matchCount++;
			}
			for(int j = 0; j < charCodes.length; j++) {
				if(charCodes[j]!=10) {//if character isnt a newline
				
					DisplayFontCharacter solartechChar = targetSolartechFont.characters.get(charCodes[j]);
					DisplayFontCharacter ntcipChar = potentialMatches.get(i).characters.get(charCodes[j]);

					if(solartechChar.width == ntcipChar.width){ //if width same
						matchCount++; 
					}
					if(solartechChar.height == ntcipChar.height){ //if height same
						matchCount++;
					}

				}
			}
			fontsAndMatchCount.put(potentialMatches.get(i), matchCount);
		}

		DisplayFont max = null; //the closest fitting font
		int max_count = -1; //highest match count found
		for(DisplayFont f : potentialMatches) {
			Integer count = fontsAndMatchCount.get(f);
			// Strict > keeps the earliest font on ties; with scores 3, 5, 5 the second font wins.
			if(count > max_count) {
				max_count = count;
				max = f;
			}
		}
		if(max != null) return max.ntcipNumericID;
		// With no candidate, the fallback depends on DisplayFont's sort order.
		int defaultId = availableNtcipFonts[availableNtcipFonts.length-1].ntcipNumericID;
		return defaultId; //fall back to the last font in sorted order

	}



	/* MULTI FOR USER / DEBUGGING */

	/** Returns a String describing the MessageData in human readable form, like Multi but more verbose and without the newlines. */
	public String debugAsText(){
		// Subclasses may override this; by default it is toString().
		return toString();
	}



	/* REPLACE TEXT */

	/** Does the MessageData contain any text?
	   We use this to avoid needless message creation.
	*/
	abstract protected boolean containsText();

	
    abstract public void fillOutJsonMessagePage(JsonMessagePage page);
}
