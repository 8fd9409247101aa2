/*
 * Adds a shape to a drawing board as an undoable action. Both setters must run before perform,
 * which adds the shape as a stroke; undo removes that same shape and redo adds it again. This
 * class does not implement the network callback.
 */
package com.pellevex.smartpaper.action;

import com.torrolio.core.action.Action;
import com.torrolio.core.graphics.DrawingBoard;
import com.torrolio.core.graphics.shape.Shape;

public class ShapeCreationActionCallback implements Action {
	
	private DrawingBoard m_drawingData;
	Shape m_shape;

	public ShapeCreationActionCallback setDrawingData(DrawingBoard drawingData){
		m_drawingData = drawingData;	
		return this;
	}
	
	public ShapeCreationActionCallback setShape(Shape shape){
		m_shape = shape;
		return this;
	}
	
	@Override
	public void perform() {
		m_drawingData.addStroke(m_shape);
	}
	
	@Override
	public void undo(){
		m_drawingData.removeStroke(m_shape);
	}
	
	@Override
	public void redo(){
		m_drawingData.addStroke(m_shape);
	}
}
