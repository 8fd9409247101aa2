/*
 * An axis-aligned rectangle kept as a four-point polygon. The second constructor builds the
 * corners from a center and size in the order (-,-), (+,-), (+,+), (-,+) and then computes the
 * bounds. copy builds a new rectangle from cloned points and carries this shape's state across.
 */
package com.torrolio.core.graphics.shape;

import com.torrolio.core.graphics.Point;

import java.util.ArrayList;
import java.util.List;

public class Rectangle extends Polygon
{
	public Rectangle(List<Point> points)
	{
		super(points);
	}

	public Rectangle(Point center, float width, float height)
	{
		super();
		Point p1 = new Point(center.x - width / 2, center.y - height / 2);
		Point p2 = new Point(center.x + width / 2, center.y - height / 2);
		Point p3 = new Point(center.x + width / 2, center.y + height / 2);
		Point p4 = new Point(center.x - width / 2, center.y + height / 2);
		this.points.add(p1);
		this.points.add(p2);
		this.points.add(p3);
		this.points.add(p4);
		updateBounds();
	}

	@Override
	public Shape copy()
	{
		ArrayList<Point> newPoins = Point.clonePoints(this.points);
		Rectangle newRectangle = new Rectangle(newPoins);

		copyStateTo(newRectangle);

		return newRectangle;
	}
}
