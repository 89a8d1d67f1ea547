package com.seltanex.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * A line chart of one or more data sets over shared x labels. The y axis runs from the smallest
 * to the largest value of all sets; the first and last x labels are written under the axis.
 */
public class JChart extends JComponent
{
	private static final long serialVersionUID = 1L;
	protected final String title, yUnits, xLabel;
	protected final String[] names;
	protected final Color[] colors;
	protected final double[][] data;
	protected String[] xValues = new String[0];

	public JChart(String title, String yUnits, String xLabel, String[] names, Color[] colors)
	{
		this.title = title;
		this.yUnits = yUnits;
		this.xLabel = xLabel;
		this.names = names;
		this.colors = colors;
		this.data = new double[names.length][];
		setPreferredSize(new Dimension(480, 240));
	}

	public void setXValues(String[] values)
	{
		xValues = values;
	}

	public void setDataSet(int index, double[] values)
	{
		data[index] = values;
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		FontMetrics fm = g.getFontMetrics();
		int lh = fm.getHeight();
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		int n = 0;
		for (double[] d : data)
		{
			if (d == null) continue;
			n = Math.max(n, d.length);
			for (double v : d) { min = Math.min(min, v); max = Math.max(max, v); }
		}
		if (n == 0) { min = 0; max = 1; }
		if (max == min) max = min + 1;
		String top = String.format("%.1f", max), bottom = String.format("%.1f", min);
		int left = Math.max(fm.stringWidth(top), fm.stringWidth(bottom)) + 8;
		int y0 = lh + 4, y1 = getHeight() - 2 * lh - 4, x0 = left, x1 = getWidth() - 8;
		g.setColor(getForeground());
		if (title != null && !title.isEmpty()) g.drawString(title, (getWidth() - fm.stringWidth(title)) / 2, fm.getAscent());
		if (yUnits != null) g.drawString(yUnits, 2, fm.getAscent());
		g.drawLine(x0, y0, x0, y1);
		g.drawLine(x0, y1, x1, y1);
		g.drawString(top, 2, y0 + fm.getAscent() / 2);
		g.drawString(bottom, 2, y1);
		if (xValues.length > 0)
		{
			g.drawString(xValues[0], x0, y1 + lh);
			String last = xValues[xValues.length - 1];
			g.drawString(last, x1 - fm.stringWidth(last), y1 + 2 * lh);
		}
		if (xLabel != null) g.drawString(xLabel, (x0 + x1 - fm.stringWidth(xLabel)) / 2, y1 + lh);
		for (int s = 0; s < data.length; s++)
		{
			double[] d = data[s];
			if (d == null) continue;
			g.setColor(colors != null && s < colors.length ? colors[s] : getForeground());
			int px = 0, py = 0;
			for (int i = 0; i < d.length; i++)
			{
				int x = x0 + (n > 1 ? (int)((long)(x1 - x0) * i / (n - 1)) : 0);
				int y = y1 - (int)((y1 - y0) * (d[i] - min) / (max - min));
				if (i > 0) g.drawLine(px, py, x, y);
				else g.fillRect(x - 1, y - 1, 3, 3);
				px = x;
				py = y;
			}
		}
	}
}
