package com.seltanex.gui;

import java.awt.Dimension;
import java.awt.Graphics;

/**
 * A small line of one data set, scaled to fill the component, without axes or labels: the trend
 * next to a sensor's name. The x values only label the ends in the tooltip.
 */
public class SimpleGraph extends JChart
{
	private static final long serialVersionUID = 1L;

	public SimpleGraph(String xLabel, String yUnits)
	{
		super("", yUnits, xLabel, new String[] {yUnits}, null);
		setPreferredSize(new Dimension(300, 30));
	}

	public void setData(double[] values)
	{
		setDataSet(0, values);
		if (xValues.length > 0) setToolTipText(xValues[xValues.length - 1] + " - " + xValues[0]);
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		double[] d = data[0];
		if (d == null || d.length == 0) return;
		double min = d[0], max = d[0];
		for (double v : d) { min = Math.min(min, v); max = Math.max(max, v); }
		if (max == min) max = min + 1;
		int w = getWidth() - 1, h = getHeight() - 1;
		g.setColor(getForeground());
		for (int i = 1; i < d.length; i++)
		{
			g.drawLine((i - 1) * w / Math.max(1, d.length - 1), h - (int)(h * (d[i - 1] - min) / (max - min)),
				i * w / (d.length - 1), h - (int)(h * (d[i] - min) / (max - min)));
		}
	}
}
