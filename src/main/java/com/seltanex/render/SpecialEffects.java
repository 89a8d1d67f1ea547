package com.seltanex.render;

import java.util.Random;

/**
 * The transitions a sign can play between two frames. A stage's transition effect is one of the codes
 * below; 0, or an unknown code, cuts straight to the next frame.
 */
public class SpecialEffects
{
	public static final int NONE = 0;
	/** The next frame is wiped in from the left. */
	public static final int WIPE_RIGHT = 1;
	/** The next frame is wiped in from the top. */
	public static final int WIPE_DOWN = 2;
	/** The pixels change to the next frame's in a scattered order. */
	public static final int DISSOLVE = 3;
	/** In-between frames of a transition. */
	public static final int STEPS = 8;
	/** How long each in-between frame shows, in milliseconds. */
	public static final int STEP_TIME = 60;

	/**
	 * The transition from one frame to the next, or null when the effect cuts straight over (or the
	 * frames differ in size). It is kept with the next frame until that frame's pixels change.
	 */
	public SpecialEffect getTransition( int effect, DisplayFrame from, DisplayFrame to )
	{
		if ( effect <= NONE || effect > DISSOLVE || from == null || to == null || from.width != to.width || from.height != to.height )
		{
			return null;
		}
		synchronized ( to.transitionEffects )
		{
			SpecialEffect e = to.transitionEffects.get( from );
			if ( e == null || e.effect != effect )
			{
				e = new SpecialEffect( effect, makeFrames( effect, from.getPixels(), to.getPixels(), to.width, to.height ) );
				to.transitionEffects.put( from, e );
			}
			return e;
		}
	}

	private static DisplayFrame[] makeFrames( int effect, PictureElement[][] a, PictureElement[][] b, int w, int h )
	{
		DisplayFrame[] frames = new DisplayFrame[STEPS - 1];
		int[] order = null;
		if ( effect == DISSOLVE )
		{
			// A fixed shuffle, so a transition looks the same each time it plays.
			order = new int[w*h];
			for ( int i = 0; i < order.length; i++ )
			{
				order[i] = i;
			}
			Random r = new Random( 1 );
			for ( int i = order.length - 1; i > 0; i-- )
			{
				int j = r.nextInt( i + 1 ), t = order[i];
				order[i] = order[j];
				order[j] = t;
			}
		}
		for ( int s = 1; s < STEPS; s++ )
		{
			PictureElement[][] px = new PictureElement[h][w];
			PictureElement.copyBuffer( a, px );
			if ( effect == WIPE_RIGHT )
			{
				for ( int i = 0; i < h; i++ )
				{
					System.arraycopy( b[i], 0, px[i], 0, w*s/STEPS );
				}
			}
			else if ( effect == WIPE_DOWN )
			{
				for ( int i = 0; i < h*s/STEPS; i++ )
				{
					System.arraycopy( b[i], 0, px[i], 0, w );
				}
			}
			else
			{
				for ( int k = 0; k < order.length*s/STEPS; k++ )
				{
					px[order[k]/w][order[k]%w] = b[order[k]/w][order[k]%w];
				}
			}
			DisplayFrame f = new DisplayFrame( px, false );
			f.setDisplayTime( STEP_TIME );
			frames[s - 1] = f;
		}
		return frames;
	}
}
