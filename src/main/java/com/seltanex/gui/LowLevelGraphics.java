package com.seltanex.gui;

import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.DebugGraphics;

/**
 * A Graphics that passes everything to the one it wraps (as DebugGraphics does with debugging
 * off) and adds the console's drawing primitives: a monochrome LED buffer and wrapped text.
 */
public class LowLevelGraphics extends DebugGraphics
{
	private final Graphics g;

	public LowLevelGraphics(Graphics g)
	{
		super(g);
		this.g = g;
	}

	@Override
	public Graphics create()
	{
		return new LowLevelGraphics(g.create());
	}

	@Override
	public Graphics create(int x, int y, int width, int height)
	{
		return new LowLevelGraphics(g.create(x, y, width, height));
	}

	/**
	 * Draws the lit pixels (values above 127) of buffer[row][column], at most w x h of them, in
	 * the current colour: each a pixelSize square, pixelOffset apart, pixelPadding in from (x, y).
	 */
	public void drawMonochromePixelImage(int x, int y, int[][] buffer, int w, int h, int pixelSize, int pixelOffset, int pixelPadding)
	{
		for (int i = 0; i < Math.min(h, buffer.length); i++)
		{
			int[] row = buffer[i];
			for (int j = 0; j < Math.min(w, row.length); j++)
			{
				if (row[j] > 127) g.fillRect(x + j * pixelOffset + pixelPadding, y + i * pixelOffset + pixelPadding, pixelSize, pixelSize);
			}
		}
	}

	/** Draws text with (x, y) as its upper left corner, wrapped at spaces and newlines to lines no wider than width. */
	public void drawMultiLineString(String text, int x, int y, int width)
	{
		FontMetrics fm = g.getFontMetrics();
		int baseline = y + fm.getAscent();
		for (String paragraph : text.split("\n"))
		{
			StringBuilder line = new StringBuilder();
			for (String word : paragraph.split(" "))
			{
				if (line.length() > 0 && fm.stringWidth(line + " " + word) > width)
				{
					g.drawString(line.toString(), x, baseline);
					baseline += fm.getHeight();
					line.setLength(0);
				}
				if (line.length() > 0) line.append(' ');
				line.append(word);
			}
			g.drawString(line.toString(), x, baseline);
			baseline += fm.getHeight();
		}
	}
}
