/*
 * A polyline whose points are Bézier control points: exactly four points make a cubic, and any
 * other count is read as a quadratic built from the first, second and last points. Static helpers
 * evaluate, subdivide and sample these curves and move control points. contains subdivides the
 * curve into five points and hit tests against a band built around each chord.
 */
package com.torrolio.core.graphics.shape;

import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.geometry.Curves;
import com.torrolio.core.graphics.geometry.Geometry;

import java.util.ArrayList;
import java.util.List;

public class Curve extends Polyline
{

	public Curve(List<Point> points)
	{
		super();
		this.points.addAll(points);
		updateBounds();
	}

	@Override
	public void setPoints(List<Point> inpoints)
	{
		// A list of a different length is ignored. Matching lists have their values copied into
		// the existing Point objects, so anything holding those objects sees the new positions.
		if (inpoints.size() == this.points.size())
		{
			int index = 0;
			for (Point point : this.points)
			{

				point.setPoint(inpoints.get(index));
				index++;

			}
			updateBounds();
			this.invalidate();
		}
	}

	@Override
	public Shape copy()
	{
		ArrayList<Point> newPoins = Point.clonePoints(this.points);
		Curve newCurve = new Curve(newPoins);

		copyStateTo(newCurve);

		return newCurve;
	}

	@Override
	public boolean contains(Point p)
	{
		boolean result = false;
		// Each of the four chords of the five-point approximation becomes a six-point band from
		// createArrowHead, about 18 units to each side with the default size 20, and the point is
		// tested against each band in turn.
		ArrayList<Point> curvePoints = subdivide(points);
		for (int i = 0, size = curvePoints.size(); i < size - 1; i++)
		{
			result = Geometry.containsPoint(p, Geometry.createArrowHead(curvePoints.get(i), curvePoints.get(i + 1)));
			if (result == true)
				break;
		}

		return result;
	}

	/**
	 * Samples the curve at t = 0, 0.25, 0.5, 0.75 and 1. The list must hold at least two points,
	 * because index 1 is read. The two end samples are copies of the control points.
	 */
	public static ArrayList<Point> subdivide(List<Point> ctrlPoints)
	{
		Point start = ctrlPoints.get(0);
		Point c1 = ctrlPoints.get(1);
		Point end = ctrlPoints.get(ctrlPoints.size() - 1);
		Point m;
		Point m1;
		Point m2;

		if (ctrlPoints.size() == 4)
		{
			m = Curves.cubicAt(0.25f, ctrlPoints.get(0), ctrlPoints.get(1), ctrlPoints.get(2), ctrlPoints.get(3));
			m1 = Curves.cubicAt(0.5F, ctrlPoints.get(0), ctrlPoints.get(1), ctrlPoints.get(2), ctrlPoints.get(3));
			m2 = Curves.cubicAt(0.75f, ctrlPoints.get(0), ctrlPoints.get(1), ctrlPoints.get(2), ctrlPoints.get(3));
		}
		else
		{
			m = Curves.quadraticAt(0.25f, start, c1, end);
			m1 = Curves.quadraticAt(0.5f, start, c1, end);
			m2 = Curves.quadraticAt(0.75f, start, c1, end);
		}
		ArrayList<Point> subdividedPoints = new ArrayList<Point>();
		subdividedPoints.add(start.copy());
		subdividedPoints.add(m);
		subdividedPoints.add(m1);
		subdividedPoints.add(m2);
		subdividedPoints.add(end.copy());

		return subdividedPoints;
	}

	public static List<Point> computeDashPoints(List<Point> controlPoints)
	{
		// The length is measured along the control points, not along the curve. For example, a
		// length of 37.9 gives 18 dashes, while any length under 10 uses its own whole part, such
		// as 7 for 7.5.
		float curveLength = Geometry.getPathLength(controlPoints);
		int numDashes = (((int) curveLength) / 2);
		if (curveLength < 10)
		{
			numDashes = (int) curveLength;
		}

		List<Point> dashPoints;
		if (controlPoints.size() == 4)
		{
			dashPoints = Curves.sampleCubic(controlPoints.get(0), controlPoints.get(1), controlPoints.get(2), controlPoints.get(3), false,
					5.0f, numDashes);
		}
		else
		{
			dashPoints = Curves.sampleQuadratic(controlPoints.get(0), controlPoints.get(1), controlPoints.get(2), false, 5.0f,
					numDashes);
		}
		return dashPoints;
	}

