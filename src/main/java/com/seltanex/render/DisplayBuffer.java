package com.seltanex.render;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lays text out on a board of its panel's size and draws it into a pixel buffer. Automatic layout
 * takes the largest font in which the text fits, wraps it at spaces and centres it; formatted (SFM)
 * text comes with its lines and fonts. The drawText methods also show the result on the panel.
 */
public class DisplayBuffer
{
	public final BoardDisplayPanel panel;
	public final DisplayFontManager fontManager;
	public final int width, height;
	private final PictureElement[][] buffer;
	/** The font of the pages calculatePages made last, which drawLines lays them out in. */
	private DisplayFont pageFont;

	/** Where each character of a text went in an automatic layout. */
	public static class LayoutInformation
	{
		/** The text's characters after TextFilter; 0 where a ligature took the place of two. */
		public final int[] codes;
		/** For each character of the text, the index of the code it became. */
		public final int[] indices;
		/** Upper left corner of each code; codes on one line share their y. */
		public final int[] x, y;
		/** The font the text was laid out in. */
		public DisplayFont font;

		public LayoutInformation( String text )
		{
			int n = text.length();
			codes = new int[n];
			indices = new int[n];
			x = new int[n];
			y = new int[n];
			for ( int i = 0; i < n; i++ )
			{
				codes[i] = text.charAt( i );
				indices[i] = i;
			}
			TextFilter.filter( codes, this );
		}

		/** The position in the text of the first character that became the given code (or a later one). */
		public int codeToCharPosition( int code )
		{
			for ( int i = 0; i < indices.length; i++ )
			{
				if ( indices[i] >= code )
				{
					return i;
				}
			}
			return indices.length;
		}
	}

	public DisplayBuffer( BoardDisplayPanel panel, DisplayFontManager fontManager )
	{
		this.panel = panel;
		this.fontManager = fontManager;
		width = panel.boardWidth();
		height = panel.boardHeight();
		buffer = new PictureElement[height][width];
		PictureElement.clear( buffer, width, height );
	}

	/** The pixels, [row][column]. */
	public PictureElement[][] getBuffer()
	{
		return buffer;
	}

	/* LAYOUT */

	/** Blank rows between two lines of a font. */
	static int lineGap( DisplayFont f )
	{
		return Math.max( f.spacing_top, f.spacing_bottom );
	}

	/** How many lines of the font fit in h rows. */
	static int lineCount( DisplayFont f, int h )
	{
		return ( h + lineGap( f ) ) / ( f.height + lineGap( f ) );
	}

	/** The fonts automatic layout may use, largest first: those marked for it, or all if none is. */
	DisplayFont[] layoutFonts()
	{
		DisplayFont[] all = fontManager.getFonts();
		ArrayList<DisplayFont> l = new ArrayList<DisplayFont>();
		for ( DisplayFont f : all )
		{
			if ( f.useForDynamicLayout )
			{
				l.add( f );
			}
		}
		DisplayFont[] fonts = l.isEmpty() ? all.clone() : l.toArray( new DisplayFont[0] );
		Arrays.sort( fonts );
		for ( int i = 0; i < fonts.length/2; i++ )
		{
			DisplayFont t = fonts[i];
			fonts[i] = fonts[fonts.length - 1 - i];
			fonts[fonts.length - 1 - i] = t;
		}
		return fonts;
	}

	/** Whether the font has a glyph for every code (spaces, line breaks and ligature padding aside). */
	static boolean hasAll( DisplayFont f, int[] codes )
	{
		for ( int c : codes )
		{
			if ( c != 0 && c != '\n' && c != ' ' && f.characters.get( c ) == null )
			{
				return false;
			}
		}
		return true;
	}

	/** Width of a glyph; in a character-cell layout (f == null) every character is one cell. */
	private static int glyphWidth( DisplayFont f, int c )
	{
		if ( f == null )
		{
			return 1;
		}
		DisplayFontCharacter g = f.characters.get( c );
		return g == null ? 0 : g.width;
	}

	private static int gapBetween( DisplayFont f, int a, int b )
	{
		if ( f == null )
		{
			return 0;
		}
		DisplayFontCharacter l = f.characters.get( a ), r = f.characters.get( b );
		return l == null || r == null ? 0 : l.spacing_right + r.spacing_left;
	}

	/** Whether a code is drawn (not padding or a line break). */
	private static boolean drawn( int c )
	{
		return c != 0 && c != '\n';
	}

