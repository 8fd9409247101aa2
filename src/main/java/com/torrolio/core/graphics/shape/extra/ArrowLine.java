/*
 * Draws a polyline with an optional decoration at each end, as a composite of the path and two
 * head shapes. The constructor places the path at children index 0, the start head at 1 and the
 * end head at 2; the head setters overwrite only slots 1 and 2 and put in a NoOpShape for null, so
 * no slot is left null. setStartType and setEndType store the type, take the tip and direction
 * from the first two or last two path points, and ask the static createHead for a shape drawn in
 * the line's current stroke, fill and width. After the path changes, refresh rebuilds both heads
 * and the bounds, and copy rebuilds heads the same way instead of copying them.
 */
package com.torrolio.core.graphics.shape.extra;

import com.torrolio.core.graphics.Bounds;
import com.torrolio.core.graphics.Color;
import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.geometry.Curves;
import com.torrolio.core.graphics.geometry.Geometry;
import com.torrolio.core.graphics.shape.CompositeShape;
import com.torrolio.core.graphics.shape.Curve;
import com.torrolio.core.graphics.shape.Ellipse;
import com.torrolio.core.graphics.shape.Polygon;
import com.torrolio.core.graphics.shape.Polyline;
import com.torrolio.core.graphics.shape.Shape;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ArrowLine extends CompositeShape {
	/**
	 * Shared by every instance; heads already built keep their points, so a change shows only
	 * after createHead runs again, for example through refresh.
	 */
	public static float headLength = 10, headWidth = 5;
	
	private Polyline path = null;
	private Shape startHead = new NoOpShape();   // used to reduce
	private Shape endHead = new NoOpShape();     // null checks 
	/**
	 * Types are kept so refresh and copy can rebuild the heads; NONE makes createHead return null,
	 * which the setters turn into a NoOpShape.
	 */
	private ArrowType startType = ArrowType.NONE; 
	private ArrowType endType = ArrowType.NONE;

	/**
	 * The add order fixes the indices the head setters write to. The given path is stored as is,
	 * so later edits to it change this arrow, but the heads follow only after refresh.
	 */
	public ArrowLine(Polyline path) {
		this.path = path;
		super.children.add(this.path);
		super.children.add(this.startHead);
		super.children.add(this.endHead);
		super.updateBounds();
	}

	public List<Point> getPoints() { return this.path.getPoints(); }
	public Polyline getPath() { return this.path; }
	/**
	 * Built from the path points alone; head shapes are not passed in.
	 */
	public Bounds getBounds() { return new Bounds(this.path.getPoints(), 0); }
	public ArrowType getStartType(){ return this.startType; }
	public ArrowType getEndType() { return this.endType; }
	
	/**
	 * Bounds are not updated here; refresh does that after both heads are rebuilt.
	 */
	public void setStartHead(Shape head) {
		if (head != null) {
			this.startHead = head;
			super.children.set(1, this.startHead);  // replace current head
		}
		else {
			this.startHead = new NoOpShape();
			children.set(1, this.startHead);
		}
	}
	
	public void setEndHead(Shape head) {
		if (head != null) {
			this.endHead = head;
			super.children.set(2, this.endHead);  // replace current head
		}
		else {
			this.endHead = new NoOpShape();
			super.children.set(2, this.endHead);
		}
	}
	
	/** 
	 * @param type
	 * Creates head from points / style of the line
	 */
	public void setStartType(ArrowType type) {
		// Needs at least two path points, since get(1) throws IndexOutOfBoundsException otherwise.
		this.startType = type;
		Point tip = this.path.getPoints().get(0);
		// The tip is the first argument and its neighbour the second; createHead lays head points
		// out from the tip along this angle.
		float angle = (float)Geometry.angleOf(tip, this.path.getPoints().get(1));
		// The tip is copied because several head kinds add the given Point object itself to their
		// own point list.
		this.setStartHead( ArrowLine.createHead(type, tip.copy(), angle,
					this.stroke, this.fill, this.strokeWidth));
	}

	/** 
	 * @param type
	 * Creates head from points/style of line
	 */
	public void setEndType(ArrowType type) {
		this.endType = type;
		// Mirrors setStartType from the other end: last point as tip, second-to-last for the
		// angle, so two points are needed here too.
		int size = this.path.getPoints().size();
		Point tip = this.path.getPoints().get(size-1);
		float angle = (float)Geometry.angleOf(tip, this.path.getPoints().get(size-2));
		this.setEndHead( ArrowLine.createHead(type, tip.copy(), angle,
				this.stroke, this.fill, this.strokeWidth));
	}

	/** 
	 * Rebuilds both heads from the path and updates the bounds 
	 */
	public void refresh() {
		// Re-applies the stored types so both heads match the current path ends and style; bounds
		// are updated last, once both heads are in place.
		this.setStartType(this.startType);
		this.setEndType(this.endType);
		super.updateBounds();
	}
	
	/** 
	 * @param type
	 * @param tip
	 * @param angle
	 * @param stroke
	 * @param fill
	 * @param strokeWidth
	 * @return static function that allows to construct an arrow head 
	 */
	public static Shape createHead(ArrowType type, Point tip, float angle, 
			Color stroke, Color fill, float strokeWidth) {
		// The result is null only for NONE, since every other branch assigns a shape; type must
		// not be null, as type.equals would throw NullPointerException. LINE and any type not
		// matched below fall to the final else.
		Shape shape = null;
		if (type.equals(ArrowType.NONE)) { 
			shape = null;
		}
		else if ((type.equals(ArrowType.CIRCLE) || type.equals(ArrowType.SCIRCLE))) { 
			// With strokeWidth 2 the center sits 5 + 1 = 6 units from the tip along the angle, and
			// both Ellipse size arguments are 10 + 2 = 12.
			Point p2 = Geometry.offsetPoint(tip, 5 + strokeWidth / 2f, (double)angle);
			Ellipse el = new Ellipse(p2, 10+strokeWidth, 10 + strokeWidth);
			shape = el;
			el.setStroke(stroke);
			el.setStrokeWidth(strokeWidth);
			// The S variants fill with the stroke color; the plain ones fill white.
			if (type.equals(ArrowType.SCIRCLE))
				el.setFill(stroke);
			else
				el.setFill(Color.WHITE);
		}
		else if (type.equals(ArrowType.DIAMOND) || type.equals(ArrowType.SDIAMOND)) {
			// With strokeWidth 0, sideLength is 11.1 and height is 11.1 * cos(0.523) * 2, about
			// 19.2, so the far corner lies about 19.2 units out and the side corners 11.1 units
			// out at 0.523 rad either side of the angle.
			float sideLength = 11.1f + strokeWidth;
			// half of the opening angle at the tip
			float drawingAngle = 0.523f ;
			// distance from the tip to the far corner
			float height = (float)(sideLength * Math.cos(drawingAngle) * 2.0);  
			// pt1 and pt3 are the side corners, pt2 is the far corner
			Point pt1 = new Point(
					tip.getX() + (float)(Math.cos( angle - drawingAngle  ) * sideLength),
					tip.getY() + (float)(Math.sin( angle - drawingAngle  ) * sideLength)
					);
			Point pt2 = new Point(
					tip.getX() + (float)(Math.cos( angle   ) * height),
					tip.getY() + (float)(Math.sin( angle   ) * height)
					);
			Point pt3 = new Point(
					tip.getX() + (float)(Math.cos( angle + drawingAngle  ) * sideLength),
					tip.getY() + (float)(sideLength * Math.sin( drawingAngle + angle  ))
					);
			Polygon pg = new Polygon();   // quad
			shape = pg;
			pg.setStrokeWidth(strokeWidth);
			pg.setStroke(stroke);
			// Adding tip, one side corner, the far corner, then the other side corner traces the
			// outline without crossing.
			pg.getPoints().add(tip);
			pg.getPoints().add(pt1);
			pg.getPoints().add(pt2);
			pg.getPoints().add(pt3);
			if (type.equals(ArrowType.SDIAMOND))
				pg.setFill(stroke);
			else	
				pg.setFill(Color.WHITE);
		}
		else if (type.equals(ArrowType.TRIANGLE) || 
				type.equals(ArrowType.STRIANGLE)) {
			// Base corners lie headLength + strokeWidth from the tip at 0.5 rad either side; with
			// headLength 10 and strokeWidth 2 that is 12 units.
			float drawingAngle = 0.5f;
			// tip is the apex, pt1 and pt2 are the base corners
			Point pt1 = new Point(
					tip.getX() + (float)(Math.cos( angle - drawingAngle ) * (headLength + strokeWidth)),
					tip.getY() + (float)(Math.sin( angle - drawingAngle  ) * (headLength + strokeWidth))
					);
			Point pt2 = new Point(
					tip.getX() + (float)(Math.cos( drawingAngle + angle ) * (headLength + strokeWidth)),
					tip.getY() + (float)(Math.sin( drawingAngle + angle  ) * (headLength + strokeWidth))
					);
			Polygon pg = new Polygon();   // triangle
			shape = pg;
			pg.setStrokeWidth(strokeWidth);
			pg.setStroke(stroke);
			pg.getPoints().add(tip);
			pg.getPoints().add(pt1);
			pg.getPoints().add(pt2);
			if (type.equals(ArrowType.STRIANGLE))
				pg.setFill(stroke);
			else	
				pg.setFill(Color.WHITE);
		}
		else if (type.equals(ArrowType.LINE2)) {
			// One stroke centered 10 units along the angle; its ends lie headLength either way
			// along angle + 0.8 rad, so the bar is slanted rather than square to the line.
			Point temp = Geometry.offsetPoint(tip, 10f, (double)angle);
			Point pt1 = new Point( // left
					temp.getX() - (float)Math.cos(angle + 0.8d) * headLength, 
					temp.getY() - (float)Math.sin(angle + 0.8d) * headLength
					);
			Point pt2 = new Point( // right
					temp.getX() + (float)Math.cos(angle + 0.8d) * headLength, 
					temp.getY() + (float)Math.sin(angle + 0.8d) * headLength
					);
			List<Point> pts = new ArrayList<Point>(2);
			pts.add(pt1); pts.add(pt2);
			Polyline p1 = new Polyline(pts);
			p1.setStroke(stroke);
			p1.setFill(stroke);
			List<Shape> shapes = Arrays.asList((Shape)p1);
			shape = new CompositeShape(shapes);
		}
		else if (type.equals(ArrowType.ZEROONE)) {
			// Circle center 20 units out; the bar below is centered 8 units out and runs
			// headLength either side, square to the angle.
			Point t3 = Geometry.offsetPoint(tip, 20f, (double)angle);
			Ellipse el = new Ellipse(t3, 10f, 10f);
			el.setStroke(stroke);
			el.setStroke(stroke);
			el.setFill(Color.WHITE);
			Point temp = Geometry.offsetPoint(tip, 8f, (double)angle);
			Point pt1 = new Point( // left
					temp.getX() + (float)Math.cos(angle - 0.5d * Math.PI) * headLength, 
					temp.getY() + (float)Math.sin(angle - 0.5d * Math.PI) * headLength
					);
			Point pt2 = new Point( // right
					temp.getX() + (float)Math.cos(angle + 0.5d * Math.PI) * headLength, 
					temp.getY() + (float)Math.sin(angle + 0.5d * Math.PI) * headLength
					);
			List<Point> pts = new ArrayList<Point>(2);
			pts.add(pt1); pts.add(pt2);
			Polyline p1 = new Polyline(pts);
			p1.setStroke(stroke);
			p1.setFill(stroke);
			List<Shape> shapes = Arrays.asList((Shape)el, p1);
			shape = new CompositeShape(shapes);
		}
		else if (type.equals(ArrowType.ZEROMORE)) {
			Point t3 = Geometry.offsetPoint(tip, 20f, (double)angle);
			Ellipse el = new Ellipse(t3, 10f, 10f);
			el.setStroke(stroke);
			el.setStroke(stroke);
			el.setFill(Color.WHITE);
			// The fork's apex is 15 units along the angle, while its two ends sit headLength
			// either side of the tip itself, so the fork opens toward the tip.
			Point temp = Geometry.offsetPoint(tip, 15f, (double)angle);
			Point pt1 = new Point( // left
					tip.getX() + (float)Math.cos(angle - 0.5d * Math.PI) * headLength, 
					tip.getY() + (float)Math.sin(angle - 0.5d * Math.PI) * headLength
					);
			Point pt2 = new Point( // right
					tip.getX() + (float)Math.cos(angle + 0.5d * Math.PI) * headLength, 
					tip.getY() + (float)Math.sin(angle + 0.5d * Math.PI) * headLength
					);
			// HINT: polyline is like "<" or ">"
			List<Point> pts = new ArrayList<Point>(2);
			pts.add(pt1); pts.add(temp); pts.add(pt2);
			Polyline p1 = new Polyline(pts);
			p1.setStroke(stroke);
			p1.setFill(stroke);
			List<Shape> shapes = Arrays.asList((Shape)p1, el);
			shape = new CompositeShape(shapes);
		}
		else if (type.equals(ArrowType.ONEONE)) {
			// Two bars square to the angle, one centered 20 units out and one 15 units out, each
			// headLength to either side.
			Point t = Geometry.offsetPoint(tip, 20f, (double)angle);
			Point pt1 = new Point( // left
					t.getX() + (float)Math.cos(angle - 0.5d * Math.PI) * headLength, 
					t.getY() + (float)Math.sin(angle - 0.5d * Math.PI) * headLength
					);
			Point pt2 = new Point( // right
					t.getX() + (float)Math.cos(angle + 0.5d * Math.PI) * headLength, 
					t.getY() + (float)Math.sin(angle + 0.5d * Math.PI) * headLength
					);
			List<Point> pts = new ArrayList<Point>(2);
			pts.add(pt1); pts.add(pt2);
			Polyline p1 = new Polyline(pts);
			p1.setStroke(stroke);
			p1.setFill(stroke);
			Point temp = Geometry.offsetPoint(tip, 15f, (double)angle);
			Point pt3 = new Point( // left
					temp.getX() + (float)Math.cos(angle - 0.5d * Math.PI) * headLength, 
					temp.getY() + (float)Math.sin(angle - 0.5d * Math.PI) * headLength
					);
			Point pt4 = new Point( // right
					temp.getX() + (float)Math.cos(angle + 0.5d * Math.PI) * headLength, 
					temp.getY() + (float)Math.sin(angle + 0.5d * Math.PI) * headLength
					);
			List<Point> pts2 = new ArrayList<Point>(2);
			pts2.add(pt3); pts2.add(pt4);
			Polyline p2 = new Polyline(pts2);
			p2.setStroke(stroke);
			p2.setFill(stroke);
			List<Shape> shapes = Arrays.asList((Shape)p1, p2);
			shape = new CompositeShape(shapes);
		}
		else if (type.equals(ArrowType.ONEMORE) ) {
			// One bar square to the angle 20 units out, plus a fork whose ends lie beside the tip
			// and whose apex is 15 units out.
			Point t = Geometry.offsetPoint(tip, 20f, (double)angle);
			Point pt1 = new Point( // left
					t.getX() + (float)Math.cos(angle - 0.5d * Math.PI) * headLength, 
					t.getY() + (float)Math.sin(angle - 0.5d * Math.PI) * headLength
					);
			Point pt2 = new Point( // right
					t.getX() + (float)Math.cos(angle + 0.5d * Math.PI) * headLength, 
					t.getY() + (float)Math.sin(angle + 0.5d * Math.PI) * headLength
					);
			List<Point> pts = new ArrayList<Point>(2);
			pts.add(pt1); pts.add(pt2);
			Polyline p1 = new Polyline(pts);
			p1.setStroke(stroke);
			p1.setFill(stroke);
			Point temp = Geometry.offsetPoint(tip, 15f, (double)angle);
			Point pt3 = new Point( // left
					tip.getX() + (float)Math.cos(angle - 0.5d * Math.PI) * headLength, 
					tip.getY() + (float)Math.sin(angle - 0.5d * Math.PI) * headLength
					);
			Point pt4 = new Point( // right
					tip.getX() + (float)Math.cos(angle + 0.5d * Math.PI) * headLength, 
					tip.getY() + (float)Math.sin(angle + 0.5d * Math.PI) * headLength
					);
			// HINT: polyline is like "<" or ">"
			List<Point> pts2 = new ArrayList<Point>(2);
			pts2.add(pt3); pts2.add(temp); pts2.add(pt4);
			Polyline p2 = new Polyline(pts2);
			p2.setStroke(stroke);
			p2.setFill(stroke);
			List<Shape> shapes = Arrays.asList((Shape)p1, p2);
			shape = new CompositeShape(shapes);
		}
		else if (type.equals(ArrowType.OPENCLOSE)) {
			// Circle center t is 20 units out and temp 35 units out; pt1 and pt2 sit beside t, and
			// pt3 and pt4 beside temp, each headLength from the axis.
			Point t = Geometry.offsetPoint(tip, 20f, (double)angle);
			Ellipse el = new Ellipse(t, 10f, 10f);
			el.setStroke(stroke);
			el.setFill(Color.WHITE);
			Point temp = Geometry.offsetPoint(tip, 35f, (double)angle);
			Point pt1 = new Point( // left
					t.getX() + (float)Math.cos(angle - 0.5d * Math.PI) * headLength, 
					t.getY() + (float)Math.sin(angle - 0.5d * Math.PI) * headLength
					);
			Point pt2 = new Point( // right
					t.getX() + (float)Math.cos(angle + 0.5d * Math.PI) * headLength, 
					t.getY() + (float)Math.sin(angle + 0.5d * Math.PI) * headLength
					);
			Point pt3 = new Point( // left
					temp.getX() + (float)Math.cos(angle - 0.5d * Math.PI) * headLength, 
					temp.getY() + (float)Math.sin(angle - 0.5d * Math.PI) * headLength
					);
			Point pt4 = new Point( // right
					temp.getX() + (float)Math.cos(angle + 0.5d * Math.PI) * headLength, 
					temp.getY() + (float)Math.sin(angle + 0.5d * Math.PI) * headLength
					);
			List<Point> curvePoints = new ArrayList<Point>(2);
			// Control order pt1, pt3, pt4, pt2 starts and ends beside the circle and pulls the
			// curve out toward the 35-unit mark.
			curvePoints.add(pt1); curvePoints.add(pt3); curvePoints.add(pt4); curvePoints.add(pt2);
			Curve bezier = new Curve(curvePoints);
			bezier.setStroke(stroke);
			bezier.setFill(stroke);
			// white line from the circle's center to the curve's midpoint
			List<Point> temp2 = new ArrayList<Point>(2);
			// The points are passed in the same order as curvePoints, so both describe the same
			// curve.
			temp2.add(t); temp2.add(Curves.cubicAt(0.5f, pt1, pt3, pt4, pt2));
			Polyline thick = new Polyline(temp2);
			thick.setStrokeWidth(1f + strokeWidth);
			thick.setStroke(Color.WHITE);
			thick.setFill(Color.WHITE);
			// composite shape
			List<Shape> shapes = Arrays.asList((Shape)thick, bezier, el);
			shape = new CompositeShape(shapes);
		}
		else {
			// Open V for LINE and any unmatched type: pt1 and pt3 lie headLength + strokeWidth
			// from the tip at 0.7 rad either side, 11 units with headLength 10 and strokeWidth 1.
			float head = 0.7f;
			Point pt1 = new Point(
					tip.getX() + (float)(Math.cos( angle - head ) * (headLength + strokeWidth)),
					tip.getY() + (float)(Math.sin( angle - head ) * (headLength + strokeWidth))
					);
			Point pt2 = new Point(
					tip.getX() + (float)(Math.cos( angle ) * headWidth),
					tip.getY() + (float)(Math.sin( angle ) * headWidth)
					);
			Point pt3 = new Point(
					tip.getX() + (float)(Math.cos( head + angle ) * (headLength + strokeWidth)),
					tip.getY() + (float)(Math.sin( head + angle ) * (headLength + strokeWidth))
					);
			List<Point> pts = new ArrayList<Point>(2);
			// The polyline runs side, tip, side, so the tip is the point of the V.
			pts.add(pt1); pts.add(tip); pts.add(pt3);
			Polyline p = new Polyline(pts);
			shape = p;
			p.setStrokeWidth(strokeWidth);
			p.setStroke(stroke);
			p.setFill(stroke);
		}
		return shape;
	}

	/** {@inheritDoc} */
	@Override public boolean contains(Point pt) { return this.path.contains(pt);	}

	/** {@inheritDoc} */
	@Override
	public Shape copy() {
		// The path copy must be a Polyline. Heads are rebuilt from the stored types, in the copied
		// style, rather than copied.
		ArrowLine dummy = new ArrowLine((Polyline)this.path.copy());
		copyStateTo(dummy);
		// copyStateTo runs first so the rebuilt heads take the copied stroke, fill and width;
		// refresh then rebuilds again and updates the bounds, which the type setters alone do not
		// do.
		dummy.setStartType(this.startType);
		dummy.setEndType(this.endType);
		dummy.refresh();
		return dummy;
	}
}
