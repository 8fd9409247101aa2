/*
 * Keeps a closed outline as a list of points and derives width, height and center from them. The
 * constructor and scaleAbout recompute the box from the points. translate shifts the points and
 * the center by the same offset and keeps width and height. Each change ends in invalidate.
 */
package com.torrolio.core.graphics.shape;

import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.geometry.Geometry;

import java.util.ArrayList;
import java.util.List;

/**
 * A polygon is closed shape defined by an arbitrary number of sides
 *
 */
public class Polygon extends Shape{
	protected ArrayList<Point> points = new ArrayList<Point>();
	
	public Polygon() { }
	
	/**
	 * The given Point objects themselves are added, so later edits to them by the caller move this
	 * polygon too.
	 */
	public Polygon(List<Point> points) {
		this.points.addAll(points);
		updateBounds();
	}	
	
	@Override
	public boolean contains(Point p1) {
		// Rotation is cast to int here, so a rotation whose magnitude is under 1 counts as none
		// and the point is tested as given.
		if ((int)rotation != 0.0f) {
			p1 = Point.rotatePoint(center, -rotation, p1);			
		}
		return Geometry.containsPoint(p1, points);
	}
	
	@Override
	public void translate(float dx, float dy) {
		for(Point point : points) {
			point.x += dx;
			point.y += dy;
		}
		center.x = center.x + dx;
		center.y = center.y + dy;	
		super.invalidate();
	}

	@Override
	public void scaleAbout(Point anchor, float dx, float dy) {
		for(Point point : points) {
			float angle = (float) Geometry.angleOf(anchor, point);
			float dist = Geometry.distance(anchor, point);
			point.setX((float)(anchor.getX() + Math.cos(angle) * dist * dx));
			point.setY((float)(anchor.getY() + Math.sin(angle) * dist * dy));
		}
		updateBounds();
		super.invalidate();
	}
	
	@Override
	public void scale(float dx, float dy) {
		this.scaleAbout(center, dx, dy);
	}
	
	protected void updateBounds() {
		if (points.size() > 1) {
			Point[] bounds = Geometry.getBounds(points);
			width = bounds[1].getX() - bounds[0].getX();
			height = bounds[1].getY() - bounds[0].getY();
			center = new Point(bounds[0].getX() + width / 2.0f, bounds[0].getY() + height / 2.0f);	
		} else if (points.size() > 0) {
			// With one point, center is a copy of that point, and width and height keep their
			// earlier values.
			center = new Point(points.get(0).getX(), points.get(0).getY());
		} else {
			center = new Point(0,0);
		}		
	}
	
	@Override
	public Shape copy() {
		ArrayList<Point> points = Point.clonePoints(this.points);
		Polygon clone = new Polygon(points);
		this.copyStateTo(clone);
		return clone;
	}	

	/**
	 * Returns the live list; editing it neither updates the bounds nor calls invalidate.
	 */
	public ArrayList<Point> getPoints() {
		return points;
	}

}
