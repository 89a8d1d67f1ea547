/*
 * Holds one plain string as a message body, serialized as a type byte 0 followed by the UTF text,
 * and shows it either as a single cached display frame or as a MULTI string. frameIterator creates
 * a FrameIterator lazily, and that constructor draws into the caller's DisplayBuffer only while
 * displayFrame is null, so the drawn frame is reused until dispose or invalidateDisplayCaches
 * clears both fields. toMulti lays each page out on a NullDisplayPanel-backed DisplayBuffer to
 * learn the line breaks and font, then adds only the tags the board supports.
 */
package com.seltanex.formats;

import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.MultiBuilder;
import com.seltanex.render.NullDisplayPanel;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.MessageBoardDisplayInfo;
import com.seltanex.util.TextDoesNotFitOnDisplayException;
import com.seltanex.util.TextReplacer;

import dev.morphia.annotations.Embedded;
import dev.morphia.annotations.NotSaved;
import dev.morphia.annotations.Transient;

import java.awt.Rectangle;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

/**
 * A string that doesn't scroll nor have any complex CRS instructions.  It might
 * span multiple lines but it doesn't do more than that.  Its canvas is the
 * entire area of the board it's pushed to.
 */
@Embedded
public class StaticString extends MessageData
{
  private String text;

  public StaticString()
  {
  }

  /**
   * Reads only the UTF string, so a caller reading the output of write() must consume the leading
   * type byte first.
   */
  public StaticString( DataInput in ) throws IOException
  {
    text = in.readUTF();
  }

  public StaticString( String s )
  {
    text = s;
  }

  public StaticString( StaticString s )
  {
    this.text = s.text;
  }

  public StaticString(JsonMessagePage page)
  {
    this.text = page.text;
  }

  public void write(DataOutput out) throws IOException
  {
    // Type tag 0 matches the page.type value set in fillOutJsonMessagePage.
    out.writeByte(0);
    out.writeUTF(text);
  }

  public final String getText() {  return text;  }

  public final String toString() {  return text;  }

  public final String getTitle()  {  return text;  }

  public void dispose()
  {
    frameIterator = null;
    displayFrame = null;
  }
  
  public String renderingProblem()
  {
    return null;
  }

  @Transient
  FrameIterator frameIterator = null;

  /**
   * Later calls reuse the cached iterator and only reset it, so new arguments take effect only
   * after dispose or invalidateDisplayCaches clears the cache.
   */
  public final Iterator<DisplayFrame> frameIterator(int width,
      int height, int displayTime, DisplayBuffer buffer,
      DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay)
  {
    if (frameIterator == null)
      frameIterator = new FrameIterator(width, height, buffer, displayTime, env);
    else
      frameIterator.reset();

    return frameIterator;
  }
  
  public void invalidateDisplayCaches()
  {
    // displayFrame must be cleared too, because the FrameIterator constructor redraws only when
    // displayFrame is null.
    frameIterator = null;
    displayFrame = null;
  }

  @Transient
  DisplayFrame displayFrame = null;

  @NotSaved
  private final class FrameIterator implements Iterator<DisplayFrame>
  {
    boolean ready;

    FrameIterator(int width, int height, DisplayBuffer displayBuffer, int displayTime, OperatingEnvironment env)
    {
      // If a frame is already cached, nothing is drawn and the buffer argument is left untouched.
      if (displayFrame == null)
      {
        displayBuffer.drawAutomaticText(text, env.getCharacterCells());

        displayFrame = new DisplayFrame(displayBuffer.getBuffer(), true);

        displayFrame.setDisplayTime(displayTime);
      }

      ready = true;
    }

    public void reset()
    {
      ready = true;
    }

    public boolean hasNext()
    {
      return ready;
    }

    public DisplayFrame next()
    {
      // Each pass yields one frame: clearing ready makes hasNext false until reset is called.
      ready = false;
      return displayFrame;
    }

    public void remove()
    {
      // no op
    }
  }

  public boolean equals(Object o)
  {
    if( o == null )  return false;
    if( this == o )  return true;
    if( !(o instanceof StaticString) )  return false;
    return text.equals(((StaticString) o).text);
  }

  public int hashCode()
  {
    return text.hashCode();
  }

  public String getPrettyText()
  {
    return text;
  }

  private final boolean message_debug = false;

