/*
 * Fans each MapComponentInterface call out to up to two registered components, the primary one
 * first and then the SmartZone one, so callers can treat both as one. The two setters rebuild a
 * snapshot array under this object's lock, and each broadcasting method loops over that array.
 * Methods that only make sense for a single component (its JComponent, sub-component container,
 * offsets, arrow position, attached units) throw UnsupportedOperationException or return null
 * instead.
 */
package com.seltanex.commandcenter;

import com.seltanex.formats.Sequence;
import com.seltanex.render.OperatingEnvironment;

import java.awt.Color;
import java.awt.Image;
import java.awt.Point;

import javax.swing.JComponent;

public class MapComponentSupport implements MapComponentInterface
{
		
	/**
	 * Primary component; null until setMapComponent is called, and left out of the broadcasts
	 * while null.
	 */
	private MapComponentInterface mapComponent;
	private MapComponentInterface smartZoneMapComponent;
	/**
	 * Snapshot of the non-null components, never null itself; it starts empty, so broadcasts made
	 * before either setter do nothing. It is replaced whole rather than edited, so a loop already
	 * running keeps the array it started with.
	 */
	private MapComponentInterface [] allComponents = new MapComponentInterface[0];
	
	
	
	/**  Build a 'simple' list of all the MapComponents so that we can iterate
	 * over the event calls.
	 * 
	 *  Rebuild the array. */
	private void rebuildComponentArray()
	{
		// Counts the non-null slots first so the array has no null entries; with only the
		// SmartZone component set, it lands at index 0.
		int items = 0;
		if (smartZoneMapComponent != null)
			items += 1;
		if (mapComponent != null)
			items += 1;
		
		MapComponentInterface [] temp = new MapComponentInterface [items];
		
		int i = 0;
		if (mapComponent != null)
			temp[i++] = mapComponent;
		if( smartZoneMapComponent != null )
			temp[i++] = smartZoneMapComponent;
		
		// The new array is published in one assignment only after it is filled, so no loop sees a
		// half-built array.
		allComponents = temp;
	}
	
	/**
	 * The primary mapComponent is set.  The secondary mapComponent may or may not be added later,
	 * but this is sufficient for the moment.
	 * @param component
	 */
	public void setMapComponent(MapComponentInterface component)
	{
		// Holding the lock keeps the two setters from interleaving their field write and rebuild.
		synchronized (this)
		{
			this.mapComponent = component;
			rebuildComponentArray();
		}
	}

	/**
	 * Set the SmartZone mapComponent.
	 * @param component
	 */
	public void setSmartZoneMapComponent(MapComponentInterface component)
	{
		synchronized (this)
		{
			this.smartZoneMapComponent = component;
			rebuildComponentArray();
		}
	}

	
	
	
	/////////////////////////////////////////////
	// MapComponentInterface stuff.
	//
	/////////////////////////////////////////////

	public void repaint()
	{
		for( MapComponentInterface mc : allComponents )
		{
			// Repaints through asJComponent, so each member must return a real JComponent; this
			// class's own asJComponent throws, so a MapComponentSupport can't be a member of
			// another.
			mc.asJComponent().repaint();
		}

	}
	
	@Override
	public void activate()
	{
		for( MapComponentInterface mc : allComponents )
		{
			mc.activate();
		}
	}

	@Override
	public void inactivate()
	{
		for( MapComponentInterface mc : allComponents )
		{
			mc.inactivate();
		}
	}

	@Override
	public void previewResizeBoard(int effectiveBoardWidth, int effectiveBoardHeight)
	{
		for( MapComponentInterface mc : allComponents )
		{
			mc.previewResizeBoard(effectiveBoardWidth, effectiveBoardHeight);
		}
		
	}

	@Override
	public void previewSetType(OperatingEnvironment env)
	{
		for( MapComponentInterface mc : allComponents )
		{
			mc.previewSetType(env);
		}
		
	}

	@Override
	public void previewSetPattern(int p)
	{
		for( MapComponentInterface mc : allComponents )
		{
			mc.previewSetPattern(p);
		}
		
	}

	@Override
	public void previewNowPlaying(Sequence previewSequence)
	{
		for( MapComponentInterface mc : allComponents )
		{
			mc.previewNowPlaying(previewSequence);
		}

	}
	
