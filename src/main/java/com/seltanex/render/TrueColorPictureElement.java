package com.seltanex.render;

import org.mongodb.morphia.annotations.Embedded;

/** A pixel with separate red, green, blue and alpha channels, each 0-255. */
@Embedded
public final class TrueColorPictureElement extends PictureElement
{
	protected int red, green, blue, alpha;

	public TrueColorPictureElement()
	{
	}

	public TrueColorPictureElement( int red, int green, int blue )
	{
		this( red, green, blue, 0xFF );
	}

	public TrueColorPictureElement( int red, int green, int blue, int alpha )
	{
		this.red = red & 0xFF;
		this.green = green & 0xFF;
		this.blue = blue & 0xFF;
		this.alpha = alpha & 0xFF;
		// The same luminance weights as GrayscalePictureElement.
		this.intensity = ( 76*this.red + 150*this.green + 29*this.blue )/255 & 0xFF;
		monochromeIntensity = intensity&0x80;
		monochromeIntensity6 = (intensity&0x80)>>1;
		monochromeIntensity5 = (intensity&0x80)>>2;
		monochromeIntensity4 = (intensity&0x80)>>3;
		monochromeIntensity3 = (intensity&0x80)>>4;
		monochromeIntensity2 = (intensity&0x80)>>5;
		monochromeIntensity1 = (intensity&0x80)>>6;
		monochromeIntensity0 = (intensity&0x80)>>7;
	}

	private static int cap( int v )
	{
		return v < 0 ? 0 : v > 255 ? 255 : v;
	}

	public PictureElement add( int intensity )
	{
		return new TrueColorPictureElement( cap( red + intensity ), cap( green + intensity ), cap( blue + intensity ), alpha );
	}

	public PictureElement add( PictureElement p )
	{
		return new TrueColorPictureElement( cap( red + p.red() ), cap( green + p.green() ), cap( blue + p.blue() ),
			cap( alpha + p.alpha() ) );
	}

	public PictureElement scale( int intensity )
	{
		return new TrueColorPictureElement( red*intensity/255, green*intensity/255, blue*intensity/255, alpha );
	}

	public PictureElement alphaBlend( PictureElement top )
	{
		final int a = top.alpha(), b = 255 - a;
		return new TrueColorPictureElement( (top.red()*a + red*b)/255, (top.green()*a + green*b)/255,
			(top.blue()*a + blue*b)/255, Math.max( alpha, a ) );
	}

	public int red() { return red; }
	public int green() { return green; }
	public int blue() { return blue; }
	public int alpha() { return alpha; }
	public int intensity() { return intensity; }

	public int squashToMonochrome()
	{
		return intensity>>7&1;
	}

	/**
	 * With one colour per pixel this is the top bitsPerColor bits of the intensity. Otherwise the
	 * top bitsPerColor bits of red, green and blue (and alpha, for four channels) are packed from
	 * the low bits up.
	 */
	public int getBits( int bitsPerPixel, int bitsPerColor )
	{
		final int shift = 8 - bitsPerColor, mask = (1 << bitsPerColor) - 1;
		if ( bitsPerPixel == bitsPerColor )
		{
			return ( intensity >> shift ) & mask;
		}
		int result = ( ( red >> shift ) & mask ) | ( ( ( green >> shift ) & mask ) << bitsPerColor )
			| ( ( ( blue >> shift ) & mask ) << ( 2*bitsPerColor ) );
		if ( bitsPerPixel/bitsPerColor == 4 )
		{
			result |= ( ( alpha >> shift ) & mask ) << ( 3*bitsPerColor );
		}
		return result;
	}

	@Override
	public String toString()
	{
		return String.format( "%02x%02x%02x", red, green, blue );
	}
}
