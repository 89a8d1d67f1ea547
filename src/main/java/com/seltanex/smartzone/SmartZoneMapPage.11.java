package com.seltanex.smartzone;

import com.seltanex.commandcenter.ControlCenterTab;
import com.seltanex.commandcenter.PartnerFeedProvider;
import com.seltanex.commandcenter.PowerUnit;
import com.seltanex.commandcenter.TrafficServiceProvider;
import com.seltanex.info.Log;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.JPanel;

/**
 * Map tab that places unit and sensor labels around their points without overlap, carving free
 * space out of qtCleanList.
 */
public class SmartZoneMapPage extends JPanel implements ActionListener, ControlCenterTab {
	
	private static boolean debug = false;
	
	private HashMap<String, PowerUnit> allUnitsBySolarnetId = new HashMap<String, PowerUnit>();
	private Map<String,TrafficServiceProvider> trafficSensorComponentsById = new HashMap<String,TrafficServiceProvider>();
	private Map<String,PartnerFeedProvider> partnerFeedComponentsById = new HashMap<String,PartnerFeedProvider>();
	private Map<String,SmartZoneSensorMapComponent> visibleSensors = new HashMap<String,SmartZoneSensorMapComponent>();
	private Map<String,Point> powerUnitHints = new HashMap<String, Point>();
	private Map<String,Point> sensorViewHints = new HashMap<String, Point>();

	private List<RenderedLabel> renderedLabels = new ArrayList<RenderedLabel>();
	
	// free rectangles still available for placing labels
	List<Rectangle> qtCleanList = new ArrayList<Rectangle>();
	
