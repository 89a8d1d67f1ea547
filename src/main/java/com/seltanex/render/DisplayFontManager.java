/*
 * Defines the abstract contract for looking up display fonts by descriptor block, by name or by
 * NTCIP number. It also provides static helpers over the fixed set of fontset identifier strings.
 * Subclasses supply the lookups and the current-set membership test. getFontsetName maps an
 * identifier to a readable label, and isValidFontsetID checks an identifier against the eight
 * constants.
 */
package com.seltanex.render;

public abstract class DisplayFontManager
{
public	static final String     FONTSET_ID_US_ROAD_SAFETY = "english";                  // US DOT Road Safety Fonts
public	static final String     FONTSET_ID_US_DOT_POWER_MISER = "us_road_safety_power_miser";   // US DOT Power Miser Fonts
public  static final String 	FONTSET_ID_US_DOT_THREE_LINE = "threeline"; // US DOT specified 3 line font
public	static final String     FONTSET_ID_INTERNATIONAL = "international";              // International Fonts
public	static final String     FONTSET_ID_FRENCH_CANADIAN = "canadian";                 // French Canadian Fonts
public	static final String     FONTSET_ID_FRENCH_CANADIAN_MTO = "frenchcanadian";       // French Canadian MTO Fonts
public	static final String     FONTSET_ID_MTQ = "mtq";                                  // French Canadian MTQ Fonts
public	static final String     FONTSET_ID_QUEBEC_ROAD_SAFETY = "quebec";                // Quebec Road Safety
	public abstract DisplayFont[] getFonts();
	public abstract DisplayFont getFont(FontDescriptionBlock f);
	public abstract DisplayFont getFont(String name);
	public abstract DisplayFont get(String name);
	public abstract DisplayFont getFont(int ntcipNumber);
	public abstract DisplayFont[] getNtcipFonts();
	public abstract boolean inCurrentFontSet(String fontset);

	/**
	 * Returns a placeholder label unless a subclass overrides it, so this base implementation
	 * never yields a real fontset identifier.
	 */
	public String getCurrentFontsetID() 
	{
		return "[unknown]";
	}
	
	public static final String getFontsetName(String id)
	{
		// These string literals equal the FONTSET_ID constants but do not refer to them, so
		// changing a constant's value means editing the matching literal here too. Null or any
		// unlisted id falls through to the placeholder label.
		if ("english".equals(id))
		{
			return "US DOT Road Safety Fonts";
		}
		if ("us_road_safety_power_miser".equals(id))
		{
			return "US DOT Power Miser Fonts";
		}
		if ("threeline".equals(id))
		{
			return "Standard US DOT 3-Line Font";
		}
		if ("international".equals(id))
		{
			return "International Fonts";
		}
		if ("canadian".equals(id))
		{
			return "French Canadian Fonts";
		}
		if ("frenchcanadian".equals(id))
		{
			return "French Canadian MTO Fonts";
		}
		if ("mtq".equals(id))
		{
			return "French Canadian MTQ Fonts";
		}
		if ("quebec".equals(id))
		{
			return "Quebec Road Safety Fonts";
		}

		return "[Unkown Fontset]";
	}
	
	
	public static boolean isValidFontsetID(String fontsetID)
	{
		// A switch on a String dereferences its argument, so a null id throws NullPointerException
		// here instead of returning false.
		switch(fontsetID)
		{
			case FONTSET_ID_US_ROAD_SAFETY: return true;
			case FONTSET_ID_US_DOT_POWER_MISER: return true;
			case FONTSET_ID_US_DOT_THREE_LINE: return true;
			case FONTSET_ID_INTERNATIONAL: return true;
			case FONTSET_ID_FRENCH_CANADIAN: return true;
			case FONTSET_ID_FRENCH_CANADIAN_MTO: return true;
			case FONTSET_ID_MTQ: return true;
			case FONTSET_ID_QUEBEC_ROAD_SAFETY: return true;
		}
		
		return false;
	}
}
