/*
 * Builds the touchable handles shown on the drawing canvas and routes pointer input to them. Each
 * selection show method clears the previous selection and creates AnchorController handles for a
 * shape, a connector, a group of entities or a set of strokes. It attaches drag handlers that hold
 * the ActionHistory and hands the list to the canvas, while showPageHandles keeps a separate list
 * of page-turn buttons as back items. handleTouch presses the first handle under the pointer into
 * one shared ClickDetector; handleDrag and handleRelease act only while that detector holds a
 * controller, and release resets it.
 */
package com.pellevex.smartpaper.tool;

import com.pellevex.smartpaper.action.LabelPropertyActionCallback;
import com.pellevex.smartpaper.activity.DrawingCanvas;
import com.pellevex.smartpaper.activity.WhiteboardCanvasActivity;
import com.pellevex.smartpaper.activity.WhiteboardCanvasActivity.TextInputCallback;
import com.pellevex.smartpaper.touch.AnchorController;
import com.pellevex.smartpaper.touch.AnchorController.AnchorPosition;
import com.pellevex.smartpaper.touch.ClickDetector;
import com.pellevex.smartpaper.touch.TouchController.DoubleTapListener;
import com.pellevex.smartpaper.touch.TouchController.TapListener;
import com.pellevex.smartpaper.transform.EntityGroupScaleHandler;
import com.pellevex.smartpaper.transform.EntityMoveHandler;
import com.pellevex.smartpaper.transform.EntityScaleHandler;
import com.pellevex.smartpaper.transform.EntityTranslateHandler;
import com.pellevex.smartpaper.transform.LineHandleDragHandler;
import com.pellevex.smartpaper.transform.LineMoveDragHandler;
import com.pellevex.smartpaper.transform.ShapeResizeHandler;
import com.pellevex.smartpaper.transform.StrokeTranslateHandler;
import com.pellevex.smartpaper.transform.StrokeTransformer;
import com.torrolio.core.action.ActionHistory;
import com.torrolio.core.graphics.Bounds;
import com.torrolio.core.graphics.GraphicalEntity;
import com.torrolio.core.graphics.GraphicalRelationship;
import com.torrolio.core.graphics.Labeled;
import com.torrolio.core.graphics.Palette;
import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.ShapeTemplate;
import com.torrolio.core.graphics.TextLabel;
import com.torrolio.core.graphics.shape.Curve;
import com.torrolio.core.graphics.shape.Polyline;
import com.torrolio.core.graphics.shape.Shape;
import com.torrolio.core.layout.flow.Stroke;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HandleController
{
	DrawingCanvas host;
	ActionHistory history;
	/**
	 * Page-turn buttons, rebuilt on each showPageHandles call and also kept in handleList.
	 */
	public AnchorController prevPageHandle;
	public AnchorController nextPageHandle;
	/**
	 * Handles of the current selection in hit-test order; null when nothing is selected, which
	 * makes handleTouch go straight to the page buttons.
	 */
	List<AnchorController> selectionHandles;
	/**
	 * One detector for every handle, so only one handle is pressed at a time; its controller field
	 * is non-null between a press and the following release.
	 */
	ClickDetector handleTracker = new ClickDetector();
	/**
	 * Page buttons only; the copy-on-write list gives handleTouch a snapshot to iterate even if
	 * showPageHandles clears and refills it meanwhile.
	 */
	List<AnchorController> handleList = new CopyOnWriteArrayList<AnchorController>();
	WhiteboardCanvasActivity canvasActivity;

	public HandleController(DrawingCanvas canvas, ActionHistory history, WhiteboardCanvasActivity act)
	{
		this.host = canvas;
		this.history = history;
		this.canvasActivity = act;
	}

	public void showPageHandles()
	{
		// Cleared first so repeated calls replace the buttons instead of stacking duplicates.
		handleList.clear();

		// Fixed size, unlike the selection handles, which divide by the canvas scale factor.
		float size = 100;

		nextPageHandle = AnchorController
				.createFromLayer(new ShapeTemplate("ic_turned_page_next"), size, AnchorPosition.BOTTOMLEFT);
		nextPageHandle.setPaint(Palette.GREEN_TRANSLUCENT);
		nextPageHandle.setTapListener(new TapListener()
		{
			@Override
			public void tapped(EventObject event)
			{
				canvasActivity.showNextPage();
			}
		});
		// With size 100 this puts the next button at (800, 1150); the previous one goes to (50,
		// 1150).
		nextPageHandle.moveTo(850 - size / 2, 1100 + size / 2);
		handleList.add(nextPageHandle);

		prevPageHandle = AnchorController.createFromLayer(new ShapeTemplate("ic_turned_page_prev"), size,
				AnchorPosition.BOTTOMLEFT);
		prevPageHandle.setPaint(Palette.GREEN_TRANSLUCENT);
		prevPageHandle.setTapListener(new TapListener()
		{
			@Override
			public void tapped(EventObject event)
			{
				canvasActivity.showPreviousPage();
			}
		});
		prevPageHandle.moveTo(size / 2, 1100 + size / 2);
		handleList.add(prevPageHandle);

		host.setBackItems(handleList);
		
		// At index 0 there is no earlier page, so the previous button is disabled and handleTouch
		// ignores it.
		if (host.getStore().currentIndex == 0)
			prevPageHandle.setEnabled(false);
		else
			prevPageHandle.setEnabled(true);
	}
	
	public void showHighlights(List<GraphicalRelationship> relations)
	{
		host.selectConnectors(relations);
	}

	public void showShapeHandles(final GraphicalEntity entity, final PointerTracker pointer)
	{
		clearHandles();

		// Dividing by the scale factor shrinks the world size as the factor grows, e.g. a factor
		// of 2 gives 20 units instead of 40.
		float size = 40 / host.scaleFactor;
		List<AnchorController> handles = new ArrayList<AnchorController>();

		Bounds bounds = entity.getBounds();

		// Dashed box over the entity's first shape; no drag listener is set on it here, and its
		// double tap opens the label editor.
		AnchorController labelHandle = AnchorController.createDashedBox(32, Palette.TRANSPARENT, Palette.ORANGE,
				AnchorPosition.RELATIVE, 1);
		labelHandle.setAnchorShape(entity.getShapes().get(0));
		labelHandle.setDoubleTapListener(new DoubleTapListener()
		{
			@Override
			public void doubleTapped(EventObject event)
			{
				// Bounds are read again at tap time so the editor opens at the entity's current
				// top-left after any move or scale.
				Bounds bounds = entity.getBounds();
				Point point = host.worldToScreen(bounds.getTopLeft().x, bounds.getTopLeft().y);
				TextInputCallback callback = new TextInputCallback()
				{
					@Override
					public void onTextEntered(String text)
					{
						LabelPropertyActionCallback action = new LabelPropertyActionCallback(entity, host.fontManager);
						action.setText(text);
						history.addActionToStack(action);
						history.performAction(action);

						// An auto-resizing label can change the entity's bounds, so the handles
						// are rebuilt around the new size, reusing the original pointer.
						if (entity.getLabel().isAutoResize())
							showShapeHandles(entity, pointer);
					}
				};
				canvasActivity.showTextEditor(entity, (int) point.x, (int) point.y, (int) bounds.getWidth(), false, callback);
			}
		});

		AnchorController moveAnchor = AnchorController.createFromLayer(new ShapeTemplate("icon_move"), size,
				AnchorPosition.BOTTOMLEFT);
		moveAnchor.setAnchorShape(entity.getShapes().get(0));
		EntityMoveHandler dragHandle = new EntityMoveHandler();
		dragHandle.setActionManager(history);
		// Move and scale handlers get the same list object that later becomes selectionHandles and
		// is passed to the canvas.
		dragHandle.setItems(handles);
		dragHandle.setEntity(entity);

		moveAnchor.setDragListener(dragHandle);
		moveAnchor.setSelected(true);

		AnchorController scaleAnchor = AnchorController.createFromLayer(new ShapeTemplate("icon_scale"), size, AnchorPosition.BOTTOMRIGHT);
		scaleAnchor.setAnchorShape(entity.getShapes().get(0));

		EntityScaleHandler resizeHandle = new EntityScaleHandler();
		resizeHandle.setActionManager(history);
		resizeHandle.setItems(handles);
		resizeHandle.setEntity(entity);

		scaleAnchor.setDragListener(resizeHandle);
		scaleAnchor.setSelected(true);

		// Order matters for hit testing: handleTouch takes the first handle whose shape contains
		// the point, so move and scale win over the label box where they overlap.
		handles.add(moveAnchor);
		handles.add(scaleAnchor);
		handles.add(labelHandle);

		selectionHandles = handles;
		host.setItems(selectionHandles);
		host.selectEntity(entity);

		// When called during a touch, the label box is pressed at once so that touch continues on
		// the new handles, and the current time is stored as the detector's last tap.
		if (pointer != null)
		{
			handleTracker.press(labelHandle, pointer, labelHandle.hasLongPressListener());
			handleTracker.setLastTapTime(System.currentTimeMillis());
		}
	}

	public void showLineHandles(final GraphicalRelationship relationship, final PointerTracker pointer)
	{
		clearHandles();

		float size = 32 / host.scaleFactor;
		List<AnchorController> handles = new ArrayList<AnchorController>();

		// The live path: handles anchor to it, while the drawn outline uses a copy.
		final Polyline polyline = relationship.getPath().getPath();

		final DoubleTapListener textHandler = new DoubleTapListener()
		{
			@Override
			public void doubleTapped(EventObject event)
			{
				Point point = TextLabel.findMidpoint(polyline);
				// Falls back to the path center when no midpoint is found.
				if (point == null) point = polyline.getCenter();
				Point coord = host.worldToScreen(point.x, point.y);
				TextInputCallback callback = new TextInputCallback()
				{
					@Override
					public void onTextEntered(String text)
					{
						LabelPropertyActionCallback action = new LabelPropertyActionCallback(relationship, host.fontManager);
						action.setText(text);
						history.addActionToStack(action);
						history.performAction(action);
					}
				};
				// Connector labels get a fixed editor width of 200 and allow line breaks; shape
				// labels pass false and the shape's width.
				canvasActivity.showTextEditor(relationship, (int) coord.x, (int) coord.y, 200, true, callback);
			}
		};

		// The wrapped outline draws this copy while setAnchorShape ties it to the live path.
		Polyline p = (Polyline) polyline.copy();

		AnchorController drawer = AnchorController.wrap(p, Palette.TRANSPARENT, Palette.GREEN_TRANSLUCENT,
				AnchorPosition.LINE);
		drawer.setAnchorShape(polyline);
		drawer.setDoubleTapListener(textHandler);
		// Curves get two control handles. curveT 0.25 and 0.75 match the quarter and
		// three-quarter anchor positions.
		if (polyline instanceof Curve)
		{
			AnchorController anchor = AnchorController.createFromLayer(new ShapeTemplate("icon_line_control"), size,
					AnchorPosition.LINE_ONEQUARTER);
			anchor.setAnchorShape(polyline);

			ShapeResizeHandler dragHandle = new ShapeResizeHandler();
			dragHandle.setActionManager(history);
			dragHandle.setItems(handles);
			dragHandle.setShape(((Curve) polyline));
			dragHandle.curveT = 0.25f;
			dragHandle.setRelationship(relationship);

			anchor.setDragListener(dragHandle);
			anchor.setSelected(true);
			anchor.setDoubleTapListener(textHandler);
			handles.add(anchor);

			anchor = AnchorController.createFromLayer(new ShapeTemplate("icon_line_control"), size,
					AnchorPosition.LINE_THREEQUARTER);
			anchor.setAnchorShape(polyline);
			dragHandle = new ShapeResizeHandler();
			dragHandle.setActionManager(history);
			dragHandle.setItems(handles);
			dragHandle.setShape(((Curve) polyline));
			dragHandle.curveT = 0.75f;
			dragHandle.setRelationship(relationship);
			anchor.setDragListener(dragHandle);
			anchor.setSelected(true);
			anchor.setDoubleTapListener(textHandler);
			handles.add(anchor);
		}
		else
		{
			// Only interior points get handles: with 5 points i takes 1 and 2, skipping both
			// endpoints and index 3; paths of 3 or fewer points get none.
			for (int i = 1; i < relationship.getPath().getPoints().size() - 2; i++)
			{
				LineHandleDragHandler dragHandle = new LineHandleDragHandler();
				dragHandle.handleIndex = i;
				dragHandle.setActionManager(history);
				dragHandle.setPath(polyline);
				dragHandle.items = handles;
				dragHandle.setLine(relationship);

				AnchorController anchor = AnchorController.createFromLayer(new ShapeTemplate("icon_line_control"), size,
						AnchorPosition.LINE_EDGE);
				anchor.setPointIndex(i);
				anchor.setDragListener(dragHandle);
				anchor.setAnchorShape(polyline);
				anchor.setSelected(true);
				anchor.setDoubleTapListener(textHandler);
				handles.add(anchor);
			}
		}

		LineMoveDragHandler moveDragHandler = new LineMoveDragHandler();
		moveDragHandler.setActionManager(history);
		moveDragHandler.setLine(relationship);
		// Both end handles pivot on the first path point; the start handle is constrained and the
		// end handle is not.
		moveDragHandler.pivot = relationship.getPath().getPoints().get(0);
		moveDragHandler.constrained = true;
		moveDragHandler.items = handles;

		AnchorController anchor = AnchorController.createFromLayer(new ShapeTemplate("icon_line_control"), size,
				AnchorPosition.LINE_START);
		anchor.setDragListener(moveDragHandler);
		anchor.setAnchorShape(polyline);
		anchor.setSelected(true);
		anchor.setDoubleTapListener(textHandler);
		handles.add(anchor);

		moveDragHandler = new LineMoveDragHandler();
		moveDragHandler.setActionManager(history);
		moveDragHandler.setLine(relationship);
		moveDragHandler.items = handles;
		moveDragHandler.constrained = false;
		moveDragHandler.pivot = relationship.getPath().getPoints().get(0);

		anchor = AnchorController.createFromLayer(new ShapeTemplate("icon_line_control"), size, AnchorPosition.LINE_END);
		anchor.setDragListener(moveDragHandler);
		anchor.setAnchorShape(polyline);
		anchor.setSelected(true);
		anchor.setDoubleTapListener(textHandler);
		handles.add(anchor);

		// The outline goes last, so every control and end handle is hit-tested before it.
		handles.add(drawer);

		selectionHandles = handles;
		host.setItems(selectionHandles);
		host.selectConnector(relationship);

		if (pointer != null)
		{
			// Same carry-over as for shapes, pressing the outline so the touch that selected the
			// connector keeps going.
			handleTracker.press(drawer, pointer, drawer.hasLongPressListener());
			handleTracker.setLastTapTime(System.currentTimeMillis());
		}
	}

	public void clearHandles()
	{
		// Nulling selectionHandles turns off selection hit testing; page buttons and any press
		// already held by the detector are left alone.
		this.selectionHandles = null;
		host.setItems((List<AnchorController>) null);
		host.clearSelection();
	}

	public void showMultiSelectHandles(List<GraphicalEntity> entities)
	{
		clearHandles();

		float size = 32 / host.scaleFactor;
		List<AnchorController> handles = new ArrayList<AnchorController>();

		// Corner points of every entity's bounds; Geometry.getBounds reduces them to two points
		// used below as origin and far corner.
		List<Point> bounds2 = new ArrayList<Point>();
		for (GraphicalEntity e : entities)
			bounds2.addAll(e.getBounds().getPoints());
		Point[] bounds = com.torrolio.core.graphics.geometry.Geometry.getBounds(bounds2);

		// E.g. points (10, 0) and (80, 40) give a box at (10, 0) that is 70 wide and 40 high.
		Bounds selectionBox = new Bounds(bounds[0], bounds[1].x - bounds[0].x, bounds[1].y - bounds[0].y);

		AnchorController anchor = AnchorController.createDashedBox(32, Palette.TRANSPARENT, Palette.ORANGE,
				AnchorPosition.RELATIVE, 1);

		// Both anchors and both handlers receive this one Bounds instance.
		anchor.setAnchorShape(selectionBox);
		EntityTranslateHandler dragHandle = new EntityTranslateHandler();
		dragHandle.actionManager = history;
		dragHandle.items = handles;
		dragHandle.entities = entities;
		dragHandle.selectionBox = selectionBox;
		anchor.setDragListener(dragHandle);
		anchor.setSelected(true);
		handles.add(anchor);

		final AnchorController anchor2 = AnchorController.createFromLayer(new ShapeTemplate("icon_scale"), size,
				AnchorPosition.BOTTOMRIGHT);
		anchor2.setAnchorShape(selectionBox);

		EntityGroupScaleHandler scaleHandler = new EntityGroupScaleHandler();
		scaleHandler.actionManager = history;
		scaleHandler.boundsBox = selectionBox;
		scaleHandler.items = handles;
		scaleHandler.entities = entities;
		// Scaling pivots on the box's top-left corner, opposite the bottom-right scale handle.
		scaleHandler.pivot = selectionBox.getTopLeft();

		anchor2.setDragListener(scaleHandler);
		anchor2.setSelected(true);
		handles.add(anchor2);

		selectionHandles = handles;
		host.setItems(selectionHandles);
		host.selectEntities(entities);
	}

	public void showSelectionHandles(List<Stroke> selection)
	{
		clearHandles();

		float size = 32 / host.scaleFactor;
		List<AnchorController> handles = new ArrayList<AnchorController>();

		List<Point> bounds2 = new ArrayList<Point>();
		for (Stroke s : selection)
		{
			// Each stroke adds the corners of a box around its center, e.g. center (100, 50),
			// width 40 and height 20 give (80, 40) and (120, 60).
			float xx = s.getCenter().x - s.getWidth() / 2;
			float yy = s.getCenter().y - s.getHeight() / 2;
			bounds2.add(new Point(xx, yy));
			xx = s.getCenter().x + s.getWidth() / 2;
			yy = s.getCenter().y + s.getHeight() / 2;
			bounds2.add(new Point(xx, yy));
		}
		Point[] bounds = com.torrolio.core.graphics.geometry.Geometry.getBounds(bounds2);

		Bounds selectionBox = new Bounds(bounds[0], bounds[1].x - bounds[0].x, bounds[1].y - bounds[0].y);

		AnchorController anchor = AnchorController.createDashedBox(32, Palette.TRANSPARENT, Palette.ORANGE,
				AnchorPosition.RELATIVE, 1);

		anchor.setAnchorShape(selectionBox);
		StrokeTranslateHandler dragHandle = new StrokeTranslateHandler();
		dragHandle.actionManager = history;
		dragHandle.items = handles;
		dragHandle.strokes = selection;
		dragHandle.selectionBox = selectionBox;
		anchor.setDragListener(dragHandle);
		anchor.setSelected(true);
		handles.add(anchor);

		final AnchorController anchor2 = AnchorController.createFromLayer(new ShapeTemplate("icon_scale"), size,
				AnchorPosition.BOTTOMRIGHT);
		anchor2.setAnchorShape(selectionBox);

		StrokeTransformer dragHandle2 = new StrokeTransformer();
		dragHandle2.actionManager = history;
		dragHandle2.items = handles;
		dragHandle2.strokes = selection;
		dragHandle2.selectionBox = selectionBox;
		// The transformer's origin is the top-left corner, opposite the bottom-right scale handle.
		dragHandle2.origin = selectionBox.getTopLeft();

		anchor2.setDragListener(dragHandle2);
		anchor2.setSelected(true);
		handles.add(anchor2);

		selectionHandles = handles;
		host.setItems(selectionHandles);
		host.selectLabels(selection);
	}

	public boolean handleDrag(PointerTracker pointer)
	{
		boolean connected = false;
		// Moves are forwarded only after a handle was pressed; otherwise the method returns false.
		if (handleTracker.controller != null)
		{
			connected = handleTracker.move(pointer);
		}
		return connected;
	}

	public boolean handleTouch(PointerTracker pointer)
	{
		boolean connected = false;
		if (selectionHandles != null)
		{
			// The first hit returns the press result even when it is false, so page buttons are
			// not tried once a selection handle contains the point.
			for (AnchorController rel : selectionHandles)
			{
				if (rel.getShape().contains(pointer.getPoint()))
				{
					connected = handleTracker.press(rel, pointer, rel.hasLongPressListener());
					return connected;
				}
			}
		}
		
		// Page buttons are tested only when no selection handle was hit; disabled ones are skipped
		// and none is pressed with long press enabled.
		for (AnchorController req : handleList)
		{
			if (req.getShape().contains(pointer.getPoint()) && req.isEnabled())
			{
				connected = handleTracker.press(req, pointer, false);
				break;
			}
		}
		return connected;
	}
	
	public boolean handleRelease(PointerTracker pointer)
	{
		boolean connected = false;
		if (handleTracker.controller != null)
		{
			// Reset after every release so handleDrag does nothing until a new press.
			connected = handleTracker.release(pointer);
			handleTracker.reset();
		}
		return connected;
	}

	public void openTextEditor(Labeled labeled, Point point, boolean allowLineBreak, int width, TextInputCallback callback)
	{
		// Coordinates are truncated to int and the arguments reordered so width comes before
		// allowLineBreak.
		this.canvasActivity.showTextEditor(labeled, (int) point.x, (int) point.y, width, allowLineBreak, callback);
	}
}
