package com.seltanex.render;

/** Thrown when text uses a character that the selected font has no glyph for. */
public class UndefinedCharacterException extends Exception
{
	private static final long serialVersionUID = 1L;

	public UndefinedCharacterException( int position, int character, String fontName )
	{
		// Read as "MULTI 7 <message>": the position comes first, as in the other MULTI errors.
		super( position + " character '" + new String( Character.toChars( character ) ) + "' (" + character
			+ ") is not defined in font " + fontName );
	}
}
