package com.seltanex.formats;

import com.seltanex.info.Log;
import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFont;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.MultiBuilder;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.MessageBoardDisplayInfo;
import com.seltanex.util.TextReplacer;

import dev.morphia.annotations.Embedded;
import dev.morphia.annotations.NotSaved;
import dev.morphia.annotations.Transient;

import java.awt.Rectangle;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/**
 * A simple message body that contains a single string and a count of its
 * lines. Really pretty trivial.
 */
@Embedded
public class SfmString extends MessageData
{
  private static final String LOG_ID = "SFM_STRING";

  protected int    lineCount;
  protected String text;

  public SfmString()
  {
  }

  public SfmString(DataInput in) throws IOException
  {
    lineCount = in.readUnsignedByte();
    text = in.readUTF();
  }

  public SfmString(int lines, String s)
  {
    lineCount = lines < 255 ? lines : 255;
    text = s;
  }


  public SfmString(SfmString ss)
  {
    lineCount = ss.lineCount;
    text = ss.text;
  }

  public SfmString(JsonMessagePage page)
  {
    JsonMessagePageSfm2Data sfm = page.sfmData;
    lineCount = sfm.lines.size();

    StringBuilder sb = new StringBuilder();
    
    for (int i=0; i < lineCount; i++) {
      if (i < sfm.fonts.size())
        sb.append(calculateFontDesignator(sfm.fonts.get(i)));
      if (sfm.effects != null && i < sfm.effects.size()) {
        JsonMessagePageSfm2Data.MessagePageLineEffect effect = sfm.effects.get(i);
        if (effect.graphic >= 0) {
          sb.append('\u000b').append(String.format("%02d", effect.graphic));
        }
        if (effect.flash) {
          sb.append('\f').append(Math.max(0, effect.flashOnDeciseconds - 1)).append(Math.max(0,  effect.flashOffDeciseconds - 1));
        }
      }

      String text = sfm.lines.get(i);
      if (text != null && text.length() > 0)
        sb.append(text);
      sb.append('\n');
    }

    this.text = sb.toString();
  }

  public static int calculateLineCount(int boardHeight, DisplayFont font)
  {
    int vspacing = Math.max(font.spacing_top, font.spacing_bottom);
    return (boardHeight+vspacing)/(font.height+vspacing);
  }

  public static String calculateFontDesignator(DisplayFont f)
  {
    return calculateFontDesignator(f.name);
  }

  public static String calculateFontDesignator(String name)
  {
    if ("20pxRoadSafety".equals(name)) return "\u0001";
    if ("11pxRoadSafety".equals(name)) return "\u0002";
    if ("7pxRoadSafety-normal".equals(name)) return "\u0003";
    if ("7pxRoadSafety-bold".equals(name)) return "\u0004";
    if ("7pxRoadSafety-narrow".equals(name)) return "\u0005";
    if ("7pxRoadSafety-condensed".equals(name)) return "\u0006";
    if ("5pxRoadSafety".equals(name)) return "\u0007";
    
    int len = name.length();
    StringBuffer b = new StringBuffer(3+len);
    // Character 8 means the font designator is made up of an
    // 2 digit integer and a string.
    b.append('\010');
    if (len > 9) b.append(len);
    else b.append("0").append(len);
    b.append(name);
    return b.toString();
  }

  public String getFirstFont()
  {
    if (text.length() < 1)
      return "7pxRoadSafety-normal";
    char first = text.charAt(0);
    if (first > '\u0008')
      return "7pxRoadSafety-normal";

    switch (first) {
    case 0x01: return "20pxRoadSafety";
    case 0x02: return "11pxRoadSafety";
    case 0x03: return "7pxRoadSafety-normal";
    case 0x04: return "7pxRoadSafety-bold";
    case 0x05: return "7pxRoadSafety-narrow";
    case 0x06: return "7pxRoadSafety-condensed";
    case 0x07: return "5pxRoadSafety";
    case 0x08: 
      try {
        int count = Integer.parseInt(text.substring(1, 3));
        return text.substring(3, count + 3);
      } catch (NumberFormatException ex) {
        ex.printStackTrace();
      }
    default:
      return "7pxRoadSafety-normal";
    }
  }

  public String calculateFontName(int designator)
  {
    switch(designator) {
    case 0x01: return "20pxRoadSafety";
    case 0x02: return "11pxRoadSafety";
    case 0x03: return "7pxRoadSafety-normal";
    case 0x04: return "7pxRoadSafety-bold";
    case 0x05: return "7pxRoadSafety-narrow";
    case 0x06: return "7pxRoadSafety-condensed";
    case 0x07: return "5pxRoadSafety";
    }
    return null;
  }

