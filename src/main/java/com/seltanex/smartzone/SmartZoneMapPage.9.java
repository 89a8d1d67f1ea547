package com.seltanex.smartzone;
import com.seltanex.commandcenter.ControlCenterTab;
import com.seltanex.commandcenter.PowerUnit;
import com.seltanex.info.Log;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.NavigableSet;
import java.util.Set;
import javax.swing.JPanel;

import org.jxmapviewer.JXMapKit;

/**
 * Map tab that places power-unit labels and nudges them apart one step per call, so the map can
 * repaint between steps.
 */
public class SmartZoneMapPage extends JPanel implements ActionListener, ControlCenterTab {

	private static boolean debug = false;

	private Set<PowerUnit> visibleUnits = new HashSet<PowerUnit>();

	public  JXMapKit mapKit;

	/**
	 * One-dimensional span along the move axis. Ordered by min, then max, so a NavigableSet keeps
	 * only one copy of identical spans and its first element has the smallest min.
	 */
	private class Extent implements Comparable<Extent> {
		double min, max;
		
		public Extent(double min, double max) {
			this.min = min;
			this.max = max;
		}

		public double getMin() {
			return min;
		}

		public double getMax() {
			return max;
		}

		@Override
		public int compareTo(Extent o) {
			if( min < o.min )
				return -1;
			if( min == o.min ) {
				if( max < o.max )
					return -1;
				if( max > o.max )
					return 1;
				return 0;
			}
			return 1;
		}
	}

	private List<RenderedLabel> renderedLabels = new ArrayList<RenderedLabel>();
	
	private List<LabelGroup> labelGroups = new ArrayList<LabelGroup>();
	private AdjustmentInfo adjustmentInfo = new AdjustmentInfo();
	
	public static int MOVE_X_NEG;
	public static int MOVE_Y_NEG;
	public static int MOVE_X_POS;
	public static int MOVE_Y_POS;

	static int SLIDE_GAP;
	static int MOVE_GAP;


	/**
	 * Units with no RenderedLabel yet are matched by reference, not equals, and the scan costs
	 * units × labels.
	 */
	private void placeUnitsWithNoStreetMatch() {
		if (debug) Log.info("SmartZoneMapPage","placing units without street match");
		
		
		List<PowerUnit> unplacedUnits = new ArrayList<PowerUnit>();
		
		for ( PowerUnit unit: visibleUnits ) {
			boolean found = false;
			for ( RenderedLabel rl: renderedLabels ) {
				if ( rl.unit == unit ) {
					found = true;
					break;
				}
			}
			if ( !found ) {
				
				if (debug) Log.info("SmartZoneMapPage","checking unplaced unit "+unit.getUnitName());
				unplacedUnits.add(unit);
			}
		}
		
		// Cleared first so rectangles from an earlier run don't take part in this breakdown.
		qtCheckList.clear();
		qtCleanList.clear();
		List<RenderedLabel> unplacedUnitRl = new ArrayList<RenderedLabel>();
		unplacedUnits.forEach((unit) -> unplacedUnitRl.add(new RenderedLabel(unit)));
		
		quadTreeBreakdown(unplacedUnitRl);
		
		placeRemainingUnits(unplacedUnits);
	}

