package com.seltanex.render;

import com.seltanex.net.FontInfoPackage;
import com.seltanex.util.Utilities;

import java.util.Arrays;

/** The detailed information regarding a font.  These are classed into an array which comprises the font map. */
public class FontDescriptionBlock
{
	/**
	 * A shared empty array, so callers need not allocate one.
	 */
	public static final FontDescriptionBlock[]  NULL_ARRAY	= new FontDescriptionBlock[0];
	/** Name of the font */
	public String fontName;
	/** Height of display block in pixels */
	public int pixelHt;
	/** Width of blank space between characters in pixels */
	public int characterSpacing;
	/** Height of blank space above each line of text */
	public int topLineSpacing;
	/** Height of blank space below each line of text */
	public int bottomLineSpacing;
	/** NTCIP # which corresponds to this font */
	public int ntcipNumber;
	/** A hash corresponding to the current version (this is important because fonts can be modifed) of the font */
	public byte[] md5;
	/** Whether or not this font supports dynamic layout */
	public boolean dynamicLayout;
	/** Whether or this font is in the current font set or not.  This is not part of the exposed font map, but in some cases it is important to know whether or not it is in the current font set */
	public boolean currentFontSet;
	
	public FontDescriptionBlock()
	{}
	
	public FontDescriptionBlock( DisplayFont f )
	{
		this.fontName = f.name;
		this.pixelHt = f.height;
		// A single averaged spacing stands for the font's spacing.
		this.characterSpacing = f.calculateAverageSpacing();
		this.topLineSpacing = f.spacing_top;
		this.bottomLineSpacing = f.spacing_bottom;
		this.ntcipNumber = f.ntcipNumericID;
		this.md5 = f.md5;
		this.dynamicLayout = f.useForDynamicLayout;
		this.currentFontSet = f.inCurrentFontSet;
	}
	
	public FontDescriptionBlock( FontInfoPackage f, byte[] md5 )
	{
		// Spaces are removed before storing. equals compares fontName, so "My Font" matches a
		// block named "MyFont".
		this.fontName = f.name.replaceAll( " " , "");	// We should not store the spaces.
		this.pixelHt = f.height;
		this.characterSpacing = f.charSpacing;
		this.topLineSpacing = f.lineSpacing;
		// The package carries one line spacing, so it is used for both top and bottom.
		this.bottomLineSpacing = this.topLineSpacing;
		this.ntcipNumber = f.num;
		this.md5 = md5;
		// Fonts built from a package are always marked dynamic-layout and in the current font set.
		this.dynamicLayout = true;
		this.currentFontSet = true;
	}
	
	public FontDescriptionBlock( String name, int h, int charSpacing, int lineSpacing, int ntcipNum, byte[] md5VersionID )
	{
		this.fontName = name;
		this.pixelHt = h;
		this.characterSpacing = charSpacing;
		this.topLineSpacing = lineSpacing;
		this.bottomLineSpacing = lineSpacing;
		this.ntcipNumber = ntcipNum;
		this.md5 = md5VersionID;
		this.dynamicLayout = true;
		this.currentFontSet = true;
	}
	
	public String toString()
	{
		return fontName;
	}
	
	/**
	 * @param verbose Will give a much longer-winded toString();
	 * @return verbose ? name, height and NTCIP number : toString()
	 * */
	public String toString( boolean verbose )
	{
		if ( verbose == false )
		{
			return toString();
		}
		else
		{
			// For example, "Big(16h, NTCIP#3)".
			return String.format( "%s(%dh, NTCIP#%d)", fontName, pixelHt, ntcipNumber );
		}
	}

	public boolean equals( Object o )
	{
		if ( o == null || !(o instanceof FontDescriptionBlock) )
		{
			return false;
		}
		FontDescriptionBlock fdb = (FontDescriptionBlock) o;
		// Arrays.equals compares the md5 contents and treats two null hashes as equal.
		// currentFontSet also takes part, so the same font in and out of the current set compares
		// unequal.
		return Utilities.safeEquals( this.fontName, fdb.fontName ) &&
			this.pixelHt == fdb.pixelHt &&
			this.characterSpacing == fdb.characterSpacing &&
			this.topLineSpacing == fdb.topLineSpacing &&
			this.bottomLineSpacing == fdb.bottomLineSpacing &&
			this.ntcipNumber == fdb.ntcipNumber &&
			Arrays.equals( this.md5, fdb.md5 ) && ( this.dynamicLayout == fdb.dynamicLayout ) && 
			this.currentFontSet == fdb.currentFontSet;
	}
}