  public String getBody()
  {
    if (text.length() < 1) return "";

    char first;
    if ((first = text.charAt(0)) > '\u0008')
      return text;
    
    if (first < '\u0008')
      return text.substring(1);

    if (first == '\u0008')
      try {
        int count = Integer.parseInt(text.substring(1, 3));
        return text.substring(count + 3);
      } catch (NumberFormatException ex) {
        ex.printStackTrace();
      }
    
    Log.error(LOG_ID, "SfmString.getBody(): we can't get the body");
    return "";
  }

  public void write(DataOutput out) throws IOException
  {
    out.writeByte(5);
    out.writeByte(lineCount);
    out.writeUTF(text);
  }
  
  public LineEffects getLineEffects()
  {
    boolean[] flash = new boolean[lineCount];
    for (int i=0; i < lineCount; i++)
      flash[i] = false;
    int[] graphics = new int[lineCount];
    for (int i=0; i < graphics.length; i++)
      graphics[i] = -1;
    return new LineEffects(flash, graphics);
  }

  public final int getLineCount()
  {
    return lineCount;
  }

  public final String getText()
  {
    return text;
  }

  public final String toString()
  {
    return text;
  }

  public final String getTitle()
  {
    return text;
  }

  protected static String[] splitIntoLines(String text)
  {
    int text_length = text.length();
    int pos;
    int line_count = 0;

    for (pos = 0; pos < text_length; pos++) {
      if ((pos = text.indexOf('\n', pos)) == -1)
        break;
      else
        line_count++;
    }

    String[] lines = new String[line_count];
    pos = 0;
    for (int i = 0; i < line_count; i++) {
      int nlpos = text.indexOf('\n', pos);
      if (nlpos == pos)
        lines[i] = "";
      else
        lines[i] = text.substring(pos, nlpos);
      pos = nlpos + 1;
    }
    return lines;
  }

  @Override
  public void dispose()
  {
    displayFrame = null;
    frameIterator = null;
  }

  @Override
  public String renderingProblem()
  {
    return null;
  }

  @Override
  public void invalidateDisplayCaches()
  {
    frameIterator = null;
  }

  @Transient
  FrameIterator frameIterator = null;

  public Iterator<DisplayFrame> frameIterator(int width, int height, int displayTime, DisplayBuffer buffer,
      DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay)
  {
    if (frameIterator == null)
      frameIterator = new FrameIterator(width, height, displayTime, buffer, fontManager, env, drawDelay);
    else
      frameIterator.reset();
    return frameIterator;
  }

  @Transient
  DisplayFrame displayFrame = null;

  @NotSaved
  private final class FrameIterator implements Iterator<DisplayFrame>
  {
    boolean ready;

    FrameIterator(int width, int height, int displayTime, DisplayBuffer displayBuffer,
        DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay)
    {
      Rectangle[][] cc = env.getCharacterCells();

      if (cc == null || cc.length == 0 || cc[0].length == 0)
      {
        displayBuffer.drawFormattedText(lineCount, text);
      }
      else
      {
        displayBuffer.drawFormattedText(lineCount, text, cc);
      }

      displayFrame = new DisplayFrame(displayBuffer.getBuffer(), true);
      displayFrame.setDisplayTime(displayTime);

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
    if (o == this) return true;
    if (! (o instanceof SfmString)) return false;
    if (o instanceof Sfm2String) return false;
    SfmString s = (SfmString) o;
    return lineCount == s.lineCount &&
      text.equals(s.text);
  }

  public int hashCode()
  {
    return (lineCount ^ text.hashCode());
  }

  public String getPrettyText()
  {
    String txt = stripDesignators(getBody());
    
    return txt.trim().replaceAll("\n", " / ");
  }