	// return false if we're done
	private boolean performOnePositionAdjustment() {
		
		if (debug) Log.info("SmartZoneMapPage","Adjust positions");
		
		// first call init the process 
		if ( adjustmentInfo.remainingLabelGroups == null) {
			adjustmentInfo.remainingLabelGroups = new ArrayList<LabelGroup>();
			makeLabelGroupsForClustersAndDetermineMoveDirection();
			// Works on a copy, so removing finished groups leaves labelGroups intact for the
			// obstruction searches below.
			adjustmentInfo.remainingLabelGroups.addAll(labelGroups);
			adjustmentInfo.currentLabelGroup = null;
		}

		// if we're done finish the outer loop
        if (adjustmentInfo.currentLabelGroup == null ) {
        		if ( adjustmentInfo.remainingLabelGroups.size() < 1 ) {
        			if (debug) Log.info("SmartZoneMapPage","done placing street map matches");
        			mapKit.getMainMap().repaint();
        			return false;
        		}

        		// set up for the next label group
        		adjustmentInfo.currentLabelGroup = adjustmentInfo.remainingLabelGroups.get(0);
        		adjustmentInfo.labelsAsSpanningPolyline = orderLabelsAsPolyline(adjustmentInfo.currentLabelGroup);
        		// An empty polyline is dropped but still returns true, so the caller moves on to
        		// the next group.
        		if ( adjustmentInfo.labelsAsSpanningPolyline.size() <= 0 ) {
        			// no labels to order, just drop the group
        			adjustmentInfo.remainingLabelGroups.remove(adjustmentInfo.currentLabelGroup);
        			adjustmentInfo.currentLabelGroup = null;
        			return true;
        		}
        		
        		adjustmentInfo.moveDir =  adjustmentInfo.labelsAsSpanningPolyline.get(0).moveDir;
        
        		// determine slide direction based on relative positions of terminal labels
        		// if the move is vertical, determine this along the x axis
        		// if the move is horizontal, determine this along the y axis
        		if ( adjustmentInfo.moveDir == MOVE_Y_NEG|| adjustmentInfo.moveDir == MOVE_Y_POS ) {
        			// For a vertical move, slideDir is 1 when the last label lies left of the
        			// first on x, else -1. The horizontal branch does the same on y.
        			adjustmentInfo.slideDir =
        					adjustmentInfo.labelsAsSpanningPolyline.get(adjustmentInfo.labelsAsSpanningPolyline.size() - 1).getViewportPoint().getX()
        					< adjustmentInfo.labelsAsSpanningPolyline.get(0).getViewportPoint().getX() ? 1 : -1;
        		} else {
        			adjustmentInfo.slideDir = 
        					adjustmentInfo.labelsAsSpanningPolyline.get(adjustmentInfo.labelsAsSpanningPolyline.size() - 1).getViewportPoint().getY()
        					< adjustmentInfo.labelsAsSpanningPolyline.get(0).getViewportPoint().getY() ? 1 : -1;
        		}
        		
        		// just go in order
        		adjustmentInfo.polylineIndex = 0;
        		adjustmentInfo.polylineDirection = 0;
        		
        		adjustmentInfo.polylineLowIndex = 0;
        		adjustmentInfo.polylineHighIndex = adjustmentInfo.labelsAsSpanningPolyline.size()-1;
        		
        		// if the polyline runs back against the move direction, process it from the other end
        		if ( adjustmentInfo.polylineDirection == 0 ) {
        			RenderedLabel first = adjustmentInfo.labelsAsSpanningPolyline.get(0);
        			RenderedLabel last = adjustmentInfo.labelsAsSpanningPolyline.get(adjustmentInfo.labelsAsSpanningPolyline.size() - 1);
        			double dx = last.getViewportPoint().getX()- first.getViewportPoint().getX();
        			double dy = last.getViewportPoint().getY() - first.getViewportPoint().getY();
        			if ( adjustmentInfo.moveDir == MOVE_X_POS) {
        				// A purely horizontal run (dy == 0) is never reversed. Example: dx = -40,
        				// dy = 100 gives 0.4 > .35, so the run goes from the last label back to
        				// the first.
        				if ( dy != 0 && Math.abs(dx)/Math.abs(dy) > .35 && dx < 0 ) {
        					adjustmentInfo.polylineDirection = -1;
        				}
        			} else {
	        			if ( adjustmentInfo.moveDir == MOVE_X_NEG) {
	        				if ( dy != 0 && Math.abs(dx)/Math.abs(dy) > .35 && dx > 0 ) {
	        					adjustmentInfo.polylineDirection = -1;
	        				}
	        			} else {
		        			if ( adjustmentInfo.moveDir == MOVE_Y_POS) {
		        				if ( dx != 0 && Math.abs(dy)/Math.abs(dx) > .35 && dy < 0 ) {
		        					adjustmentInfo.polylineDirection = -1;
		        				}
		        			} else {
			        			if ( adjustmentInfo.moveDir == MOVE_Y_NEG) {
			        				if ( dx != 0 && Math.abs(dy)/Math.abs(dx) > .35 && dy > 0 ) {
			        					adjustmentInfo.polylineDirection = -1;
			        				}
			        			} 
	        			 	}
	        			 }
        			}
        		}
        		
        		// start from the side with the nearest obstruction perpendicular to the move direction
        		if ( adjustmentInfo.moveDir == MOVE_Y_POS || adjustmentInfo.moveDir == MOVE_Y_NEG ) {
            		int closeLeft = closestLeftObstruction(adjustmentInfo.currentLabelGroup, labelGroups);
            		int closeRight = closestRightObstruction(adjustmentInfo.currentLabelGroup, labelGroups);
            		// A gap of 600 or more counts as no obstruction. Left 650 and right 900 both
            		// become 32767 and tie, so wantDir stays 0.
            		if ( closeLeft >= 600 ) closeLeft = 32767;
            		if ( closeRight >= 600 ) closeRight = 32767;
            		RenderedLabel first = adjustmentInfo.labelsAsSpanningPolyline.get(0);
            		RenderedLabel last = adjustmentInfo.labelsAsSpanningPolyline.get(adjustmentInfo.labelsAsSpanningPolyline.size() - 1);
            		double dx = last.getViewportPoint().getX()- first.getViewportPoint().getX();
            		int wantDir = 0;
            		if ( closeLeft < closeRight ) wantDir = -1;
            		if ( closeRight < closeLeft ) wantDir = 1;
            		// With no preferred side and more than two labels, the run is worked from both
            		// ends in turn.
            		if ( wantDir == 0 && adjustmentInfo.labelsAsSpanningPolyline.size() > 2 && adjustmentInfo.polylineDirection == 0 ) {
            			adjustmentInfo.meetInTheMiddle = true;
            			adjustmentInfo.polylineDirection = 1;
            		}
            		if ( wantDir != 0 ) {
            			// Direction is 1 when the side with the nearer obstruction matches the way
            			// first→last runs. Otherwise the run starts from the other end.
            			adjustmentInfo.polylineDirection = wantDir == Math.signum(dx)?1:-1;
            		}
        		} else {
            		int closeTop = closestTopObstruction(adjustmentInfo.currentLabelGroup, labelGroups);
            		int closeBottom = closestBottomObstruction(adjustmentInfo.currentLabelGroup, labelGroups);
            		if ( closeTop >= 600 ) closeTop = 32767;
            		if ( closeBottom >= 600 ) closeBottom = 32767;
            		RenderedLabel first = adjustmentInfo.labelsAsSpanningPolyline.get(0);
            		RenderedLabel last = adjustmentInfo.labelsAsSpanningPolyline.get(adjustmentInfo.labelsAsSpanningPolyline.size() - 1);
            		double dy = last.getViewportPoint().getY()- first.getViewportPoint().getY();
            		
            		int wantDir = 0;
            		if ( closeTop < closeBottom ) wantDir = -1;
            		if ( closeBottom < closeTop ) wantDir = 1;
            		if ( wantDir == 0 && adjustmentInfo.labelsAsSpanningPolyline.size() > 2 && adjustmentInfo.polylineDirection == 0 ) {
            			adjustmentInfo.meetInTheMiddle = true;
            			adjustmentInfo.polylineDirection = 1;
            		}
            		if ( wantDir != 0 ) {
            			adjustmentInfo.polylineDirection = wantDir == Math.signum(dy)?1:-1;
            		}
            	}
        		// Defaults to working from the low end when nothing else decided.
        		if ( adjustmentInfo.polylineDirection == 0 ) adjustmentInfo.polylineDirection = 1;
        }
        
        // The label at the current low (or high) index is the anchor and stays put. Only the one
        // next to it moves.
        if ( adjustmentInfo.polylineDirection  > 0  ) adjustmentInfo.polylineIndex = adjustmentInfo.polylineLowIndex + 1; else adjustmentInfo.polylineIndex = adjustmentInfo.polylineHighIndex - 1;
        
        // The window has closed, so the group is finished and removed. Returning true lets the
        // next call pick up the next group.
        if ( (adjustmentInfo.polylineDirection > 0   && adjustmentInfo.polylineIndex > adjustmentInfo.polylineHighIndex ) ||
        		( adjustmentInfo.polylineDirection < 0   && adjustmentInfo.polylineIndex < adjustmentInfo.polylineLowIndex )) {
        		adjustmentInfo.remainingLabelGroups.remove(adjustmentInfo.currentLabelGroup);
	        adjustmentInfo.currentLabelGroup = null;
        		return true;
        }
        
        RenderedLabel myLabel = adjustmentInfo.labelsAsSpanningPolyline.get(adjustmentInfo.polylineIndex);
        
        NavigableSet<Extent> obstructions;
        
        // find the obstructing extents along the move axis
        if ( adjustmentInfo.moveDir == MOVE_Y_NEG|| adjustmentInfo.moveDir == MOVE_Y_POS ) {
        	obstructions = findVerticalObstructions(adjustmentInfo.polylineIndex, adjustmentInfo.polylineDirection, adjustmentInfo.labelsAsSpanningPolyline);
        } else {
        	obstructions = findHorizontalObstructions(adjustmentInfo.polylineIndex, adjustmentInfo.polylineDirection, adjustmentInfo.labelsAsSpanningPolyline);
        }
          
        if (debug) System.out.println("obstructing extents="+obstructions.size());

	    if ( obstructions.size() > 0 ) {
	    		double arrowx,arrowy;
	        if ( adjustmentInfo.moveDir == MOVE_Y_NEG|| adjustmentInfo.moveDir == MOVE_Y_POS ) {
	        	arrowx = myLabel.mapComponent.getArrowPosition().getX();
	        	arrowy = myLabel.mapComponent.getArrowPosition().getY();
	        	double move_y;
	        	if ( adjustmentInfo.moveDir == MOVE_Y_POS) {
	        		// Uses the extent with the largest min and puts the label's top MOVE_GAP past
	        		// its max. Example: max 120, MOVE_GAP 4, label y 100 gives move_y = 24.
	        		Extent e = obstructions.descendingIterator().next();
	        		move_y = e.getMax() + MOVE_GAP - myLabel.getBounds().getY();
	        	}
	        	else {
	            Extent e = obstructions.iterator().next();
	            // Uses the extent with the smallest min and ends the label's bottom MOVE_GAP
	            // before it. Example: min 80, gap 4, height 20, y 100 gives move_y = -44.
	            move_y = e.getMin() - MOVE_GAP - myLabel.getBounds().getHeight() - myLabel.getBounds().getY();
	        	}
	        	// The arrow position is shifted opposite to move_y.
	        	myLabel.mapComponent.setArrowPosition((int)arrowx, (int)(arrowy - move_y));
	            SmartZoneMapDrawUtil.recalculateBounds(myLabel.getViewportPoint(), myLabel.mapComponent, myLabel.contentComponent);
	        	Rectangle bounds = myLabel.getBounds();
	        	// The compound assignment narrows the double sum to int, dropping any fraction.
	        	bounds.y += move_y;
	        	
	        	// slide the already processed labels toward the moved one
	        	int start,end,increment;
	        	
	        	if ( adjustmentInfo.polylineDirection > 0 ) {
	        		start = adjustmentInfo.polylineIndex-1; end = -1; increment = -1;
	        	} else {
	        		start = adjustmentInfo.polylineIndex+1; end = adjustmentInfo.labelsAsSpanningPolyline.size(); increment = 1;
	        	}
	        	// Labels already handled lie on the other side when working from the high end, so
	        	// the slide direction flips.
	        	int slideDir = adjustmentInfo.polylineDirection>0?adjustmentInfo.slideDir:-adjustmentInfo.slideDir;
	        	
	        	for ( int i=start;i!=end;i+=increment) {
	        		RenderedLabel rl = adjustmentInfo.labelsAsSpanningPolyline.get(i);
	    		
	        		// move up, close gap it left
	        		if ( slideDir < 0 && rl.getBounds().getY()+rl.getBounds().getHeight() + SLIDE_GAP >= myLabel.getBounds().getY()+myLabel.getBounds().getHeight()/2) {
	        			move_y = myLabel.getBounds().getY()+myLabel.getBounds().getHeight()/2 - SLIDE_GAP - rl.getBounds().getHeight() - rl.getBounds().getY();
	        			arrowx = rl.mapComponent.getArrowPosition().getX();
	        			arrowy = rl.mapComponent.getArrowPosition().getY();
	                rl.mapComponent.setArrowPosition((int)arrowx, (int)(arrowy - move_y));
	                SmartZoneMapDrawUtil.recalculateBounds(rl.getViewportPoint(), rl.mapComponent, rl.contentComponent);
	                Rectangle bounds2= rl.getBounds();
	                bounds2.y += move_y;
	                // Each slid label becomes the reference for the next one, so the slide runs
	                // down the chain and stops having effect once a neighbour is clear.
	                myLabel = rl;
	            	}	
		
	        		// move down, close gap it left
	        		if ( slideDir > 0 && rl.getBounds().getY() - SLIDE_GAP <=  myLabel.getBounds().getY()+myLabel.getBounds().getHeight()/2) {
	        			move_y = -(rl.getBounds().getY() - SLIDE_GAP - (myLabel.getBounds().getY()+myLabel.getBounds().getHeight()/2));
	                arrowx = rl.mapComponent.getArrowPosition().getX();
	                arrowy = rl.mapComponent.getArrowPosition().getY();
                rl.mapComponent.setArrowPosition((int)arrowx, (int)(arrowy - move_y));
                SmartZoneMapDrawUtil.recalculateBounds(rl.getViewportPoint(), rl.mapComponent, rl.contentComponent);
	                Rectangle bounds2= rl.getBounds();
	                bounds2.y -= move_y;
	                myLabel = rl;
	        		}
	            }
	        }
	        else {
		    	 arrowx = myLabel.mapComponent.getArrowPosition().getX();
		    	 arrowy = myLabel.mapComponent.getArrowPosition().getY();
	        	 double move_x;
	        	if ( adjustmentInfo.moveDir == MOVE_X_POS){
	        		Extent e = obstructions.descendingIterator().next();
	        		move_x = e.getMax() + MOVE_GAP - myLabel.getBounds().getX();
	        	}
	        	else 
	        	{
	            Extent e = obstructions.iterator().next();
	            move_x = e.getMin() - MOVE_GAP - myLabel.getBounds().getWidth() - myLabel.getBounds().getX();
	        	} 
	            myLabel.mapComponent.setArrowPosition((int)(arrowx - move_x), (int)arrowy);
	            SmartZoneMapDrawUtil.recalculateBounds(myLabel.getViewportPoint(), myLabel.mapComponent, myLabel.contentComponent);
	        	Rectangle bounds = myLabel.getBounds();
	        	bounds.x += move_x;
	        	
	        	// slide the already processed labels toward the moved one
	        	int start,end,increment;
	        	if ( adjustmentInfo.polylineDirection > 0 ) {
	        		start = adjustmentInfo.polylineIndex-1; end = -1; increment = -1;
	        	} else {
	        		start = adjustmentInfo.polylineIndex+1; end = adjustmentInfo.labelsAsSpanningPolyline.size(); increment = 1;
	        	}
	        	int slideDir = adjustmentInfo.polylineDirection>0?adjustmentInfo.slideDir:-adjustmentInfo.slideDir;
	        	for ( int i=start;i!=end;i+=increment) {
	        		RenderedLabel rl = adjustmentInfo.labelsAsSpanningPolyline.get(i);
	        		
	        		// Same chaining as the vertical case, applied on x.
	        		if ( slideDir < 0 && rl.getBounds().getX()+rl.getBounds().getWidth() + SLIDE_GAP >= myLabel.getBounds().getX()+myLabel.getBounds().getWidth()/2) {
	        			move_x = myLabel.getBounds().getX() + myLabel.getBounds().getWidth()/2 - SLIDE_GAP - rl.getBounds().getWidth() - rl.getBounds().getX();
	        			arrowx = rl.mapComponent.getArrowPosition().getX();
	        			arrowy = rl.mapComponent.getArrowPosition().getY();
	                rl.mapComponent.setArrowPosition((int)(arrowx - move_x), (int)arrowy);
	                SmartZoneMapDrawUtil.recalculateBounds(rl.getViewportPoint(), rl.mapComponent, rl.contentComponent);
	                Rectangle bounds2= rl.getBounds();
	                bounds2.x += move_x;
	                myLabel = rl;
	            	}
	        		if ( slideDir > 0 && rl.getBounds().getX() - SLIDE_GAP <=  myLabel.getBounds().getX()+myLabel.getBounds().getWidth()/2) {
	        			move_x = rl.getBounds().getX() - SLIDE_GAP - (myLabel.getBounds().getX()+myLabel.getBounds().getWidth()/2);
	            arrowx = rl.mapComponent.getArrowPosition().getX();
	            arrowy = rl.mapComponent.getArrowPosition().getY();
	            // Here move_x is not negated, so the arrow is shifted by +move_x and the bounds by
	            // -move_x.
	            rl.mapComponent.setArrowPosition((int)(arrowx + move_x), (int)arrowy);
                SmartZoneMapDrawUtil.recalculateBounds(rl.getViewportPoint(), rl.mapComponent, rl.contentComponent);
	            Rectangle bounds2= rl.getBounds();
	            bounds2.x -= move_x;
	                myLabel = rl;
	        		}
	            }
	        }
	    }
	    
        // Narrows the window from the end just worked. Low and high meet after size-1 moves.
        if(adjustmentInfo.polylineDirection>0)
        		adjustmentInfo.polylineLowIndex++;
        else
        		adjustmentInfo.polylineHighIndex--;

    	// when working from both ends, alternate the end processed next
        if ( adjustmentInfo.meetInTheMiddle) {
        		// Flipping each step alternates ends, so the two fronts meet in the middle.
        		adjustmentInfo.polylineDirection = -adjustmentInfo.polylineDirection;
        }
        
        return true;
	    
	}

