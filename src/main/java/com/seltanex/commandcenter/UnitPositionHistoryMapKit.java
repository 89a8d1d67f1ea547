package com.seltanex.commandcenter;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.HashSet;

import org.jxmapviewer.JXMapKit;
import org.jxmapviewer.JXMapViewer;
import org.jxmapviewer.input.PanKeyListener;
import org.jxmapviewer.input.PanMouseInputListener;
import org.jxmapviewer.input.ZoomMouseWheelListenerCursor;
import org.jxmapviewer.viewer.GeoPosition;

/**
 * A street map (MapTilerFactory) of the history of one unit of the position history dialog
 * (currentUnit); the subclass draws the history. The map is dragged to pan, zoomed with the wheel
 * and the +/- keys, and panned with the arrow keys.
 */
public abstract class UnitPositionHistoryMapKit
{
	/** Zoom level for a single position: a few streets around it. */
	static final int STREET_ZOOM = 4;

	public final JXMapKit mapKit = new JXMapKit();
	protected UnitPositionHistoryDialogUnit currentUnit;

	protected UnitPositionHistoryMapKit()
	{
		mapKit.setTileFactory(new MapTilerFactory(MapTilerFactory.streetInfo));
		mapKit.setMiniMapVisible(false);
		mapKit.setAddressLocationShown(false);
		mapKit.setZoom(14);
	}

	/** The unit whose history is shown. */
	protected void selectUnit(UnitPositionHistoryDialogUnit unit)
	{
		currentUnit = unit;
		mapKit.getMainMap().repaint();
	}

	/**
	 * Brings the positions into view: a single one is centred at street level, several are zoomed
	 * to fit. Nothing changes when there is none.
	 */
	public void recenterMap(int count, GeoPosition center, HashSet<GeoPosition> positions)
	{
		if (count <= 0) return;
		JXMapViewer map = mapKit.getMainMap();
		if (positions.size() > 1)
		{
			map.zoomToBestFit(positions, 0.7);
		}
		else
		{
			map.setZoom(STREET_ZOOM);
			map.setCenterPosition(center);
		}
		map.repaint();
	}

	/** Drag pans the map, the wheel zooms around the cursor, a press gives the map the keys. */
	protected class MapMouseListener extends MouseAdapter
	{
		private final JXMapViewer map = mapKit.getMainMap();
		private final PanMouseInputListener pan = new PanMouseInputListener(map);
		private final ZoomMouseWheelListenerCursor zoom = new ZoomMouseWheelListenerCursor(map);

		@Override
		public void mousePressed(MouseEvent e)
		{
			map.requestFocusInWindow();
			pan.mousePressed(e);
		}

		@Override
		public void mouseDragged(MouseEvent e)
		{
			pan.mouseDragged(e);
		}

		@Override
		public void mouseReleased(MouseEvent e)
		{
			pan.mouseReleased(e);
		}

		@Override
		public void mouseWheelMoved(MouseWheelEvent e)
		{
			zoom.mouseWheelMoved(e);
		}
	}

	/** The arrow keys pan the map; + and - zoom in and out. */
	protected class MapKeyListener extends KeyAdapter
	{
		private final JXMapViewer map = mapKit.getMainMap();
		private final PanKeyListener pan = new PanKeyListener(map);

		@Override
		public void keyPressed(KeyEvent e)
		{
			char c = e.getKeyChar();
			if (c == '+' || c == '=') map.setZoom(Math.max(map.getTileFactory().getInfo().getMinimumZoomLevel(), map.getZoom() - 1));
			else if (c == '-') map.setZoom(Math.min(map.getTileFactory().getInfo().getMaximumZoomLevel(), map.getZoom() + 1));
			else pan.keyPressed(e);
		}
	}
}