	/**
	 * Places the label in dest next to the point and replaces dest in the free list with what is
	 * left. The label fills a corner or edge strip, the rest of its row or column becomes one or
	 * two strips, and the remaining block becomes one more. xnew/ynew only feed the arrow offset;
	 * the viewport point is not reassigned here.
	 */
	private void moveToFreeSpace(Point2D p, RenderedLabel rl, Rectangle dest) {
		int region = SmartZoneMapDrawUtil.findRegionAroundRectangle(p.getX(), p.getY(), dest);
		double xnew = rl.getViewportPoint().getX(), ynew = rl.getViewportPoint().getY();
		switch(region)
		{
			// Example: dest (0,0,100,50), label 30x10. The label goes to (0,0), leaving
			// (30,0,70,10) beside it and (0,10,100,40) below it.
			case 0:
				xnew = dest.getX();
				ynew = dest.getY();
				
				// Rectangle.equals compares position and size, so this removes the first entry
				// equal to dest even if it is a different instance.
				qtCleanList.remove(dest);
				addToCleanList(dest.getX() + rl.getBounds().getWidth(), dest.getY(), dest.getWidth() - rl.getBounds().getWidth(), rl.getBounds().getHeight());
				addToCleanList(dest.getX(), dest.getY()+rl.getBounds().getHeight(), dest.getWidth(), dest.getHeight() - rl.getBounds().getHeight());
			break;
			case 1:
				// try to split it in half if possible

				ynew = dest.getY();
				
				qtCleanList.remove(dest);
				if(p.getX() - rl.getBounds().getWidth()/2d < dest.getX()) {//Left bound
					xnew = dest.getX();
					addToCleanList(dest.getX() + rl.getBounds().getWidth(), dest.getY(), dest.getWidth() - rl.getBounds().getWidth(), rl.getBounds().getHeight());
				} else if(p.getX() + rl.getBounds().getWidth()/2d > dest.getX() + dest.getWidth()) {//Right bound
					xnew = dest.getX() + dest.getWidth() - rl.getBounds().getWidth();
					addToCleanList(dest.getX(), dest.getY(), dest.getWidth() - rl.getBounds().getWidth(), rl.getBounds().getHeight());
				} else {//perfect split
					// Centres the label on the point's x. Example: dest (0,0,100,50), label 30x10,
					// p.x 50 gives xnew 35, with side strips (0,0,35,10) and (65,0,35,10).
					xnew= p.getX() - rl.getBounds().getWidth()/2d;
					addToCleanList(dest.getX(), dest.getY(), xnew - dest.getX(), rl.getBounds().getHeight());
					addToCleanList(xnew + rl.getBounds().getWidth(), dest.getY(), dest.getX() + dest.getWidth() - (xnew + rl.getBounds().getWidth()), rl.getBounds().getHeight());
				}
				
				addToCleanList(dest.getX(), dest.getY()+rl.getBounds().getHeight(), dest.getWidth(), dest.getHeight() - rl.getBounds().getHeight());
			break;
			case 2:
				xnew = dest.getX() + dest.getWidth() - rl.getBounds().getWidth();
				ynew = dest.getY();
				
				qtCleanList.remove(dest);
				addToCleanList(dest.getX(), dest.getY(), dest.getWidth() - rl.getBounds().getWidth(), rl.getBounds().getHeight());
				addToCleanList(dest.getX(), dest.getY()+rl.getBounds().getHeight(), dest.getWidth(), dest.getHeight() - rl.getBounds().getHeight());
			break;
			case 3:
				xnew = dest.getX();
				// try to split it in half if possible

				qtCleanList.remove(dest);
				if(p.getY() - rl.getBounds().getHeight()/2d < dest.getY()) {//Top bound
					ynew = dest.getY();
					addToCleanList(dest.getX(), dest.getY()+rl.getBounds().getHeight(), rl.getBounds().getWidth(), dest.getHeight() - rl.getBounds().getHeight());
				} else if(p.getY() + rl.getBounds().getHeight()/2d > dest.getY() +  dest.getHeight()) {//Bottom bound
					ynew = dest.getY() +  dest.getHeight() - rl.getBounds().getHeight();
					addToCleanList(dest.getX(), dest.getY(), rl.getBounds().getWidth(), dest.getHeight() - rl.getBounds().getHeight());
				} else {//perfect split
					ynew = p.getY() - rl.getBounds().getHeight()/2d;
					addToCleanList(dest.getX(), dest.getY(), rl.getBounds().getWidth(), ynew - dest.getY());
					addToCleanList(dest.getX(), ynew + rl.getBounds().getHeight(), rl.getBounds().getWidth(), dest.getY() +dest.getHeight() - ynew - rl.getBounds().getHeight());
				}
				
				addToCleanList(dest.getX() + rl.getBounds().getWidth(), dest.getY(), dest.getWidth() - rl.getBounds().getWidth(), dest.getHeight());
			break;
			case 5:
				xnew = dest.getX() + dest.getWidth() - rl.getBounds().getWidth();
				// try to split it in half if possible

				qtCleanList.remove(dest);
				if(p.getY() - rl.getBounds().getHeight()/2d < dest.getY()) {//Top bound
					ynew = dest.getY();
					addToCleanList(dest.getX() + dest.getWidth() - rl.getBounds().getWidth(), dest.getY()+rl.getBounds().getHeight(), rl.getBounds().getWidth(), dest.getHeight() - rl.getBounds().getHeight());
				} else if(p.getY() + rl.getBounds().getHeight()/2d > dest.getY() +  dest.getHeight()) {//Bottom bound
					ynew = dest.getY() +  dest.getHeight() - rl.getBounds().getHeight();
					addToCleanList(dest.getX() + dest.getWidth() - rl.getBounds().getWidth(), dest.getY(), rl.getBounds().getWidth(), dest.getHeight() - rl.getBounds().getHeight());
				} else {//perfect split
					ynew = p.getY() - rl.getBounds().getHeight()/2d;
					addToCleanList(dest.getX() + dest.getWidth() - rl.getBounds().getWidth(), dest.getY(), rl.getBounds().getWidth(), ynew - dest.getY());
					addToCleanList(dest.getX() + dest.getWidth() - rl.getBounds().getWidth(), ynew + rl.getBounds().getHeight(), rl.getBounds().getWidth(), dest.getY() +dest.getHeight() - ynew - rl.getBounds().getHeight());
				}
				
				addToCleanList(dest.getX(), dest.getY(), dest.getWidth() - rl.getBounds().getWidth(), dest.getHeight());
			break;
			case 6:
				xnew = dest.getX();
				ynew = dest.getY() + dest.getHeight() - rl.getBounds().getHeight();
				
				qtCleanList.remove(dest);
				addToCleanList(dest.getX() + rl.getBounds().getWidth(), dest.getY() + dest.getHeight() - rl.getBounds().getHeight(), dest.getWidth() - rl.getBounds().getWidth(), rl.getBounds().getHeight());
				addToCleanList(dest.getX(), dest.getY(), dest.getWidth(), dest.getHeight() - rl.getBounds().getHeight());

			break;
			case 7:
				ynew = dest.getY() + dest.getHeight() - rl.getBounds().getHeight();
				// try to split it in half if possible

				qtCleanList.remove(dest);
				if(p.getX() - rl.getBounds().getWidth()/2d < dest.getX()) {//Left bound
					xnew = dest.getX();
					addToCleanList(dest.getX() + rl.getBounds().getWidth(), dest.getY() + dest.getHeight() - rl.getBounds().getHeight(), dest.getWidth() - rl.getBounds().getWidth(), rl.getBounds().getHeight());
				} else if(p.getX() + rl.getBounds().getWidth()/2d > dest.getX() + dest.getWidth()) {//Right bound
					xnew = dest.getX() + dest.getWidth() - rl.getBounds().getWidth();
					addToCleanList(dest.getX(), dest.getY() + dest.getHeight() - rl.getBounds().getHeight(), dest.getWidth() - rl.getBounds().getWidth(), rl.getBounds().getHeight());
				} else {//perfect split
					xnew= p.getX() - rl.getBounds().getWidth()/2d;
					addToCleanList(dest.getX(), dest.getY() + dest.getHeight() - rl.getBounds().getHeight(), xnew - dest.getX(), rl.getBounds().getHeight());
					addToCleanList(xnew + rl.getBounds().getWidth(), dest.getY() + dest.getHeight() - rl.getBounds().getHeight(), dest.getX() + dest.getWidth() - (xnew + rl.getBounds().getWidth()), rl.getBounds().getHeight());
				}
				
				addToCleanList(dest.getX(), dest.getY(), dest.getWidth(), dest.getHeight() - rl.getBounds().getHeight());
			break;
			case 8:
				xnew = dest.getX() + dest.getWidth() - rl.getBounds().getWidth();
				ynew = dest.getY() + dest.getHeight() - rl.getBounds().getHeight();
				
				qtCleanList.remove(dest);
				addToCleanList(dest.getX(), dest.getY(), dest.getWidth(), dest.getHeight() - rl.getBounds().getHeight());
				addToCleanList(dest.getX(), dest.getY() + dest.getHeight() - rl.getBounds().getHeight(), dest.getWidth() - rl.getBounds().getWidth(), rl.getBounds().getHeight());
				break;
			// Region 4 and any other value land here. findClosestFreeSpace never returns such a
			// rectangle for the same point.
			default:
				Log.error("SmartZoneMapPage","unexpected region "+region);
				throw new RuntimeException("unexpected region "+region);
		} 
		
		// arrow offset from the new label position to the point
		rl.mapComponent.setArrowPosition((int)(p.getX()-xnew), (int)(p.getY()-ynew));
		SmartZoneMapDrawUtil.recalculateBounds(rl.getViewportPoint(), rl.mapComponent, rl.contentComponent);
	}
	
