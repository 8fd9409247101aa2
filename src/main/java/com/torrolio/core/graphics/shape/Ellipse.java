package com.torrolio.core.graphics.shape;

import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.geometry.Geometry;

/**
 * An ellipse is a simple shape defined by a center point 
 * and two necessary axis (width and height) lengths.
 *
 */
public class Ellipse extends Shape{

	public Ellipse(Point p, float width, float height) {
		center.setPoint(p);
		this.width = width;
		this.height = height;
	}
	
	@Override
	public void translate(float dx, float dy) {
		center.setPoint(center.x + dx, center.y + dy);
		super.invalidate();
	}

	@Override
	public void scaleAbout(Point anchor, float dx, float dy) {
		double angle = Geometry.angleOf(anchor, center);
		double dist = Geometry.distance(anchor, center);
		center.x = (float)(anchor.x + Math.cos(angle) * dist * dx);
		center.y = (float)(anchor.y + Math.sin(angle) * dist * dy);
		// abs keeps the axes positive under negative, mirroring factors: width 10 with dx -2
		// becomes 20.
		width = (float)Math.abs(width * dx);
		height = (float)Math.abs(height * dy);
		super.invalidate();
	}
	
	@Override
	public void scale(float dx, float dy) {
		this.scaleAbout(center, dx, dy);
	}

	@Override
	public boolean contains(Point p1) {
		if ((int)rotation != 0.0f) {
			p1 = Point.rotatePoint(center, -rotation, p1);			
		}		
		// The parametric angle of p1 is taken from its offset to center, scaled by the axes. The edge point at
		// that angle comes from the half-axes, and p1 is inside only when strictly closer to
		// center, so points on the edge return false.
		float angleAtLeft = (float)Math.atan2((p1.getY() - center.getY()) * width, (p1.getX() - center.getX()) * height);
		float x = center.getX() + (float)Math.cos(angleAtLeft) * (width) / 2;
		float y = center.getY() +(float)Math.sin(angleAtLeft) * (height) / 2;
		Point outerPoint = new Point(x, y);
		double outerD = Geometry.distance(center, outerPoint);
		double inputD = Geometry.distance(center, p1);
		return inputD < outerD;
	}

	@Override
	public Shape copy() {
		Ellipse clone = new Ellipse(center, this.width, this.height);
		this.copyStateTo(clone);
		return clone;
	}
}
