package com.seltanex.graphutil;

import java.awt.geom.Point2D;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;

/**
 * The convex hull of a set of points by Graham's scan. hull() gives the hull's corners counter-
 * clockwise (in x-right, y-up terms) from the lowest point; duplicate and collinear points are
 * left out, so there are never more corners than points.
 */
public class GrahamScan
{
	private final Deque<Point2D> hull = new ArrayDeque<>();

	public GrahamScan(Point2D[] points)
	{
		if(points.length == 0) return;

		Point2D[] a = points.clone();
		// The pivot is the point with the lowest y, then the lowest x.
		Point2D pivot = a[0];
		for(Point2D p : a)
			if(p.getY() < pivot.getY() || (p.getY() == pivot.getY() && p.getX() < pivot.getX())) pivot = p;
		final Point2D o = pivot;

		// The others sorted by angle around the pivot, nearer first on the same angle.
		Arrays.sort(a, Comparator.<Point2D>comparingDouble(p -> Math.atan2(p.getY() - o.getY(), p.getX() - o.getX()))
				.thenComparingDouble(p -> p.distanceSq(o)));

		hull.push(o);
		for(Point2D p : a)
		{
			if(p.equals(hull.peek())) continue;
			while(hull.size() >= 2)
			{
				Point2D top = hull.pop();
				if(cross(hull.peek(), top, p) > 0)
				{
					hull.push(top);
					break;
				}
			}
			hull.push(p);
		}
	}

	/** The hull's corners in order. */
	public Iterable<Point2D> hull()
	{
		Deque<Point2D> result = new ArrayDeque<>();
		for(Point2D p : hull) result.push(p);
		return result;
	}

	// Positive when a, b, c turn counter-clockwise.
	private static double cross(Point2D a, Point2D b, Point2D c)
	{
		return (b.getX() - a.getX()) * (c.getY() - a.getY()) - (b.getY() - a.getY()) * (c.getX() - a.getX());
	}
}