	// nearest free rectangle that can hold r and lies at least 20 away from p
	private Rectangle findClosestFreeSpace(Point2D p, Rectangle r) {
		// Starts below the 1e9 default given to unlisted regions, so a rectangle whose region is 4
		// or unknown (the point inside it, given the switch) is never returned. That keeps
		// moveToFreeSpace from reaching its throwing default when handed this result.
		double dist = 100000000;
		Rectangle result = null;
		for(Rectangle r2 : qtCleanList) {
			// Written as !(a < b) so a rectangle exactly the label's size still counts as fitting.
			if(!(r2.getWidth() < r.getWidth()) && !(r2.getHeight() < r.getHeight())) {
				int region = SmartZoneMapDrawUtil.findRegionAroundRectangle(p.getX(), p.getY(), r2);
				double d2 = 1000000000;
				// Corner regions measure to the nearest corner of r2; edge regions measure the
				// straight gap to the nearest side.
				switch(region)
				{
					case 0:
						d2 = Math.hypot(r2.getX() - p.getX(), r2.getY() - p.getY());
					break;
					case 1:
						d2 = r2.getY() - p.getY();
					break;
					case 2:
						d2 = Math.hypot(p.getX() - (r2.getX() + r2.getWidth()), p.getY() - r2.getY());
					break;
					case 3:
						d2 = r2.getX() - p.getX();
					break;
					case 5:
						d2 = p.getX() - (r2.getX() + r2.getWidth());
					break;
					case 6:
						d2 = Math.hypot(r2.getX() - p.getX(), r2.getY() + r2.getHeight() - p.getY());
					break;
					case 7:
						d2 = p.getY() - (r2.getY() + r2.getHeight());
					break;
					case 8:
						d2 = Math.hypot(p.getX() - (r2.getX() + r2.getWidth()), p.getY() - (r2.getY() + r2.getHeight()));
					break;
				}
				
				// Rectangles nearer than 20 are skipped so the label stays clear of its own point.
				// Returns null when nothing both fits and lies at least 20 away, so callers must
				// check.
				if(d2 < dist && d2 >= 20) {
					dist = d2;
					result = r2;
				}
			}
		}

		return result;
	}
	/**
	 * The identity check skips the label itself. Rectangle.intersects is false for rectangles that
	 * only share an edge.
	 */
	private boolean hasOverlap(RenderedLabel rl) {
		for(RenderedLabel rl2 : renderedLabels) {
			if(rl2 != rl && rl2.getBounds().intersects(rl.getBounds())) return true;
		}
		return false;
	}
	
