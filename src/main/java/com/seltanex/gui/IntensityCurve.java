package com.seltanex.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * Shows and edits a sign's intensity curve: one LED intensity (0-1023) per ambient light level,
 * from dark on the left to bright on the right. Clicking or dragging while enabled sets the point
 * under the mouse to the height of the mouse.
 */
public class IntensityCurve extends JComponent
{
	private static final long serialVersionUID = 1L;
	public static final int MAX = 1023;
	private int[] curve;

	public IntensityCurve(int[] curve)
	{
		this.curve = curve.clone();
		setPreferredSize(new Dimension(320, 200));
		MouseAdapter m = new MouseAdapter()
		{
			@Override public void mousePressed(MouseEvent e) { edit(e); }
			@Override public void mouseDragged(MouseEvent e) { edit(e); }
		};
		addMouseListener(m);
		addMouseMotionListener(m);
	}

	private void edit(MouseEvent e)
	{
		if (!isEnabled() || getWidth() <= 0 || getHeight() <= 1) return;
		int i = Math.min(curve.length - 1, Math.max(0, e.getX() * curve.length / getWidth()));
		curve[i] = Math.min(MAX, Math.max(0, (getHeight() - 1 - e.getY()) * MAX / (getHeight() - 1)));
		repaint();
	}

	public void setCurve(int[] c)
	{
		if (c == null) return;
		curve = c.clone();
		repaint();
	}

	public int[] getCurve()
	{
		return curve.clone();
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		int w = getWidth(), h = getHeight(), n = curve.length;
		g.setColor(isEnabled() ? Color.WHITE : Color.LIGHT_GRAY);
		g.fillRect(0, 0, w, h);
		g.setColor(isEnabled() ? new Color(0xE0, 0x90, 0x20) : Color.GRAY);
		for (int i = 0; i < n; i++)
		{
			int bh = curve[i] * (h - 1) / MAX;
			g.fillRect(i * w / n + 1, h - bh, Math.max(1, w / n - 2), bh);
		}
	}
}
