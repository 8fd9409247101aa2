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

// do not implement selection, but tracks when stroke(s) change, transform dependents
public class StrokeTransformer implements TouchController.DragListener {
	public List<Stroke> strokes;
	public Bounds transform;
	public Point origin;
	
	public List<AnchorController> dependents;
	public ActionHistory actionManager;

	StrokeListTransformActionCallback transformAction;
	
	float startX = 0, startY = 0;
	
	@Override
	public void dragStarted(EventObject event, float x, float y) {
		// A new action is made on every drag start and takes a snapshot of the strokes before any
		// scaling.
		transformAction = new StrokeListTransformActionCallback(strokes);
		transformAction.preAction();
		
		this.startX = x;
		this.startY = y;
	}
	
	@Override
	public void dragMoved(EventObject event, float x, float y) {
		AnchorController handle = (AnchorController)event.getSource();
		Point b = new Point(x,y);
		Point a = handle.getShape().getCenter();
		
		float dx = b.x - startX;
		float dy = b.y - startY;
		// Scale is relative to the current bounds, e.g. width 100 and dx 20 give sx 1.2. A zero
		// width or height leaves that axis unscaled.
		float sx = transform.getWidth() == 0 ? 1 : (dx + transform.getWidth()) / (transform.getWidth());
		float sy = transform.getHeight() == 0 ? 1 : (transform.getHeight() + dy) / (transform.getHeight());
		
		// ensure that dimensions does not become negative
		if (sx > 0 && sy > 0) {
			for (Stroke stroke: strokes) {
				stroke.scaleAbout(origin, sx, sy);
			}
			// The bounds are scaled with the same origin and factors as the strokes, so the next
			// move's ratio is taken against the new size.
			transform.scaleAbout(origin, sx, sy);
		}
		
		// record action
		if (transformAction != null) {
			// This runs on every move, even when the scale was skipped.
			actionManager.performAction(transformAction);
		}
		
		// control shape has changed, dependents must be realigned to their anchor
		for (AnchorController dependent: dependents) {
			dependent.alignToAnchor();
		}
		
		// The start is reset each move, so the next dx is only the step since this move.
		startX = x;
		startY = y;
	}

	@Override
	public void dragEnded(EventObject event, float x, float y) {
		if (transformAction != null && transformAction.actionCounter > 0) {
			actionManager.performActionAndSave(transformAction);
			transformAction.postAction();
		}
	}
}
