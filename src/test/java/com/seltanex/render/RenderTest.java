package com.seltanex.render;

import static org.junit.jupiter.api.Assertions.*;

import com.seltanex.formats.Message;
import com.seltanex.formats.MultiNode;
import com.seltanex.formats.MultiString;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class RenderTest
{
	static final LocalDisplayFontManager FONTS = new LocalDisplayFontManager( null, "allFonts.txt" );
	static final DisplayFont FONT = FONTS.getFont( 1 );

	/** Reads a frame back into text by matching its lit columns against the font's glyphs; lines end in '/'. */
	static String read( DisplayFrame f )
	{
		int[][] px = f.toIntensityArray();
		StringBuilder sb = new StringBuilder();
		for ( int top = 0; top + FONT.height <= f.height; top++ )
		{
			if ( !lit( px, top, 0, f.width, 1 ) )
			{
				continue;
			}
			int blank = 0;
			for ( int x = 0; x < f.width; )
			{
				if ( !lit( px, top, x, 1, FONT.height ) )
				{
					blank++;
					x++;
					continue;
				}
				int end = x;
				while ( end < f.width && lit( px, top, end, 1, FONT.height ) )
				{
					end++;
				}
				sb.append( sb.length() > 0 && blank > 2 && sb.charAt( sb.length() - 1 ) != '/' ? " " : "" ).append( glyph( px, top, x, end ) );
				blank = 0;
				x = end;
			}
			sb.append( '/' );
			top += FONT.height - 1;
		}
		return sb.toString();
	}

	static boolean lit( int[][] px, int y, int x, int w, int h )
	{
		for ( int i = y; i < y + h; i++ )
			for ( int j = x; j < x + w; j++ )
				if ( px[i][j] > 0 ) return true;
		return false;
	}

	static char glyph( int[][] px, int y, int x, int end )
	{
		next: for ( DisplayFontCharacter c : FONT.characters.values() )
		{
			if ( c.width != end - x || c.code == ' ' ) continue;
			for ( int i = 0; i < c.height; i++ )
				for ( int j = 0; j < c.width; j++ )
					if ( c.pixels[i][j] != px[y + i][x + j] > 0 ) continue next;
			return (char)c.code;
		}
		return '?';
	}

	static List<DisplayFrame> frames( String multi ) throws Exception
	{
		MultiRenderer r = new MultiRenderer( 48, 27, FONTS, null, MultiNode.parseString( null, multi ) );
		List<DisplayFrame> l = new ArrayList<DisplayFrame>();
		while ( r.hasNext() ) l.add( r.next() );
		return l;
	}

	@Test
	void twoPageMessageRendersItsPagesInTurn() throws Exception
	{
		List<DisplayFrame> drawn = new ArrayList<DisplayFrame>();
		BoardDisplayPanel panel = new NullDisplayPanel( 48, 27 )
		{
			@Override public void draw( DisplayFrame frame, int intensity )
			{
				synchronized ( drawn ) { drawn.add( frame ); drawn.notifyAll(); }
			}
		};
		MultiString ms = new MultiString( "[pt5o0]HELLO[nl]THERE[np]WORLD" );
		SequenceRenderer r = new SequenceRenderer( "test", panel, FONTS, 10, ms, new SpecialEffects(), false );
		r.setSequence( new Message( ms ) );
		r.start();
		synchronized ( drawn )
		{
			long end = System.currentTimeMillis() + 10000;
			while ( drawn.size() < 3 && System.currentTimeMillis() < end ) drawn.wait( 200 );
		}
		r.setRender( false );
		assertEquals( "HELLO/THERE/", read( drawn.get( 0 ) ) );
		assertEquals( "WORLD/", read( drawn.get( 1 ) ) );
		assertEquals( 500, drawn.get( 1 ).displayTime );
		assertEquals( "HELLO/THERE/", read( drawn.get( 2 ) ) );
	}

	@Test
	void justificationPlacesTextAtTheEdges() throws Exception
	{
		DisplayFrame left = frames( "[jl2][jp2]HI" ).get( 0 ), right = frames( "[jl4][jp4]HI" ).get( 0 );
		int[][] l = left.toIntensityArray(), r = right.toIntensityArray();
		assertTrue( lit( l, 0, 0, 1, 27 ) && lit( l, 0, 0, 48, 1 ) && !lit( l, 0, 24, 24, 27 ) );
		assertTrue( lit( r, 0, 47, 1, 27 ) && lit( r, 26, 0, 48, 1 ) && !lit( r, 0, 0, 24, 27 ) );
		assertEquals( "HI/", read( left ) );
	}

	@Test
	void flashingTextAlternatesOnAndOff() throws Exception
	{
		List<DisplayFrame> f = frames( "[pt10]ON [flt3o2]OFF[/fl]" );
		assertEquals( 4, f.size() );
		assertEquals( "ON OFF/", read( f.get( 0 ) ) );
		assertEquals( 300, f.get( 0 ).displayTime );
		assertEquals( "ON/", read( f.get( 1 ) ) );
		assertEquals( 200, f.get( 1 ).displayTime );
	}

	@Test
	void textThatDoesNotFitIsReportedWhereItOverflows() throws Exception
	{
		String multi = "[jl2]WWWWWWWWWWWW";
		// Eight W of 5 columns and their spacing take 47 of the 48 columns; the ninth overflows.
		TextDoesntFitException ex = assertThrows( TextDoesntFitException.class, () -> frames( multi ) );
		assertEquals( 5 + 8, ex.position );
		MultiString ms = new MultiString( multi );
		assertEquals( "MULTI 5 " + ex.position + " Message does not fit on display", ms.getError( 48, 27, FONTS, ms ) );
	}
}
