package com.seltanex.render;

/** One transition worked out for two particular frames: the frames shown between them, in order. */
public final class SpecialEffect
{
	/** The effect, one of the SpecialEffects codes. */
	public final int effect;
	public final DisplayFrame[] frames;

	public SpecialEffect( int effect, DisplayFrame[] frames )
	{
		this.effect = effect;
		this.frames = frames;
	}
}
