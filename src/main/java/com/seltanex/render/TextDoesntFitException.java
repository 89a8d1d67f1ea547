package com.seltanex.render;

/** Thrown when MULTI text does not fit on the display; position is where in the text it stopped fitting. */
public class TextDoesntFitException extends Exception
{
	private static final long serialVersionUID = 1L;
	/** Character position in the MULTI text of the part that did not fit. */
	public final int position;

	public TextDoesntFitException( int position )
	{
		super( "Text does not fit at position " + position );
		this.position = position;
	}
}
