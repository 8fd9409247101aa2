/*
 * Represents an axis-aligned rectangle in two forms: min/max coordinate fields, and four corner
 * Points that are also stored in the inherited polygon point list. The constructors derive the
 * extremes either from an origin plus a size or from the extremes of a point list widened by
 * padding. translate and scaleAbout move the corners and re-sync the fields, then call
 * updateBounds. containsPoint runs the polygon crossing test on the points list, while contains
 * compares against the min/max fields. The corner getters return the live Point objects, so
 * mutating one moves that corner without updating the fields.
 */
package com.torrolio.core.graphics;

import com.torrolio.core.graphics.shape.Polygon;
import java.util.List;

public class Bounds extends Polygon {
	/**
	 * Minimums start at positive infinity and maximums at negative infinity so the first point
	 * compared in the list constructor replaces them; an empty list leaves them infinite.
	 */
	private float minX = Float.POSITIVE_INFINITY;
	private float minY = Float.POSITIVE_INFINITY;
	private float maxX = Float.NEGATIVE_INFINITY;
	private float maxY = Float.NEGATIVE_INFINITY;
	private int count = 0;
	private Point topLeft = null;
	private Point topRight = null;
	private Point bottomRight = null;
	private Point bottomLeft = null;

	/**
	 * For top (1,2), width 4 and height 3, the box spans x 1..5 and y 2..5.
	 */
	public Bounds(Point top, float width, float height) {
		minX = top.getX();
		minY = top.getY();
		maxX = top.getX() + width;
		maxY = top.getY() + height;

		// topLeft is a copy, so moving this box never moves the caller's point.
		topLeft = top.copy();
		topRight = new Point( maxX, minY );
		bottomRight = new Point(maxX,maxY);
		bottomLeft = new Point(minX,maxY);
		points.clear();
		// The corners are listed in order around the rectangle, which the crossing test in
		// containsPoint needs; this constructor starts at topRight, the list constructor at
		// topLeft.
		points.add(topRight);
		points.add(bottomRight);
		points.add(bottomLeft);
		points.add(topLeft);
		updateBounds();
	}

	public Bounds(List<Point> pPoints, int pPadding) {
		for (Point pt : pPoints) {
			minX = Math.min(minX, pt.getX());
			minY = Math.min(minY, pt.getY());
			maxX = Math.max(maxX, pt.getX());
			maxY = Math.max(maxY, pt.getY());
		}

		// Padding widens every side: points spanning x 0..10 with padding 2 give corners at -2 and
		// 12. The min/max fields keep the unpadded extremes, so contains and getCenter use the
		// inner box while the corner-based getters use the padded one.
		topLeft = new Point(minX - pPadding, minY - pPadding);
		topRight = new Point(maxX + pPadding, minY - pPadding);
		bottomLeft = new Point(minX - pPadding, maxY + pPadding);
		bottomRight = new Point(maxX + pPadding, maxY + pPadding);

		points.add(topLeft);
		points.add(topRight);
		points.add(bottomRight);
		points.add(bottomLeft);

		updateBounds();
	}

	public Bounds(float pX, float pY, float width, float height) {
		this( new Point( pX, pY ), width-pX, height-pY );
	}

	public Point getTopLeft() {
		return topLeft;
	}

	public Point getTopRight() {
		return topRight;
	}

	public Point getBottomRight() {
		return bottomRight;
	}

	public Point getBottomLeft() {
		return bottomLeft;
	}

	/**
	 * Reads the fields; getMidpoint reads the corners, so the two differ when padding was given.
	 */
	public Point getCenter() {
		return new Point((minX + maxX) / 2, (minY + maxY) / 2);
	}

	public float getMinX() {
		return topLeft.getX();
	}

	public float getMaxX() {
		return bottomRight.getX();
	}

	public float getMinY() {
		return topLeft.getY();
	}

	public float getMaxY() {
		return bottomRight.getY();
	}

	public float getWidth() {
		return getMaxX()-getMinX();
	}

	public float getSpanX() {
		return getMaxX() - getMinX();
	}

	public float getHeight() {
		return getMaxY()-getMinY();
	}

	public Point getMidpoint() {
		return new Point((getMinX() + getMaxX()) / 2, (getMinY() + getMaxY()) / 2);
	}

	public boolean containsPoint( Point point ) {
		// Even-odd crossing test, so points exactly on an edge can fall either way.
		return GeometryUtils.isInsidePolygon( point, this.points );
	}

	@Override
	public void translate(float pDeltaX, float pDeltaY) {
		// Fields and corners shift by the same delta so both views stay equal.
		minX += pDeltaX;
		minY += pDeltaY;
		maxX += pDeltaX;
		maxY += pDeltaY;

		topLeft.movePoint(pDeltaX, pDeltaY);
		topRight.movePoint(pDeltaX, pDeltaY);
		bottomLeft.movePoint(pDeltaX, pDeltaY);
		bottomRight.movePoint(pDeltaX, pDeltaY);
		updateBounds();
	}

	@Override
	public void scaleAbout( Point pt, float xScale, float yScale ) {
		topLeft.scalePoint( pt, xScale, yScale );
		topRight.scalePoint( pt, xScale, yScale );
		bottomLeft.scalePoint( pt, xScale, yScale );
		bottomRight.scalePoint( pt, xScale, yScale );

		// Fields are re-read from the scaled corners so contains matches the new shape.
		minX = topLeft.x;
		minY = topLeft.y;
		maxX = bottomRight.x;
		maxY = bottomRight.y;
		
		updateBounds();	
	}

	@Override
	public boolean contains(Point pPoint) {
		// Inclusive on all four edges.
		return minX <= pPoint.getX() && pPoint.getX() <= maxX && minY <= pPoint.getY() && pPoint.getY() <= maxY;
	}

}
