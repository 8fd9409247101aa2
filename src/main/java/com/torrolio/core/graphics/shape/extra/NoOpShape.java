/*
 * Placeholder shape: translate and scale do nothing, contains is always false, copy returns a new
 * instance; ArrowLine uses it so head slots never hold null.
 */
package com.torrolio.core.graphics.shape.extra;

import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.shape.Shape;

public class NoOpShape extends Shape {
	@Override public void translate(float dx, float dy) { }
	@Override public void scaleAbout(Point pt,float sx, float sy) { }
	@Override public void scale(float sx, float sy) { }
	@Override public boolean contains(Point pt) { return false; }
	@Override public Shape copy() {	return new NoOpShape(); }
}
