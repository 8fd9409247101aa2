/*
 * Base state for every shape: center, rotation, width, height, stroke, fill, stroke width and line
 * style. Geometry changes are abstract. invalidate, which the fill, stroke and stroke width
 * setters call, only tells the registered repainter, if any, that a change ended; with none set,
 * changes pass silently. The Stylable methods delegate to the plain getters and setters, so
 * overriding those covers both paths.
 */
package com.torrolio.core.graphics.shape;

import com.torrolio.core.graphics.LineStyle;
import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.Color;
import com.torrolio.core.graphics.Palette;
import com.torrolio.core.graphics.Stylable;
import com.torrolio.core.graphics.events.StrokeListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A shape is the base class needed in order to be contained or rendered on canvas.
 * Shapes behaviors that all shapes must share are: translation, scaling, rotation and
 * basic styling attributes - stroke, fill, strokeWidth
 * 
 */
public abstract class Shape implements Stylable{
	/**
	 * Subclasses may replace this object, so a reference taken from getCenter can stop tracking
	 * the shape.
	 */
	protected Point center= new Point(0,0);
	protected float rotation = 0.0f;
	private StrokeListener repainter;
	protected float width = 0.0f;
	protected float height = 0.0f;
	protected Color stroke = Palette.BLACK;
	protected Color fill;
	protected float strokeWidth = 2.0f;
	protected LineStyle lineStyle = LineStyle.SOLID;
	
	public LineStyle getLineStyle() {
		return this.lineStyle;
	}
	
	/**
	 * Unlike the other style setters, this does not call invalidate.
	 */
	public void setLineStyle(LineStyle style) {
		this.lineStyle = style;
	}
	
	public Point getCenter() {
		return center;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}	
	
	@Override
	public float getStrokeWidth() {
		return strokeWidth;
	}

	@Override
	public void setStrokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
		this.invalidate();
	}	
	
  public abstract void translate(float dx, float dy);
  
  public abstract void scaleAbout(Point anchor, float dx, float dy);
  
  public abstract Shape copy();
  
  public abstract void scale(float dx, float dy);
  
  public abstract boolean contains(Point p1);
  
	public Color getFill() {
		return fill;
	}
	
	public void setFill(Color fill) {
		this.fill = fill;
		this.invalidate();
	}
	
	public Color getStroke() {
		return stroke;
	}
	
	public void setStroke(Color stroke) {
		this.stroke = stroke;
		this.invalidate();
	}	

	// The Stylable names; subclasses override the names above.
	@Override
	public Color getFillColor() { return getFill(); }

	@Override
	public void setFillColor(Color fill) { setFill(fill); }

	@Override
	public Color getStrokeColor() { return getStroke(); }

	@Override
	public void setStrokeColor(Color stroke) { setStroke(stroke); }

	@Override
	public LineStyle getStrokeType() { return getLineStyle(); }

	@Override
	public void setStrokeType(LineStyle style) { setLineStyle(style); }
	
	public StrokeListener getRepainter() {
		return repainter;
	}

	/**
	 * Returns this so the call can be chained, for example on a fresh copy.
	 */
	public Shape setRepainter(StrokeListener repainter) {
		this.repainter = repainter;
		return this;
	}	
	
	public void invalidate() {
		if (repainter != null){
			repainter.end();
		}
	}
	
	/**
	 * Fill and stroke go through the target's setters, so its invalidate runs; center coordinates
	 * are written into the target's existing Point. Rotation, line style and repainter are not
	 * copied.
	 */
	protected void copyStateTo(Shape s) {
		s.setFill(this.fill);
		s.setStroke(this.stroke);
		s.strokeWidth = this.strokeWidth;
		s.center.setPoint(center);
		s.width = this.width;
		s.height = this.height;		
	}	
	
	/**
	 * Each element is copied through copy; an empty input gives an empty list.
	 */
	public static List<Shape> cloneAll(List<Shape> input){
		List<Shape> result = new ArrayList<Shape>();
		for(Shape s : input) { 
			result.add(s.copy()); 
		}			
		return result;
	}	
}
