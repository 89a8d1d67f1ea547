package com.seltanex.smartzone;
import com.seltanex.commandcenter.AbstractMapComponent;
import com.seltanex.commandcenter.ControlCenterTab;
import com.seltanex.commandcenter.PartnerFeedProvider;
import com.seltanex.commandcenter.PowerUnit;
import com.seltanex.commandcenter.TrafficServiceProvider;
import com.seltanex.info.Log;
import com.seltanex.streetmatch.OpenStreetMapHelper;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeSet;
import javax.swing.JPanel;

import org.jxmapviewer.JXMapKit;
import org.jxmapviewer.viewer.GeoPosition;

public class SmartZoneMapPage extends JPanel implements ActionListener, ControlCenterTab
{
	private static boolean debug = false;
	private Map<String, TrafficServiceProvider> trafficSensorComponentsById = new HashMap<String, TrafficServiceProvider>();
	private Map<String, PartnerFeedProvider> partnerFeedComponentsById = new HashMap<String, PartnerFeedProvider>();
	
    public JXMapKit mapKit;
    /**
     * Corners span latitude 21.82..49.87 and longitude -127.47..-61.51.
     */
    private static BoundingBox northAmericaDefaultZoom = new BoundingBox();
    static
    {
        northAmericaDefaultZoom.addLocations(
                new GeoPosition(21.8200,  -127.4700),
                new GeoPosition(49.8700,  -61.5100));
    }

    private static String POSITION_HINT_PREFERENCE_KEY = "SmartZone Map Position Hints";

    private List<RenderedLabel> renderedLabels = new ArrayList<RenderedLabel>();
    private List<LabelGroup> labelGroups = new ArrayList<LabelGroup>();

    private GeoClusters geoClusters = new GeoClusters();

    private class Extent implements Comparable<Extent>
    {
        double min;
        double max;

        public Extent(double min, double max)
        {
            this.min = min;
            this.max = max;
        }

        public double getMin()
        {
            return min;
        }

        public double getMax()
        {
            return max;
        }

        // order by min, then by max
        @Override
        public int compareTo(Extent o)
        {
            if (min < o.min)
            {
                return -1;
            }
            if (min == o.min)
            {
                if (max < o.max)
                {
                    return -1;
                }
                if (max > o.max)
                {
                    return 1;
                }
                return 0;
            }
            return 1;
        }
    }

    static int SLIDE_GAP = 15;
    static int MOVE_GAP = 10;
    /**
     * These values are stored in RenderedLabel.moveDir.
     */
    public static int MOVE_X_POS = 0;
    public static int MOVE_X_NEG = 1;
    public static int MOVE_Y_POS = 2;
    public static int MOVE_Y_NEG = 3;

    NavigableSet<Extent> findVerticalObstructions(int referenceIndex, int dir, List<RenderedLabel> labels)
    {
        TreeSet<Extent> extents = new TreeSet<>();
        Rectangle referenceBounds = labels.get(referenceIndex).getBounds();
        int start = dir > 0 ? 0 : labels.size() - 1;
        // dir must be +1 or -1. With +1 only labels before referenceIndex are scanned; with -1
        // only those after it.
        for (int i = start; i != referenceIndex; i += dir)
        {
        	boolean foundOverlappingExtent = false;
            Rectangle candidateBounds = labels.get(i).getBounds();
            // Labels whose x range only touches the reference edge are ignored. For a reference at
            // x 100..150, a candidate starting at x 150 is skipped.
            if (candidateBounds.getX() >= referenceBounds.getX() + referenceBounds.getWidth()
                    || candidateBounds.getX() + candidateBounds.getWidth() <= referenceBounds.getX()) continue;
            double min = candidateBounds.getY();
            double max = min + candidateBounds.getHeight();
            Iterator<Extent> iter = extents.iterator();
            while (iter.hasNext())
            {
                Extent e = iter.next();
                // The test is inclusive, so touching ranges merge: 10..20 and 20..30 become
                // 10..30.
                if (min <= e.max && max >= e.min)
                {
                    if (min < e.min)
                    {
                        e.min = min;
                    }
                    if (max > e.max)
                    {
                        e.max = max;
                    }
                    foundOverlappingExtent = true;
                    break;
                }
            }
            if (!foundOverlappingExtent)
            {
                extents.add(new Extent(min, max));
            }
            
        }
        return extents;
    }

