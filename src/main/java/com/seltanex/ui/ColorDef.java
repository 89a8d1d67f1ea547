package com.seltanex.ui;

import java.awt.Color;

/** The colours a SteelCheckBox can light in. */
public enum ColorDef
{
	RED(new Color(0xD0, 0x20, 0x20)), GREEN(new Color(0x20, 0xA0, 0x30)), BLUE(new Color(0x20, 0x60, 0xD0)),
	ORANGE(new Color(0xF0, 0x90, 0x20)), YELLOW(new Color(0xE0, 0xD0, 0x20)), GRAY(Color.GRAY);

	public final Color color;

	ColorDef(Color color)
	{
		this.color = color;
	}
}
