package com.seltanex.smartzone;

import com.seltanex.commandcenter.AbstractMapComponent;
import com.seltanex.commandcenter.MapComponentMouseHandler;
import com.seltanex.commandcenter.PowerUnit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A callout on the SmartZone map for something that is not a unit (a sensor, a traffic service
 * route, a partner feed): an icon, a name and a panel for readings, drawn as a rounded box with a
 * pointer to its position. A click selects it; alt-drag moves the pointer and the owner keeps
 * that as a position hint.
 */
public class CalloutMapComponent extends AbstractMapComponent
{
	private static final long serialVersionUID = 1L;

	public interface Owner
	{
		boolean isSelected();

		void setSelected(boolean selected);

		SmartZoneMapPage getMapPage();

		void savePositionHint(Point arrow);
	}

	private final Owner owner;
	private final JLabel nameLabel = new JLabel();
	private final JPanel readingPanel = new JPanel();
	private int xArrow, yArrow, xOffset, yOffset;

	public CalloutMapComponent(Owner owner, Icon icon, String name)
	{
		this.owner = owner;
		MapComponentMouseHandler mouseHandler = new MapComponentMouseHandler(this);
		pinContentPanel = new JPanel();
		pinContentPanel.setLayout(new BoxLayout(pinContentPanel, BoxLayout.PAGE_AXIS));
		pinContentPanel.setOpaque(false);
		pinContentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		pinContentPanel.setCursor(PowerUnit.MAP_COMPONENT_CURSOR);
		pinContentPanel.addMouseListener(mouseHandler);
		pinContentPanel.addMouseMotionListener(mouseHandler);
		if (icon != null)
		{
			JLabel iconLabel = new JLabel(icon);
			iconLabel.setAlignmentX(0.5f);
			pinContentPanel.add(iconLabel);
		}
		nameLabel.setAlignmentX(0.5f);
		nameLabel.setForeground(Color.WHITE);
		pinContentPanel.add(nameLabel);
		readingPanel.setLayout(new BoxLayout(readingPanel, BoxLayout.PAGE_AXIS));
		readingPanel.setOpaque(false);
		readingPanel.setAlignmentX(0.5f);
		pinContentPanel.add(readingPanel);
		add(pinContentPanel);
		setLabel(name);
	}

	public void setLabel(String name)
	{
		nameLabel.setText(name);
		setName(name);
		revalidate();
		repaint();
	}

	/** There is only the one view; a click on it selects. */
	@Override
	public boolean isPinMode()
	{
		return false;
	}

	@Override
	public void setPinMode(boolean isPinMode)
	{
	}

	@Override
	public boolean isMouseCapturing()
	{
		return owner.getMapPage().isMouseCapturing();
	}

	@Override
	public boolean isActive()
	{
		return true;
	}

	@Override
	public void setSelected(boolean selected)
	{
		owner.setSelected(selected);
		repaint();
	}

	@Override
	public boolean isSelected()
	{
		return owner.isSelected();
	}

	@Override
	public JComponent getSubComponentContainer()
	{
		return readingPanel;
	}

	@Override
	public Dimension getPreferredSize()
	{
		return SmartZoneMapDrawUtil.calculatePreferredSize(pinContentPanel, xArrow, yArrow);
	}

	@Override
	public void paintComponent(Graphics gr)
	{
		Graphics2D g = (Graphics2D) gr;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Point tip = SmartZoneMapDrawUtil.paintComponent(g, this, pinContentPanel, true, owner.isSelected(), xArrow, yArrow, null);
		setPositionOffset(tip.x, tip.y);
	}

	@Override
	public Point getPositionOffset()
	{
		return new Point(xOffset, yOffset);
	}

	@Override
	public void setPositionOffset(int x, int y)
	{
		xOffset = x;
		yOffset = y;
	}

	@Override
	public Point getArrowPosition()
	{
		return new Point(xArrow, yArrow);
	}

	@Override
	public void setArrowPosition(int x, int y)
	{
		xArrow = x;
		yArrow = y;
	}

	@Override
	public void savePositionHint()
	{
		owner.savePositionHint(new Point(xArrow, yArrow));
	}
}
