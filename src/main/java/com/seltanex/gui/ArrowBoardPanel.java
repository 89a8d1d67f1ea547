package com.seltanex.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * Draws an arrow board showing one of its patterns as a 9 x 5 grid of lamps. Pattern numbers:
 * 0 blank, 1 left arrow, 2 right arrow, 3 double arrow, 4 left chevrons, 5 right chevrons,
 * 6 caution bar, 7 four corners.
 */
public class ArrowBoardPanel extends JComponent
{
	private static final long serialVersionUID = 1L;
	public static final String[] PATTERN_NAMES = {"Blank", "Left Arrow", "Right Arrow", "Double Arrow",
		"Left Chevrons", "Right Chevrons", "Caution Bar", "Four Corners"};
	private static final String[][] LEFT = {
		{".........", ".........", ".........", ".........", "........."},
		{"..#......", ".##......", "#########", ".##......", "..#......"},
		null,
		{"..#...#..", ".##...##.", "#########", ".##...##.", "..#...#.."},
		{"..#..#..#", ".#..#..#.", "#..#..#..", ".#..#..#.", "..#..#..#"},
		null,
		{".........", ".........", "#########", ".........", "........."},
		{"#.......#", ".........", ".........", ".........", "#.......#"}};
	private static final Color LIT = new Color(0xFF, 0xB0, 0x20), DARK = new Color(0x40, 0x40, 0x40);

	private final int pitch;
	private int pattern;
	private boolean draw = true;

	public ArrowBoardPanel(boolean small, int pattern)
	{
		pitch = small ? 6 : 14;
		this.pattern = pattern;
		Dimension d = new Dimension(9 * pitch + pitch / 2 + 4, 5 * pitch + pitch / 2 + 4);
		setPreferredSize(d);
		setMaximumSize(d);
		setMinimumSize(d);
	}

	public void setPattern(int pattern)
	{
		this.pattern = pattern;
		repaint();
	}

	/** Whether the lamps of the pattern are lit; otherwise the board is drawn dark. */
	public void setDraw(boolean draw)
	{
		this.draw = draw;
		repaint();
	}

	/** Whether lamp (row, column) is lit in the pattern; patterns 2 and 5 are 1 and 4 mirrored. */
	static boolean lit(int pattern, int row, int column)
	{
		if (pattern < 0 || pattern >= LEFT.length) return false;
		boolean mirror = LEFT[pattern] == null;
		String line = LEFT[mirror ? pattern - 1 : pattern][row];
		return line.charAt(mirror ? 8 - column : column) == '#';
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, getWidth(), getHeight());
		int lamp = Math.max(2, pitch - 2);
		for (int r = 0; r < 5; r++)
		{
			for (int c = 0; c < 9; c++)
			{
				g.setColor(draw && lit(pattern, r, c) ? LIT : DARK);
				g.fillOval(2 + pitch / 2 + c * pitch - lamp / 2 + 1, 2 + pitch / 2 + r * pitch - lamp / 2 + 1, lamp, lamp);
			}
		}
	}
}
