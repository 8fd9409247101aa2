/*
 * Copies shape containers into new ArrayLists holding the same Shape references, widening the
 * element type to Shape. Adding or removing entries leaves the source untouched, but the shapes
 * themselves are shared.
 */
package com.torrolio.core.graphics.geometry;

import com.torrolio.core.graphics.shape.Shape;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ShapeLists {
	public static List<Shape> copyList(List<? extends Shape> shapes) {
		List<Shape> newShapeList = new ArrayList<Shape>();
		for(Shape shape : shapes) {
			newShapeList.add(shape);
		}
		return newShapeList;
	}
	
	public static Collection<Shape> copyCollection(Collection<? extends Shape> shapes) {
		Collection<Shape> newShapeList = new ArrayList<Shape>();
		for(Shape shape : shapes) {
			newShapeList.add(shape);
		}
		return newShapeList;
	}
}
