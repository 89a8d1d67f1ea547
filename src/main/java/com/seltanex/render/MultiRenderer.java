package com.seltanex.render;

import com.seltanex.formats.MultiNode;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * Renders parsed MULTI (NTCIP 1203) text into frames, page by page. It handles new lines ([nl]),
 * line and page justification ([jl], [jp]), fonts by NTCIP number ([fo]), flashing ([fl]..[/fl]),
 * page times ([pt]), character spacing ([sc]..[/sc]) and text rectangles ([tr]); other tags do not
 * change a monochrome frame and are passed over. Text is not wrapped: a line too wide, or lines too
 * many, throw TextDoesntFitException.
 *
 * A page gives one frame for its on time, or, when it flashes, on and off frames repeated over its
 * on time, followed by a blank frame for its off time (not for a message of one page). Fonts,
 * justification, page times and spacing carry over to the next page; rectangles and flashing do not.
 */
public class MultiRenderer
{
	/** NTCIP defaults: times in tenths of a second, justification codes (2 left/top, 3 centre/middle, 4 right/bottom, 5 full). */
	public static final int DEFAULT_PAGE_ON_TIME = 30, DEFAULT_PAGE_OFF_TIME = 0, DEFAULT_FLASH_ON = 5, DEFAULT_FLASH_OFF = 5,
		DEFAULT_FONT = 1, DEFAULT_LINE_JUSTIFICATION = 3, DEFAULT_PAGE_JUSTIFICATION = 3;

	private final int width, height;
	private final DisplayFontManager fontManager;
	private final MultiNode root;
	private final List<MultiNode> pages;
	/** The frames of each page laid out so far. */
	private final ArrayList<ArrayList<DisplayFrame>> pageFrames = new ArrayList<ArrayList<DisplayFrame>>();
	private int page = 0, frame = 0;

	/* Layout state that carries over from page to page. */
	private DisplayFont font;
	private int lineJustification = DEFAULT_LINE_JUSTIFICATION, pageJustification = DEFAULT_PAGE_JUSTIFICATION;
	private int pageOnTime = DEFAULT_PAGE_ON_TIME, pageOffTime = DEFAULT_PAGE_OFF_TIME, charSpacing = -1;

	private static final class Glyph
	{
		DisplayFontCharacter c;
		boolean flash;
		int spacing, position;
	}

	private static final class Line
	{
		final ArrayList<Glyph> glyphs = new ArrayList<Glyph>();
		int justification, spacingAbove, emptyHeight;
	}

	private static final class Area
	{
		Rectangle r;
		int justification;
		boolean hasText;
		final ArrayList<Line> lines = new ArrayList<Line>();
	}

	/** The environment is not needed for the tags rendered here. */
	public MultiRenderer( int width, int height, DisplayFontManager fontManager, OperatingEnvironment env, MultiNode root )
	{
		this.width = width;
		this.height = height;
		this.fontManager = fontManager;
		this.root = root;
		this.pages = root.getPages();
		font = fontManager.getFont( DEFAULT_FONT );
		if ( font == null && fontManager.getFonts().length > 0 )
		{
			font = fontManager.getFonts()[0];
		}
	}

	public boolean hasNext()
	{
		return page < pages.size();
	}

	/** The next frame of the message; after the last, hasNext is false until reset. */
	public DisplayFrame next() throws TextDoesntFitException, UndefinedCharacterException
	{
		while ( pageFrames.size() <= page )
		{
			pageFrames.add( layout( pages.get( pageFrames.size() ) ) );
		}
		ArrayList<DisplayFrame> frames = pageFrames.get( page );
		DisplayFrame f = frames.get( frame++ );
		if ( frame >= frames.size() )
		{
			page++;
			frame = 0;
		}
		return f;
	}

	/** Back to the first frame; the pages already laid out are kept. */
	public void reset()
	{
		page = 0;
		frame = 0;
	}

	public void dispose()
	{
		pageFrames.clear();
		page = pages.size();
	}

	/** The number after the letter c in a tag's parameters ([flt5o3]: 't' gives 5), or def. */
	private static int timeAfter( String value, char c, int def )
	{
		int i = value.indexOf( c );
		int j = i + 1;
		while ( i >= 0 && j < value.length() && Character.isDigit( value.charAt( j ) ) )
		{
			j++;
		}
		return i >= 0 && j > i + 1 ? Integer.parseInt( value.substring( i + 1, j ) ) : def;
	}