		// closest obstruction on the right side
		Integer closestRightObstruction(LabelGroup lg, List<LabelGroup> allGroups ) {
			
			int result = 32767;
			int min_y = lg.spanningRectangle.y;
			int max_y = lg.spanningRectangle.y + lg.spanningRectangle.height;
			int min_x = lg.spanningRectangle.x;
			int max_x = lg.spanningRectangle.x + lg.spanningRectangle.width;

			for(LabelGroup compGroup : allGroups) {
				// skip groups that don't overlap vertically, aren't to the right or aren't closer
				if ( compGroup == lg  || compGroup.spanningRectangle.y > max_y 
				|| compGroup.spanningRectangle.y + compGroup.spanningRectangle.height < min_y 
				|| compGroup.spanningRectangle.x < min_x
				|| compGroup.spanningRectangle.x - max_x >= result ) continue;
				result = compGroup.spanningRectangle.x - max_x;
			}

			return result;
		}

		
		// closest obstruction on the left side
		Integer closestLeftObstruction(LabelGroup lg, List<LabelGroup> allGroups ) {
			
			int result = 32767;
			int min_y = lg.spanningRectangle.y;
			int max_y = lg.spanningRectangle.y + lg.spanningRectangle.height;
			int min_x = lg.spanningRectangle.x;
			

			for(LabelGroup compGroup : allGroups) {
				// skip groups that don't overlap vertically, aren't to the left or aren't closer
				if ( compGroup == lg  || compGroup.spanningRectangle.y > max_y 
				|| compGroup.spanningRectangle.y + compGroup.spanningRectangle.height < min_y 
				|| compGroup.spanningRectangle.x > min_x
				|| min_x - compGroup.spanningRectangle.x - compGroup.spanningRectangle.width >= result ) continue;
				result = min_x - compGroup.spanningRectangle.x - compGroup.spanningRectangle.width;
			}

			return result;
		}			
		
