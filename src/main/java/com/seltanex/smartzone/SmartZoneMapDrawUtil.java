/*
 * Static helpers for drawing callout-style markers on a JXMapViewer map and for the geometry
 * behind them. Positions convert between DtoGeoPosition and GeoPosition. A marker is a content
 * component inside a rounded box with a triangular pointer, and an arrow offset links the sizing,
 * painting and placement helpers: negative offsets become left or top padding for the content, and
 * the arrow tip is placed on the point's viewport pixel. Other helpers filter out coordinates not
 * worth showing, compute the angles a rectangle blocks as seen from a point, and compare positions
 * of three types within a fixed tolerance.
 */
package com.seltanex.smartzone;

import com.seltanex.commandcenter.MapComponentInterface;
import com.seltanex.commandcenter.PowerUnit;
import com.seltanex.solarnet.messages.DtoGeoPosition;
import com.seltanex.trafficservice.TrafficServiceSensorPayload;
import com.seltanex.util.GpsPosition;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;

import org.jxmapviewer.JXMapViewer;
import org.jxmapviewer.viewer.GeoPosition;

public class SmartZoneMapDrawUtil {
	
	/**
	 * Null in gives null out, so the list converters below turn a null element into a null entry
	 * instead of skipping it.
	 */
	public static GeoPosition toGeoPosition(DtoGeoPosition p)
	{
		if (p == null)
			return null;
		return new GeoPosition(p.getLatitude(), p.getLongitude());
	}
	
	public static DtoGeoPosition toDtoGeoPosition(GeoPosition p)
	{
		if (p == null)
			return null;
		return new DtoGeoPosition(p.getLatitude(), p.getLongitude()); 
	}
	
	public static List<DtoGeoPosition> toDtoGeoPositionList(Collection<GeoPosition> points)
	{
		List<DtoGeoPosition> result = new ArrayList<>();
		for (GeoPosition p : points)
			result.add(toDtoGeoPosition(p));
		return result;
	}
	
	public static List<GeoPosition> toGeoPositionList(Collection<DtoGeoPosition> points)
	{
		List<GeoPosition> result = new ArrayList<>();
		for (DtoGeoPosition p : points)
			result.add(toGeoPosition(p));
		return result;
	}

	
    
	/**
	 * Grows the content's preferred size so it also covers the arrow tip. Example with 100x40
	 * content: aArrow -20 gives width 120, aArrow 150 gives width 150, and aArrow 50 leaves it at
	 * 100; yArrow is handled the same way against the height.
	 */
	public static Dimension calculatePreferredSize(JComponent contentComponent, int aArrow, int yArrow)
	{

    	Dimension contentSize = contentComponent.getPreferredSize();
    	int totwidth = contentSize.width;
    	int totheight = contentSize.height;
    	
    	if (aArrow < 0)
    	{
    		totwidth -= aArrow;	// aArrow is negative here, so it compensates
    	}
    	else if (aArrow > totwidth)
    	{
    		totwidth = aArrow;
    	}
    	
    	if (yArrow < 0)
    	{
    		totheight -= yArrow; // yArrow is negative here, so it compensates
    	}
    	else if (yArrow > totheight)
    	{
    		totheight = yArrow;
    	}
    	return new Dimension(totwidth, totheight);
	}
	
