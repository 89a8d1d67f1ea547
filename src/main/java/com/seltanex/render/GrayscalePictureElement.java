/*
 * Grayscale pixel type holding an 8-bit intensity, precomputed monochrome bit fields and an alpha
 * channel. A static table of 256 shared instances backs getPixel, which clamps any int into range.
 * Most arithmetic and conversion methods return those shared instances, while the true-colour add
 * branch and alphaBlend allocate new pixels. getBits packs the intensity into a requested bit
 * depth, and the static builders turn int grids into pixel grids.
 */
package com.seltanex.render;

import dev.morphia.annotations.Embedded;

/** An efficient class for grayscale pixels.  The intensity values range from 0-255, with 255 representing maximum intensity (white). */
@Embedded
public final class GrayscalePictureElement extends PictureElement
{
	/** The alpha (opacity) of this pixel, 0-255. */
	protected int alpha;
	/** The maximum intensity value for this picture element. */
	protected static final int MAXIMUM_VALUE = 255;
	/** Used for assisting with bitmasks */
	protected static final int[] BITMASKS = { 0, 0x1, 0x3, 0x7, 0xf, 0x1f, 0x3f, 0x7f, 0xff };

	/**
	 * @param intensity Ranges from 0-255
	 * */
	public GrayscalePictureElement( int intensity )
	{
		// Only the low 8 bits are kept, so 300 becomes 44. Each monochromeIntensityN is 0 or 1<<N
		// depending on bit 7, so 200 gives monochromeIntensity6 = 64 and monochromeIntensity0 = 1.
		this.intensity = intensity & 0x000000FF;
		monochromeIntensity = intensity&0x80;
		monochromeIntensity6 = (intensity&0x80)>>1;
		monochromeIntensity5 = (intensity&0x80)>>2;
		monochromeIntensity4 = (intensity&0x80)>>3;
		monochromeIntensity3 = (intensity&0x80)>>4;
		monochromeIntensity2 = (intensity&0x80)>>5;
		monochromeIntensity1 = (intensity&0x80)>>6;
		monochromeIntensity0 = (intensity&0x80)>>7;
		
		this.alpha = 0xFF;
	}
	
	public GrayscalePictureElement( int intensity, int alpha )
	{
		this.intensity = intensity & 0x000000FF;
		monochromeIntensity = intensity&0x80;
		monochromeIntensity6 = (intensity&0x80)>>1;
		monochromeIntensity5 = (intensity&0x80)>>2;
		monochromeIntensity4 = (intensity&0x80)>>3;
		monochromeIntensity3 = (intensity&0x80)>>4;
		monochromeIntensity2 = (intensity&0x80)>>5;
		monochromeIntensity1 = (intensity&0x80)>>6;
		monochromeIntensity0 = (intensity&0x80)>>7;
		
		this.alpha = alpha;
	}
	
	
	public GrayscalePictureElement( int red, int green, int blue )
	{
		// The weights 76, 150 and 29 sum to 255, so (255,255,255) gives 255 and pure red gives
		// 19380/255 = 76.
		this.intensity = ( 76*red + 150*green + 29*blue )/255 & 0x000000FF;
		monochromeIntensity = intensity&0x80;
		monochromeIntensity6 = (intensity&0x80)>>1;
		monochromeIntensity5 = (intensity&0x80)>>2;
		monochromeIntensity4 = (intensity&0x80)>>3;
		monochromeIntensity3 = (intensity&0x80)>>4;
		monochromeIntensity2 = (intensity&0x80)>>5;
		monochromeIntensity1 = (intensity&0x80)>>6;
		monochromeIntensity0 = (intensity&0x80)>>7;
		
		this.alpha = 0xFF;
	}
	
	public GrayscalePictureElement( int red, int green, int blue, int alpha )
	{
		this.intensity = ( 76*red + 150*green + 29*blue )/255 & 0x000000FF;
		monochromeIntensity = intensity&0x80;
		monochromeIntensity6 = (intensity&0x80)>>1;
		monochromeIntensity5 = (intensity&0x80)>>2;
		monochromeIntensity4 = (intensity&0x80)>>3;
		monochromeIntensity3 = (intensity&0x80)>>4;
		monochromeIntensity2 = (intensity&0x80)>>5;
		monochromeIntensity1 = (intensity&0x80)>>6;
		monochromeIntensity0 = (intensity&0x80)>>7;
		
		this.alpha = alpha;
	}