	private ArrayList<DisplayFrame> layout( MultiNode p ) throws TextDoesntFitException, UndefinedCharacterException
	{
		ArrayList<Area> areas = new ArrayList<Area>();
		Area area = newArea( areas, new Rectangle( 0, 0, width, height ) );
		Line line = newLine( area, 0 );
		boolean flash = false, offFirst = false;
		int flashOn = 0, flashOff = 0;
		for ( MultiNode n : p.children )
		{
			if ( n.type == MultiNode.TEXT )
			{
				int[] codes = new int[n.value.length()];
				for ( int i = 0; i < codes.length; i++ )
				{
					codes[i] = n.value.charAt( i );
				}
				TextFilter.filter( codes );
				for ( int i = 0; i < codes.length; i++ )
				{
					if ( codes[i] == 0 )
					{
						continue;
					}
					DisplayFontCharacter c = font == null ? null : font.characters.get( codes[i] );
					if ( c == null )
					{
						throw new UndefinedCharacterException( n.position + i, codes[i], font == null ? "(none)" : font.name );
					}
					area.hasText = true;
					Glyph g = new Glyph();
					g.c = c;
					g.flash = flash;
					g.spacing = charSpacing;
					g.position = n.position + i;
					line.glyphs.add( g );
				}
				continue;
			}
			switch ( n.name )
			{
				case "nl":
					line = newLine( area, n.arg( 0, font == null ? 0 : DisplayBuffer.lineGap( font ) ) );
					break;
				case "jl":
					lineJustification = n.arg( 0, DEFAULT_LINE_JUSTIFICATION );
					if ( line.glyphs.isEmpty() )
					{
						line.justification = lineJustification;
					}
					break;
				case "jp":
					pageJustification = n.arg( 0, DEFAULT_PAGE_JUSTIFICATION );
					if ( !area.hasText )
					{
						area.justification = pageJustification;
					}
					break;
				case "fo":
					DisplayFont f = fontManager.getFont( n.arg( 0, DEFAULT_FONT ) );
					if ( f == null )
					{
						throw new IllegalArgumentException( "MULTI 4 " + n.position + " font " + n.arg( 0, DEFAULT_FONT ) + " is not defined" );
					}
					font = f;
					break;
				case "fl":
					flash = true;
					flashOn = timeAfter( n.value, 't', DEFAULT_FLASH_ON );
					flashOff = timeAfter( n.value, 'o', DEFAULT_FLASH_OFF );
					// [floNtM] starts with the flashing text off.
					offFirst = n.value.indexOf( 'o' ) >= 0 && ( n.value.indexOf( 't' ) < 0 || n.value.indexOf( 'o' ) < n.value.indexOf( 't' ) );
					break;
				case "/fl":
					flash = false;
					break;
				case "pt":
					pageOnTime = timeAfter( "t" + n.value, 't', DEFAULT_PAGE_ON_TIME );
					pageOffTime = timeAfter( n.value, 'o', DEFAULT_PAGE_OFF_TIME );
					break;
				case "sc":
					charSpacing = n.arg( 0, -1 );
					break;
				case "/sc":
					charSpacing = -1;
					break;
				case "tr":
					// [trX,Y,W,H]: 1-based; a width or height of 0 reaches the board's edge.
					int x = n.arg( 0, 1 ) - 1, y = n.arg( 1, 1 ) - 1, w = n.arg( 2, 0 ), h = n.arg( 3, 0 );
					if ( x < 0 || y < 0 || x >= width || y >= height || x + w > width || y + h > height )
					{
						throw new IllegalArgumentException( "MULTI 4 " + n.position + " text rectangle is off the board" );
					}
					area = newArea( areas, new Rectangle( x, y, w == 0 ? width - x : w, h == 0 ? height - y : h ) );
					line = newLine( area, 0 );
					break;
				default:
					// Colours, graphics, fields and moving text leave a monochrome frame as it is.
					break;
			}
		}
		PictureElement[][] on = blank(), off = blank();
		boolean flashes = false;
		for ( Area a : areas )
		{
			flashes |= place( a, on, off );
		}
		ArrayList<DisplayFrame> frames = new ArrayList<DisplayFrame>();
		if ( !flashes )
		{
			frames.add( frame( on, pageOnTime*100 ) );
		}
		else
		{
			int period = Math.max( 1, flashOn + flashOff );
			for ( int c = Math.max( 1, Math.round( pageOnTime/(float)period ) ); c > 0; c-- )
			{
				frames.add( offFirst ? frame( off, flashOff*100 ) : frame( on, flashOn*100 ) );
				frames.add( offFirst ? frame( on, flashOn*100 ) : frame( off, flashOff*100 ) );
			}
		}
		if ( pageOffTime > 0 && !root.singlePage )
		{
			frames.add( frame( blank(), pageOffTime*100 ) );
		}
		return frames;
	}

