/*
 * Names three shape kinds, with no fields or behaviour attached.
 */
package com.torrolio.core.graphics;

public enum ShapeKind {
	first_shape,
	first_shape_bound,
	entity_bound
}
