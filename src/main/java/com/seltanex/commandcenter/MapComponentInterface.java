package com.seltanex.commandcenter;

import com.seltanex.formats.Sequence;
import com.seltanex.render.OperatingEnvironment;

import java.awt.Color;
import java.awt.Image;
import java.awt.Point;

import javax.swing.JComponent;

/**
 * What a unit's marker on a map offers: the previews of what the unit shows, its labels, the
 * units attached to it, and where it sits relative to its position. MapComponentSupport fans the
 * calls out to a unit's markers on the map and on the SmartZone map.
 */
public interface MapComponentInterface
{
	void activate();

	void inactivate();

	void previewResizeBoard(int effectiveBoardWidth, int effectiveBoardHeight);

	void previewSetType(OperatingEnvironment env);

	void previewSetPattern(int p);

	void previewNowPlaying(Sequence previewSequence);

	void setThumbnailImage(Image image);

	void addAttachedUnit(PowerUnit unit);

	void removeAttachedUnit(PowerUnit unit);

	JComponent asJComponent();

	void setStatusLabel(String string, Color color, boolean visible);

	void setStatusLabel(String string);

	void setBandwidthLabel(String string);

	void setStatusLabelForegroundColor(Color c);

	void setVoltageLabel(String string, Color color, boolean visible);

	void setVoltageLabel();

	void setIdLabel(String label);

	void setMessageLabel(String string, Color color, boolean visible);

	void setMessageLabel(String string);

	/** Shows the small pin (true) or the detail panel (false). */
	void setPinMode(boolean isPinMode);

	JComponent getSubComponentContainer();

	/** Where the marker sits relative to the unit's position, or null. */
	Point getPositionOffset();

	void setPositionOffset(int x, int y);

	Point getArrowPosition();

	void setArrowPosition(int x, int y);
}
