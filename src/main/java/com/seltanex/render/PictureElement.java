package com.seltanex.render;

import org.mongodb.morphia.annotations.Embedded;

/**
 * One pixel of a sign. Subclasses hold the colour; the intensity (0-255) and its monochrome bits
 * are kept here so the drawing code can read them without a virtual call.
 */
@Embedded
public abstract class PictureElement
{
	/** Intensity of this pixel, 0-255. */
	protected int intensity;
	/** Bit 7 of the intensity, in place (0 or 128). */
	protected int monochromeIntensity;
	/** Bit 7 of the intensity moved to bit N (0 or 1 << N). */
	protected int monochromeIntensity6, monochromeIntensity5, monochromeIntensity4, monochromeIntensity3,
		monochromeIntensity2, monochromeIntensity1, monochromeIntensity0;

	public abstract PictureElement add( int intensity );
	public abstract PictureElement add( PictureElement p );
	public abstract PictureElement scale( int intensity );
	public abstract PictureElement alphaBlend( PictureElement top );
	public abstract int red();
	public abstract int green();
	public abstract int blue();
	public abstract int alpha();
	public abstract int intensity();
	/** Returns 1 if the pixel counts as lit on a monochrome sign, 0 otherwise. */
	public abstract int squashToMonochrome();
	/** The pixel packed into bitsPerPixel bits, bitsPerColor bits per colour channel. */
	public abstract int getBits( int bitsPerPixel, int bitsPerColor );

	/** Sets every pixel of the w x h area to black. */
	public static void clear( PictureElement[][] px, int w, int h )
	{
		for ( int i = 0; i < h; i++ )
		{
			PictureElement[] row = px[i];
			for ( int j = 0; j < w; j++ )
			{
				row[j] = GrayscalePictureElement.BLACK;
			}
		}
	}

	/** Copies src into dst row by row; dst must be at least as large as src. */
	public static void copyBuffer( PictureElement[][] src, PictureElement[][] dst )
	{
		for ( int i = 0; i < src.length; i++ )
		{
			System.arraycopy( src[i], 0, dst[i], 0, src[i].length );
		}
	}

	/** Writes the intensities of the first width pixels of row into out; a missing pixel is 0. */
	public static void fillIntensityArray( PictureElement[] row, int[] out, int width )
	{
		for ( int j = 0; j < width; j++ )
		{
			PictureElement p = row[j];
			out[j] = p == null ? 0 : p.intensity;
		}
	}

	/** Counts the lit (nonzero) pixels of the w x h area. */
	public static int getDensity( PictureElement[][] px, int w, int h )
	{
		int count = 0;
		for ( int i = 0; i < h; i++ )
		{
			PictureElement[] row = px[i];
			for ( int j = 0; j < w; j++ )
			{
				if ( row[j] != null && row[j].intensity != 0 )
				{
					count++;
				}
			}
		}
		return count;
	}

	public static boolean isBlank( PictureElement[][] px, int w, int h )
	{
		for ( int i = 0; i < h; i++ )
		{
			PictureElement[] row = px[i];
			for ( int j = 0; j < w; j++ )
			{
				if ( row[j] != null && row[j].intensity != 0 )
				{
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public boolean equals( Object o )
	{
		if ( !(o instanceof PictureElement) )
		{
			return false;
		}
		PictureElement p = (PictureElement)o;
		return p.getClass() == getClass() && p.red() == red() && p.green() == green() && p.blue() == blue()
			&& p.alpha() == alpha();
	}

	@Override
	public int hashCode()
	{
		return (alpha() << 24) | (red() << 16) | (green() << 8) | blue();
	}
}
