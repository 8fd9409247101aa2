package com.torrolio.core.graphics.shape.extra;

import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.ShapeTemplate;
import com.torrolio.core.graphics.shape.Rectangle;
import com.torrolio.core.graphics.shape.Shape;
import com.torrolio.core.graphics.shape.ShapeProvider;

import java.util.List;

public class ArrowShape extends Rectangle implements ShapeProvider {
	ShapeTemplate canvas;
	
	/**
	 * returnThis becomes the template returned by getTransform.
	 */
	public ArrowShape(ShapeTemplate returnThis, Point center,
			float width, float height) {
		super(center, width, height);
		canvas = returnThis;
	}

	public ArrowShape(ShapeTemplate canvas, List<Point> points) {
		super(points);
		this.canvas = canvas;
	}

	@Override
	public ShapeTemplate getTransform() {
		return this.canvas;
	}

	/** {@inheritDoc} */
	@Override
	public Shape copy() {
		// The copy shares this shape's canvas template rather than getting a new one; style comes
		// from copyStateTo.
		ArrowShape dummy = new ArrowShape(canvas, this.center, this.width, this.height);
		copyStateTo(dummy);
		return dummy;
	}
}
