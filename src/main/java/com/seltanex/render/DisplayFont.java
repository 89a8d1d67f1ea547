package com.seltanex.render;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * A bitmap font for signs. It is stored as plain text:
 * <pre>
 * name 7pxPlain
 * height 7
 * ntcip 1
 * spacing 0 1          (blank rows above and below each line)
 * char 65 5 0 1        (code, width, blank columns left and right)
 * .###.                (height rows of width pixels, '#' lit)
 * ...
 * </pre>
 * The md5 of the stored bytes identifies the font's version.
 */
public class DisplayFont implements Comparable<DisplayFont>
{
	public String name;
	/** Height of every character in pixels. */
	public int height;
	/** Blank rows above and below a line of this font. */
	public int spacing_top, spacing_bottom;
	/** The NTCIP font number; 0 if the font has none. */
	public int ntcipNumericID;
	/** MD5 of the font as stored. */
	public byte[] md5;
	public boolean useForDynamicLayout;
	public boolean inCurrentFontSet = true;
	/** The characters by Unicode code. */
	public HashMap<Integer, DisplayFontCharacter> characters = new HashMap<Integer, DisplayFontCharacter>();

	public DisplayFont()
	{
	}

	public DisplayFont( InputStream in ) throws IOException
	{
		byte[] data = in.readAllBytes();
		md5 = md5( data );
		BufferedReader r = new BufferedReader( new InputStreamReader( new ByteArrayInputStream( data ), StandardCharsets.UTF_8 ) );
		String line;
		while ( ( line = r.readLine() ) != null )
		{
			String[] f = line.trim().split( "\\s+" );
			try
			{
				switch ( f[0] )
				{
					case "name": name = line.trim().substring( 5 ).trim(); break;
					case "height": height = Integer.parseInt( f[1] ); break;
					case "ntcip": ntcipNumericID = Integer.parseInt( f[1] ); break;
					case "spacing":
						spacing_top = Integer.parseInt( f[1] );
						spacing_bottom = Integer.parseInt( f[2] );
						break;
					case "char":
						int width = Integer.parseInt( f[2] );
						boolean[][] px = new boolean[height][width];
						for ( int i = 0; i < height; i++ )
						{
							String row = r.readLine();
							if ( row == null || row.length() < width )
							{
								throw new IOException( "Font " + name + ": short glyph row for character " + f[1] );
							}
							for ( int j = 0; j < width; j++ )
							{
								px[i][j] = row.charAt( j ) == '#';
							}
						}
						int code = Integer.parseInt( f[1] );
						characters.put( code, new DisplayFontCharacter( code, Integer.parseInt( f[3] ), Integer.parseInt( f[4] ), px ) );
						break;
					case "": break;
					default: throw new IOException( "Font " + name + ": unknown line \"" + line + "\"" );
				}
			}
			catch ( NumberFormatException | ArrayIndexOutOfBoundsException ex )
			{
				throw new IOException( "Font " + name + ": bad line \"" + line + "\"", ex );
			}
		}
		if ( name == null || height <= 0 )
		{
			throw new IOException( "Not a display font: it has no name or height" );
		}
	}

	/** Writes the font in the form the InputStream constructor reads, characters in code order. */
	public void write( OutputStream out ) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		sb.append( "name " ).append( name ).append( '\n' );
		sb.append( "height " ).append( height ).append( '\n' );
		sb.append( "ntcip " ).append( ntcipNumericID ).append( '\n' );
		sb.append( "spacing " ).append( spacing_top ).append( ' ' ).append( spacing_bottom ).append( '\n' );
		for ( DisplayFontCharacter c : new TreeMap<Integer, DisplayFontCharacter>( characters ).values() )
		{
			sb.append( "char " ).append( c.code ).append( ' ' ).append( c.width ).append( ' ' )
				.append( c.spacing_left ).append( ' ' ).append( c.spacing_right ).append( '\n' );
			for ( int i = 0; i < height; i++ )
			{
				for ( int j = 0; j < c.width; j++ )
				{
					sb.append( i < c.height && c.pixels[i][j] ? '#' : '.' );
				}
				sb.append( '\n' );
			}
		}
		out.write( sb.toString().getBytes( StandardCharsets.UTF_8 ) );
	}

	private static byte[] md5( byte[] data )
	{
		try
		{
			return MessageDigest.getInstance( "MD5" ).digest( data );
		}
		catch ( NoSuchAlgorithmException ex )
		{
			throw new IllegalStateException( ex );
		}
	}

	public DisplayFontCharacter getCharacter( int code )
	{
		return characters.get( code );
	}

	/** The blank columns between two neighbouring characters, rounded average over the font. */
	public int calculateAverageSpacing()
	{
		if ( characters.isEmpty() )
		{
			return 0;
		}
		int sum = 0;
		for ( DisplayFontCharacter c : characters.values() )
		{
			sum += c.spacing_left + c.spacing_right;
		}
		return ( sum + characters.size()/2 ) / characters.size();
	}

	/** Fonts sort by height, then by name, so the last one is the largest. */
	public int compareTo( DisplayFont o )
	{
		if ( height != o.height )
		{
			return height < o.height ? -1 : 1;
		}
		return String.valueOf( name ).compareTo( String.valueOf( o.name ) );
	}

	public String toString()
	{
		return name;
	}
}
