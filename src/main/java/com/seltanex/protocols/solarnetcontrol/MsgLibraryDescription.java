/*
 * Carries a display width and height, a font family with font descriptions, or the available font
 * family names. query defaults to true, and invoke passes it to libraryDescription.
 */
package com.seltanex.protocols.solarnetcontrol;

import com.seltanex.render.FontDescriptionBlock;

import java.util.ArrayList;

public class MsgLibraryDescription extends SolarNetControlMessage
{
	public static final int ID = 24;

	public boolean query = true;

	public int                       width, height;
	public boolean                   availableFontFamilies;
	public String                    fontFamily;
	public ArrayList<FontDescriptionBlock> fonts;
	public String[]                  fontFamilies;

	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.libraryDescription(this);
	}

	@Override
	public String toString()
	{
		// Prints size and family, for example "{96x48 null}" when no family is set.
		return String.format("{%dx%d %s}", width, height, fontFamily);
	}
}
