package com.seltanex.commandcenter;

import com.seltanex.gui.TR;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Shows the unit's pixel failure history (pfd_history.dat: a line per failure report, whose last
 * two numbers are the pixel's x and y) on a picture of the sign: module outlines, and each failed
 * pixel the redder the more often it was reported.
 */
public class PixelFailureVisualizer
{
	static final int CELL = 8;
	private static final Pattern NUMBER = Pattern.compile("-?\\d+");

	final int boardWidth, boardHeight, moduleWidth, moduleHeight;
	final int[][] failures;
	final JFrame parent;
	int most;
	public boolean isEmpty = true;

	public PixelFailureVisualizer(JFrame parent, int boardWidth, int boardHeight, int moduleWidth, int moduleHeight, byte[] data)
	{
		this.parent = parent;
		this.boardWidth = boardWidth;
		this.boardHeight = boardHeight;
		this.moduleWidth = Math.max(1, moduleWidth);
		this.moduleHeight = Math.max(1, moduleHeight);
		failures = new int[Math.max(0, boardHeight)][Math.max(0, boardWidth)];
		for (String line : new String(data == null ? new byte[0] : data, StandardCharsets.UTF_8).split("\n"))
		{
			Matcher m = NUMBER.matcher(line);
			int x = -1, y = -1;
			while (m.find())
			{
				x = y;
				y = Integer.parseInt(m.group());
			}
			if (x >= 0 && y >= 0 && x < boardWidth && y < boardHeight)
			{
				most = Math.max(most, ++failures[y][x]);
				isEmpty = false;
			}
		}
	}

	public void show(CmsUnitManagementPane pane)
	{
		JDialog dialog = new JDialog(parent, TR.get("Pixel Failure History of") + " " + pane.unitName, false);
		JPanel picture = new JPanel() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics g)
			{
				super.paintComponent(g);
				for (int y = 0; y < boardHeight; y++)
				{
					for (int x = 0; x < boardWidth; x++)
					{
						int n = failures[y][x];
						g.setColor(n == 0 ? Color.DARK_GRAY : new Color(128 + 127 * n / most, 0, 0));
						g.fillOval(x * CELL + 1, y * CELL + 1, CELL - 2, CELL - 2);
					}
				}
				g.setColor(Color.YELLOW);
				for (int x = 0; x <= boardWidth; x += moduleWidth)
					g.drawLine(x * CELL, 0, x * CELL, boardHeight * CELL);
				for (int y = 0; y <= boardHeight; y += moduleHeight)
					g.drawLine(0, y * CELL, boardWidth * CELL, y * CELL);
			}
		};
		picture.setBackground(Color.BLACK);
		picture.setPreferredSize(new Dimension(boardWidth * CELL + 1, boardHeight * CELL + 1));
		dialog.add(picture);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);
	}
}
