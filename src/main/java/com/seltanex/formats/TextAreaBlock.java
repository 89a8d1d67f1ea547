/*
 * Describes a rectangular board area by its corner coordinates and keeps an int pixel buffer of
 * height rows by width columns, allocated at construction. As a BoardDisplayPanel, draw copies the
 * top-left width-by-height region of the given array into that buffer, and getRepresentation
 * returns it. Only the four corners are serialized, and compareTo orders blocks top to bottom,
 * then left to right.
 */
package com.seltanex.formats;

import com.seltanex.render.BoardDisplayPanel;
import com.seltanex.render.DisplayFrame;

import dev.morphia.annotations.Embedded;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A rectangular text area on a board, with its own pixel buffer.
 */
@Embedded
public final class TextAreaBlock extends Object implements BoardDisplayPanel, java.lang.Comparable<TextAreaBlock>
{
  public int upperLeftX;
  public int upperLeftY;
  public int lowerRightX;
  public int lowerRightY;

  public static final TextAreaBlock[] NULL_ARRAY = new TextAreaBlock[0];
  
  int width, height;
  String text;
  int[][] buffer;

  public TextAreaBlock()
  {
    super();
  }

  public TextAreaBlock(DataInput s) throws IOException
  {
    upperLeftX = s.readUnsignedShort();
    upperLeftY = s.readUnsignedShort();
    lowerRightX = s.readUnsignedShort();
    lowerRightY = s.readUnsignedShort();
 
    // Only this stream constructor rejects inverted bounds; the other constructors take the
    // corners as given.
    if (lowerRightX < upperLeftX || lowerRightY < upperLeftY)
      throw new IOException("Invalid text area bounds: (" + upperLeftX + "," + upperLeftY + ")-("
          + lowerRightX + "," + lowerRightY + ")");

    // The lower-right corner is exclusive, so (0,0)-(10,4) gives a buffer of 4 rows of 10 pixels.
    width = lowerRightX - upperLeftX;
    height = lowerRightY - upperLeftY;
    
    buffer = new int[height][];
    
    for(int i = 0; i < height; i++)
      buffer[i] = new int[width];
  }

  public TextAreaBlock(int x1, int y1, int x2, int y2)
  {
    super();

    upperLeftX = x1;
    upperLeftY = y1;
    lowerRightX = x2;
    lowerRightY = y2;

    width = x2 - x1;
    height = y2 - y1;
    
    buffer = new int[height][];
    
    for(int i = 0; i < height; i++)
      buffer[i] = new int[width];
  }

  public TextAreaBlock(int x1, int y1, int x2, int y2, String s)
  {
    super();

    upperLeftX = x1;
    upperLeftY = y1;
    lowerRightX = x2;
    lowerRightY = y2;
    
    text = s;

    width = x2 - x1;
    height = y2 - y1;
    
    buffer = new int[height][];
    
    for(int i = 0; i < height; i++)
      buffer[i] = new int[width];
  }

  public TextAreaBlock(JsonMessagePageImage.JsonTextArea a)
  {
    text = a.text;
    upperLeftX = a.topLeftX;
    upperLeftY = a.topLeftY;
    // The lower-right corner is derived from the size, so boardWidth and boardHeight equal a.width
    // and a.height.
    lowerRightX = a.topLeftX + a.width;
    lowerRightY = a.topLeftY + a.height;

    width = a.width;
    height = a.height;

    buffer = new int[height][];

    for (int i = 0; i < height; i++)
      buffer[i] = new int[width];
  }

  /**
   * Draw time is the pixel count divided by 1024 with a shift; for example, 96 by 32 pixels gives
   * 3072 >> 10 = 3.
   */
  public int getDrawTime() {  return (width * height)>> 10;  }

  public void setString(String s) {  text = s;  }

  public String getString() {  return text;  }

  public int[][] getRepresentation() {  return buffer;  }

  /**
   * The text is not written, so a block read back from the stream has null text.
   */
  public void write(DataOutput out) throws IOException
  {
    out.writeShort(upperLeftX);
    out.writeShort(upperLeftY);
    out.writeShort(lowerRightX);
    out.writeShort(lowerRightY);
  }

  /**
   * intensity is unused. buf must have at least height rows of width entries, and its origin maps
   * to the block's own top-left pixel.
   */
  public void draw(int[][] buf, int intensity)
  {
    for(int i = 0; i < height; i++)
      for(int j = 0; j < width; j++)
        buffer[i][j] = buf[i][j];
  }

  public void draw(DisplayFrame frame, int intensity)
  {
    // The value 128 has no effect because the array overload ignores intensity.
    draw(frame.toIntensityArray(), 128);
  }

  public void setLedColor(int red, int green, int blue)
  {
    // no-op
  }

  public int boardWidth()
  {
    return lowerRightX - upperLeftX;
  }

  public int boardHeight()
  {
    return lowerRightY - upperLeftY;
  }

  public void selectPanel(boolean select)
  {
    // no-op: text areas have no panel selection
  }

  public int compareTo(TextAreaBlock a)
  {
    // Stream-read coordinates are unsigned shorts (0 to 65535), so these subtractions cannot
    // overflow.
    if(upperLeftY - a.upperLeftY != 0)
      return upperLeftY - a.upperLeftY;

    return upperLeftX - a.upperLeftX;
  }
}
