/*
 * Modes of a pointer gesture, set on press and consumed by drag and release handling.
 */
package com.pellevex.smartpaper;

public enum StrokeState {
	GESTURE_PROCESSED, 
	NEW_SHAPE_IN_PROGRESS,
	STROKE_COMPLETE,
	NEW_CONNECTOR_STROKE_IN_PROGRESS,
	FROM_WITHIN_SHAPE_STROKE_IN_PROGRESS,
	ENTITY_DRAGGED_IN_PROGRESS,
	CONNECTOR_DRAGGED_IN_PROGRESS
}