    NavigableSet<Extent> findHorizontalObstructions(int referenceIndex, int dir, List<RenderedLabel> labels)
    {
        Extents extents = new Extents();
        Rectangle referenceBounds = labels.get(referenceIndex).getBounds();
        int start = dir > 0 ? 0 : labels.size() - 1;
        for (int i = start; i != referenceIndex; i += dir)
        {
            Rectangle candidateBounds = labels.get(i).getBounds();
            // Same rule as the vertical case with axes swapped: only labels sharing some y range
            // with the reference contribute their x range.
            if (candidateBounds.getY() >= referenceBounds.getY() + referenceBounds.getHeight()
                    || candidateBounds.getY() + candidateBounds.getHeight() <= referenceBounds.getY()) continue;
            double min = candidateBounds.getX();
            double max = min + candidateBounds.getWidth();
            extents.add(min, max);
        }
        return extents.getNavigableSet();
    }

    /**
     * Collects the labels of the clustered units and sensors together with the
     * traffic sensor and partner feed labels, picks for each label the direction
     * pointing away from its anchor point and then groups overlapping labels.
     */
    private void makeLabelGroupsForClustersAndDetermineMoveDirection()
    {
    	if (debug) Log.info("SmartZoneMapPage", "Make Label Groups");
    	
    	renderedLabels = new ArrayList<RenderedLabel>();
    	labelGroups = new ArrayList<LabelGroup>();
    	
        for (GeoClusters.GeoCluster gc :  geoClusters.values())
        {
        	OpenStreetMapHelper.OsmRoad road = gc.foundRoad;
        	// Cluster labels are only placed when the cluster has a road. Inactive units and
        	// positions that are not displayable are skipped below.
        	if (road == null) continue;

			//pick  a move direction to separate them.
	    	for (RenderedLabel rl : gc.labelList)
			{
				AbstractMapComponent mapcomp = null;
				
				if (rl.unit != null)
				{
					if (!rl.unit.isActive() || !SmartZoneMapDrawUtil.positionIsDisplayable(rl.unit.geoPosition))
					{
						continue;
					}
					mapcomp = rl.unit.getSmartZoneMapComponent();
				}
		
				if (rl.sensor != null)
				{
					if (!SmartZoneMapDrawUtil.positionIsDisplayable(rl.sensor.getGeoPosition()))
					{
						continue;
					}
					mapcomp = rl.sensor.getSmartZoneMapComponent();
				}
				
				Point2D viewportPoint = rl.getViewportPoint();
				Component contentComponent = SmartZoneMapDrawUtil.findVisibleChild(mapcomp);
	
				SmartZoneMapDrawUtil.recalculateBounds(viewportPoint, mapcomp, contentComponent);
				
				// could in theory move this to the recalculateBounds
				Rectangle pr = rl.getBounds();
				double xc = pr.getX() + pr.getWidth()/2;
				double yc = pr.getY() + pr.getHeight()/2;
				double xvec = xc - viewportPoint.getX();
				double yvec = yc - viewportPoint.getY();
				int moveDir;
				// Ties between |yvec| and |xvec| go horizontal, and xvec == 0 gives MOVE_X_NEG.
				// Example: anchor (100,100), label centre (130,90) gives xvec 30, yvec -10, so
				// MOVE_X_POS.
				if(Math.abs(yvec) > Math.abs(xvec))
				{
					if(yvec > 0)
					{
						moveDir = MOVE_Y_POS;
					}
					else
					{
						moveDir = MOVE_Y_NEG;
					}
				}
				else
				{
					if(xvec > 0)
					{
						moveDir = MOVE_X_POS;

					} 
					else
					{
						moveDir = MOVE_X_NEG;
					}
				}
				rl.moveDir = moveDir;
				renderedLabels.add(rl);
	    	}
    	}

    	// add in non-negotiating renderedLabels to label group matching
        for (TrafficServiceProvider tsp : trafficSensorComponentsById.values())
        {
        	AbstractMapComponent mapcomp = tsp.getSmartZoneMapComponent();
			Component contentComponent = SmartZoneMapDrawUtil.findVisibleChild(mapcomp);
        	// Traffic sensors and partner feeds need no road, only visible content and
        	// shouldShowUnit.
        	if(contentComponent != null && tsp.shouldShowUnit())
        	{
        		RenderedLabel rl = new RenderedLabel(tsp);
				Point2D viewportPoint = rl.getViewportPoint();
				SmartZoneMapDrawUtil.recalculateBounds(viewportPoint, mapcomp, contentComponent);
				
				// could in theory move this to the recalculateBounds
				Rectangle pr = rl.getBounds();
				double xc = pr.getX() + pr.getWidth()/2;
				double yc = pr.getY() + pr.getHeight()/2;
				double xvec = xc - viewportPoint.getX();
				double yvec = yc - viewportPoint.getY();
				int moveDir;
				if(Math.abs(yvec) > Math.abs(xvec))
				{
					if(yvec > 0)
					{
						moveDir = MOVE_Y_POS;
					}
					else
					{
						moveDir = MOVE_Y_NEG;
					}
				}
				else
				{
					if(xvec > 0)
					{
						moveDir = MOVE_X_POS;

					} 
					else
					{
						moveDir = MOVE_X_NEG;
					}
				}
				rl.moveDir = moveDir;

				renderedLabels.add(rl);
        		
        	}
        	
        }
        for (PartnerFeedProvider tsp : partnerFeedComponentsById.values())
        {
        	AbstractMapComponent mapcomp = tsp.getSmartZoneMapComponent();
			Component contentComponent = SmartZoneMapDrawUtil.findVisibleChild(mapcomp);
        	if( contentComponent != null && tsp.shouldShowUnit())
        	{
        		RenderedLabel rl = new RenderedLabel(tsp);
				Point2D viewportPoint = rl.getViewportPoint();
				SmartZoneMapDrawUtil.recalculateBounds(viewportPoint, mapcomp, contentComponent);
				
				// could in theory move this to the recalculateBounds
				Rectangle pr = rl.getBounds();
				double xc = pr.getX() + pr.getWidth()/2;
				double yc = pr.getY() + pr.getHeight()/2;
				double xvec = xc - viewportPoint.getX();
				double yvec = yc - viewportPoint.getY();
				int moveDir;
				if(Math.abs(yvec) > Math.abs(xvec))
				{
					if(yvec > 0)
					{
						moveDir = MOVE_Y_POS;
					}
					else
					{
						moveDir = MOVE_Y_NEG;
					}
				}
				else
				{
					if(xvec > 0)
					{
						moveDir = MOVE_X_POS;

					} 
					else
					{
						moveDir = MOVE_X_NEG;
					}
				}
				rl.moveDir = moveDir;

				renderedLabels.add(rl);
        	}
        }

        // The first grouping only joins overlapping labels that share a move direction.
        makeLabelGroups(true);
        
    }

