/*
 * Implements a mutable 2D coordinate with public x and y, a width, a feather flag and an id, plus
 * static helpers for distance, list cloning, rotation and string output. The copy paths carry
 * different fields. The copy constructor keeps the id but not width or isFeather. copy() keeps
 * width and isFeather but leaves the id at 0. clonePoints(List) keeps id and width. movePoint,
 * scalePoint and the setters change the instance in place, which Bounds relies on to move its
 * corners.
 */
package com.torrolio.core.graphics;

import com.torrolio.core.graphics.geometry.Geometry;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Point {
	public float x = 0;
	public float y = 0;
	public float width = 1;
	public boolean isFeather = false;

	/**
	 * Defaults to 0; set only through the package-private constructors, setId and setPoint(Point).
	 */
	private int m_id = 0;

	public Point() {
		x = 0;
		y = 0;
	}

	public Point(float x, float y) {
		this.x = x;
		this.y = y;
	}

	Point(float x, float y, int id) {
		this.x = x;
		this.y = y;
		this.m_id = id;
	}

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Make a copy of a point. Including its ID.
	 */
	public Point(Point point) {
		this.x = point.x;
		this.y = point.y;
		this.m_id = point.m_id;
	}

	Point(int x, int y, int id) {
		this.x = x;
		this.y = y;
		this.m_id = id;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public int getX_Int() {
		// Math.round rounds halves up: 2.5 gives 3, -2.5 gives -2.
		return Math.round(x);
	}

	public int getY_Int() {
		return Math.round(y);
	}
	
	public void setX( float xVal ) {
		x = xVal;
	}
	
	public void setY( float yVal ) {
		y = yVal;
	}

	public Point copy() {
		Point copy = new Point( x, y );
		copy.width = this.width;
		copy.isFeather = this.isFeather;
		return copy;
	}

	/**
	 * The strict comparison keeps the first of equally distant points; an empty list returns null.
	 */
	public Point getClosestPointFrom( List<Point> points ) {
		Point closestPt = null;
		float closestDst = Float.MAX_VALUE;
		for( Point p : points ) {
			float dst = Point.distance( this, p );
			if( dst < closestDst ) {
				closestDst = dst;
				closestPt = p;
			}
		}
		return closestPt;
	}

	public int getId() {
		return m_id;
	}

	public void setPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void setPoint(Point point) {
		this.x = point.getX();
		this.y = point.getY();
		this.m_id = point.getId();
	}

	public void movePoint(float deltaX, float deltaY) {
		this.x += deltaX;
		this.y += deltaY;
	}
	
	public void setId( int _id ) {
		m_id = _id;
	}

	public static float distance(Point p1, Point p2) {
		float x = p2.getX() - p1.getX();
		float y = p2.getY()-p1.getY();
		float dS = (x*x) + (y*y);
		return (float)Math.sqrt(dS);
	}

	/**
	 * Same as distance without the square root, so comparisons keep their order at less cost.
	 */
	public static float distanceSquared(Point p1, Point p2) {
		float x = p2.getX()-p1.getX();
		float y = p2.getY()-p1.getY();
		float dS = (x*x)+(y*y);
		return dS;
	}
	
	public static ArrayList<Point> clonePoints( List<Point> points ) {
		ArrayList<Point> npoints = new ArrayList<Point>();
		for( Point point : points ) {
			Point new_point = new Point( point.x, point.y, point.getId() );
			new_point.width = point.width;
			npoints.add( new_point );
		}
		return npoints;
	}
	
	/**
	 * Every copy gets new_id; width and isFeather are not carried, so width returns to 1.
	 */
	public static ArrayList<Point> clonePoints( ArrayList<Point> points, int new_id ) {
		ArrayList<Point> npoints = new ArrayList<Point>();
		for( Point point : points ) {
			Point new_point = new Point( point.getX(), point.getY(), new_id );
			npoints.add( new_point );
		}
		return npoints;
	}
	
	/**
	 * angle is in degrees and a new Point is returned, leaving qPt unchanged. Pivot (0,0), 90° and
	 * (1,0) give about (0,1), with float rounding near zero.
	 */
	public static Point rotatePoint(Point pivot, float angle, Point qPt) {
		float rad = (float) (angle*Math.PI/180);
		float s = (float) Math.sin(rad);
		float c = (float) Math.cos(rad);

		// translate point back to origin:
		Point pPt = new Point(qPt.x,qPt.y);
		pPt.x -= pivot.x;
		pPt.y -= pivot.y;

		// rotate point
		float xnew = pPt.x * c - pPt.y * s;
		float ynew = pPt.x * s + pPt.y * c;

		// translate point back:
		pPt.x = xnew + pivot.x;
		pPt.y = ynew + pivot.y;
		return pPt;
	}
	
	/**
	 * Rebuilds this point in place from its angle and distance relative to center, scaling the
	 * horizontal and vertical parts separately.
	 */
	public void scalePoint(Point center, float xScale, float yScale) {
		  float angle = (float) Geometry.angleOf(center, this);	// Find current angle
		  float linDst = Geometry.distance(center, this);   	// and distance
		  this.setX( (float) (center.getX() + Math.cos(angle) * linDst * xScale) );
		  this.setY( (float) (center.getY() + Math.sin(angle) * linDst * yScale) );
	}
	
	public static String toPointString( Collection<Point> pointList ) {
		StringBuilder sb = new StringBuilder();
		for( Point pt : pointList ) {
			// No separator between entries, e.g. "[1.0,2.0][3.0,4.0]".
			sb.append( "[" + pt.x + "," + pt.y + "]" );
		}
		return sb.toString();
	}
	
	@Override
	public String toString() {
		String pointStr = "["+x+","+y+"]";
		return ""+pointStr;
	}

}
