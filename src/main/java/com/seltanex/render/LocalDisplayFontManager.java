package com.seltanex.render;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Fonts read from a folder of font files, or, when there is no such folder, the fonts shipped with
 * the program under the resource folder fonts/. A list file names the font files to load, one a line;
 * dynamic_layout_fonts.txt names the fonts that automatic layout may choose from.
 */
public class LocalDisplayFontManager extends DisplayFontManager
{
	public static final String FONT_LIST = "fontList.txt";
	public static final String DYNAMIC_LAYOUT_LIST = "dynamic_layout_fonts.txt";
	/** The list of all shipped fonts, under RESOURCE_DIR. */
	public static final String SHIPPED_FONT_LIST = "allFonts.txt";
	public static final String RESOURCE_DIR = "fonts/";
	public static final String FONT_FILE_EXTENSION = ".font";

	private final DisplayFont[] fonts;

	public LocalDisplayFontManager( String dir )
	{
		this( dir, FONT_LIST );
	}

	/**
	 * @param dir the folder of font files; null, or a folder that does not exist, means the shipped fonts
	 * @param listFile the list of font files in that folder. In a folder without it every font file is loaded;
	 *  for the shipped fonts a missing list falls back to allFonts.txt.
	 */
	public LocalDisplayFontManager( String dir, String listFile )
	{
		File folder = dir == null ? null : new File( dir );
		if ( folder != null && !folder.isDirectory() )
		{
			folder = null;
		}
		String[] files = readList( folder, listFile == null ? FONT_LIST : listFile );
		if ( files == null )
		{
			files = folder != null ? folder.list( ( d, n ) -> n.endsWith( FONT_FILE_EXTENSION ) ) : readList( null, SHIPPED_FONT_LIST );
		}
		if ( files == null )
		{
			System.out.println( "LocalDisplayFontManager: no fonts found in " + ( folder == null ? "the shipped fonts" : folder ) );
			files = new String[0];
		}
		String[] dynamic = readList( folder, DYNAMIC_LAYOUT_LIST );
		if ( dynamic == null && folder != null )
		{
			dynamic = readList( null, DYNAMIC_LAYOUT_LIST );
		}
		HashSet<String> dynamicNames = dynamic == null ? null : new HashSet<String>( Arrays.asList( dynamic ) );

		ArrayList<DisplayFont> loaded = new ArrayList<DisplayFont>();
		for ( String name : files )
		{
			try ( InputStream in = open( folder, name ) )
			{
				if ( in == null )
				{
					System.out.println( "LocalDisplayFontManager: font file " + name + " is missing" );
					continue;
				}
				DisplayFont f = new DisplayFont( in );
				// Without a dynamic layout list, every font may be used for automatic layout.
				f.useForDynamicLayout = dynamicNames == null || dynamicNames.contains( f.name );
				loaded.add( f );
			}
			catch ( IOException ex )
			{
				System.out.println( "LocalDisplayFontManager: cannot read font " + name + ": " + ex );
			}
		}
		fonts = loaded.toArray( new DisplayFont[0] );
		Arrays.sort( fonts );
	}

	private static InputStream open( File folder, String name ) throws IOException
	{
		if ( folder != null )
		{
			File f = new File( folder, name );
			return f.isFile() ? new FileInputStream( f ) : null;
		}
		return LocalDisplayFontManager.class.getClassLoader().getResourceAsStream( RESOURCE_DIR + name );
	}

	/** The non-empty lines of the named list file in folder (null: in the shipped fonts); null if there is none. */
	private static String[] readList( File folder, String name )
	{
		try
		{
			InputStream in = open( folder, name );
			if ( in == null )
			{
				return null;
			}
			ArrayList<String> lines = new ArrayList<String>();
			try ( BufferedReader r = new BufferedReader( new InputStreamReader( in, StandardCharsets.UTF_8 ) ) )
			{
				for ( String line; ( line = r.readLine() ) != null; )
				{
					if ( !line.trim().isEmpty() )
					{
						lines.add( line.trim() );
					}
				}
			}
			return lines.toArray( new String[0] );
		}
		catch ( IOException ex )
		{
			System.out.println( "LocalDisplayFontManager: cannot read " + name + ": " + ex );
			return null;
		}
	}

	/** The file a font of this name is stored in: the name with anything but letters, digits, '.', '-' and '_' made '_'. */
	public static String translateFontNameToFilename( String fontName )
	{
		return fontName.replaceAll( "[^A-Za-z0-9._-]", "_" ) + FONT_FILE_EXTENSION;
	}

	/** All fonts, smallest first. The array is a copy. */
	public DisplayFont[] getFonts()
	{
		return fonts.clone();
	}

	public DisplayFont getFont( FontDescriptionBlock f )
	{
		return getFont( f.fontName );
	}

	/** The font of that name; spaces in the name are ignored, as FontDescriptionBlock drops them. */
	public DisplayFont getFont( String name )
	{
		if ( name == null )
		{
			return null;
		}
		String bare = name.replace( " ", "" );
		for ( DisplayFont f : fonts )
		{
			if ( name.equals( f.name ) || bare.equals( f.name.replace( " ", "" ) ) )
			{
				return f;
			}
		}
		return null;
	}

	public DisplayFont get( String name )
	{
		return getFont( name );
	}

	public DisplayFont getFont( int ntcipNumber )
	{
		for ( DisplayFont f : fonts )
		{
			if ( f.ntcipNumericID == ntcipNumber )
			{
				return f;
			}
		}
		return null;
	}

	/** The fonts that have an NTCIP number. */
	public DisplayFont[] getNtcipFonts()
	{
		ArrayList<DisplayFont> l = new ArrayList<DisplayFont>();
		for ( DisplayFont f : fonts )
		{
			if ( f.ntcipNumericID > 0 )
			{
				l.add( f );
			}
		}
		return l.toArray( new DisplayFont[0] );
	}

	/** The shipped fonts and the fonts fetched for an account form one set, the US road safety fonts. */
	@Override
	public String getCurrentFontsetID()
	{
		return FONTSET_ID_US_ROAD_SAFETY;
	}

	public boolean inCurrentFontSet( String fontset )
	{
		return getCurrentFontsetID().equals( fontset );
	}
}
