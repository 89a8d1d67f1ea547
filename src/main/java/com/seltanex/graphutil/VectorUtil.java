/*
 * Builds unit direction vectors from pairs of directions; splitEvenly recurses on each half around
 * the reversed bisector and returns the results in order.
 */
package com.seltanex.graphutil;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

public class VectorUtil
{
	public static Point2D makeBisectingVector(double x1, double y1, double x2, double y2)
	{
		// A zero vector has no direction, so random components in [0, 1) replace it.
		if(x1 == 0 && y1 == 0)
		{
			x1 = Math.random();
			y1 = Math.random();
		}
		if(x2 == 0 && y2 == 0)
		{
			x2 = Math.random();
			y2 = Math.random();
		}
		double mag1 = Math.hypot(x1, y1);
		double mag2 = Math.hypot(x2, y2);
		// Summing unit vectors weights both directions equally, whatever their original lengths.
		double rx = x1/mag1 + x2/mag2;
		double ry = y1/mag1 + y2/mag2;
		double magr = Math.hypot(rx, ry);
		return new Point2D.Double(rx/magr, ry/magr);
	}
	
	
	public static List<Point2D> splitEvenly(Point2D p1, Point2D p2, int number)
	{
		List<Point2D> result = new ArrayList<>();
		Point2D bisector = makeBisectingVector(p1.getX(), p1.getY(), p2.getX(), p2.getY());
		// The bisector is reversed, so it points away from the two inputs.
		bisector = new Point2D.Double(-bisector.getX(), -bisector.getY());
		
		if(number > 1)
		{	
			// For number 3, each side yields one vector and the reversed bisector goes between
			// them, giving three.
			List<Point2D> splitA = splitEvenly(bisector, p1, number / 2);
			List<Point2D> splitB = splitEvenly(bisector, p2, number / 2);
			
			result.addAll(splitA);
			
			if((number % 2) != 0)
			{
				// If there are an odd number of vectors, then
				// the result of splitting the higher-level bisector
				// evenly is this vector's contribution to those split
				// vectors.
				result.add(bisector);
			}
			
			result.addAll(splitB);
		}
		else
		{
			// A number of 1 or less still yields one vector.
			result.add(bisector);
		}
		
		return result;
	}


}
