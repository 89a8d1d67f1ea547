/*
 * Draws one row of a JList that holds either data sources or scenario actions.
 * getListCellRendererComponent copies the row's selection, focus and value into fields and returns
 * this same component. The list then has paintComponent draw the row from those fields. One
 * instance serves every row, so each call overwrites the state left by the previous row.
 */
package com.seltanex.commandcenter;

import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.util.IconUtilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class SourceCellComponentRenderer<T> extends JComponent implements ListCellRenderer<T>
{
	private static final long serialVersionUID = 1L;
	// basically, these are the properties that allow this component to be used for
	// the renderer.
	public boolean selected;
	/**
	 * getListCellRendererComponent sets exactly one of s and a for a source or action value, and
	 * clears the other.
	 */
	public MsgItsDataSources.ItsSource s;
	public MsgScenarioList.ScenarioAction a;

	protected boolean focused;

	/**
	 * When true, source names are painted black whatever the incoming color; action names are not
	 * affected.
	 */
	private boolean forceBlackColor;

	public SourceCellComponentRenderer(boolean forceBlackColor)
	{
		this.forceBlackColor = forceBlackColor;
	}

	public SourceCellComponentRenderer()
	{
		this(false);
	}

	protected void paintComponent(Graphics graphics)
	{

		Graphics2D g = (Graphics2D) graphics;

		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		int width = getWidth();
		int height = getHeight();

		// The fill restores the incoming color afterwards, so the text drawn below keeps the
		// list's color.
		if (selected)
		{
			Color textColor = g.getColor();
			g.setColor(new Color(176, 176, 192));
			g.fillRect(0, 0, width, height);
			g.setColor(textColor);
		}

		if(focused)
		{
			g.setColor(new Color(32, 32, 64));
			// Using width-1 and height-1 keeps the one-pixel outline inside the cell bounds.
			g.drawRect(0,0,width-1,height-1);
		}
		
		FontMetrics fm = g.getFontMetrics();
		
		if (s != null)
		{

			Icon i = SmartZoneIcons.getSourceIcon(s.readingType);
			// A callback-supplied icon replaces the reading-type icon and is passed to
			// scaleIconToTargetSize with 26, so it fits the 32-pixel row.
			if (s.iconSuppliedByCallback instanceof Icon)
			{
				i = IconUtilities.scaleIconToTargetSize((Icon) s.iconSuppliedByCallback, 26, null);
			}

			if (i != null)
			{

				i.paintIcon(this, g, 0, (getHeight() - i.getIconHeight()) / 2);
			}
			if(forceBlackColor)
			{
				g.setColor(Color.BLACK);
			}
			// Text starts at x 32, past the icon column. The baseline sits at half the height plus
			// half the ascent, which roughly centers it: height 32 and ascent 12 give baseline 22.
			g.drawString((s.name != null ? s.name : ""), 32, getHeight() / 2 + fm.getAscent() / 2 );
		}

		if (a != null)
		{
			Icon i = SmartZoneIcons.getActionIcon(a.type);
			if (i != null)
			{
				i = IconUtilities.scaleIconToTargetSize(i, 26, null);
				i.paintIcon(this, g, 0, (getHeight() - i.getIconHeight()) / 2);
			}
			g.drawString(a.targetName, 32, getHeight()/2 + fm.getAscent() /2 );
		}
	}

	public Dimension getPreferredSize()
	{
		// The fixed 32-pixel height sets each row's height when the list asks the renderer for its
		// size.
		return new Dimension(400, 32);
	}

	@Override
	public Component getListCellRendererComponent(JList<? extends T> list, T value, int index, boolean isSelected,
			boolean cellHasFocus)
	{
		this.selected = isSelected;
		this.focused = cellHasFocus;
		if (value instanceof MsgItsDataSources.ItsSource)
		{
			this.s = (MsgItsDataSources.ItsSource) value;
			this.a = null;
		}
		else if (value instanceof MsgScenarioList.ScenarioAction)
		{
			this.a = (MsgScenarioList.ScenarioAction) value;
			this.s = null;
		}

		return this;
	}

}
