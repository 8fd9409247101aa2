/*
 * Keeps a touch controller's shape attached to a spot on another shape, the anchor shape.
 * alignToAnchor reads the anchor's center, size or points and picks a target by the
 * AnchorPosition. It then translates the controller shape there, scaling it first for RELATIVE and
 * copying the anchor polyline's points for LINE. setAnchorShape aligns at once, and code that
 * reshapes the anchor calls alignToAnchor again to follow it. The static factories build a dashed
 * square, adjust a given shape or make an arrow from a template, and wrap the result in a
 * controller.
 */
package com.pellevex.smartpaper.touch;

import com.torrolio.core.graphics.Color;
import com.torrolio.core.graphics.LineStyle;
import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.ShapeTemplate;
import com.torrolio.core.graphics.shape.Curve;
import com.torrolio.core.graphics.shape.Polyline;
import com.torrolio.core.graphics.shape.Rectangle;
import com.torrolio.core.graphics.shape.Shape;
import com.torrolio.core.graphics.shape.extra.ArrowShape;
import com.torrolio.stroke.Geometry;

/** 
 * AnchorController
 * 
 * A TouchController is anchored to a corresponding position of a target shape defined by the controller.
 * AnchorController(controllerShape, CENTER).setAnchorShape(shape)
*/
public class AnchorController extends TouchController { 
	public enum AnchorPosition { CENTER, TOPLEFT,  TOPRIGHT,  BOTTOMLEFT,  BOTTOMRIGHT, RELATIVE, LINE, LINE_START, LINE_END, LINE_ONEQUARTER, LINE_THREEQUARTER, LINE_EDGE, TOP }

	private AnchorPosition anchor = AnchorPosition.CENTER;
	private Shape anchorShape;
	
	private int pointIndex = 1; // index of the edge's first point, used by LINE_EDGE
	private float padding = 0;
	private float gap = 0;// gap between controller shape and anchor shape 
	
	/**
	 * The anchor must be stored before aligning because alignToAnchor reads it; a null anchor
	 * throws a NullPointerException in the center and corner cases.
	 */
	public void setAnchorShape(Shape anchorShape) {
		this.anchorShape = anchorShape;
		alignToAnchor();
	}
	
	/**
	 * Translates by the gap between the current center and the target, so the center lands on (x,
	 * y); center (5, 5) and target (20, 10) give a shift of (15, 5).
	 */
	public void moveTo(float x, float y) {
		shape.translate(x - shape.getCenter().x, y - shape.getCenter().y);
	}
	
