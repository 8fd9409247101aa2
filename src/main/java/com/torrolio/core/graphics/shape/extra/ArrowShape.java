package com.torrolio.core.graphics.shape.extra;

import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.ShapeTemplate;
import com.torrolio.core.graphics.shape.Rectangle;
import com.torrolio.core.graphics.shape.Shape;
import com.torrolio.core.graphics.shape.ShapeProvider;

import java.util.List;

public class ArrowShape extends Rectangle implements ShapeProvider {
	ShapeTemplate template;
	
	/**
	 * The template is the one getTransform returns.
	 */
	public ArrowShape(ShapeTemplate template, Point center,
			float width, float height) {
		super(center, width, height);
		this.template = template;
	}

	public ArrowShape(ShapeTemplate template, List<Point> points) {
		super(points);
		this.template = template;
	}

	@Override
	public ShapeTemplate getTransform() {
		return this.template;
	}

	/** {@inheritDoc} */
	@Override
	public Shape copy() {
		// The copy shares this shape's template rather than getting a new one; style comes
		// from copyStateTo.
		ArrowShape copy = new ArrowShape(template, this.center, this.width, this.height);
		copyStateTo(copy);
		return copy;
	}
}