		// closest obstruction on the bottom 
		Integer closestBottomObstruction(LabelGroup lg, List<LabelGroup> allGroups ) {
			
			int result = 32767;
			int min_y = lg.spanningRectangle.y;
			int max_y = lg.spanningRectangle.y + lg.spanningRectangle.height;
			int min_x = lg.spanningRectangle.x;
			int max_x = lg.spanningRectangle.x + lg.spanningRectangle.width;

			for(LabelGroup compGroup : allGroups) {
				// skip groups that don't overlap horizontally, aren't below or aren't closer
				if ( compGroup == lg  || compGroup.spanningRectangle.x > max_x 
				|| compGroup.spanningRectangle.x + compGroup.spanningRectangle.width < min_x 
				|| compGroup.spanningRectangle.y < min_y
				|| min_y - compGroup.spanningRectangle.y - compGroup.spanningRectangle.height >= result ) continue;
				result = max_y - compGroup.spanningRectangle.y - compGroup.spanningRectangle.height;
			}

			return result;
		}	
		
		// closest obstruction on the top 
		Integer closestTopObstruction(LabelGroup lg, List<LabelGroup> allGroups) {
			int result = 32767;
			int min_y = lg.spanningRectangle.y;
			int min_x = lg.spanningRectangle.x;
			int max_x = lg.spanningRectangle.x + lg.spanningRectangle.width;

			for(LabelGroup compGroup : allGroups) {
				// skip groups that don't overlap horizontally, aren't above or aren't closer
				if ( compGroup == lg  || compGroup.spanningRectangle.x > max_x
				|| compGroup.spanningRectangle.x + compGroup.spanningRectangle.width < min_x 
				|| compGroup.spanningRectangle.y > min_y 
				|| min_y - compGroup.spanningRectangle.y - compGroup.spanningRectangle.height >= result ) continue;
				result = min_y - compGroup.spanningRectangle.y - compGroup.spanningRectangle.height;
			}

			return result;
		}	
		
		List<Rectangle> qtCleanList = new ArrayList<Rectangle>();
		List<Rectangle> qtCheckList = new ArrayList<Rectangle>();
		
}