	/** Width of the codes of a line, spaces at its end left out. */
	static int lineWidth( DisplayFont f, int[] codes, int[] line, int n )
	{
		while ( n > 0 && ( !drawn( codes[line[n - 1]] ) || codes[line[n - 1]] == ' ' ) )
		{
			n--;
		}
		int w = 0, prev = -1;
		for ( int k = 0; k < n; k++ )
		{
			int c = codes[line[k]];
			if ( !drawn( c ) || glyphWidth( f, c ) == 0 && f != null )
			{
				continue;
			}
			w += glyphWidth( f, c ) + ( prev < 0 ? 0 : gapBetween( f, prev, c ) );
			prev = c;
		}
		return w;
	}

	/**
	 * Breaks the codes into lines no wider than w: at spaces, inside a word only when the word alone
	 * is too wide, and always at '\n'. Each line lists the indices of its codes; every code is on a line,
	 * a space at a break ending the line before it.
	 */
	static ArrayList<int[]> wrap( DisplayFont f, int[] codes, int w )
	{
		ArrayList<int[]> lines = new ArrayList<int[]>();
		int[] cur = new int[codes.length];
		int n = 0, i = 0;
		while ( i < codes.length )
		{
			int c = codes[i];
			if ( c == '\n' )
			{
				cur[n++] = i++;
				lines.add( Arrays.copyOf( cur, n ) );
				n = 0;
				continue;
			}
			if ( c == ' ' || c == 0 )
			{
				cur[n++] = i++;
				continue;
			}
			int j = i;
			while ( j < codes.length && codes[j] != ' ' && codes[j] != '\n' && codes[j] != 0 )
			{
				j++;
			}
			int start = n;
			for ( int k = i; k < j; k++ )
			{
				cur[n++] = k;
			}
			if ( lineWidth( f, codes, cur, n ) <= w )
			{
				i = j;
			}
			else if ( lineWidth( f, codes, cur, start ) > 0 )
			{
				// The word goes on the next line.
				lines.add( Arrays.copyOf( cur, start ) );
				n = 0;
			}
			else
			{
				// The word alone is too wide: break it where it stops fitting, after one character at least.
				n = start + 1;
				while ( n < start + j - i && lineWidth( f, codes, cur, n + 1 ) <= w )
				{
					n++;
				}
				i += n - start;
				lines.add( Arrays.copyOf( cur, n ) );
				n = 0;
			}
		}
		if ( n > 0 || lines.isEmpty() )
		{
			lines.add( Arrays.copyOf( cur, n ) );
		}
		return lines;
	}

	/** Draws the codes of a line from x on, recording their positions in li if given; returns the end. */
	private int drawLine( DisplayFont f, int[] codes, int[] line, int x, int y, LayoutInformation li )
	{
		int prev = -1;
		for ( int k : line )
		{
			int c = codes[k];
			DisplayFontCharacter g = drawn( c ) ? f.characters.get( c ) : null;
			if ( g != null )
			{
				x += prev < 0 ? 0 : gapBetween( f, prev, c );
				g.draw( buffer, x, y, GrayscalePictureElement.WHITE );
			}
			if ( li != null )
			{
				li.x[k] = x;
				li.y[k] = y;
			}
			if ( g != null )
			{
				x += g.width;
				prev = c;
			}
		}
		return x;
	}

	/** Draws lines of codes centred on the board in the font. */
	private void drawCentred( DisplayFont f, int[] codes, ArrayList<int[]> lines, LayoutInformation li )
	{
		int gap = lineGap( f );
		int y = ( height - ( lines.size()*( f.height + gap ) - gap ) )/2;
		for ( int[] line : lines )
		{
			drawLine( f, codes, line, ( width - lineWidth( f, codes, line, line.length ) )/2, y, li );
			y += f.height + gap;
		}
	}

	/** Shows the buffer on the panel. */
	private void show()
	{
		panel.draw( new DisplayFrame( buffer, true ), 255 );
	}

	/* AUTOMATIC TEXT */

	public boolean drawAutomaticText( String text, Rectangle[][] cells )
	{
		return drawAutomaticText( text, cells, null );
	}

	/**
	 * Lays the text out on one page, in character cells if the sign has them, and shows it. In the
	 * largest font in which it fits, or else clipped in the smallest.
	 *
	 * @param li receives the layout; may be null
	 * @return whether the text fits
	 */
	public boolean drawAutomaticText( String text, Rectangle[][] cells, LayoutInformation li )
	{
		if ( li == null )
		{
			li = new LayoutInformation( text );
		}
		PictureElement.clear( buffer, width, height );
		DisplayFont[] fonts = layoutFonts();
		boolean fits = false;
		if ( cells != null && cells.length > 0 && cells[0].length > 0 )
		{
			ArrayList<int[]> lines = wrap( null, li.codes, cells[0].length );
			fits = lines.size() <= cells.length;
			drawInCells( cellFont( fonts, cells ), li.codes, lines, cells, li );
		}
		else if ( fonts.length > 0 )
		{
			DisplayFont chosen = null;
			ArrayList<int[]> lines = null;
			for ( DisplayFont f : fonts )
			{
				if ( !hasAll( f, li.codes ) )
				{
					continue;
				}
				lines = wrap( f, li.codes, width );
				chosen = f;
				if ( lines.size() <= lineCount( f, height ) && widest( f, li.codes, lines ) <= width )
				{
					fits = true;
					break;
				}
			}
			if ( chosen == null )
			{
				// No font has every character: the smallest one draws what it has.
				chosen = fonts[fonts.length - 1];
				lines = wrap( chosen, li.codes, width );
			}
			li.font = chosen;
			drawCentred( chosen, li.codes, lines, li );
		}
		show();
		return fits;
	}