	/* (non-Javadoc)
	 * @see com.seltanex.commandcenter.MapComponentInterface#setThumbnailImage(java.awt.Image)
	 */
	@Override
	public void setThumbnailImage(Image image)
	{
		for( MapComponentInterface mc : allComponents )
		{
			mc.setThumbnailImage(image);
		}
	}


	@Override
	public void addAttachedUnit(PowerUnit unit)
	{
		// getMethodName supplies this method's name, so the message reads as the class name
		// followed by "does not support addAttachedUnit".
		throw new UnsupportedOperationException(this.getClass().getName() + " does not support " + getMethodName());
	}

	@Override
	public void removeAttachedUnit(PowerUnit unit)
	{
		throw new UnsupportedOperationException(this.getClass().getName() + " does not support " + getMethodName());
	}

	@Override
	public JComponent asJComponent()
	{
		throw new UnsupportedOperationException(this.getClass().getName() + " does not support " + getMethodName());
	}


	/**
	 * @param string
	 * @param color
	 * @param visible
	 */
	@Override
	public void setStatusLabel(String string, Color color, boolean visible)
	{
		for( MapComponentInterface mc : allComponents )
		{
			mc.setStatusLabel(string, color, visible);
		}
	}

	/* (non-Javadoc)
	 * @see com.seltanex.commandcenter.MapComponentInterface#setStatusLabel(java.lang.String)
	 */
	@Override
	public void setStatusLabel(String string)
	{
		for( MapComponentInterface mc : allComponents )
		{
			mc.setStatusLabel(string);
		}
	}

	@Override
	public void setBandwidthLabel(String string)
	{
		for (MapComponentInterface mc : allComponents)
		{
			mc.setBandwidthLabel(string);
		}
	}
	
	@Override
	public void setStatusLabelForegroundColor(Color c)
	{
		for( MapComponentInterface mc : allComponents )
		{
			mc.setStatusLabelForegroundColor(c);
		}
	}
	
	/**
	 * @param string
	 * @param color
	 * @param visible
	 */
	@Override
	public void setVoltageLabel(String string, Color color, boolean visible)
	{
		for( MapComponentInterface mc : allComponents )
		{
			mc.setVoltageLabel(string, color, visible);
		}
	}

	@Override
	public void setVoltageLabel()
	{
		for( MapComponentInterface mc : allComponents )
		{
			mc.setVoltageLabel();
		}
	}

	@Override
	public void setIdLabel(String label)
	{
		for( MapComponentInterface mc : allComponents )
		{
			mc.setIdLabel(label);
		}
	}

	@Override
	public void setMessageLabel(String string, Color color, boolean visible)
	{
		for( MapComponentInterface mc : allComponents )
		{
			mc.setMessageLabel(string, color, visible);
		}
	}

	@Override
	public void setMessageLabel(String string)
	{
		for( MapComponentInterface mc : allComponents )
		{
			mc.setMessageLabel(string);
		}
	}

	/**
	 * @param isPinMode
	 */
	@Override
	public void setPinMode(boolean isPinMode)
	{
		for( MapComponentInterface mc : allComponents )
		{
			mc.setPinMode(isPinMode);
		}
	}

	@Override
	public JComponent getSubComponentContainer()
	{
		throw new UnsupportedOperationException(this.getClass().getName() + " does not support " + getMethodName());
	}

	@Override
	public Point getPositionOffset()
	{
		// Returns null rather than throwing, since there is no single offset across the
		// components; callers must allow for null here and in getArrowPosition.
		return null;
	}

	@Override
	public void setPositionOffset(int x, int y)
	{
		throw new UnsupportedOperationException(this.getClass().getName() + " does not support " + getMethodName());
	}

	@Override
	public Point getArrowPosition()
	{
		return null;
	}

	@Override
	public void setArrowPosition(int x, int y)
	{
		throw new UnsupportedOperationException(this.getClass().getName() + " does not support " + getMethodName());
	}

	/**
	 * Return the name of the calling method (the caller of this function).
	 * This is needed in order to report on the correct unsupported method.
	 */
	private String getMethodName()
	{
		// Frame 0 is getMethodName itself and frame 1 its caller, so it must be called directly
		// from the unsupported method; calling it through a helper would report the helper's name.
		return new Throwable().getStackTrace()[1].getMethodName();
	}

}