	private void makeLabelGroups(boolean onlyMatchSameMovementDir)
	{
		// Groups are rebuilt from scratch from renderedLabels every call.
		labelGroups.clear();
		 for(RenderedLabel rl : renderedLabels)
        {
        	ArrayList<LabelGroup> matchingGroups  = new ArrayList<LabelGroup>();
        	
        	for(LabelGroup g : labelGroups)
        	{
        		if(g.hasOverlap(rl, onlyMatchSameMovementDir))
        		{
        			matchingGroups.add(g);
        		}
        	}
        	
        	if(matchingGroups.size() == 1)
        	{
        		matchingGroups.get(0).add(rl);
        	}
        	else if(matchingGroups.size() > 1)
        	{
        		// several groups match: merge all of them into a new group.
        		LabelGroup lg = new LabelGroup(rl);

        		matchingGroups.forEach(g -> 
        		{
        			g.labelSet.forEach(i -> lg.add(i));
        			labelGroups.remove(g);
        		});
        		
        		// add back to list
        		labelGroups.add(lg);
        	}
        	else
        	{
        		labelGroups.add(new LabelGroup(rl));
        	}
        }
		
		if(debug)
		{
			showLabelGroups();
		}
		
	}

	private void showLabelGroups()
	{
		StringBuffer mes = new StringBuffer("Label Groups:");
		
		for(LabelGroup lg : labelGroups)
		{
			mes.append("\n" + lg);
		}
		Log.info("SmartZoneMapPage", "\n\n\n" + mes + "\n");
	}
	
    private List<Point2D> makeSpanningPolyline(LabelGroup lg)
    {
        List<Point2D> points = new ArrayList<>();
        
        List<RenderedLabel> labels = orderLabelsAsPolyline(lg);
        
        labels.forEach(l -> 
        {
            points.add(l.getViewportPoint());
        });
        
        return points;
    }

