/*
 * Static 2D helpers on Point values: sorting the direction between two points into orientation or
 * compass sectors, hit testing a point against a polygon, measuring distances, angles and bounds,
 * intersecting segments, and building arrowhead and rectangle point lists. The direction helpers
 * all start from angleOf, which is atan2 of the vector from its first to its second argument, and
 * then cut the result into sectors in steps of π/8. Nothing is stored between calls.
 * intersectSegments and intersectWithCode return their intersection by writing into a Point the
 * caller passes in.
 */
package com.torrolio.core.graphics.geometry;

import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.shape.Polyline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Geometry
{
	/**
	 * Uses the direction from point2 to point1. For example, point2 (0,0) and point1 (1,1) give
	 * π/4, which is in [π/8, 3π/8), so Backward. point1 (1,-1) gives -π/4, which folds to 3π/4 and
	 * so gives Forward. Angles outside every listed interval, such as those under π/16 or over
	 * 15π/16, stay Horizontal.
	 */
	public static Orientation getOrientation(Point point1, Point point2)
	{
		Orientation result = Orientation.Horizontal;
		double angle = Geometry.angleOf(point2, point1);
		if (angle == Double.NaN)
		{
			result = Orientation.Horizontal;
		}
		else
		{
			// Adding π to a negative angle maps a direction and its opposite to the same value in
			// [0, π], so swapping the two points does not change the sector.
			if (angle < 0)
				angle += Math.PI;
			if (angle >= (Math.PI / 8) && angle < (3 * (Math.PI / 8)))
			{

				result = Orientation.Backward;
			}
			else if (angle >= (5 * (Math.PI / 8)) && angle < (7 * (Math.PI / 8)))
			{
				result = Orientation.Forward;
			}
			else if (angle > (3.5 * (Math.PI / 8)) && angle < (4.5 * (Math.PI / 8)))
			{
				result = Orientation.Vertical;
			}
			else if (angle > (3 * (Math.PI / 8)) && angle < (3.5 * (Math.PI / 8)))
			{
				result = Orientation.VerticalBackward;
			}
			else if (angle > (4.5 * (Math.PI / 8)) && angle < (5 * (Math.PI / 8)))
			{
				result = Orientation.VerticalForward;
			}
			else if (angle > (0.5 * (Math.PI / 8)) && angle < (1 * (Math.PI / 8)))
			{
				result = Orientation.HorizontalBackward;
			}
			else if (angle > (7 * (Math.PI / 8)) && angle < (7.5 * (Math.PI / 8)))
			{
				result = Orientation.HorizontalForward;
			}

		}

		return result;
	}

	/**
	 * Folds the angle the same way as getOrientation, but keeps only three sectors: Backward [π/8,
	 * 3π/8), Forward [5π/8, 7π/8) and Vertical (3π/8, 5π/8). For example, a straight vertical line
	 * gives π/2, which is Vertical; every other angle is Horizontal.
	 */
	public static Orientation getCoarseOrientation(Point point1, Point point2)
	{
		Orientation result = Orientation.Horizontal;
		double angle = Geometry.angleOf(point2, point1);
		if (angle == Double.NaN)
		{
			result = Orientation.Horizontal;
		}
		else
		{
			if (angle < 0)
				angle += Math.PI;
			if (angle >= (Math.PI / 8) && angle < (3 * (Math.PI / 8)))
			{

				result = Orientation.Backward;
			}
			else if (angle >= (5 * (Math.PI / 8)) && angle < (7 * (Math.PI / 8)))
			{
				result = Orientation.Forward;
			}
			else if (angle > (3 * (Math.PI / 8)) && angle < (5 * (Math.PI / 8)))
			{
				result = Orientation.Vertical;
			}

		}

		return result;
	}

	// Each diagonal sector is widened by a small margin on both sides
	public static CompassPoint getCompassDirection(Point origin, Point endpoint)
	{
		// Uses the direction from origin to endpoint. A negative angle means the endpoint has the
		// smaller y, and that half maps to N, NW, NE or E/W; the other half maps to S, SE, SW or
		// W/E. For example, endpoint (0,-5) from (0,0) gives -π/2, which shifts to π/2, so N;
		// endpoint (5,-5) gives -π/4, which shifts to 3π/4, so NE; endpoint (5,5) gives π/4, so
		// SE.
		CompassPoint result;
		double angle = Geometry.angleOf(endpoint, origin);
		if (angle < 0)
		{
			angle += Math.PI;
			if (angle > ((1 * (Math.PI / 8)) - 0.1f) && angle < ((3 * (Math.PI / 8)) + 0.1f))
			{

				result = CompassPoint.NW;
			}
			else if (angle > ((5 * (Math.PI / 8)) - 0.1f) && angle < ((7 * (Math.PI / 8)) + 0.1f))
			{
				result = CompassPoint.NE;
			}
			else if (angle > ((3 * (Math.PI / 8)) + 0.1f) && angle < ((5 * (Math.PI / 8)) - 0.1f))
			{
				result = CompassPoint.N;
			}
			else
			{
				// In this half, the shifted angles near π came from raw angles just below 0, which
				// point along +x, so E; angles near 0 came from raw angles near -π, so W.
				if (angle > (7 * (Math.PI / 8)) + 0.1f)
				{
					result = CompassPoint.E;
				}
				else
				{
					result = CompassPoint.W;
				}

			}
		}
		else
		{
			if (angle > ((1 * (Math.PI / 8)) - 0.1f) && angle < ((3 * (Math.PI / 8)) + 0.1f))
			{

				result = CompassPoint.SE;
			}
			else if (angle > ((5 * (Math.PI / 8)) - 0.1f) && angle < ((7 * (Math.PI / 8)) + 0.1f))
			{
				result = CompassPoint.SW;
			}
			else if (angle > ((3 * (Math.PI / 8)) + 0.1f) && angle < ((5 * (Math.PI / 8)) - 0.1f))
			{
				result = CompassPoint.S;
			}
			else
			{
				if (angle > (7 * (Math.PI / 8)) + 0.1f)
				{
					result = CompassPoint.W;
				}
				else
				{
					result = CompassPoint.E;
				}
			}
		}
		return result;
	}

	/**
	 * Even-odd ray casting. Each edge runs from the previous vertex j to vertex i, and j starts at
	 * the last vertex so the polygon closes. The edge toggles the result when it straddles p's y
	 * and meets that y left of p. The half-open test (< on one end, >= on the other) counts a
	 * vertex lying on the ray once, and it guarantees the two y values differ, so the division
	 * never divides by zero. For example, square (0,0),(10,0),(10,10),(0,10) with p (5,5): only
	 * the x=0 edge meets left of p, so the result is true. An empty list returns false.
	 */
	public static boolean containsPoint(Point p, ArrayList<Point> points)
	{
		boolean crossings = false;

		int i, j;

		j = points.size() - 1;

		for (i = 0; i < points.size(); i++)
		{
			if (((points.get(i).getY() < p.getY() && points.get(j).getY() >= p.getY())
					|| (points.get(j).getY() < p.getY() && points.get(i).getY() >= p.getY())))
			{
				float px = points.get(i).getX() + (p.getY() - points.get(i).getY())
						/ (points.get(j).getY() - points.get(i).getY()) * (points.get(j).getX() - points.get(i).getX());
				if (px < p.getX())
				{
					crossings = !crossings;
				}

			}
			j = i;
		}
		return crossings;
	}

	public static Point midpoint(Point p1, Point p2)
	{
		// For example, (0,0) and (4,6) give (2,3).
		return new Point(p1.getX() - (p1.getX() - p2.getX()) / 2, p1.getY() - (p1.getY() - p2.getY()) / 2);
	}

	// Calculate the angle between p1p2p3
	public static double angleAt(Point p1, Point p2, Point p3)
	{
		// Law of cosines at vertex p2. For example, p1 (1,0), p2 (0,0), p3 (0,1) give sides 1, 1
		// and √2, cosine 0 and angle π/2.
		double cosp2, p1p2, p2p3, p1p3;
		p1p2 = distance(p1, p2);
		p2p3 = distance(p3, p2);
		p1p3 = distance(p1, p3);

		if (p1p2 == 0 || p2p3 == 0)
		{
			return Math.PI; // filter out any degenerate case
		}
		cosp2 = (p1p2 * p1p2 + p2p3 * p2p3 - p1p3 * p1p3) / (2 * p1p2 * p2p3);
		// Float rounding in the distances can push the cosine just outside [-1, 1], where acos
		// returns NaN.
		cosp2 = Math.max(-1.0, Math.min(1.0, cosp2));

		return Math.acos(cosp2);
	}

	/**
	 * Returns radians in (-π, π] for the vector from p1 to p2. For example, (0,0) to (0,1) gives
	 * π/2.
	 */
	public static double angleOf(Point p1, Point p2)
	{
		return Math.atan2(p2.getY() - p1.getY(), p2.getX() - p1.getX());
	}

	/**
	 * The square root is taken in double precision and then narrowed to float.
	 */
	public static float distance(Point p1, Point p2)
	{
		return (float) Math.sqrt((p1.getX() - p2.getX()) * (p1.getX() - p2.getX()) + (p1.getY() - p2.getY()) * (p1.getY() - p2.getY()));
	}

	/**
	 * Returns {min corner, max corner}. The bounds start at the opposite infinities, so the first
	 * point sets all four values. An empty list leaves the infinities in place.
	 */
	public static Point[] getBounds(List<Point> points)
	{
		float maxX = Float.NEGATIVE_INFINITY;
		float minX = Float.POSITIVE_INFINITY;
		float maxY = Float.NEGATIVE_INFINITY;
		float minY = Float.POSITIVE_INFINITY;

		for (int i = 0, size = points.size(); i < size; i++)
		{
			Point point = points.get(i);
			if (point.getX() < minX)
			{
				minX = point.getX();
			}
			if (point.getY() < minY)
			{
				minY = point.getY();
			}
			if (point.getX() > maxX)
			{
				maxX = point.getX();
			}
			maxY = point.getY() > maxY ? point.getY() : maxY;

		}
		return new Point[] { new Point(minX, minY), new Point(maxX, maxY) };
	}

	/**
	 * Width and height of the bounding box. For example, points (1,2) and (4,7) give {3, 5}.
	 */
	public static float[] getSize(ArrayList<Point> points)
	{
		Point[] bounds = getBounds(points);
		if (bounds.length == 2)
			return new float[] { bounds[1].x - bounds[0].x, bounds[1].y - bounds[0].y };
		else
			return new float[] { 0, 0 };
	}

	/**
	 * Sums the straight lengths between consecutive points. For example, (0,0),(3,4),(3,10) give 5
	 * + 6 = 11. Fewer than two points give 0.
	 */
	public static float getPathLength(List<Point> controlPoints)
	{
		float length = 0;

		int size = controlPoints.size();
		for (int i = 0; i < size - 1; i++)
		{
			length += distance(controlPoints.get(i), controlPoints.get(i + 1));
		}
		return length;
	}

	/**
	 * The angle is narrowed to float before cos and sin, so the result carries float precision.
	 */
	public static Point offsetPoint(Point midpoint, float offset, double angle)
	{
		float x = midpoint.getX() + (float) Math.cos((float) angle) * offset;
		float y = midpoint.getY() + (float) Math.sin((float) angle) * offset;

		Point pt = new Point(x, y);
		return pt;
	}

	/**
	 * Returns the point at distance k from origin along the direction toward endpoint, whatever
	 * the distance between the two points is. For example, origin (0,0), endpoint (10,0) and k 3
	 * give (3,0); a negative k points the other way.
	 */
	public static Point extendPoint(Point origin, Point endpoint, float k)
	{
		double angle = angleOf(origin, endpoint);
		float x = origin.getX() + (float) Math.cos(angle) * k;
		float y = origin.getY() + (float) Math.sin(angle) * k;

		Point pt = new Point(x, y);
		return pt;
	}

	/**
	 * Each polyline becomes one straight segment from its first point to its last; the points in
	 * between are ignored. The segments are p1 + t(p2-p1) and p3 + s(p4-p3), and both t and s must
	 * lie in [0, 1]. For example, (0,0)-(2,2) against (0,2)-(2,0) gives denom -8 and both
	 * numerators -4, so t = s = 0.5 and the intersection is (1,1). The intersection Point is
	 * written only when the result is true.
	 */
	public static boolean intersectSegments(Polyline polyline1, Polyline polyline2, Point intersection)
	{
		boolean result = false;
		Point p1 = (Point) polyline1.getPoints().get(0);
		Point p2 = (Point) polyline1.getPoints().get(polyline1.getPoints().size() - 1);
		Point p3 = (Point) polyline2.getPoints().get(0);
		Point p4 = (Point) polyline2.getPoints().get(polyline2.getPoints().size() - 1);

		float x1 = p1.getX();
		float y1 = p1.getY();
		float x2 = p2.getX();
		float y2 = p2.getY();
		float x3 = p3.getX();
		float y3 = p3.getY();
		float x4 = p4.getX();
		float y4 = p4.getY();

		float t_numer = (x4 - x3) * (y1 - y3) - (y4 - y3) * (x1 - x3);
		float s_numer = (x2 - x1) * (y1 - y3) - (y2 - y1) * (x1 - x3);
		float denom = (y4 - y3) * (x2 - x1) - (x4 - x3) * (y2 - y1);

		// A zero cross product means the lines are parallel or collinear; both cases return false.
		if (denom == 0.f)
		{
			if (t_numer == 0.f && s_numer == 0.f)
			{
				// coincident lines
				result = false;

			}
			else
			{
				// parallel lines
				result = false;
			}
		}
		else
		{
			float t = t_numer / denom;
			float s = s_numer / denom;
			if (t >= 0.0f && t <= 1.0f && s >= 0.0f && s <= 1.0f)
			{
				intersection.setX(x1 + (x2 - x1) * t);
				intersection.setY(y1 + (y2 - y1) * t);
				result = true;
			}
			else
			{
				result = false;
			}

		}

		return result;
	}

	public static ArrayList<Point> createArrowHead(Point p1, Point p2)
	{

		return createArrowHeadOfSize(p1, p2, 20);
	}

	/**
	 * Returns six points: a wing, p1 and a wing, then a wing, p2 and a wing. Each wing is size
	 * long and lies 2 radians to either side of the direction toward the other end. For p1 (0,0),
	 * p2 (100,0) and size 20, the wings at p1 are about (-8.3, ±18.2) and those at p2 about
	 * (108.3, ±18.2). Read as a polygon, the six points form a band around the segment, which is
	 * how Curve.contains uses it.
	 */
	public static ArrayList<Point> createArrowHeadOfSize(Point p1, Point p2, float size)
	{
		ArrayList<Point> arrowHead = new ArrayList<Point>();

		float angle = (float) Geometry.angleOf(p1, p2);
		float x = p1.getX() + (float) Math.cos(angle - 2) * size;
		float y = p1.getY() + (float) Math.sin(angle - 2) * size;
		Point arrowPoint = new Point(x, y);
		arrowHead.add(arrowPoint);
		arrowHead.add(p1);

		x = p1.getX() + (float) Math.cos(angle + 2) * size;
		y = p1.getY() + (float) Math.sin(angle + 2) * size;
		arrowPoint = new Point(x, y);
		arrowHead.add(arrowPoint);

		angle = (float) Geometry.angleOf(p2, p1);

		x = p2.getX() + (float) Math.cos(angle - 2) * size;
		y = p2.getY() + (float) Math.sin(angle - 2) * size;
		arrowPoint = new Point(x, y);
		arrowHead.add(arrowPoint);
		arrowHead.add(p2);

		x = p2.getX() + (float) Math.cos(angle + 2) * size;
		y = p2.getY() + (float) Math.sin(angle + 2) * size;
		arrowPoint = new Point(x, y);
		arrowHead.add(arrowPoint);

		return arrowHead;
	}

	/**
	 * Result codes: 2 when the numerators and denom are all within 0.01 of zero (collinear lines),
	 * with the midpoint of p1-p2 written out; 0 when the lines are parallel, with nothing written;
	 * otherwise the crossing of the infinite lines is written, and the code is 1 when it lies on
	 * both segments, 3 when off the first segment only, 4 when off the second only, and 5 when off
	 * both. The 0.01 tolerance is absolute, so its effect depends on the scale of the coordinates.
	 */
	public static int intersectWithCode(Point p1, Point p2, Point p3, Point p4, Point out_intersection)
	{
		float denom = (p4.y - p3.y) * (p2.x - p1.x) - (p4.x - p3.x) * (p2.y - p1.y);
		float numerA = (p4.x - p3.x) * (p1.y - p3.y) - (p4.y - p3.y) * (p1.x - p3.x);
		float numerB = (p2.x - p1.x) * (p1.y - p3.y) - (p2.y - p1.y) * (p1.x - p3.x);

		if (-0.01f < numerA && numerA < 0.01f && -0.01f < numerB && numerB < 0.01f && -0.01f < denom && denom < 0.01f)
		{
			// line segments intersect in many places
			out_intersection.x = (p1.x + p2.x) * 0.5f;
			out_intersection.y = (p1.y + p2.y) * 0.5f;
			return 2;
		}

		// parallel lines
		if (-0.01f < denom && denom < 0.01f)
		{
			return 0;
		}

		// the lines intersect
		// but the segments may not actually cross

		float uA = numerA / denom;
		float uB = numerB / denom;

		out_intersection.x = p1.x + (p2.x - p1.x) * uA;
		out_intersection.y = p1.y + (p2.y - p1.y) * uA;

		boolean firstLine = false;
		boolean secondLine = false;

		if (uA < 0.0f || uA > 1.0f)
		{
			firstLine = true;
		}

		if (uB < 0.0f || uB > 1.0f)
		{
			secondLine = true;
		}

		if (firstLine & secondLine)
		{
			return 5;
		}

		if (firstLine)
		{
			return 3;
		}

		if (secondLine)
		{
			return 4;
		}

		return 1;
	}

	/**
	 * Treats origin as the center. The corners run (-,-), (+,-), (+,+), (-,+). For example, origin
	 * (10,10) with width 4 and height 2 gives (8,9), (12,9), (12,11), (8,11).
	 */
	public static ArrayList<Point> createRectangleCorners(Point origin, float width, float height)
	{
		ArrayList<Point> points = new ArrayList<Point>();
		points.add(new Point(origin.x - width / 2, origin.y - height / 2));
		points.add(new Point(origin.x + width / 2, origin.y - height / 2));
		points.add(new Point(origin.x + width / 2, origin.y + height / 2));
		points.add(new Point(origin.x - width / 2, origin.y + height / 2));

		return points;
	}

	public static float clamp(float val, float min, float max)
	{
		float result;
		// When min is greater than max, any val below min returns min, because that test runs
		// first.
		if (val < min)
		{
			result = min;
		}
		else if (val > max)
		{
			result = max;
		}
		else
		{
			result = val;
		}
		return result;
	}

	/**
	 * getOrientation can return all eight values; getCoarseOrientation returns only Horizontal,
	 * Vertical, Forward and Backward.
	 */
	public enum Orientation
	{
		Vertical, Horizontal, Forward, Backward, VerticalForward, VerticalBackward, HorizontalForward, HorizontalBackward
	}

	public enum CompassPoint
	{
		N, S, E, W, NE, NW, SE, SW;

		/**
		 * Looks up a constant by its exact name. The static block runs after the constants and
		 * this map exist, so the map holds all eight names.
		 */
		public static HashMap<String, CompassPoint> byName = new HashMap<String, CompassPoint>(CompassPoint.values().length);
		static
		{
			for (CompassPoint point : CompassPoint.values())
				byName.put(point.name(), point);
		}

	}
}