	public static final GrayscalePictureElement BLACK = new GrayscalePictureElement( 0 );
	public static final GrayscalePictureElement WHITE = new GrayscalePictureElement( 255 );

	public GrayscalePictureElement()
	{
		super();
	}

	public static final GrayscalePictureElement[] MCACHE = new GrayscalePictureElement[] { BLACK, WHITE };

    /** This is a cache used to recycle most of the data created from the grayscale monochrome pixels. */
	public static final GrayscalePictureElement[] CACHE = new GrayscalePictureElement[256];
	/**
	 * This block runs after BLACK and WHITE are built, because static initializers execute in
	 * textual order. Slots 0 and 255 therefore hold those same instances, and slots 1 to 254 get
	 * fresh ones.
	 */
	static
	{
		CACHE[0] = BLACK;
		for ( int i = 1; i < 255; i++ )
		{
			CACHE[i] = new GrayscalePictureElement( i );
		}
		CACHE[255] = WHITE;
	}

	public static final void getPixels( int w, int h,
	  int[][] source,
	  PictureElement[][] dest )
	{
		int[] s;
		PictureElement[] d;
		// The first loop copies eight entries per pass, seven through in-body increments plus the
		// loop's own, stopping below jm. For w = 20, jm = 8, so columns 0-7 go through it and 8-19
		// through the tail loop. Any w under 8 makes jm negative, leaving all the work to the
		// tail. Source values index CACHE directly and must lie in 0..255.
		int jm = (w&0xfff8)- 8;
		for ( int i = 0; i < h; i++ )
		{
			int j=0;
			s = source[i];
			d = dest[i];
			for ( ; j < jm; j++ )
			{
				d[j] = CACHE[s[j]];
				j++;
				d[j] = CACHE[s[j]];
				j++;
				d[j] = CACHE[s[j]];
				j++;
				d[j] = CACHE[s[j]];
				j++;
				d[j] = CACHE[s[j]];
				j++;
				d[j] = CACHE[s[j]];
				j++;
				d[j] = CACHE[s[j]];
				j++;
				d[j] = CACHE[s[j]];
			}
			for ( ; j < w; j++ )
			{
				d[j] = CACHE[s[j]];
			}
		}
	}

	/**
	 * Clamps instead of failing: -5 returns BLACK and 300 returns WHITE, always a shared cached
	 * instance with alpha 255.
	 */
	public static final GrayscalePictureElement getPixel( int intensity )
	{
	        int index;
	        if (intensity < 0)
	          {
	            index = 0;
	          }
	        else if (intensity > 255)
	          {
	            index = 255;
	          }
	        else {
	          index = intensity;
	        }
           
	        return CACHE[index];
	}

	private static final int min( int a, int b )
	{
		return a < b ? a : b;
	}

	private static final int max( int a, int b )
	{
		return a > b ? a : b;
	}

	public final GrayscalePictureElement add( GrayscalePictureElement p )
	{
		return getPixel( intensity + p.intensity );
	}

	public final PictureElement add( int intensity )
	{
		return getPixel( this.intensity + intensity );
	}

	public final PictureElement add( PictureElement p )
	{
		if ( p instanceof TrueColorPictureElement )
		{
			TrueColorPictureElement q = (TrueColorPictureElement)p;
			// Colour channels and alphas are summed and capped at 255 into a new pixel. The
			// grayscale branch below returns a cached pixel, so its alpha is 255 whatever the
			// inputs had.
			return new TrueColorPictureElement(
				min( this.intensity + q.red(), 255 ),
				min( this.intensity + q.green(), 255 ),
				min( this.intensity + q.blue(), 255 ),
				min( this.alpha + q.alpha(), 255 ) );
		}
		else
		{
			return getPixel( this.intensity + p.intensity() );
		}
	}

	/**
	 * Treats the argument as a factor out of 255: scaling 200 by 128 gives 25600/255 = 100.
	 */
	public final PictureElement scale( int intensity )
	{
		return getPixel( intensity * this.intensity / 255 );
	}

