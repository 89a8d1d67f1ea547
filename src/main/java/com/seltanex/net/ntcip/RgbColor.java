package com.seltanex.net.ntcip;

/** A color as NTCIP carries it: red, green and blue, 0 to 255 each. */
public class RgbColor {
	public int red;
	public int green;
	public int blue;
	
	public RgbColor(int red, int green, int blue)
	{
		this.red = red;
		this.green = green;
		this.blue = blue;
	}
}