  public MultiBuilder toMulti(MessageBoardDisplayInfo mbDisplayInfo) throws TextDoesNotFitOnDisplayException
  {
    String text = this.text.toUpperCase();
    MultiBuilder mb = new MultiBuilder();
    StringBuilder addToMulti = new StringBuilder();
    

    // Throughout, a null or empty tag set counts as all tags supported, so each tag is added when
    // the set is empty or names it.
    Set<String> supportedMultiTags = mbDisplayInfo.getSupportedMultiTags();

    if (text.length() > 0)
    {
      // if there is any real text, set the line justification
      if ((supportedMultiTags == null || supportedMultiTags.size() == 0) || supportedMultiTags.contains("jl"))
      {
        addToMulti.append("[jl3]");
      }

      // here, we are going to try to fit the message on the sign
      NullDisplayPanel panel = new NullDisplayPanel(mbDisplayInfo.getSignPanelDescription(0).boardWidth, mbDisplayInfo.getSignPanelDescription(0).boardHeight);
      DisplayBuffer db = new DisplayBuffer(panel, mbDisplayInfo.getUnitDisplayFontManager());

      // split the text up by pages, if any exist
      String[] pages = text.split("\\s+\\|\\s+");

      // go through each page
      for (int page = 0; page < pages.length; page++)
      {
        // strip out any extra slashes (indicating automatic new line) since
        // we have control over new lines in multi already
        String current_page = pages[page].trim().replaceAll("\\s+\\/\\s+", " ");

        // we add this in order to get the layout information from the buffer
        // (specifically, x's and y's, fonts, etc)
        DisplayBuffer.LayoutInformation li = new DisplayBuffer.LayoutInformation(current_page);

        // With no character cells, the layout fills li with a y coordinate for each code and the
        // chosen font; false means no layout fits the board.
        if (!db.drawAutomaticText(current_page, (Rectangle[][]) null, li))
        {
          // if we didn't get text back, then the message won't fit on a sign
          String msg = "This message will not fit on the selected sign.";
          throw new TextDoesNotFitOnDisplayException(msg);
        }

        // if its not the first page, clear the screen with a "new page" tag
        if (page != 0 && ((supportedMultiTags == null || supportedMultiTags.size() == 0) || supportedMultiTags.contains("np")))
        {
          addToMulti.append("[np]");
        }


        // add the font tag to the beginning of the page
        if ((supportedMultiTags == null || supportedMultiTags.size() == 0) || supportedMultiTags.contains("fo"))
        {
          addToMulti.append("[fo" + li.font.ntcipNumericID + "]");
        }


        // Go through each line of the layout and add new-line tags where
        // there are line breaks
        int[] yCoords = li.y;
        StringBuilder chars = new StringBuilder();
        int lineBreak = 0;
        // Line breaks are found where consecutive y values differ. For example, with y = {0,0,8,8}
        // the change at i=1 emits the text from code 0 up to code 2 plus [nl] and sets lineBreak
        // to 2, and the final append then takes the rest of the page.
        for (int i = 0; i < yCoords.length - 1; i++)
        {
          if (yCoords[i] != yCoords[i + 1])
          {
            String temp = current_page.substring(li.codeToCharPosition(lineBreak), li.codeToCharPosition(i + 1)) + "[nl]";
            chars.append(temp);
            lineBreak = i + 1;
          }
        }

        // at the end, just grab the last line's characters
        chars.append(current_page.substring(li.codeToCharPosition(lineBreak), current_page.length()));

        // take out spaces before [nl]'s and after [nl]'s
        String s = chars.toString().replaceAll("\\s+\\[nl\\]", "[nl]").replaceAll("\\[nl\\]\\s+", "[nl]");

        addToMulti.append(s);
      }
      
      mb.add(addToMulti.toString());

      return mb;
    }
    else
    {
      // Empty text yields an empty MULTI string with no tags.
      return mb.add("");
    }
  }
  
  public MessageData replaceText(TextReplacer r) throws SensorValueInvalidException 
  {
    // A null result from the replacer is turned into SensorValueInvalidException. The check below
    // uses identity, so an unchanged result returns this without copying.
    String new_text = r.replace(text);

    if (new_text == null)
      throw new SensorValueInvalidException();

    if (new_text == text)
      return this;
    else {
      StaticString ss = new StaticString(this);
      ss.text = new_text;
      return ss;
    }
  }

  protected boolean containsText()
  {
    return ! "".equals(text);
  }
  public void fillOutJsonMessagePage(JsonMessagePage page)
  {
    // This is the inverse of the JsonMessagePage constructor, which reads back only page.text.
    page.type = 0;
    page.text = this.text;
  }
}
