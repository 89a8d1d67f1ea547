package com.seltanex.render;

import com.seltanex.formats.Image;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds a MULTI message. Text is added as it is; each builder added to a non-empty one starts a new
 * page ([np]). Images become graphics: [gN] refers to graphics.get(N - 1), which must be stored on the
 * sign under that number.
 */
public class MultiBuilder
{
	private final StringBuilder multi = new StringBuilder();
	/** The images the [g] tags refer to, graphic 1 first. */
	public final ArrayList<Image> graphics = new ArrayList<Image>();
	private static final Pattern GRAPHIC_TAG = Pattern.compile( "\\[g(\\d+)" );

	public MultiBuilder add( String text )
	{
		multi.append( text );
		return this;
	}

	public MultiBuilder add( Image image )
	{
		graphics.add( image );
		multi.append( "[g" ).append( graphics.size() ).append( ']' );
		return this;
	}

	/** Adds the other message's pages after this one's, its graphics renumbered after this one's. */
	public MultiBuilder add( MultiBuilder other )
	{
		if ( other == null || other.multi.length() == 0 )
		{
			return this;
		}
		if ( multi.length() > 0 )
		{
			multi.append( "[np]" );
		}
		Matcher m = GRAPHIC_TAG.matcher( other.multi );
		StringBuffer sb = new StringBuffer();
		while ( m.find() )
		{
			m.appendReplacement( sb, "[g" + ( Integer.parseInt( m.group( 1 ) ) + graphics.size() ) );
		}
		m.appendTail( sb );
		multi.append( sb );
		graphics.addAll( other.graphics );
		return this;
	}

	/** The MULTI text. */
	public String toString()
	{
		return multi.toString();
	}
}