	/**
	 * Picks cubic or quadratic by the same rule as subdivide.
	 */
	public static Point pointAt(ArrayList<Point> controlPoints, float t)
	{
		Point start = controlPoints.get(0);
		Point c1 = controlPoints.get(1);
		Point end = controlPoints.get(controlPoints.size() - 1);
		Point pt;
		if (controlPoints.size() == 4)
		{

			pt = Curves.cubicAt(t, controlPoints.get(0), controlPoints.get(1), controlPoints.get(2), controlPoints.get(3));
		}
		else
		{
			pt = Curves.quadraticAt(t, start, c1, end);
		}

		return pt;
	}

	/**
	 * Solves for c1 and c2 so that the cubic passes through start, m at t = 1/4, m1 at t = 3/4 and
	 * end. The coefficients are rounded to a few digits, so the curve meets m and m1 only
	 * approximately. c2 is computed from c1, so c1 has to be computed first.
	 */
	public static ArrayList<Point> smoothControlPoints(Point start, Point m, Point m1, Point end)
	{
		Point c1 = new Point(0, 0);
		Point c2 = new Point(0, 0);
		c1.x = (float) (-0.889 * m1.x + 2.667 * m.x - 1.11 * start.x + 0.333 * end.x);
		c1.y = (float) (-0.889 * m1.y + 2.667 * m.y - 1.11 * start.y + 0.333 * end.y);

		c2.x = (float) (7.11 * m.x - 3 * start.x - 3 * c1.x - 0.11 * end.x);
		c2.y = (float) (7.11 * m.y - 3 * start.y - 3 * c1.y - 0.11 * end.y);

		ArrayList<Point> controlPoints = new ArrayList<Point>();
		controlPoints.add(start);
		controlPoints.add(c1);
		controlPoints.add(c2);
		controlPoints.add(end);
		return controlPoints;
	}

	/**
	 * Needs exactly four control points. Both samples are taken before any change. A t above 0.5
	 * moves c2, otherwise c1 moves. The new value is written into the Point objects from
	 * ctrlPoints, so the caller's list changes too, and the returned list holds those same
	 * objects.
	 */
	public static ArrayList<Point> adjustControlPoints(ArrayList<Point> ctrlPoints, float t, float dx, float dy)
	{

		Point start = ctrlPoints.get(0);
		Point c1 = ctrlPoints.get(1);
		Point c2 = ctrlPoints.get(2);
		Point end = ctrlPoints.get(3);
		Point pt = pointAt(ctrlPoints, t);
		Point pt1 = pointAt(ctrlPoints, 1 - t);

		if (t > 0.5)
		{
			c2.x = (float) (2.37 * (pt.x + dx) - 0.037 * start.x - 0.333 * pt1.x - end.x);
			c2.y = (float) (2.37 * (pt.y + dy) - 0.037 * start.y - 0.333 * pt1.y - end.y);
		}
		else
		{

			c1.x = (float) (2.37 * (pt.x + dx) - 0.037 * end.x - 0.333 * pt1.x - start.x);
			c1.y = (float) (2.37 * (pt.y + dy) - 0.037 * end.y - 0.333 * pt1.y - start.y);

		}

		ArrayList<Point> controlPoints = new ArrayList<Point>();
		controlPoints.add(start);
		controlPoints.add(c1);
		controlPoints.add(c2);
		controlPoints.add(end);
		return controlPoints;
	}

	public static ArrayList<Point> adjustMiddlePoint(ArrayList<Point> ctrlPoints, float dx, float dy)
	{

		Point start = ctrlPoints.get(0);
		Point c1 = ctrlPoints.get(1);
		Point end = ctrlPoints.get(2);

		// For example, start (0,0), c1 (5,10), end (10,0) and no drag give a new c1 of (5,20). The
		// Point in ctrlPoints is changed in place.
		c1.x = (float) (2 * (c1.x + dx) - 0.5 * start.x - 0.5 * end.x);
		c1.y = (float) (2 * (c1.y + dy) - 0.5 * start.y - 0.5 * end.y);

		ArrayList<Point> controlPoints = new ArrayList<Point>();
		controlPoints.add(start);
		controlPoints.add(c1);
		controlPoints.add(end);
		return controlPoints;
	}

}
