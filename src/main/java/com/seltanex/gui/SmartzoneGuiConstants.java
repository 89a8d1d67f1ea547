package com.seltanex.gui;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JButton;

/**
 * Font sizes and colours shared by the SmartZone windows, and the three kinds of buttons they use:
 * normal, negative (delete, cancel) and positive (create, save), each made as (label, font size).
 */
public class SmartzoneGuiConstants
{
	public static final int buttonSmall = 11;
	public static final int buttonMedium = 13;
	public static final int buttonLarge = 16;

	public static final Color clean = Color.WHITE;
	public static final Color negative_red = new Color(0xC6, 0x28, 0x28);
	public static final Color positive_green = new Color(0x2E, 0x7D, 0x32);
	public static final Color vermillion = new Color(0xE3, 0x42, 0x34);

	public static class JButtonNormal extends JButton
	{
		private static final long serialVersionUID = 1L;

		public JButtonNormal(String label, int size)
		{
			super(label);
			setFont(getFont().deriveFont(Font.BOLD, size));
		}
	}

	public static class JButtonNegativeAction extends JButtonNormal
	{
		private static final long serialVersionUID = 1L;

		public JButtonNegativeAction(String label, int size)
		{
			super(label, size);
			setForeground(negative_red);
		}
	}

	public static class JButtonPositiveAction extends JButtonNormal
	{
		private static final long serialVersionUID = 1L;

		public JButtonPositiveAction(String label, int size)
		{
			super(label, size);
			setForeground(positive_green);
		}
	}
}
