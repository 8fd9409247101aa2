/*
 * A shape made of path segments. Its center and size are the axis-aligned box around the segment
 * points, with curve segments replaced by five samples each. Translating and scaling move every
 * segment point in place. contains tests that box after rotating the query point back by the
 * shape's rotation.
 */
package com.torrolio.core.graphics.shape;

import com.torrolio.core.Log2;
import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.geometry.Geometry;

import java.util.ArrayList;
import java.util.List;

public class PathShape extends Shape
{
	private List<PathSegment> segments = new ArrayList<PathSegment>();

	public PathShape(List<PathSegment> segments)
	{
		super();
		this.segments.addAll(segments);
		updateBounds();
	}

	public List<PathSegment> getSegments()
	{
		return segments;
	}

	@Override
	public void translate(float dx, float dy)
	{
		for (PathSegment seg : segments)
		{
			for (Point pt : seg.points)
			{
				pt.setPoint(pt.x + dx, pt.y + dy);
			}
		}

		// A translation does not change the size, so the center can be shifted directly instead of
		// being rebuilt.
		this.center.setPoint(this.center.x + dx, this.center.y + dy);

		super.invalidate();

	}

	@Override
	public void scaleAbout(Point origin, float kx, float ky)
	{
		for (PathSegment seg : segments)
		{
			for (Point pt : seg.points)
			{
				// Rebuilding each point from its angle and distance about origin equals origin +
				// (pt - origin) * k, apart from float rounding. For example, origin (0,0), point
				// (2,3), kx 2 and ky 1 give (4,3).
				double angle = Geometry.angleOf(origin, pt);
				double dist = Geometry.distance(origin, pt);
				pt.setX((float) (origin.getX() + Math.cos((float) angle) * dist * kx));
				pt.setY((float) (origin.getY() + Math.sin((float) angle) * dist * ky));
			}
		}

		updateBounds();
		super.invalidate();
	}

	@Override
	public void scale(float kx, float ky)
	{
		// The center is read as the origin before updateBounds replaces it, so the shape scales
		// about where it was.
		this.scaleAbout(this.center, kx, ky);
	}

	@Override
	public Shape copy()
	{
		List<PathSegment> newSegments = new ArrayList<PathSegment>();
		for (PathSegment seg : this.segments)
		{
			newSegments.add(seg.copy());
		}
		Shape newPathShape = new PathShape(newSegments);
		super.copyStateTo(newPathShape);

		return newPathShape;
	}

	@Override
	public boolean contains(Point point)
	{
		boolean result;
		Point clientPoint = point;

		// The rotation is truncated to int, so any rotation with a magnitude under 1 counts as
		// none.
		if ((int) this.rotation != 0)
		{
			clientPoint = Point.rotatePoint(this.center, -this.rotation, point);
		}

		float left = this.center.x - this.width / 2;
		float right = this.center.x + this.width / 2;
		float top = this.center.y - this.height / 2;
		float bottom = this.center.y + this.height / 2;
		result = (clientPoint.x >= left && clientPoint.x <= right && clientPoint.y >= top && clientPoint.y <= bottom);

		return result;
	}

	public enum PathCommand
	{
		M("moveTo"), L("lineTo"), C("cubicTo"), Q("quadraticTo"), Z("close");

		private final String label;

		private PathCommand(String label)
		{
			this.label = label;
		}

	}

	/**
	 * Needs at least one segment and a first point in the first segment. A C or Q segment takes
	 * the last point collected so far as its start, so it must come after a segment that added a
	 * point. Q then gives three control points (a quadratic) and C gives four (a cubic). The five
	 * samples can miss a curve's extreme, so the box may sit slightly inside the true curve.
	 */
	protected void updateBounds()
	{
		this.center = segments.get(0).points.get(0).copy();
		this.width = 0;
		this.height = 0;
		float x;
		float y;
		List<Point> points = new ArrayList<Point>();
		for (PathSegment seg : segments)
		{
			if (seg.command == PathCommand.C || seg.command == PathCommand.Q)
			{
				Point prevPoint = points.get(points.size() - 1);
				ArrayList<Point> ctrlPoints = new ArrayList<Point>();
				ctrlPoints.add(prevPoint);
				ctrlPoints.addAll(seg.points);

				points.addAll(Curve.subdivide(ctrlPoints));
			}
			else
			{
				points.addAll(seg.points);
			}
		}
		if (points.size() > 1)
		{
			Point[] bounds = Geometry.getBounds(points);
			this.width = bounds[1].getX() - bounds[0].getX();
			this.height = bounds[1].getY() - bounds[0].getY();

			x = bounds[0].getX() + (this.width / 2);
			y = bounds[0].getY() + (this.height / 2);

			this.center = new Point(x, y);
		}
		else if (points.size() > 0)
		{
			// A copy of the single point becomes the center.
			this.center = points.get(0).copy();
		}
		else
		{
			this.center = new Point(0, 0);
		}
		Log2.logTo("Path", center.toString() + "width: " + this.width + " height: " + this.height);

	}
}
