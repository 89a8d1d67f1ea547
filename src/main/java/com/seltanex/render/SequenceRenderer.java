package com.seltanex.render;

import com.seltanex.formats.Sequence;
import com.seltanex.util.SequenceRendererThreadPool;

import java.util.Iterator;

/**
 * Plays a sequence on a panel over and over, on a thread of the SequenceRendererThreadPool once
 * started: it draws each frame, keeps it up for its display time, and plays the special effect a
 * frame asks for (DisplayFrame.transition) on the way to the next. A new sequence, new parameters or
 * setRender(false) take effect at once.
 */
public class SequenceRenderer implements Runnable
{
	private final String name;
	private BoardDisplayPanel panel;
	private DisplayFontManager fontManager;
	/** Passed to the sequence's frame iterators: the pause between the steps of moving text, in ms. */
	private int drawDelay;
	/** The shortest time a frame stays up, in ms. */
	private int minDelay;
	private OperatingEnvironment env;
	private SpecialEffects effects;
	/** Whether setSequence with the sequence already playing starts it over. */
	private boolean startSequence;
	private Sequence sequence;
	private boolean render = true;
	/** Set when what is drawn must change now; cleared when the loop picks the change up. */
	private boolean changed;
	private DisplayBuffer buffer;

	public SequenceRenderer()
	{
		name = "SequenceRenderer";
	}

	public SequenceRenderer( String name, BoardDisplayPanel panel, DisplayFontManager fontManager, int drawDelay,
		OperatingEnvironment env, SpecialEffects effects, boolean startSequence )
	{
		this.name = name;
		this.startSequence = startSequence;
		setParameters( panel, fontManager, drawDelay, 0, env, effects );
	}

	public synchronized void setParameters( BoardDisplayPanel panel, DisplayFontManager fontManager, int drawDelay, int minDelay,
		OperatingEnvironment env, SpecialEffects effects )
	{
		this.panel = panel;
		this.fontManager = fontManager;
		this.drawDelay = drawDelay;
		this.minDelay = minDelay;
		this.env = env;
		this.effects = effects;
		buffer = null;
		if ( sequence != null )
		{
			// Frames cached for another size or font set would be wrong now.
			sequence.invalidateDisplayCaches();
		}
		changed = true;
		notifyAll();
	}

	public synchronized void setStartSequence( boolean startSequence )
	{
		this.startSequence = startSequence;
	}

	/** Plays the sequence from its start, unless it is the one playing and startSequence is off. */
	public synchronized void setSequence( Sequence s )
	{
		if ( !startSequence && s != null && s.equals( sequence ) )
		{
			return;
		}
		sequence = s;
		if ( s != null )
		{
			s.invalidateDisplayCaches();
		}
		changed = true;
		notifyAll();
	}

	/** Starts (true) or pauses (false) drawing; the panel keeps the frame it shows. */
	public synchronized void setRender( boolean render )
	{
		this.render = render;
		changed = true;
		notifyAll();
	}

	/** Waits ms milliseconds; returns true, early, when what is drawn must change. */
	private synchronized boolean pause( int ms ) throws InterruptedException
	{
		long end = System.currentTimeMillis() + ms;
		for ( long left = ms; !changed && left > 0; left = end - System.currentTimeMillis() )
		{
			wait( left );
		}
		return changed;
	}

	/** Starts playing on a thread of the pool. */
	public void start()
	{
		SequenceRendererThreadPool.execute( this );
	}

	@Override
	public void run()
	{
		Thread.currentThread().setName( name );
		Iterator<DisplayFrame> frames = null;
		DisplayFrame last = null;
		try
		{
			while ( true )
			{
				BoardDisplayPanel p;
				SpecialEffects fx;
				int min;
				Sequence s = null;
				DisplayBuffer b;
				OperatingEnvironment e;
				int delay;
				synchronized ( this )
				{
					while ( !render || sequence == null || panel == null )
					{
						wait();
					}
					if ( changed )
					{
						changed = false;
						frames = null;
						last = null;
					}
					if ( buffer == null )
					{
						// The frame iterators draw off screen; only finished frames reach the panel.
						buffer = new DisplayBuffer( new NullDisplayPanel( panel.boardWidth(), panel.boardHeight() ), fontManager );
					}
					if ( frames == null || !frames.hasNext() )
					{
						s = sequence;
					}
					b = buffer;
					e = env;
					delay = drawDelay;
					p = panel;
					fx = effects;
					min = Math.max( minDelay, 1 );
				}
				DisplayFrame f = null;
				try
				{
					if ( s != null )
					{
						frames = s.frameIterator( b.width, b.height, b, b.fontManager, e, delay );
					}
					f = frames.hasNext() ? frames.next() : null;
				}
				catch ( RuntimeException ex )
				{
					System.out.println( name + ": cannot render the sequence: " + ex );
				}
				if ( f == null )
				{
					// Nothing to show: try again later rather than spin.
					frames = null;
					pause( 1000 );
					continue;
				}
				boolean cut = false;
				SpecialEffect t = last != null && last.transition != 0 && fx != null ? fx.getTransition( last.transition, last, f ) : null;
				for ( int i = 0; t != null && i < t.frames.length && !cut; i++ )
				{
					p.draw( t.frames[i], 255 );
					cut = pause( t.frames[i].displayTime );
				}
				if ( cut )
				{
					continue;
				}
				p.draw( f, 255 );
				last = f;
				pause( Math.max( f.displayTime, min ) );
			}
		}
		catch ( InterruptedException ex )
		{
			// Interrupting the thread ends it.
		}
	}
}
