package com.seltanex.render;

/** Something a frame can be drawn on: a sign panel, a preview on screen or an off-screen buffer. */
public interface BoardDisplayPanel
{
	/** How long, in milliseconds, drawing one frame takes on this panel. */
	int getDrawTime();
	/** Draws buf (intensities 0-255, [row][column]) at the given overall intensity. */
	void draw( int[][] buf, int intensity );
	void draw( DisplayFrame frame, int intensity );
	void setLedColor( int red, int green, int blue );
	int boardWidth();
	int boardHeight();
	void selectPanel( boolean select );
}