  public MultiBuilder toMulti(MessageBoardDisplayInfo mbDisplayInfo)
  {
    String text = stripDesignators(getBody()).toUpperCase();

    MultiBuilder mb = new MultiBuilder();
    StringBuilder sb = new StringBuilder();
    // string builder to prefix the proper string to the multi
    Set<String> supportedMultiTags = mbDisplayInfo.getSupportedMultiTags();
    // if the list is not empty, we have a list of supported tag strings
    if ((supportedMultiTags == null || supportedMultiTags.size() == 0) || supportedMultiTags.contains("jl"))
    {
      sb.append("[jl3]");
    }
    else
    {
      Log.info(LOG_ID, "Multitag [jl] not supported");
    }

    if ((supportedMultiTags == null || supportedMultiTags.size() == 0) || supportedMultiTags.contains("fo"))
    {
      sb.append("[fo" + getClosestFontMatch(mbDisplayInfo, getFirstFont(), text) + "]");
    }
    else
    {
      Log.info(LOG_ID, "Multitag [fo] not supported");
    }

    String s = text.replaceAll("\n", "[nl]");

    // drop a trailing [nl] so it doesn't add an extra line
    if (s.endsWith("[nl]"))
      s = s.substring(0, s.length() - 4);

    sb.append(s);

    return mb.add(sb.toString());
  }

  private static String stripDesignators(String body)
  {
    StringBuilder sb = new StringBuilder(body.length());
    int len = body.length();
    for (int i=0; i < len; i++) {
      char c = body.charAt(i);
      if (c == '\n' || c > 0x0f) { sb.append(c); continue; }
      if (c == 0x08 && i + 2 < len) {
        try {
          i += 2 + Integer.parseInt(body.substring(i + 1, i + 3));
        } catch (NumberFormatException ex) {
          ex.printStackTrace();
        }
      } else if (c == 0x0b || c == 0x0c) {
        i += 2;
      }
    }
    return sb.toString();
  }

  public MessageData replaceText(TextReplacer r) throws SensorValueInvalidException
  {
    String new_text = r.replace(text);

    if (new_text == null)
      throw new SensorValueInvalidException();

    if (new_text == text)
      return this;
    else {
      SfmString sfm = new SfmString(this);
      sfm.text = new_text;
      return sfm;
    }
  }

  public String debugAsText()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("{").append(getFirstFont()).append(": ");
    for (int i=0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '\n') { sb.append("\\n "); continue; }
      if (c >= '0' && c <= 'z')
        sb.append(c);
      else {
        sb.append(String.format("%%%02x", (int)c));
      }
    }
    sb.append("}");
    return sb.toString();
  }

  @Override
  protected boolean containsText()
  {
    return ! "".equals(text);
  }

  @Override
  public void fillOutJsonMessagePage(JsonMessagePage page)
  {
    page.type = 5;
    page.sfmData = new JsonMessagePageSfm2Data();
    
    page.sfmData.fonts = new ArrayList<>();
    int line_count = getLineCount();
    String first_font = getFirstFont();
    for (int i=0; i < line_count; i++) {
      page.sfmData.fonts.add(first_font);
    }

    ArrayList<String> lines = new ArrayList<>(line_count);
    page.sfmData.lines = lines;

    ArrayList<JsonMessagePageSfm2Data.MessagePageLineEffect> effects = new ArrayList<>(line_count);
    page.sfmData.effects = effects;

    int line_index = 0;

    StringBuilder line = new StringBuilder();
    JsonMessagePageSfm2Data.MessagePageLineEffect effect = new JsonMessagePageSfm2Data.MessagePageLineEffect();

    String body = getBody();
    int len = body.length();
    for (int i=0; i < len; i++) {
      char c = body.charAt(i);
      if (c == '\n') {
        page.sfmData.lines.add(line.toString());
        page.sfmData.effects.add(effect);

        line = new StringBuilder();
        effect = new JsonMessagePageSfm2Data.MessagePageLineEffect();
        line_index++;
        continue;
      }

      if (c > 0x0f) { line.append(c); continue; }

      if (c < 0x08) {
        page.sfmData.fonts.set(line_index, calculateFontName(c));
      } else if (c == 0x08) {
        int font_len = 0;
        font_len += 10 * (body.charAt(i + 1) - '0');
        font_len += body.charAt(i + 2) - '0';
        i += 2;
        StringBuilder sb = new StringBuilder();
        for (int j=0; j < font_len; j++) {
          sb.append(body.charAt(i + 1 + j));
        }
        page.sfmData.fonts.set(line_index, sb.toString());
        i += font_len;
      } else if (c == 0x0b) { // Graphic
        int id = 0;
        id += 10 * (body.charAt(i + 1) - '0');
        id += body.charAt(i + 2) - '0';
        i += 2;
        effect.graphic = id;
      } else if (c == 0x0c) { // Flash
        effect.flash = true;
        effect.flashOnDeciseconds = body.charAt(i + 1) - '0' + 1;
        effect.flashOffDeciseconds = body.charAt(i + 2) - '0' + 1;
        i += 2;
      }
    }
  }
}
