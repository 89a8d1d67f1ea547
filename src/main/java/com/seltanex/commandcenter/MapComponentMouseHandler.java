package com.seltanex.commandcenter;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.SwingUtilities;

import org.jxmapviewer.JXMapViewer;

/**
 * Routes mouse events on a map component. Alt-drag moves its arrow. Ctrl, Shift or capture mode
 * forward the event to the enclosing JXMapViewer. A plain left release toggles selection or leaves
 * pin mode.
 */
public class MapComponentMouseHandler implements MouseListener, MouseMotionListener
{

	private AbstractMapComponent mapComponent;

	private Point startPoint = null;
	private Point startArrow = null;
	private Point newArrow = null;

	public MapComponentMouseHandler(AbstractMapComponent mapComponent)
	{
		this.mapComponent = mapComponent;
	}

	@Override
	public void mouseDragged(MouseEvent ev)
	{
		if (ev.isAltDown() && startPoint != null)
		{
			// alt+dragging changes the arrow position
			Component source = (Component) ev.getSource();

			// Find the JXMapViewer in the path to the root.
		    Component parent = source.getParent();
		    // Stops at the first JXMapViewer ancestor, or at the topmost ancestor if there is
		    // none.
		    while (!(parent instanceof JXMapViewer) && parent.getParent() != null) {
		    	parent = parent.getParent();
		    }
		    
			MouseEvent ev2 = SwingUtilities.convertMouseEvent(source, ev, parent);
		    
			// The drag is measured in the enclosing viewer's coordinates rather than the
			// component's own.
			int dx = ev2.getPoint().x - startPoint.x;
			int dy = ev2.getPoint().y - startPoint.y;

			// The arrow moves opposite to the pointer: from (10, 10), a drag of dx=5, dy=-3 gives
			// (5, 13).
			newArrow = new Point(startArrow);
			newArrow.x -= dx;
			newArrow.y -= dy;

			mapComponent.setArrowPosition(newArrow.x, newArrow.y);

			mapComponent.repaint();

		}

		if (ev.isControlDown() || ev.isShiftDown())
		{
			dispatchToMapView(ev);
			
		}
	}

	@Override
	public void mouseMoved(MouseEvent ev)
	{
		if( mapComponent.isMouseCapturing() )
		{
			dispatchToMapView(ev);
		}
	}

	@Override
	public void mouseClicked(MouseEvent ev)
	{
		if( mapComponent.isMouseCapturing() )
		{
			dispatchToMapView(ev);
		}
	}

	@Override
	public void mouseEntered(MouseEvent ev)
	{
		
	}

	@Override
	public void mouseExited(MouseEvent ev)
	{
		
	}

	@Override
	public void mousePressed(MouseEvent ev)
	{
		if (ev.isControlDown() || ev.isShiftDown() || ( mapComponent.isMouseCapturing() ))
		{
			dispatchToMapView(ev);
		}

		if (ev.isAltDown())
		{
			Component source = (Component) ev.getSource();

			// Find the JXMapViewer in the path to the root.
		    Component parent = source.getParent();
		    while (!(parent instanceof JXMapViewer) && parent.getParent() != null) {
		    	parent = parent.getParent();
		    }
		    
			MouseEvent ev2 = SwingUtilities.convertMouseEvent(source, ev, parent);

			// Setting startPoint arms the drag; mouseDragged ignores alt-drags until it is set.
			startPoint = new Point(ev2.getPoint());
			startArrow = new Point(mapComponent.getArrowPosition());
			newArrow = null;
		}
	}

	@Override
	public void mouseReleased(MouseEvent ev)
	{
		// Releasing while Alt is still held keeps the new arrow position and saves it.
		if (ev.isAltDown() && startPoint != null)
		{
	
			mapComponent.savePositionHint();

			// Clear this for the next alt-drag.
			startPoint = null;
			startArrow = null;
			newArrow = null;

			return;
		}
		else if(startPoint != null)
		{
			// If Alt was let go before the button, the drag is cancelled and the arrow goes back
			// to where it started.
			if( startArrow != null)
			{
				mapComponent.setArrowPosition(startArrow.x, startArrow.y);
				mapComponent.repaint();
			}

			// Clear this for the next alt-drag.
			startPoint = null;
			startArrow = null;
			newArrow = null;

			// Returning here keeps the release that ended a drag from also toggling selection.
			return;
		}

		if (ev.isControlDown() || ev.isShiftDown() || (mapComponent.isMouseCapturing()))
		{
			dispatchToMapView(ev);
		}
		else
		{

			if (mapComponent.isActive())
			{
				int button = ev.getButton();

				AbstractMapComponent parentMapComponent = bringToTop(ev);

				if (button == MouseEvent.BUTTON1) // Left Click
				{
					if (parentMapComponent.isPinMode())
					{
						parentMapComponent.setPinMode(false);
					}
					else
					{
						parentMapComponent.setSelected(!parentMapComponent.isSelected());
					}
				}
			}
		}
	}

	/**
	 * Later matches overwrite earlier ones, so the AbstractMapComponent kept is the outermost one
	 * below the viewer.
	 */
	private AbstractMapComponent bringToTop(MouseEvent ev)
	{
		AbstractMapComponent parentMapComponent = null;
		Component source = (Component) ev.getSource();
		

		// Find the MapComponent in the path to the root.
		while (source != null)
		{
			if (source instanceof AbstractMapComponent)
			{
				parentMapComponent = (AbstractMapComponent) source;
			}

			// If we've reached the JXMapViewer, reorder the Z-order so that
			// this mapComponent will be on top.
			if (source instanceof JXMapViewer && parentMapComponent != null)
			{
				((JXMapViewer) source).setComponentZOrder(parentMapComponent, 0);
				source.repaint();

				break;
			}

			source = source.getParent();
		}
		return parentMapComponent;
	}
	
	/**
	 * Each conversion re-targets the event to the parent, so the loop ends at the first
	 * JXMapViewer ancestor. With none, the event is dropped.
	 */
	private void dispatchToMapView(MouseEvent ev)

	{
		Component source = (Component) ev.getSource();
		
	    // Find the JXMapViewer in the path to the root.  Other elements may capture
		// the event before it can get there, but we probably want to send the event
		// to the JXMapViewer anyways.  That's where the mapping happens.
		while (source != null && !(source instanceof JXMapViewer))
		{
			ev = SwingUtilities.convertMouseEvent(source, ev, source.getParent());
			source = source.getParent() == null ? null : (Component) ev.getSource();
		}
		
		if (source != null)
		{
			source.dispatchEvent(ev);
		}
		

	}

}
