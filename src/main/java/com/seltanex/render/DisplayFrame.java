package com.seltanex.render;

import com.seltanex.util.ArrayMap;

import java.util.ArrayList;

/**
 * A grid of pixels plus cached density, blankness, communication data and transitions, all derived
 * from the pixels.
 */
public final class DisplayFrame
{
	/** The size of the frame, measured in PictureElements */
	public final int                   width, height;
	/** The pixel data.  Indexed like so: pixels[i][j] is the pixel at the ith line and the jth column.  Thus, pixels.length == height, pixels[i].length = width */
	private PictureElement[][]         pixels;
	/** Density of 'on' pixels, scaled to 0-255; -1 if not yet computed */
	private int                        density        = -1;
	/** Whether or not this frame is blank */
	public boolean                    isBlank        = false;
	/** Whether or not we've checked to see if this frame is blank */
	public boolean                    blankessStateKnown  = false;
	/** Cached communication data for this frame. */
    public Object commCache = null;
    /** Whether the commCache is valid. */
    public volatile boolean cacheValid = false;
    /** Frames against which the cache is valid; cleared whenever the pixels change. */
    public final ArrayList<DisplayFrame> cacheValidities = new ArrayList<DisplayFrame>();
    /** After we're done caching this frame, should we dispose of the frame data? */
    public boolean disposeAfterCache = false;
	/** How long to show this display. */
	public int                        displayTime   = 0;      // Measured in milliseconds
	/** How long to show the transition from this display. */
	public int                       transition     = 0;
	/** The transition to go immediately to this DisplayFrame from the one preceding it. */
	public SpecialEffect              transitionEffect = null;
	/** Cached transition effects; cleared whenever the pixels change. */
    public final ArrayMap<Object,SpecialEffect> transitionEffects = new ArrayMap<Object,SpecialEffect>();
	
	public DisplayFrame( int w, int h )
	{
		width = w;
		height = h;
		// The pixels start as null references. isBlank is preset, but the state is marked unknown,
		// so isBlank() still inspects the pixels.
		pixels = new PictureElement[h][w];
		blankessStateKnown = false;
	    isBlank = true;
	}
	
	public DisplayFrame( PictureElement[][] px, boolean copy )
	{
		height = px.length;
		// px needs at least one row, or this throws. Width comes from the first row only, so every
		// row is assumed to be that long.
		width = px[0].length;
		
		if ( copy )
		{
			pixels = new PictureElement[height][width];
			PictureElement.copyBuffer( px, pixels );
		}
		else
		{
			// Without a copy the frame shares the caller's array, so setPixels writes into it.
			pixels = px;
		}
	}
	
	public DisplayFrame( int[][] px )
	{
		height = px.length;
		width = px[0].length;
		
		pixels = new PictureElement[height][width];
		// These values index the cache directly, so each must be 0-255. Unlike setPixels(int[][]),
		// nothing is clamped here.
		GrayscalePictureElement.getPixels( width, height, px, pixels );
	}
	
	
	/**
	 * Copies the size, display time, density and blank state. The transitions and comm cache start
	 * empty.
	 */
	public DisplayFrame( DisplayFrame frame )
	{
	    height = frame.height;
	    width = frame.width;
	    displayTime = frame.displayTime;
        density = frame.density;
        isBlank = frame.isBlank;
        blankessStateKnown = frame.blankessStateKnown;
        
        pixels = new PictureElement[height][width];
        PictureElement.copyBuffer( frame.pixels, pixels );
	}


	public void blank()
	{
        final PictureElement black = GrayscalePictureElement.BLACK;
        for ( int i = 0; i < height; i++ )
        {
            PictureElement[] l = pixels[i];
            for ( int j = 0; j < width; j++ )
            {
                l[j] = black;
            }
        }
        blankessStateKnown  = true;
        isBlank             = true;
        density             = -1;
        cacheValid = false;
        cacheValidities.clear();
        transitionEffects.clear();

	}
	
	
	/** Gets rid of the pixel data.  Note that a crash can occur if there is an attempt to redraw a <CODE>DisplayFrame</CODE> which has had its contents disposed. */
	public void disposeOfFrameData()
	{
		pixels = null;
	}
	