	private List<RenderedLabel> orderLabelsAsPolyline(LabelGroup lg)
	{
        List<RenderedLabel> labels = new ArrayList<RenderedLabel>();

        // Fewer than two labels yield an empty list, not a one-point line.
        if(lg.labelSet.size() < 2)
        {
            return labels;
        }

		// make a spanning set of lines for the outer most items.
		final class Temp{
			public RenderedLabel rl1;
			public RenderedLabel rl2;
			public RenderedLabel rl3;
			public RenderedLabel rl4;
			/**
			 * Sentinel distance; it must exceed any distance between two viewport points, since
			 * only strictly smaller distances are taken.
			 */
			public double mindist = 100000000;
			public List<RenderedLabel> remainingItems = new ArrayList<RenderedLabel>();
		};
		Temp temp = new Temp();
		
		// find the first two labels
		lg.labelSet.forEach( startCandidate -> 
	        lg.labelSet.forEach( endCandidate -> 
	        {
	        	if(endCandidate == startCandidate) return;
				double d = Math.hypot(endCandidate.getViewportPoint().getX() - startCandidate.getViewportPoint().getX(),
						endCandidate.getViewportPoint().getY() - startCandidate.getViewportPoint().getY());
						if(d < temp.mindist)
						{
							temp.mindist = d;
							temp.rl1 = startCandidate;
							temp.rl2 = endCandidate;
						}
				}));

		labels.add(temp.rl1);
		labels.add(temp.rl2);
		lg.labelSet.forEach(rl -> { if(rl != temp.rl1 && rl != temp.rl2) temp.remainingItems.add(rl); });
		
		// Greedy chain: each round attaches the nearest remaining label to whichever end is
		// closer. Example on one line: 0, 10, 25, 100 gives the start pair 0–10, then 25 and 100
		// appended in order.
		while (temp.remainingItems.size() > 0)
		{
			temp.mindist = 100000000;

			// find closest point to one of the ends
			temp.remainingItems.forEach(rl -> 
			{
				double dist = Math.hypot(temp.rl1.getViewportPoint().getX() - rl.getViewportPoint().getX(),
						temp.rl1.getViewportPoint().getY() - rl.getViewportPoint().getY());
				if (dist < temp.mindist)
				{
					temp.mindist = dist;
					temp.rl3 = temp.rl1;
					temp.rl4 = rl;
				}
				dist = Math.hypot(temp.rl2.getViewportPoint().getX() - rl.getViewportPoint().getX(),
						temp.rl2.getViewportPoint().getY() - rl.getViewportPoint().getY());
				if (dist < temp.mindist)
				{
					temp.mindist = dist;
					temp.rl3 = temp.rl2;
					temp.rl4 = rl;
				}
			});

			// add it to the front or the back        		
			if (temp.rl3 == temp.rl1)
			{
				labels.add(0, temp.rl4);
				temp.rl1 = temp.rl4;
			}
			else if (temp.rl3 == temp.rl2)
			{
				labels.add(temp.rl4);
				temp.rl2 = temp.rl4;
			}

			// One label is removed per round, which guarantees the loop ends.
			temp.remainingItems.remove(temp.rl4);
		}
		
		return labels;
	}

    List<Rectangle> qtCleanList = new ArrayList<Rectangle>();

    List<Rectangle> qtCheckList = new ArrayList<Rectangle>();
	private static final int SMALLEST_WIDTH_TO_SPLIT = 120;
	
	private void quadTreeBreakdown(List<RenderedLabel> otherLabels)
	{
		Rectangle viewport = mapKit.getMainMap().getViewportBounds();
		// The viewport is moved to the origin so the rectangles share the frame of the labels'
		// viewport points and bounds.
		viewport.x = 0;
		viewport.y = 0;

		splitRectangle(viewport);
        // checkRectangle returns false only once the check list is empty, so this loop runs until
        // every rectangle is clean or too small to split.
        while (checkRectangle(otherLabels))
            ;
	}

	private void splitRectangle(Rectangle rect)
	{
		double w = (rect.getWidth() / 2);
		double h = (rect.getHeight() / 2);
		// Only the width is tested, so flat rectangles keep splitting. A conflicting rectangle
		// narrower than 2 * 120 px is dropped: it goes to neither list. An odd width loses a pixel
		// to the int casts, e.g. 241 gives two quarters 120 wide at x and x+120.
		if (w < SMALLEST_WIDTH_TO_SPLIT ) return;
		qtCheckList.add(new Rectangle((int) rect.getX(), (int) rect.getY(), (int) w, (int) h));
		qtCheckList.add(new Rectangle((int) (rect.getX() + w), (int) rect.getY(), (int) w, (int) h));
		qtCheckList.add(new Rectangle((int) rect.getX(), (int) (rect.getY() + h), (int) w, (int) h));
		qtCheckList.add(new Rectangle((int) (rect.getX() + w), (int) (rect.getY() + h), (int) w, (int) h));
	}

