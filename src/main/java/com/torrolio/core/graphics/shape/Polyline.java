/*
 * Keeps an open path as a list of points and tracks its bounding box in width, height and center.
 * Bulk changes rebuild the box from all points, while addPoint grows the current box by one point.
 * The overridden invalidate rebuilds the box before notifying, so the base-class style setters
 * refresh it too. With exactly one point, center is that same Point object.
 */
package com.torrolio.core.graphics.shape;

import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.geometry.Geometry;
import com.torrolio.core.graphics.geometry.Geometry.Orientation;

import java.util.ArrayList;
import java.util.List;

/**
 * A polyline is an open shape defined by an arbitrary number of sides
 *
 */
public class Polyline extends Shape{
	
	protected ArrayList<Point> points = new ArrayList<Point>();
	
	public Polyline() { }

	public Polyline(List<Point> points) {
		this.points.addAll(points);
		updateBounds();
	}	

	public void addPoint(Point p) {
		points.add(p);
		// extendBounds runs after the add, so a size above one there means a point already
		// existed; super.invalidate skips this class's full rebuild.
		this.extendBounds(p);
		super.invalidate();
	}
	
	public void addPoints(List<Point> p) {
		points.addAll(p);
		updateBounds();
		super.invalidate();
	}
	
	public void setPoints(List<Point> p) {
		// A list of another length is ignored; otherwise coordinates are copied, in order, into
		// the existing Point objects.
		if (p.size() == points.size()) {
			int i=0;
			for (Point point : points) {
				point.setPoint(p.get(i++));
			}
			updateBounds();
			invalidate();
		}
	}

	public ArrayList<Point> getPoints() {
		return points;
	}
	
	@Override
	public void translate(float dx, float dy) {
		for(Point point : points) {
			point.x += dx;
			point.y += dy;
		}
		// When the lone point is also the center object, the loop has already moved it.
		if (points.size() != 1 || center != points.get(0)) {
			center.x = center.x + dx;
			center.y = center.y + dy;
		}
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
	
	protected void extendBounds(Point p) {
		if (points.size() > 1) {
			// The old box is rebuilt from center and half sizes, then grown to cover p: center
			// (5,5), width 10 and height 4 give corners (0,3) and (10,7); adding (12,1) gives
			// width 12, height 6 and center (6,4).
			Point topLeft = new Point(center.getX() - width / 2.0f, center.getY() - height / 2.0f);
			Point bottomRight = new Point(center.getX() + width / 2.0f, center.getY() + height / 2.0f);
			if (p.x > bottomRight.x)
				bottomRight.x = p.x;
			if (p.y > bottomRight.y)
				bottomRight.y = p.y;
			if (p.x < topLeft.x)
				topLeft.x = p.x;
			if (p.y < topLeft.y)
				topLeft.y = p.y;		
			
			width = bottomRight.getX() - topLeft.getX();
			height = bottomRight.getY() - topLeft.getY();
			center = new Point(topLeft.getX() + width / 2.0f, topLeft.getY() + height / 2.0f);			
		}else {
			// A first point becomes the center object itself, with a zero-size box.
			center = p;
			height = width = 0;
		}		
	}
	
	public void moveSegment(int i, float dx, float dy) {
		// Segment i joins points i and i+1, so only 0 to size minus 2 act. A horizontal segment
		// moves only by dy, a vertical one only by dx, any other not at all.
		if (i>= 0 && i < points.size() - 1) {
			Point p1 = points.get(i);
			Point p2 = points.get(i+1);
			Orientation orientation = Geometry.getOrientation(p1, p2);
			if (orientation == Orientation.Horizontal) {
				p1.setY(p1.getY() + dy);
				p2.setY(p2.getY() + dy);
			} else if(orientation == Orientation.Vertical) {
				p1.setX(p1.getX() + dx);
				p2.setX(p2.getX() + dx);
			}
			updateBounds();
			invalidate();
		}		
	}
	
	protected void updateBounds() {
		if (points.size() > 1) {
			Point[] bounds = Geometry.getBounds(points);
			width = bounds[1].getX() - bounds[0].getX();
			height = bounds[1].getY() - bounds[0].getY();
			center = new Point(bounds[0].getX() + width / 2.0f, bounds[0].getY() + height / 2.0f);	
		} else if (points.size() > 0) {
			center = points.get(0);
		} else {
			center = new Point(0,0);
		}		
	}
	
	@Override
	public Shape copy() {
		ArrayList<Point> points = Point.clonePoints(this.points);
		Polyline clone = new Polyline(points);
		this.copyStateTo(clone);
		return clone;
	}	
	
	@Override
	public boolean contains(Point p) {
		boolean contains = false;
		if ((int)rotation != 0.0f) {
			p = Point.rotatePoint(center, -rotation, p);			
		}	
		int n = this.getPoints().size();
		ArrayList<Point> vertex = null;
		for(int i=0; i < n-1; i++) {
			vertex = Geometry.createArrowHead(points.get(i), points.get(i+1));
			if (Geometry.containsPoint(p, vertex)) {
				contains = true;
				break;
			}
		}
		return contains;		
	}
	
	@Override
	public void invalidate(){
		this.updateBounds();
		super.invalidate();
	}	

}