	public int red()
	{
		return intensity;
	}

	public int green()
	{
		return intensity;
	}

	public int blue()
	{
		return intensity;
	}

	public int intensity()
	{
		return intensity;
	}

	/** Returns 1 if the pixel is 128 or greater, and 0 otherwise. */
	public int squashToMonochrome()
	{
		return intensity>>7&1;
	}

	public int alpha()
	{
		return alpha;
	}

	public int getBits( int bitsPerPixel, int bitsPerColor )
	{
		int result = 0;
		if ( bitsPerPixel == bitsPerColor )
		{
			// Keeps the top bitsPerColor bits: with 4 bits and intensity 0xB7 the mask is 0xF0,
			// giving 0xB. bitsPerColor must be 0..8 to index BITMASKS.
			result = ( intensity & (BITMASKS[bitsPerColor]<<(8-bitsPerColor)) ) >> (8-bitsPerColor);
		}
		else
		{
			/* This rendering path is untested, so warn whenever it is taken. */
			System.out.println( "WARNING!  Untested Code Path! (reading a grayscale picture when BPC exceeds BPP" );
			
			/* Replicate the gray value into each color channel. */
			for ( int i = 0; i < Math.max(bitsPerPixel/bitsPerColor, 3); i++ )
			{
				// Copies the same value into max(bitsPerPixel/bitsPerColor, 3) consecutive slots,
				// each bitsPerColor wide. For 24 bits at 8 per colour, that places it at shifts 0,
				// 8 and 16.
				result |= ((( intensity & (BITMASKS[bitsPerColor]<<(8-bitsPerColor)) ) >> (8-bitsPerColor)) << (i*bitsPerColor));				
			}
			
			if(bitsPerPixel/bitsPerColor == 4) {
				result |= ((( intensity & (BITMASKS[bitsPerColor]<<(8-bitsPerColor)) ) >> (8-bitsPerColor)) << (3*bitsPerColor));
			}
		}
		return result;
	}
	
	/**
	 * Create and return an array of pixels from the provided grayscale image data
	 * 
	 * @param data The intensity values (0-255)
	 */
	public static PictureElement[][] getPixels( int[][] data )
	{
		// The array's runtime type is GrayscalePictureElement[][], so later storing another
		// PictureElement subtype in it throws ArrayStoreException. Every row is assumed to be as
		// long as the first.
		PictureElement[][] px = new GrayscalePictureElement[data.length][data[0].length];
		for ( int i = 0; i < px.length; i++ )
		{
			for ( int j = 0; j < px[i].length; j++ )
			{
				px[i][j] = getPixel( data[i][j] );
			}
		}
		
		return px;
	}
	
	
	/**
	 * Create and return an array of monochrome pixels from the provided grayscale image data
	 * 
	 * @param data The intensity values; anything above 0 becomes white
	 */
	public static PictureElement[][] getMonochromePixels( int[][] data )
	{
		PictureElement[][] px = new GrayscalePictureElement[data.length][data[0].length];
		for ( int i = 0; i < px.length; i++ )
		{
			for ( int j = 0; j < px[i].length; j++ )
			{
				// Unlike squashToMonochrome, any intensity above zero counts as on here, so 1
				// becomes WHITE.
				if ( data[i][j] > 0 )
					px[i][j] = WHITE;
				else
					px[i][j] = BLACK;
			}
		}
		
		return px;
	}

    @Override
    public PictureElement alphaBlend( PictureElement top )
    {
        final int topAlpha = top.alpha();
        final int bottomAlpha = 255 - topAlpha;
        // Weights the top pixel by its alpha and the bottom by the remainder. Top 255 at alpha 128
        // over black gives (255*128 + 0*127)/255 = 128, and the result keeps the larger of the two
        // alphas.
        int i = (top.intensity()*topAlpha + this.intensity*bottomAlpha)/255;
        return new GrayscalePictureElement( i, Math.max( this.alpha, topAlpha ) );
    }

    @Override
    public String toString()
    {
        // Pads to two hex digits, so 10 prints as 0a.
        String s = Integer.toHexString(intensity);
        return s.length() > 1 ? s : '0'+s;
    }
}