	private Area newArea( ArrayList<Area> areas, Rectangle r )
	{
		Area a = new Area();
		a.r = r;
		a.justification = pageJustification;
		areas.add( a );
		return a;
	}

	private Line newLine( Area a, int spacingAbove )
	{
		Line l = new Line();
		l.spacingAbove = spacingAbove;
		l.justification = lineJustification;
		l.emptyHeight = font == null ? 0 : font.height;
		a.lines.add( l );
		return l;
	}

	private PictureElement[][] blank()
	{
		PictureElement[][] px = new PictureElement[height][width];
		PictureElement.clear( px, width, height );
		return px;
	}

	private static DisplayFrame frame( PictureElement[][] px, int time )
	{
		DisplayFrame f = new DisplayFrame( px, false );
		f.setDisplayTime( time );
		return f;
	}

	private static int lineHeight( Line l )
	{
		int h = l.glyphs.isEmpty() ? l.emptyHeight : 0;
		for ( Glyph g : l.glyphs )
		{
			h = Math.max( h, g.c.height );
		}
		return h;
	}

	private static int gap( Glyph a, Glyph b )
	{
		return b.spacing >= 0 ? b.spacing : a.c.spacing_right + b.c.spacing_left;
	}

	/** Draws an area's lines into on (all text) and off (text that does not flash); returns whether any flashes. */
	private static boolean place( Area a, PictureElement[][] on, PictureElement[][] off ) throws TextDoesntFitException
	{
		int total = 0;
		for ( int i = 0; i < a.lines.size(); i++ )
		{
			Line l = a.lines.get( i );
			total += lineHeight( l ) + ( i > 0 ? l.spacingAbove : 0 );
			if ( total > a.r.height )
			{
				throw new TextDoesntFitException( l.glyphs.isEmpty() ? 0 : l.glyphs.get( 0 ).position );
			}
		}
		int y = a.r.y + ( a.justification == 4 ? a.r.height - total : a.justification == 3 ? ( a.r.height - total )/2 : 0 );
		boolean flashes = false;
		for ( int i = 0; i < a.lines.size(); i++ )
		{
			Line l = a.lines.get( i );
			y += i > 0 ? l.spacingAbove : 0;
			int lh = lineHeight( l ), w = 0;
			for ( int k = 0; k < l.glyphs.size(); k++ )
			{
				w += l.glyphs.get( k ).c.width + ( k > 0 ? gap( l.glyphs.get( k - 1 ), l.glyphs.get( k ) ) : 0 );
				if ( w > a.r.width )
				{
					throw new TextDoesntFitException( l.glyphs.get( k ).position );
				}
			}
			int extra = a.r.width - w, x = a.r.x;
			if ( l.justification == 3 )
			{
				x += extra/2;
			}
			else if ( l.justification == 4 )
			{
				x += extra;
			}
			for ( int k = 0; k < l.glyphs.size(); k++ )
			{
				Glyph g = l.glyphs.get( k );
				if ( k > 0 )
				{
					x += gap( l.glyphs.get( k - 1 ), g );
					// Full justification spreads the spare columns over the gaps between characters.
					if ( l.justification == 5 )
					{
						x += extra*k/( l.glyphs.size() - 1 ) - extra*( k - 1 )/( l.glyphs.size() - 1 );
					}
				}
				g.c.draw( on, x, y + lh - g.c.height, GrayscalePictureElement.WHITE );
				if ( g.flash )
				{
					flashes = true;
				}
				else
				{
					g.c.draw( off, x, y + lh - g.c.height, GrayscalePictureElement.WHITE );
				}
				x += g.c.width;
			}
			y += lh;
		}
		return flashes;
	}
}
