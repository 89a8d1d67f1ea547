package com.seltanex.display;

import com.seltanex.render.BoardDisplayPanel;

/**
 * The sign panel a display driver sends its frames to, as the panel describes itself over its
 * link: its kind, the size of its LED modules and the pixels it finds failed.
 */
public interface SignPanel extends BoardDisplayPanel
{
	String TYPE_FULL_MATRIX = "fullmatrix";
	String TYPE_CHARACTER_CELL = "charcell";
	String TYPE_RADAR_SPEED_TRAILER = "rst";
	String TYPE_SPEED_LIMIT_TRAILER = "slt";

	/** One of the TYPE_ values; null while the panel has not said. */
	String getSignType();

	int getModuleWidth();

	int getModuleHeight();

	/** The failed pixels, as {x, y} pairs. */
	int[][] getFailedPixels();
}
