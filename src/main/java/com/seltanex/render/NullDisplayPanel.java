package com.seltanex.render;

/** A panel that shows nothing: it gives a DisplayBuffer its size when only the pixels are wanted. */
public class NullDisplayPanel implements BoardDisplayPanel
{
	private final int width, height;

	public NullDisplayPanel( int width, int height )
	{
		this.width = width;
		this.height = height;
	}

	public int getDrawTime()
	{
		return (width*height)>>10;
	}

	public void draw( int[][] buf, int intensity )
	{
	}

	public void draw( DisplayFrame frame, int intensity )
	{
	}

	public void setLedColor( int red, int green, int blue )
	{
	}

	public int boardWidth()
	{
		return width;
	}

	public int boardHeight()
	{
		return height;
	}

	public void selectPanel( boolean select )
	{
	}
}