	/**
	 * Draws the box and pointer behind the content and returns the arrow tip in this component's
	 * coordinates. A negative xArrow or yArrow means the tip lies left of or above the content, so
	 * the content is pushed right or down by that amount and the tip sits on the edge at 0.
	 */
	public static Point paintComponent(Graphics2D g, JComponent mapComponent, JComponent contentComponent, 
					boolean pinMode, boolean selected, 
					int xArrow, int yArrow, Color statusColor)
	{
		Rectangle contentCurrentBounds = contentComponent.getBounds();
		Dimension contentSize = contentComponent.getPreferredSize();
		
		int padleft = 0;
		int padtop = 0;
		
		int effectivex0 = xArrow;
		int effectivey0 = yArrow;
		
		if (xArrow < 0)
		{
			padleft = -xArrow;
			effectivex0 = 0;
		}
		if (yArrow < 0)
		{
			padtop = -yArrow;
			effectivey0 = 0;
		}
		// Bounds are reset only when they differ, so a repaint with unchanged layout does not call
		// revalidate again.
		if (contentCurrentBounds.x != padleft 
				|| contentCurrentBounds.y != padtop 
				|| contentCurrentBounds.width != contentSize.width
				|| contentCurrentBounds.height != contentSize.height)
		{
			contentComponent.setBounds(padleft, padtop, contentSize.width, contentSize.height);
			contentComponent.revalidate();
		}
		
		
		
		// The pointer's base is a 32-pixel segment through the content centre, perpendicular to
		// the centre-to-tip line: each end is the centre plus or minus 16 times the unit
		// perpendicular. Example: centre (50,20) and tip (50,80) give dx 0, dy 60, dist 60, so the
		// ends are (66,20) and (34,20).
		int xc = padleft + contentSize.width/2;
		int yc = padtop + contentSize.height/2;
		double dx = effectivex0 - xc;
		double dy = effectivey0 - yc;
		double dist = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy,2));
		double x1 = xc + 16 * dy / dist;
		double y1 = yc - 16 * dx / dist;
		double x2 = xc - 16 * dy / dist;
		double y2 = yc + 16 * dx / dist;
		
		 
		RoundRectangle2D.Double rect = 
				new RoundRectangle2D.Double(padleft, padtop, contentSize.width-1, contentSize.height-1, 15, 15);
		Area area = new Area(rect);
		Polygon arrow = new Polygon();
		arrow.addPoint(effectivex0, effectivey0);
		arrow.addPoint((int)x1, (int)y1);
		arrow.addPoint((int)x2, (int)y2);
		
		// The triangle is merged into the rounded rectangle as one Area, so the outline drawn
		// below traces box and pointer as a single shape.
		Area arrowArea = new Area(arrow); 
		arrowArea.subtract(area);
		area.add(arrowArea);

		
		
		// An unselected marker in pin mode with a status colour is filled with that colour
		// darkened to two thirds per channel at alpha 192. For example, (255,0,0) becomes
		// (170,0,0,192).
		if (pinMode)		
			g.setColor(
				selected ? PowerUnit.SELECTED_BACKGROUND : 
					(statusColor !=null ? new Color(2*statusColor.getRed()/3, 2*statusColor.getGreen()/3, 2*statusColor.getBlue()/3,192)
							: PowerUnit.UNSELECTED_BACKGROUND)
			);
		else
			g.setColor(
					selected ? PowerUnit.SELECTED_BACKGROUND : 
								(PowerUnit.UNSELECTED_BACKGROUND)
			);
		g.fill(area);
		g.setColor(
			selected ? PowerUnit.SELECTED_COLOR : 
				(statusColor !=null ? statusColor: PowerUnit.UNSELECTED_COLOR)
		);
		g.setColor(selected ? PowerUnit.SELECTED_COLOR : 
			(PowerUnit.UNSELECTED_COLOR)); 
		g.draw(area);

		return new Point(effectivex0, effectivey0);// arrow head position, relative to content component origin

	}
	
	/**
	 * Moves the map component so its anchor lands on geoPoint, given in viewport pixels such as
	 * those from geoToViewport; the component keeps its current size. With no arrow position, the
	 * anchor is centred horizontally, 20 pixels below the content. Otherwise negative arrow
	 * coordinates become content padding, as in paintComponent. Example: arrow (-30,50) at
	 * geoPoint (400,300) gives padleft 30 and offset (0,50), so the component goes to (400,250).
	 */
	public static void recalculateBounds(Point2D geoPoint, MapComponentInterface comp, Component contentComponent)
	{
		Component mapComponent = comp.asJComponent();
		Rectangle currentContainerBounds = mapComponent.getBounds();
		Dimension contentSize = contentComponent.getPreferredSize();
		
		Point arrowPosition = comp.getArrowPosition();
		
		int geoToComponentOffsetX, geoToComponentOffsetY;
		int padleft=0;
		int padtop=0;
	
		if (arrowPosition == null)
		{
			geoToComponentOffsetX = contentSize.width/2;
			geoToComponentOffsetY = contentSize.height + 20;
		}
		else
		{
			int x0 = arrowPosition.x;
			int y0 = arrowPosition.y;
			geoToComponentOffsetX = x0;
			geoToComponentOffsetY = y0;
			if (x0 < 0)
			{
				padleft = -x0;
				geoToComponentOffsetX = 0;
			}
			if (y0 < 0)
			{
				padtop = -y0;
				geoToComponentOffsetY = 0;
			}
			comp.setPositionOffset(geoToComponentOffsetX, geoToComponentOffsetY);
		}
		
		contentComponent.setBounds(padleft, padtop, contentSize.width, contentSize.height);
		mapComponent.setBounds((int)geoPoint.getX() - geoToComponentOffsetX, (int) geoPoint.getY() - geoToComponentOffsetY,
				currentContainerBounds.width, currentContainerBounds.height);
	
	}
	
	
	/**
	 * Returns the first visible child in index order, or null when comp is null or no child is
	 * visible.
	 */
	public static Component findVisibleChild(JComponent comp)
	{
		if (comp == null)
			return null;
		for (int i = 0; i < comp.getComponentCount(); i++)
		{
			Component child = comp.getComponent(i);
			if (child.isVisible())
				return child;
		}
		return null;
	}
	
	
	public static boolean positionIsDisplayable(GpsPosition gps)
	{
		return gps != null && positionIsDisplayable(gps.lat, gps.lon);
	}

	
	public static boolean positionIsDisplayable(GeoPosition pos)
	{
		return pos != null && positionIsDisplayable(pos.getLatitude(), pos.getLongitude());
	}
	
	/**
	 * Rejects any latitude or longitude below -400, and any point whose latitude and longitude
	 * both lie strictly within 0.001 of zero. For example, (0.0005,-0.0002) is rejected but
	 * (0.0005,12.3) is accepted.
	 */
	public static boolean positionIsDisplayable(double lat, double lon)
	{
		return 		!((lat < -400) || (lon < -400) 
				|| ((-0.001 < lat && lat < 0.001) && (-0.001 < lon  && lon < 0.001)));
	}
	
	/**
	 * 
	 * @param x x-coordinate of the point
	 * @param y y-coordinate of the point
	 * @param rect the rectangle
	 * @return A number between 0 and 8; note that 4 is inside the rectangle
	 */
	public static int findRegionAroundRectangle(double x, double y, Rectangle rect)
	{
		// Regions form a 3x3 grid numbered row by row, from 0 (left of and above the rectangle) to
		// 8 (right of and below it). The comparisons are strict, so a point on an edge counts as
		// level with the rectangle.
		int region = -1;
	    double xmin = rect.getX();
	    double xmax = xmin + rect.getWidth();
	    double ymin = rect.getY();
	    double ymax = ymin + rect.getHeight();
	    
	    if (x < xmin)
	    {
	    	if (y < ymin)
	    	{
	    		region = 0;
	    	}
	    	else if (y > ymax)
	    	{
	    		region = 6;
	    	}
	    	else
	    	{
	    		region = 3;
	    	}
	    }
	    else if (x > xmax)
	    {
	    	if (y < ymin)
	    	{
	    		region = 2;
	    	}
	    	else if (y > ymax)
	    	{
	    		region = 8;
	    	}
	    	else
	    	{
	    		region = 5;
	    	}	    	
	    }
	    else if (y < ymin)
	    {
	    	region = 1;
	    }
	    else if (y > ymax)
	    {
	    	region = 7;
	    }
	    else
	    {
	    	region = 4;
	    }
		return region;
	}
	
	/**
	 * 
	 * @param x x-coordinate of the point
	 * @param y y-coordinate of the point
	 * @param rect the rectangle
	 * @return an array containing two angles in RADIANS  (from 0 to 2 PI), bracketing the region obstructed by the rectangle;
	 *         when that region spans the angle 0, four angles (two ranges) are returned; null if the point is inside the rectangle
	 */
	public static double[] findObstructionWedge(double x, double y, Rectangle rect)
	{
		// Classifies the point exactly as findRegionAroundRectangle does, then measures angles
		// from the point to the two corners that bound its view of the rectangle.
		int region = -1;
	    double xmin = rect.getX();
	    double xmax = xmin + rect.getWidth();
	    double ymin = rect.getY();
	    double ymax = ymin + rect.getHeight();
	    
	    if (x < xmin)
	    {
	    	if (y < ymin)
	    	{
	    		region = 0;
	    	}
	    	else if (y > ymax)
	    	{
	    		region = 6;
	    	}
	    	else
	    	{
	    		region = 3;
	    	}
	    }
	    else if (x > xmax)
	    {
	    	if (y < ymin)
	    	{
	    		region = 2;
	    	}
	    	else if (y > ymax)
	    	{
	    		region = 8;
	    	}
	    	else
	    	{
	    		region = 5;
	    	}	    	
	    }
	    else if (y < ymin)
	    {
	    	region = 1;
	    }
	    else if (y > ymax)
	    {
	    	region = 7;
	    }
	    else
	    {
	    	region = 4;
	    }
	    if (region == -1)
	    	throw new RuntimeException();
	    else if (region==4)
	    {
	    	return null;
	    }
	    // Each single-range case returns {start, end}. For example, the point (15,-5) above a
	    // rectangle spanning x 10..20 and y 0..10 gets {π/4, 3π/4}.
	    double ang1;
	    double ang2;
	    switch(region)
	    {
	    	case 0:
	    		ang1 = angleToPoint(xmax-x, ymin-y);
	    		ang2 = angleToPoint(xmin-x, ymax-y);
	    		break;
	    	case 1:
	    		ang1 = angleToPoint(xmax-x, ymin-y);
	    		ang2 = angleToPoint(xmin-x, ymin-y);
	    		break;
	    		
	    	case 2:
	    		ang1 = angleToPoint(xmax-x, ymax-y);
	    		ang2 = angleToPoint(xmin-x, ymin-y);
	    		break;
	    		
	    	// From the left side the blocked range crosses angle 0, so it is split in two. For
	    	// example, the point (0,5) with x 10..20 and y 0..10 gives ang1 ≈ 5.82 and ang2 ≈
	    	// 0.46, returned as {0, 0.46, 5.82, 2π}.
	    	case 3:
	    		ang1 = angleToPoint(xmin - x, ymin-y);
	    		ang2 = angleToPoint(xmin - x, ymax-y);
	    		return new double[] {0, ang2, ang1, 2*Math.PI};
	    		
	    	case 5:
	    		ang1 = angleToPoint(xmax - x, ymax-y);
	    		ang2 = angleToPoint(xmax - x, ymin-y);
	    		break;
	    		
	    	case 6:
	    		ang1 = angleToPoint(xmin-x, ymin-y);
	    		ang2 = angleToPoint(xmax-x, ymax-y);
	    		break;
	    		
	    	case 7:
	    		ang1 = angleToPoint(xmin-x, ymax-y);
	    		ang2 = angleToPoint(xmax-x, ymax-y);
	    		break;
	    		
	    	case 8:
	    		ang1 = angleToPoint(xmin-x, ymax-y);
	    		ang2 = angleToPoint(xmax-x, ymin-y);
	    		break;
	    		
	    	default:
	    		return null;
	    }
	    return new double[] {ang1, ang2};	
	}
	
	/**
	 * 
	 * @param x x-coordinate of point
	 * @param y y-coordinate of point
	 * @return the angle between +x and this point, in radians, from 0 to 2PI
	 */
	public static double angleToPoint(double x, double y)
	{
		// The acos-based angle with |y| always falls in 0..π, and mirroring it for negative y
		// extends the range to π..2π. For example, (0,-1) gives π/2 and then 3π/2.
		double ang = SmartZoneMapDrawUtil.angleBetweenVectors(x, Math.abs(y), 1, 0);
		if (y < 0)
		{
			return 2*Math.PI - ang;
		}
		else
		{
			return ang;
		}
	}
	
	public static double angleBetweenVectors(double x1, double y1, double x2, double y2)
	{
		// The cosine is the dot product divided by the product of the lengths, so acos yields an
		// unsigned angle in 0..π.
		double cos = (x1*x2+y1*y2)/(Math.sqrt(x1*x1+y1*y1)* Math.sqrt(x2*x2+y2*y2));
		return Math.acos(cos);
	}
	
	public static Point2D geoToViewport(GeoPosition geo, JXMapViewer map)
	{
		// geoToPixel returns world-pixel coordinates at the current zoom, and subtracting the
		// viewport origin makes them relative to the visible map area.
		Point2D gp_pt = map.getTileFactory().geoToPixel(geo, map.getZoom());
		Rectangle viewport = map.getViewportBounds();
		return new Point2D.Double(gp_pt.getX()-viewport.x, gp_pt.getY() - viewport.y);
	}
	
	
	// Position margin of error is, at most, 0.00025 degrees of latitude or longitude; that's about 100 feet
	
	private static double AROUND_100_FEET = 0.00025;
	
	/**
	 * Accepts GeoPosition, TSSPGeoPosition or DtoGeoPosition in any mix. Two nulls are equivalent,
	 * exactly one null is not, and any other type throws IllegalArgumentException.
	 */
	public static boolean positionsAreEquivalent(Object p1, Object p2)
	{
		if (p1 == null && p2 == null)
			return true;
		else if (p1 == null || p2 == null)
			return false;
		else
		{
			double lat1, lon1, lat2, lon2;
			if (p1 instanceof GeoPosition)
			{
				lat1 = ((GeoPosition) p1).getLatitude();
				lon1 = ((GeoPosition) p1).getLongitude();
			}
			else if (p1 instanceof TrafficServiceSensorPayload.TSSPGeoPosition)
			{
				lat1 = ((TrafficServiceSensorPayload.TSSPGeoPosition) p1).getLatitude();
				lon1 = ((TrafficServiceSensorPayload.TSSPGeoPosition) p1).getLongitude();
			}
			else if (p1 instanceof DtoGeoPosition)
			{
				lat1 = ((DtoGeoPosition) p1).getLatitude();
				lon1 = ((DtoGeoPosition) p1).getLongitude();
			}
			else
				throw new IllegalArgumentException();
			
			if (p2 instanceof GeoPosition)
			{
				lat2 = ((GeoPosition) p2).getLatitude();
				lon2 = ((GeoPosition) p2).getLongitude();
			}
			else if (p2 instanceof TrafficServiceSensorPayload.TSSPGeoPosition)
			{
				lat2 = ((TrafficServiceSensorPayload.TSSPGeoPosition) p2).getLatitude();
				lon2 = ((TrafficServiceSensorPayload.TSSPGeoPosition) p2).getLongitude();
			}
			else if (p2 instanceof DtoGeoPosition)
			{
				lat2 = ((DtoGeoPosition) p2).getLatitude();
				lon2 = ((DtoGeoPosition) p2).getLongitude();
			}
			else
				throw new IllegalArgumentException();
			
			// The tolerance is a square box, not a circle: both differences must be within
			// 0.00025. For example, a latitude difference of 0.0002 with a longitude difference of
			// 0.0003 is not equivalent.
			if (Math.abs(lat1 - lat2) <= AROUND_100_FEET && Math.abs(lon1 - lon2) <= AROUND_100_FEET)
				return true;
			else
				return false;
		}
	}
}