	/**
	 * Aligns position of shape anchored to anchor position of anchor shape.
	 */
	public void alignToAnchor() {
		// dx and dy stay 0 for positions the first chain does not handle. So LINE_START, LINE_END,
		// LINE_EDGE or a quarter position whose anchor is not of the needed type ends in a zero
		// translation.
		float dx = 0;
		float dy = 0;
		
		// This chain only computes the offset; the translation happens in the final else of the
		// second chain, which every non-line position reaches. Anchor center (100, 50) and shape
		// center (20, 10) give dx 80 and dy 40.
		if (anchor.equals(AnchorPosition.CENTER)) {
			dx = anchorShape.getCenter().getX() - shape.getCenter().getX();
			dy = anchorShape.getCenter().getY() - shape.getCenter().getY();
		}
		else if (anchor.equals(AnchorPosition.BOTTOMLEFT)) {
			dx = anchorShape.getCenter().getX() - anchorShape.getWidth()/2 - getShape().getCenter().getX() - getShape().getWidth()/2;
			dy = anchorShape.getCenter().getY() + anchorShape.getHeight()/2 - getShape().getCenter().getY() + getShape().getHeight()/2;
		}
		else if (anchor.equals(AnchorPosition.BOTTOMRIGHT)) {
			dx = anchorShape.getCenter().getX() + anchorShape.getWidth()/2 - shape.getCenter().getX() + getShape().getWidth()/2;
			dy = anchorShape.getCenter().getY() + anchorShape.getHeight()/2 - shape.getCenter().getY() + getShape().getHeight()/2;
		}
		else if (anchor.equals(AnchorPosition.TOP)) {
			dx = anchorShape.getCenter().getX() - shape.getCenter().getX();
			// The shape's bottom edge ends gap above the anchor's top. Anchor center y 100 and
			// height 40 give a top of 80, and a shape at y 0 with height 10 moves by 75 - gap, so
			// its bottom sits at 80 - gap.
			dy = anchorShape.getCenter().getY() - anchorShape.getHeight()/2 - shape.getCenter().getY() - getShape().getHeight()/2 - gap;
		}
		else if (anchor.equals(AnchorPosition.TOPLEFT)) {
			dx = anchorShape.getCenter().getX() - anchorShape.getWidth()/2 - shape.getCenter().getX() - getShape().getWidth()/2;
			dy = anchorShape.getCenter().getY() - anchorShape.getHeight()/2 - shape.getCenter().getY() - getShape().getHeight()/2;
		}
		else if (anchor.equals(AnchorPosition.TOPRIGHT)) {
			dx = anchorShape.getCenter().getX() + anchorShape.getWidth()/2 - shape.getCenter().getX() + getShape().getWidth()/2;
			dy = anchorShape.getCenter().getY() - anchorShape.getHeight()/2 - shape.getCenter().getY() - getShape().getHeight()/2;
		}
		else if (anchor.equals(AnchorPosition.RELATIVE)) {
			
			// The shape is scaled first so its size matches the anchor (anchor 200 wide, shape 50
			// wide gives sx 4), and the offset is then taken from the scaled shape's center.
			float sx = anchorShape.getWidth() / shape.getWidth();
			float sy = anchorShape.getHeight() / shape.getHeight();
			
			shape.scale(sx, sy);
			
			dx = anchorShape.getCenter().getX() - shape.getCenter().getX();
			dy = anchorShape.getCenter().getY() - shape.getCenter().getY();
		}
		
		// LINE makes the controller polyline take the anchor polyline's point list and does no
		// translation; if either shape is not a Polyline, nothing changes.
		if (anchor.equals(AnchorPosition.LINE)) {
			if (getShape() instanceof Polyline && anchorShape instanceof Polyline) {
				((Polyline)getShape()).setPoints(((Polyline)anchorShape).getPoints());
			}
		}
		else if (anchorShape instanceof Curve && anchor.equals(AnchorPosition.LINE_ONEQUARTER)) {
			Curve b = (Curve)anchorShape;
			Point shapeCenter = getShape().getCenter();
			Point controllerCenter = Curve.pointAt(b.getPoints(), 0.25f);
				
			float diffX = controllerCenter.getX() - shapeCenter.getX();
			float diffY = controllerCenter.getY() - shapeCenter.getY();
				
			getShape().translate(diffX, diffY);
		}
		else if (anchorShape instanceof Curve && anchor.equals(AnchorPosition.LINE_THREEQUARTER)) {
			Curve b = (Curve)anchorShape;
			Point shapeCenter = getShape().getCenter();
			Point controllerCenter = Curve.pointAt(b.getPoints(), 0.75f);
				
			float diffX = controllerCenter.getX() - shapeCenter.getX();
			float diffY = controllerCenter.getY() - shapeCenter.getY();
			
			getShape().translate(diffX, diffY);
		}
		else if (anchorShape instanceof Polyline && anchor.equals(AnchorPosition.LINE_START)) {
			Polyline l = (Polyline)anchorShape;
			Point shapeCenter = getShape().getCenter();
			Point controllerCenter = l.getPoints().get(0);
				
			float diffX = controllerCenter.getX() - shapeCenter.getX();
			float diffY = controllerCenter.getY() - shapeCenter.getY();
			
			getShape().translate(diffX, diffY);
		}
		else if (anchorShape instanceof Polyline && anchor.equals(AnchorPosition.LINE_END)) {
			Polyline l = (Polyline)anchorShape;
			Point shapeCenter = getShape().getCenter();
			Point controllerCenter = l.getPoints().get(l.getPoints().size()-1);
				
			float diffX = controllerCenter.getX() - shapeCenter.getX();
			float diffY = controllerCenter.getY() - shapeCenter.getY();
			
			getShape().translate(diffX, diffY);
		}
		else if (anchorShape instanceof Polyline && anchor.equals(AnchorPosition.LINE_EDGE)) {
			Polyline pl = (Polyline)anchorShape;
				
			// Reads points pointIndex and pointIndex + 1, so the polyline needs at least
			// pointIndex + 2 points. With points (0,0), (10,0), (10,20) and the default index 1,
			// the shape is centered on (10,10).
			Point p1 = pl.getPoints().get(pointIndex);
			Point p2 = pl.getPoints().get(pointIndex+1);
				
			Point controllerCenter = getShape().getCenter();
			Point mid = Geometry.midpoint(p1, p2);
			float diffX = mid.x - controllerCenter.x;
			float diffY = mid.y - controllerCenter.y;
				
			getShape().translate(diffX, diffY);
		}
		
		else {
			getShape().translate(dx, dy);
		}
	}
	
	public AnchorController(Shape shape, AnchorPosition anchor) {
		super(shape);
		this.anchor = anchor;
	}
	
	/**
	 * Builds a size-by-size dashed square at the origin; activePaint becomes its fill and
	 * idlePaint its stroke, each only when not null. ClickDetector later refills the shape with
	 * the controller's own idlePaint field on release or reset.
	 */
	public static AnchorController createDashedBox(float size, Color activePaint, Color idlePaint, AnchorPosition anchor, float strokeWidth) {
		Rectangle rect = new Rectangle(new Point(0,0), size, size);
		
		rect.setLineStyle(LineStyle.DASHED);
		if (activePaint != null) {
			rect.setFill(activePaint);
		}
		if (idlePaint != null) { // if not set, do not adjust 
			rect.setStroke(idlePaint);
		}
		rect.setStrokeWidth(strokeWidth);
		
		AnchorController dashedBox = new AnchorController(rect, anchor);
		return dashedBox;
	}
	
	public static AnchorController wrap(Shape shape, Color activePaint, Color idlePaint, AnchorPosition anchor) {				
		if (activePaint != null) {
			shape.setFill(activePaint);
		}
		if (idlePaint != null) { // if not set, do not adjust 
			shape.setStroke(idlePaint);
		}
		// Mutates the given shape, and the stroke grows by 4 on every wrap of the same shape, e.g.
		// width 2 becomes 6.
		shape.setStrokeWidth(shape.getStrokeWidth() + 4);
		
		AnchorController anchorController = new AnchorController(shape, anchor);
		return anchorController;
	}
	
	public static AnchorController createFromLayer(ShapeTemplate layer, float size, Color paint, AnchorPosition anchor) {		
		Shape shape = new ArrowShape(layer, new Point(0, 0), size, size);
		
		if (paint != null) {
			shape.setFill(paint);
		}
		
		AnchorController control = new AnchorController(shape, anchor);
		return control;
	}
	
	public static AnchorController createFromLayer(ShapeTemplate layer, float size, AnchorPosition anchor) {
		return createFromLayer(layer, size, null, anchor);
	}

	// sets the edge used by LINE_EDGE
	public void setPointIndex(int idx) {
		// Takes effect at the next alignToAnchor; the index must leave room for index + 1 in the
		// anchor's point list.
		this.pointIndex = idx;
	}
}
