package com.seltanex.util;

/** The size, in pixels, of one sign panel of a message board. */
public class SignPanelDescription
{
	public final int boardWidth;
	public final int boardHeight;

	public SignPanelDescription(int boardWidth, int boardHeight)
	{
		this.boardWidth = boardWidth;
		this.boardHeight = boardHeight;
	}
}
