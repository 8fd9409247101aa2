package com.pellevex.smartpaper.transform;

import com.pellevex.smartpaper.action.StrokeListTransformActionCallback;
import com.pellevex.smartpaper.touch.AnchorController;
import com.pellevex.smartpaper.touch.TouchController;
import com.torrolio.core.action.ActionHistory;
import com.torrolio.core.graphics.Bounds;
import com.torrolio.core.graphics.Point;
import com.torrolio.core.layout.flow.Stroke;

import java.util.EventObject;
import java.util.List;

// do not implement selection, but tracks when stroke(s) change, transform items
public class StrokeTransformer implements TouchController.DragListener {
	public List<Stroke> strokes;
	public Bounds selectionBox;
	public Point origin;
	
	public List<AnchorController> items;
	public ActionHistory actionManager;

	StrokeListTransformActionCallback transformAction;
	
	float lastX = 0, lastY = 0;
	
	@Override
	public void dragStarted(EventObject event, float x, float y) {
		// A new action is made on every drag start and takes a snapshot of the strokes before any
		// scaling.
		transformAction = new StrokeListTransformActionCallback(strokes);
		transformAction.preAction();
		
		this.lastX = x;
		this.lastY = y;
	}
	
	@Override
	public void dragMoved(EventObject event, float x, float y) {
		AnchorController handle = (AnchorController)event.getSource();
		Point b = new Point(x,y);
		Point a = handle.getShape().getCenter();
		
		float dx = b.x - lastX;
		float dy = b.y - lastY;
		// Scale is relative to the current bounds, e.g. width 100 and dx 20 give sx 1.2. A zero
		// width or height leaves that axis unscaled.
		float sx = selectionBox.getWidth() == 0 ? 1 : (dx + selectionBox.getWidth()) / (selectionBox.getWidth());
		float sy = selectionBox.getHeight() == 0 ? 1 : (selectionBox.getHeight() + dy) / (selectionBox.getHeight());
		
		// ensure that dimensions does not become negative
		if (sx > 0 && sy > 0) {
			for (Stroke stroke: strokes) {
				stroke.scaleAbout(origin, sx, sy);
			}
			// The bounds are scaled with the same origin and factors as the strokes, so the next
			// move's ratio is taken against the new size.
			selectionBox.scaleAbout(origin, sx, sy);
		}
		
		// record action
		if (transformAction != null) {
			// This runs on every move, even when the scale was skipped.
			actionManager.performAction(transformAction);
		}
		
		// control shape has changed, items must be realigned to their anchor
		for (AnchorController dependent: items) {
			dependent.alignToAnchor();
		}
		
		// The start is reset each move, so the next dx is only the step since this move.
		lastX = x;
		lastY = y;
	}

	@Override
	public void dragEnded(EventObject event, float x, float y) {
		if (transformAction != null && transformAction.actionCounter > 0) {
			actionManager.performActionAndSave(transformAction);
			transformAction.postAction();
		}
	}
}
