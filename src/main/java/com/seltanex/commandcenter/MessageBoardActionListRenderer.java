/*
 * Draws each message board action in a list as a black row with its text and a progress bar, and
 * can serve as an Icon too. The list hands over one action at a time, which the renderer keeps in
 * fields; painting then reads and advances the action's guiProgressColorIndex. While processing,
 * that index cycles 0 to 18 to animate blue stripes; after success it counts down from -1 to -256
 * to fade and shrink the row, and finally the action is removed from the list model.
 */
package com.seltanex.commandcenter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;

public class MessageBoardActionListRenderer extends JComponent implements ListCellRenderer<MessageBoardAction>, Icon
{
	private static final long serialVersionUID = 1L;

	MessageBoardAction action;
	JList<? extends MessageBoardAction> list;
	int index;
	boolean isSelected;
	boolean cellHasFocus;

	@Override
	public Component getListCellRendererComponent(
			JList<? extends MessageBoardAction> list, MessageBoardAction value, int index, boolean isSelected,
			boolean cellHasFocus)
	{
		this.list = list;
		this.action = value;
		this.index = index;
		this.isSelected = isSelected;
		this.cellHasFocus = cellHasFocus;


		// Rebuilt on each call: with 19 colors halfway is 9, so entries 0 to 8 get gray levels 0
		// to 80 in steps of 10, and entries 9 to 18 get (19 - i) * 8, from 80 down to 8.
		unfinishedColors = new Color[colors.length];

		int halfway = unfinishedColors.length / 2;

		for( int i=0; i <= halfway; ++i )
			unfinishedColors[i] = new Color(i*10, i*10, i*10);

		for( int i=halfway; i < unfinishedColors.length; ++i )
			unfinishedColors[i] = new Color((unfinishedColors.length-i)*8, (unfinishedColors.length-i)*8, (unfinishedColors.length-i)*8);

		return this;
	}

	@Override
	public Dimension getPreferredSize()
	{
		// Full height of 36 until the fade passes -220; from there the height is 36 + (index +
		// 220), so -238 gives 18 and -256 gives 0, collapsing the row.
		if( action.guiProgressColorIndex > -220 )
		{
			return new Dimension(50, 36);
		}
		else
		{

			return new Dimension(50, 36 + (action.guiProgressColorIndex + 220));
		}
	}

	@Override
	public void paintComponent(Graphics g)
	{
		paintIcon(this, g, 0, 0);
	}

	@Override
	public void paintIcon(Component c, Graphics g_original, int x, int y)
	{
		int width = getWidth();
		int height = getHeight();

		Graphics g = g_original;

		// create with x and y also translates, so the drawing below can treat 0,0 as the row's
		// corner.
		if( x != 0 || y != 0 )
		{
			// Clip if our top-left corner is not at the origin
			g = g_original.create(x, y, width, height);
		}

		Graphics2D g2 = (Graphics2D)g;

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		FontMetrics fm = g2.getFontMetrics();

		boolean success = action.success();

		if( success )
		{
			// The first paint after success switches from the stripe cycle to -1; each later paint
			// drops 3, so the fill alpha 256 + index falls from 255 to 0 at -256.
			if( action.guiProgressColorIndex >= 0  )
				action.guiProgressColorIndex = -1;
			else
				action.guiProgressColorIndex -= 3;

			if( action.guiProgressColorIndex < -256 )
			{
				action.guiProgressColorIndex = -256;

				// Removed after the list has painted its rows, which it counted before this one.
				DefaultListModel<MessageBoardAction> model = (DefaultListModel<MessageBoardAction>)list.getModel();
				MessageBoardAction done = action;
				SwingUtilities.invokeLater(() -> model.removeElement(done));
			}
		}


		// On success the text and outline fade with the same alpha as the bar; otherwise they stay
		// fully white.
		Color white = success ? new Color(208, 208, 208, 256 + action.guiProgressColorIndex) : Color.WHITE;

		g2.setColor(Color.BLACK);
		g2.fillRect(0, 0, width, height);

		g2.setColor(Color.GRAY);

		if( index == 0 )g2.drawLine(0, 0, width, 0);
		g2.drawLine(0, height-1, width, height-1);

		String text = action.toString();



		int y_pos = 4 + fm.getAscent();

		g2.setColor(white);
		g2.drawString(text, 2, y_pos);

		y_pos += fm.getDescent() + 2;

		g2.setColor(white);
		g2.drawRect(2, y_pos, width-4, 10);

		y_pos += 1;

		if( action.processingIsDone())
		{

			int succeeded = action.succeeded.size();
			int failed = action.failed.size();
			int total = succeeded + failed;
			if( failed == 0 )
			{
				// All actions succeeded
				g2.setColor(new Color(0, 255, 0, 256 + action.guiProgressColorIndex));
				g2.fillRect(3, y_pos, width-6, 9);
			}
			else
			{
				// Green width is proportional: with width 106, 3 succeeded and 1 failed give 3 *
				// 100 / 4 = 75 pixels of green, and red fills the rest.
				int sw = (succeeded) * (width-6) / total;

				g2.setColor(Color.GREEN);
				g2.fillRect(3, y_pos, sw, 9);

				g2.setColor(Color.RED);
				g2.fillRect(3 + sw, y_pos, width-sw-5, 9);
			}
		}
		else
		{
			int done = action.succeeded.size() + action.failed.size();
			int total = done
					  + action.units.size()
					  + action.processing.size();

			// At least 3 pixels of blue show, even before any unit has finished.
			int cw = Math.max(3, done * (width-6) / total);


			int colorIndex = action.guiProgressColorIndex;

			for( int i=0; i < 9; ++i  )
			{
				// Each of the 9 one-pixel rows takes a color offset by its row number, so the ramp
				// runs diagonally; unfinishedColors has the same length as colors, so the same
				// modulus serves both.
				g.setColor(colors[(i+colorIndex)%colors.length]);
				g.fillRect(3, y_pos + i, cw, 1);
				g.setColor(unfinishedColors[(i+colorIndex)%colors.length]);
				g.fillRect(3 + cw, y_pos + i, width-6-cw, 1);
			}

			// One step per paint, so the stripes move only as often as the list repaints this row.
			action.guiProgressColorIndex = (colorIndex + 1) % colors.length;
		}
		
	}

	Color colors[] = new Color[]{
			new Color(0, 0, 96),
			new Color(0, 0, 112),
			new Color(0, 0, 128),
			new Color(0, 0, 144),
			new Color(0, 0, 160),
			new Color(0, 0, 176),
			new Color(0, 0, 192),
			new Color(0, 0, 208),
			new Color(0, 0, 224),
			new Color(0, 0, 240),

			new Color(0, 0, 224),
			new Color(0, 0, 208),
			new Color(0, 0, 192),
			new Color(0, 0, 176),
			new Color(0, 0, 160),
			new Color(0, 0, 144),
			new Color(0, 0, 128),
			new Color(0, 0, 112),
			new Color(0, 0, 96),
	};

	Color unfinishedColors[];


	@Override
	public int getIconHeight()
	{
		// Follows the preferred size, so the icon shrinks along with the fading row.
		return getPreferredSize().height;
	}

	@Override
	public int getIconWidth()
	{
		return getPreferredSize().width;
	}

}
