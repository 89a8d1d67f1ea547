package com.seltanex.gui;

import java.awt.Dimension;

import javax.swing.Box;

/** A vertical strut that, unlike Box.createVerticalStrut, does not widen its box. */
public class ThinVerticalStrut extends Box.Filler
{
	private static final long serialVersionUID = 1L;

	public ThinVerticalStrut(int height)
	{
		super(new Dimension(0, height), new Dimension(0, height), new Dimension(0, height));
	}
}
