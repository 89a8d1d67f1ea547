package com.seltanex.gui;

import java.awt.Dimension;

import javax.swing.Box;

/** A horizontal strut that, unlike Box.createHorizontalStrut, does not heighten its box. */
public class ThinHorizontalStrut extends Box.Filler
{
	private static final long serialVersionUID = 1L;

	public ThinHorizontalStrut(int width)
	{
		super(new Dimension(width, 0), new Dimension(width, 0), new Dimension(width, 0));
	}
}