	private boolean checkRectangle(List<RenderedLabel> otherLabels)
	{
		if (qtCheckList.size() < 1) return false;
		
		Iterator<Rectangle> iter = qtCheckList.iterator();
		while (iter.hasNext())
		{
			Rectangle r = iter.next();
			// Each rectangle is taken off the check list before testing. It ends up either split
			// into quarters, dropped by splitRectangle, or moved to qtCleanList.
			iter.remove();
			
			boolean foundConflict = false;
			for (RenderedLabel rl : renderedLabels)
			{
				// Rendered labels conflict by their bounds or their anchor point. The passed-in
				// labels below conflict only by anchor point.
				if (rl.getBounds().intersects(r) || r.contains(rl.getViewportPoint()))
				{
					foundConflict = true;
					splitRectangle(r);
					// splitRectangle appended to qtCheckList, so the old iterator would throw
					// ConcurrentModificationException on its next call. Restarting from the head
					// also re-checks the new quarters in the same pass.
					iter = qtCheckList.iterator();
					break;
				}
			}
			if (!foundConflict) // check the passed in labels, they might be part of our cycle.
			{
				for (RenderedLabel rl : otherLabels)
				{
					if (r.contains(rl.getViewportPoint()))
					{
						foundConflict = true;
						splitRectangle(r);
						iter = qtCheckList.iterator();
						break;
					}
				}
			}
			if (!foundConflict)
			{
				qtCleanList.add(r);
			}
		}
		return true;
	}
	
	public static final int MIN_FREE_SIZE_TO_ADD = 30;

	
	private void placeRemainingUnits(List<PowerUnit> unplacedUnits)
	{
		// for all remaining power units
        for ( PowerUnit unit : unplacedUnits)
        {
        	RenderedLabel rl = new RenderedLabel(unit);
        	// The flag marks labels added here so the loop below moves only these and leaves
        	// labels already placed untouched.
        	rl.unmatchedUnit  = true;
        	
 			Component contentComponent = SmartZoneMapDrawUtil.findVisibleChild(unit.getSmartZoneMapComponent());
			// Units without visible content are logged and left out of renderedLabels.
			if (contentComponent == null)
			{
				Log.error("SmartZoneMapPage", "no content component on unit " + unit.solarnetID + "  name=" + unit.getUnitName() + "  host=" + unit.getHost() + "   active=" + unit.isActive());
				continue;
			}
 			
			SmartZoneMapDrawUtil.recalculateBounds(rl.getViewportPoint(), unit.getSmartZoneMapComponent(), contentComponent);

        	renderedLabels.add(rl);
        }
        
        if (debug) { System.out.println("groups with unplaced labels"); System.out.flush(); }
        // now match labels and labelgroups maps as well and place then in their own group.
		makeLabelGroups(false);

		Rectangle viewport = mapKit.getMainMap().getViewportBounds();
		viewport.x = 0;
		viewport.y = 0;
		
        for(LabelGroup lg : labelGroups)
        {
        	// Single-label groups have nothing overlapping, so they are left where they are.
        	if(lg.labelSet.size() < 2) continue;
        	
        	for (RenderedLabel rl : lg.labelSet)
	        {
        		if (!rl.unmatchedUnit) continue; // only handle the units we added above, leave other groups if they exist untouched.
        		
        		Point2D vp = SmartZoneMapDrawUtil.geoToViewport(rl.getGeoPosition(), mapKit.getMainMap());
        		// Only labels whose anchor lies inside the current viewport are moved.
        		if (viewport.contains(vp)) 
        		{
					Rectangle r = findClosestFreeSpace(rl.getViewportPoint(), rl.getBounds());
					if (r != null) // don't actually move if no matching free space rect
					{
						moveToFreeSpace(rl.getViewportPoint(), rl, r);
					}
	        	}
        	 }
        }
	}

	private void addToCleanList(double x, double y, double w, double h)
	{
		// Free areas under 30 px in either dimension are not kept, e.g. 40 x 25 is dropped.
		if (w < MIN_FREE_SIZE_TO_ADD || h < MIN_FREE_SIZE_TO_ADD) return;
		qtCleanList.add(new Rectangle((int) x, (int) y, (int) w, (int) h));
	}
    
}
