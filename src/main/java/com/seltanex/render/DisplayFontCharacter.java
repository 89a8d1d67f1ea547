package com.seltanex.render;

/** One glyph of a DisplayFont: a bitmap of width x height pixels plus the blank columns beside it. */
public class DisplayFontCharacter
{
	/** The Unicode code of this character. */
	public int code;
	public int width, height;
	/** Blank columns to the left and to the right of the glyph. */
	public int spacing_left, spacing_right;
	/** The glyph, [row][column]; true is a lit pixel. */
	public boolean[][] pixels;

	public DisplayFontCharacter()
	{
	}

	public DisplayFontCharacter( int code, int spacingLeft, int spacingRight, boolean[][] pixels )
	{
		this.code = code;
		this.spacing_left = spacingLeft;
		this.spacing_right = spacingRight;
		this.pixels = pixels;
		this.height = pixels.length;
		this.width = pixels.length > 0 ? pixels[0].length : 0;
	}

	/** Draws the lit pixels with their upper left corner at (x, y), clipped to the buffer. */
	public void draw( PictureElement[][] buffer, int x, int y, PictureElement color )
	{
		for ( int i = 0; i < height; i++ )
		{
			if ( y + i < 0 || y + i >= buffer.length )
			{
				continue;
			}
			PictureElement[] row = buffer[y + i];
			for ( int j = 0; j < width; j++ )
			{
				if ( pixels[i][j] && x + j >= 0 && x + j < row.length )
				{
					row[x + j] = color;
				}
			}
		}
	}

	public String toString()
	{
		return new String( Character.toChars( code ) );
	}
}