	/**
	 * Hint values become the arrow offset directly. Ids with no matching unit or component are
	 * skipped.
	 */
	private void applyLocationHints() {
		for (Map.Entry<String, Point> e : powerUnitHints.entrySet()) {
			PowerUnit unit = allUnitsBySolarnetId.get(e.getKey());
			if (debug) Log.info("SmartZoneMapPage","unit hint "+e.getKey()+" "+(unit!= null?unit.getUnitName():"null")+e.getValue());
			if (unit != null) {
				unit.getSmartZoneMapComponent().setArrowPosition((int) e.getValue().getX(), (int) e.getValue().getY());
			}
		}

		// Lookup order is visible sensor, then traffic provider, then partner feed; the first
		// match takes the hint. Only the traffic and partner branches recompute their rendered
		// label's bounds.
		for (Map.Entry<String, Point> e : sensorViewHints.entrySet()) {
			SmartZoneSensorMapComponent sensor = visibleSensors.get(e.getKey());
			if (debug) Log.info("SmartZoneMapPage","sensor hint "+e.getKey()+" "+(sensor != null?sensor.getName():"null")+e.getValue());
			boolean found = false;
			if (sensor != null) {
				found  = true;
				sensor.getSmartZoneMapComponent().setArrowPosition((int) e.getValue().getX(), (int) e.getValue().getY());
			}
			if (!found) {
				TrafficServiceProvider tsp = trafficSensorComponentsById.get(e.getKey());
				if(tsp != null) {
					found  = true;
					tsp.getSmartZoneMapComponent().setArrowPosition((int) e.getValue().getX(), (int) e.getValue().getY());
	
					RenderedLabel foundrl = null;
					for(RenderedLabel rl : renderedLabels) {
						if( rl.tsp == tsp) {
							foundrl = rl;
							break;
						}
					}
					if(foundrl != null) {
						System.out.println("\n\nfoundrl="+foundrl+"\n\n");
						SmartZoneMapDrawUtil.recalculateBounds(foundrl.getViewportPoint(), tsp.getSmartZoneMapComponent(), foundrl.contentComponent);
					}
				}
			}
			if (!found) {
				PartnerFeedProvider pfp = partnerFeedComponentsById.get(e.getKey());
				if(pfp != null) {
					found   = true;
					pfp.getSmartZoneMapComponent().setArrowPosition((int) e.getValue().getX(), (int) e.getValue().getY());
	
					RenderedLabel foundrl = null;
					for(RenderedLabel rl : renderedLabels) {
						if( rl.pfp == pfp) {
							foundrl = rl;
							break;
						}
					}
					if(foundrl != null) {
						System.out.println("\n\nfoundrl="+foundrl+"\n\n");
						SmartZoneMapDrawUtil.recalculateBounds(foundrl.getViewportPoint(), pfp.getSmartZoneMapComponent(), foundrl.contentComponent);
					}
				}
			}
		}
	}

	@Override
	public boolean hasUncommittedChanges() {
		
		return false;
	}
}
