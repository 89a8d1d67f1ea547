package com.seltanex.ui;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JCheckBox;

/** A check box that, when coloured, shows a lamp of its selected colour while it is selected. */
public class SteelCheckBox extends JCheckBox
{
	private static final long serialVersionUID = 1L;
	private boolean colored = false;
	private ColorDef selectedColor = ColorDef.GREEN;

	public SteelCheckBox(String text)
	{
		super(text);
		setIconTextGap(getIconTextGap() + 14);
	}

	public void setColored(boolean colored)
	{
		this.colored = colored;
		repaint();
	}

	public void setSelectedColor(ColorDef c)
	{
		selectedColor = c;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		if (!colored) return;
		int d = Math.min(10, getHeight() - 4);
		int x = getInsets().left + 18, y = (getHeight() - d) / 2;
		g.setColor(isSelected() ? selectedColor.color : Color.LIGHT_GRAY);
		g.fillOval(x, y, d, d);
		g.setColor(Color.DARK_GRAY);
		g.drawOval(x, y, d, d);
	}
}