	/**
	 * Display this frame for <CODE>ms</CODE> milliseconds
	 * 
	 * @param ms Time in milliseconds
	 * */
	public void setDisplayTime( int ms )
	{
		displayTime = ms;
	}
	
	public int getDisplayTime() { return displayTime; }
	
	/**
	 * Set the pixel data of this frame.
	 * @param 	px				The pixel data
	 * @throws 	IllegalArgumentException		If the new pixel data is not the same size as the original.
	 */
	public void setPixels( PictureElement[][] px )
	{
		if  ( height == px.length && width == px[0].length )
		{
		    // The comm data and transition effects were built from the old pixels, so they are
		    // dropped before the new pixels go in.
		    cacheValid = false;
		    density = -1;
			cacheValidities.clear();
		    transitionEffects.clear();
		    blankessStateKnown  = false;
		    
			PictureElement.copyBuffer( px, pixels );
		}
		else
		{
			throw new IllegalArgumentException( "The new image must be the same size as the original." );
		}
	}
	
	
	/**
	 * Set the pixel data of this frame. [int]
	 * @param 	px				The pixel data (ranging from 0-255).  0 is black and 255 is white
	 * @throws 	IllegalArgumentException		If the new pixel data is not the same size as the original.
	 */
	public void setPixels( int[][] px )
	{
		if  ( this.height == px.length && this.width == px[0].length )
		{
		    cacheValid = false;
		    density = -1;
		    cacheValidities.clear();
            transitionEffects.clear();		    
		    blankessStateKnown  = false;
	        
			for ( int i = 0; i < this.height; i++ )
			{
				for ( int j = 0; j < this.width; j++ )
				{
					// getPixel clamps out-of-range values, e.g. 300 becomes 255.
					pixels[i][j] = GrayscalePictureElement.getPixel( px[i][j] );
				}
			}
		}
		else
		{
			throw new IllegalArgumentException( "The new image must be the same size as the original." );
		}		
	}
	
	
	public PictureElement[][] getPixels()
	{
		// This returns the live array. Writing to it skips the cache invalidation that setPixels
		// does.
		return pixels;
	}
	
	
	/**
	 * Returns -1 if getPixelDensity has not run yet; it never computes the density.
	 */
	public int getCachedPixelDensity() { return density; }
	
	
	/** Returns an integer representing the number of 'on' pixels within the pixels array.  This number ranges from 0-255, where 0 represents no pixels and 255 represents all pixels. */
	public int getPixelDensity()
	{
		if ( this.density == -1 )
		{
			int count = 0;
			
			count = PictureElement.getDensity( this.pixels, width, height );
			
			// The division truncates. For example, 10 of 40 pixels on gives 255*10/40 = 63, and 1
			// of 400 gives 0. A zero-width or zero-height frame throws ArithmeticException here.
			this.density = (255*count) / ( width*height );
		}
		return this.density;
	}
	
	
	public void setPixelDensity( int pixelDensity )
	{
		this.density = pixelDensity;
	}
	
	
	public boolean isBlank()
	{
		// A known density decides the answer ahead of the cached flag or any scan. Because density
		// truncates, a frame with very few lit pixels can report blank.
		if (density > 0) return false;
		if (density == 0) return true;
		if ( blankessStateKnown ) return isBlank;
		
		blankessStateKnown  = true;
		isBlank             = PictureElement.isBlank( pixels, width, height );
		return isBlank;
	}
	
	
	public int[][] toIntensityArray()
	{
		int[][] intensities = new int[height][width];
		for ( int i = 0; i < height; i++ )
		{
			PictureElement.fillIntensityArray( pixels[i], intensities[i], width );
		}
		return intensities;
	}
	
	
	/**
	 * buffer must have at least height rows, each at least width long.
	 */
	public void toIntensityArray( int[][] buffer )
	{
		for ( int i = 0; i < height; i++ )
		{
			PictureElement.fillIntensityArray( pixels[i], buffer[i], width );
		}
	}
	
	
	public String toString()
	{
		StringBuffer s = new StringBuffer();
		for ( int i = 0; i < height; i++ )
		{
			for ( int j = 0; j < width; j++ )
			{
				// Any nonzero intensity prints as '*'.
				s.append( pixels[i][j].intensity() > 0 ? '*' : ' ' );
			}
			s.append( '\n' );
		}
		return s.toString();
	}
}