	private static int widest( DisplayFont f, int[] codes, ArrayList<int[]> lines )
	{
		int w = 0;
		for ( int[] line : lines )
		{
			w = Math.max( w, lineWidth( f, codes, line, line.length ) );
		}
		return w;
	}

	/** The largest font no taller than the cells. */
	private static DisplayFont cellFont( DisplayFont[] fonts, Rectangle[][] cells )
	{
		for ( DisplayFont f : fonts )
		{
			if ( f.height <= cells[0][0].height )
			{
				return f;
			}
		}
		return fonts.length > 0 ? fonts[fonts.length - 1] : null;
	}

	/** Draws line i into the cells of row i, one character a cell, each glyph centred in its cell. */
	private void drawInCells( DisplayFont f, int[] codes, ArrayList<int[]> lines, Rectangle[][] cells, LayoutInformation li )
	{
		for ( int i = 0; i < lines.size() && i < cells.length; i++ )
		{
			int col = 0;
			for ( int k : lines.get( i ) )
			{
				if ( !drawn( codes[k] ) || col >= cells[i].length )
				{
					continue;
				}
				Rectangle r = cells[i][col++];
				DisplayFontCharacter g = f == null ? null : f.characters.get( codes[k] );
				if ( g != null )
				{
					g.draw( buffer, r.x + ( r.width - g.width )/2, r.y + ( r.height - g.height )/2, GrayscalePictureElement.WHITE );
				}
				if ( li != null )
				{
					li.x[k] = r.x;
					li.y[k] = r.y;
				}
			}
		}
		if ( li != null )
		{
			li.font = f;
		}
	}

	/* PAGES */

	/** Splits the text into pages in the largest layout font that gives at least three lines on w x h (or else the smallest). */
	public DisplayFontCharacter[][][] calculatePages( String text, int w, int h )
	{
		DisplayFont[] fonts = layoutFonts();
		DisplayFont font = fonts.length > 0 ? fonts[fonts.length - 1] : null;
		for ( DisplayFont f : fonts )
		{
			if ( lineCount( f, h ) >= 3 )
			{
				font = f;
				break;
			}
		}
		return pages( text, font, w, h );
	}

	/** Splits the text into pages of as many lines of the font as fit on the board. */
	public DisplayFontCharacter[][][] calculatePages( String text, DisplayFont f )
	{
		return pages( text, f, width, height );
	}

	private DisplayFontCharacter[][][] pages( String text, DisplayFont f, int w, int h )
	{
		pageFont = f;
		if ( f == null )
		{
			return new DisplayFontCharacter[0][][];
		}
		LayoutInformation li = new LayoutInformation( text );
		ArrayList<int[]> lines = wrap( f, li.codes, w );
		int perPage = Math.max( 1, lineCount( f, h ) );
		DisplayFontCharacter[][][] pages = new DisplayFontCharacter[( lines.size() + perPage - 1 )/perPage][][];
		for ( int p = 0; p < pages.length; p++ )
		{
			pages[p] = new DisplayFontCharacter[Math.min( perPage, lines.size() - p*perPage )][];
			for ( int i = 0; i < pages[p].length; i++ )
			{
				int[] line = lines.get( p*perPage + i );
				ArrayList<DisplayFontCharacter> glyphs = new ArrayList<DisplayFontCharacter>();
				for ( int k : line )
				{
					DisplayFontCharacter g = drawn( li.codes[k] ) ? f.characters.get( li.codes[k] ) : null;
					if ( g != null )
					{
						glyphs.add( g );
					}
				}
				while ( !glyphs.isEmpty() && glyphs.get( glyphs.size() - 1 ).code == ' ' )
				{
					glyphs.remove( glyphs.size() - 1 );
				}
				pages[p][i] = glyphs.toArray( new DisplayFontCharacter[0] );
			}
		}
		return pages;
	}

	/** Draws a page from calculatePages, its lines centred, into the buffer. */
	public void drawLines( DisplayFontCharacter[][] page )
	{
		PictureElement.clear( buffer, width, height );
		int lineHeight = pageFont != null ? pageFont.height : 0, gap = pageFont != null ? lineGap( pageFont ) : 1;
		for ( DisplayFontCharacter[] line : page )
		{
			for ( DisplayFontCharacter g : line )
			{
				lineHeight = Math.max( lineHeight, g.height );
			}
		}
		int y = ( height - ( page.length*( lineHeight + gap ) - gap ) )/2;
		for ( DisplayFontCharacter[] line : page )
		{
			int w = 0;
			for ( int k = 0; k < line.length; k++ )
			{
				w += line[k].width + ( k == 0 ? 0 : line[k - 1].spacing_right + line[k].spacing_left );
			}
			int x = ( width - w )/2;
			for ( int k = 0; k < line.length; k++ )
			{
				x += k == 0 ? 0 : line[k - 1].spacing_right + line[k].spacing_left;
				line[k].draw( buffer, x, y, GrayscalePictureElement.WHITE );
				x += line[k].width;
			}
			y += lineHeight + gap;
		}
	}

	/** How long a page shows: a tenth of a second per character, two seconds at least. */
	public int calculatePageTime( DisplayFontCharacter[][] page )
	{
		int chars = 0;
		for ( DisplayFontCharacter[] line : page )
		{
			chars += line.length + 1;
		}
		return Math.max( 2000, 100*chars );
	}

	/* FORMATTED (SFM) TEXT */

	public void drawFormattedText( int lineCount, String text )
	{
		drawFormattedText( lineCount, text, null );
	}

	/**
	 * Draws SFM text: lines ended by '\n', each on its own band of the board (or its row of cells),
	 * centred. A line may hold a font designator (1-7 for the standard fonts, or 8, two digits and a
	 * name), which holds for the following lines too, a graphic (11 and two digits) and flashing (12 and
	 * two digits); graphics and flashing do not show on the single frame drawn here.
	 */
	public void drawFormattedText( int lineCount, String text, Rectangle[][] cells )
	{
		PictureElement.clear( buffer, width, height );
		String[] lines = text.split( "\n", -1 );
		DisplayFont[] fonts = layoutFonts();
		int count = Math.max( 1, lineCount );
		DisplayFont font = fontManager.getFont( STANDARD_FONTS[3] );
		for ( int i = 0; i < count && i < lines.length; i++ )
		{
			StringBuilder sb = new StringBuilder();
			String line = lines[i];
			for ( int k = 0; k < line.length(); k++ )
			{
				char c = line.charAt( k );
				if ( c >= 1 && c <= 7 )
				{
					font = fontManager.getFont( STANDARD_FONTS[c] );
				}
				else if ( c == 8 && k + 3 <= line.length() && Character.isDigit( line.charAt( k + 1 ) ) && Character.isDigit( line.charAt( k + 2 ) ) )
				{
					int len = Integer.parseInt( line.substring( k + 1, k + 3 ) );
					font = fontManager.getFont( line.substring( k + 3, Math.min( line.length(), k + 3 + len ) ) );
					k += 2 + len;
				}
				else if ( c == 11 || c == 12 )
				{
					k += 2;
				}
				else if ( c >= ' ' )
				{
					sb.append( c );
				}
			}
			LayoutInformation li = new LayoutInformation( sb.toString() );
			int[] all = new int[li.codes.length];
			for ( int k = 0; k < all.length; k++ )
			{
				all[k] = k;
			}
			if ( cells != null && cells.length > 0 && cells[0].length > 0 )
			{
				if ( i < cells.length )
				{
					ArrayList<int[]> row = new ArrayList<int[]>();
					for ( int r = 0; r < i; r++ )
					{
						row.add( new int[0] );
					}
					row.add( all );
					drawInCells( cellFont( fonts, cells ), li.codes, row, cells, null );
				}
				continue;
			}
			int band = height/count;
			DisplayFont f = font;
			if ( f == null || f.height > band )
			{
				// An unknown font, or one too tall for its line: the largest layout font that fits instead.
				f = null;
				for ( DisplayFont candidate : fonts )
				{
					if ( candidate.height <= band )
					{
						f = candidate;
						break;
					}
				}
				if ( f == null && fonts.length > 0 )
				{
					f = fonts[fonts.length - 1];
				}
			}
			if ( f != null )
			{
				drawLine( f, li.codes, all, ( width - lineWidth( f, li.codes, all, all.length ) )/2, i*band + ( band - f.height )/2, null );
			}
		}
		show();
	}

	/** The fonts SFM designators 1-7 name. */
	private static final String[] STANDARD_FONTS = { null, "20pxRoadSafety", "11pxRoadSafety", "7pxRoadSafety-normal",
		"7pxRoadSafety-bold", "7pxRoadSafety-narrow", "7pxRoadSafety-condensed", "5pxRoadSafety" };
}
