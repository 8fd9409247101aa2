/*
 * Routes pointer press, move and release events on a drawing canvas according to the canvas's
 * current tool: eraser, selection, or drawing for any other tool. The eraser keeps a square that
 * follows the pointer and gathers the entities and connectors it touches into one delete callback,
 * which is committed on release or on the next press. Selection and drawing both start a polyline
 * on press and extend it on move. On release they first look for a tapped connector or entity, and
 * otherwise run stroke recognition. In selection mode, pending lines form junctions that delete or
 * paste the selection, and any other recognized stroke acts as a lasso. In drawing mode, a double
 * tap opens a text editor, a recognized shape becomes an entity, and line-like strokes become
 * connectors or arrowheads. reset and resetAll discard this transient state.
 */
package com.pellevex.smartpaper.tool;

import com.pellevex.smartpaper.action.EntityCreationActionCallback;
import com.pellevex.smartpaper.action.GraphicalUnitCreationActionCallback;
import com.pellevex.smartpaper.action.GraphicalUnitDeleteActionCallback;
import com.pellevex.smartpaper.action.RelationshipCreationActionCallback;
import com.pellevex.smartpaper.action.RelationshipLineArrowActionCallback;
import com.pellevex.smartpaper.activity.ApplicationData;
import com.pellevex.smartpaper.activity.DrawingCanvas;
import com.pellevex.smartpaper.activity.WhiteboardCanvasActivity;
import com.torrolio.core.action.ActionHistory;
import com.torrolio.core.gesture.Junction;
import com.torrolio.core.gesture.JunctionDetector;
import com.torrolio.core.recognizer.StrokeRecognizer;
import com.torrolio.core.recognizer.Template;
import com.torrolio.core.recognizer.Template.Kind;
import com.torrolio.core.graphics.Bounds;
import com.torrolio.core.graphics.Color;
import com.torrolio.core.graphics.DrawingBoard;
import com.torrolio.core.graphics.GraphicalEntity;
import com.torrolio.core.graphics.GraphicalRelationship;
import com.torrolio.core.graphics.LineStyle;
import com.torrolio.core.graphics.Labeled;
import com.torrolio.core.graphics.Palette;
import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.RelationType;
import com.torrolio.core.graphics.geometry.Curves;
import com.torrolio.core.graphics.geometry.Geometry;
import com.torrolio.core.graphics.geometry.IntersectionUtil;
import com.torrolio.core.graphics.geometry.ShapeGeometry;
import com.torrolio.core.graphics.shape.Curve;
import com.torrolio.core.graphics.shape.Polyline;
import com.torrolio.core.graphics.shape.Rectangle;
import com.torrolio.core.graphics.shape.Shape;
import com.torrolio.core.graphics.shape.extra.ArrowSpec;
import com.torrolio.core.layout.flow.Stroke;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

// File: smartpaper/tool/DrawingToolHandler.java
class DrawingToolHandler implements HandleListener{
	//==========================================================
	// Fields
	//==========================================================
	DrawingCanvas drawingData;
	/**
	 * Keys of items already queued for deletion in the current erase gesture, formed as "e" plus
	 * an entity id or "r" plus a relationship id. The prefix keeps equal entity and relationship
	 * ids from colliding.
	 */
	HashSet<String> erasedKeys = new HashSet<String>();
	/**
	 * Collects the removals of one erase gesture so they become a single history action. It is
	 * null after a commit until the next eraser press creates a new one.
	 */
	GraphicalUnitDeleteActionCallback deleteCallback;
	/**
	 * Eraser area shown on the canvas while erasing.
	 */
	Bounds eraserShape;
	/**
	 * Receives every action this handler builds, either through performActionAndSave or through
	 * addActionToStack followed by performAction.
	 */
	ActionHistory actionManager;
	/**
	 * Shows and clears selection handles and highlights, and opens the text editor for double-tap
	 * text.
	 */
	HandleController handleController;
	//==========================================================
	// Constructors
	//==========================================================
	/**
	 * Constructor.
	 * @param whiteboard The canvas used for drawing.
	 */
	public DrawingToolHandler(DrawingCanvas whiteboard, ActionHistory actionManager, HandleController handleController){
		this.drawingData = whiteboard;
		this.actionManager = actionManager;
		this.handleController = handleController;
	}
	
	/**
	 * Returns false on every path, so a press never reports the event as consumed. A press outside
	 * the canvas leaves the eraser square and the current stroke untouched.
	 */
	@Override
	public boolean onPress(PointerTracker event) {
        if(!drawingData.isInsideCanvas(event.getPoint())){
            return false;
        }
        if(DrawingBoard.Tool.ERASER == drawingData.getTool()){
    		// A fresh set per press, so each erase gesture checks for duplicates only against its
    		// own hits.
    		erasedKeys = new HashSet<String>();
    		// The square is eraserWidth on each side and centered on the pointer; at brush scale 1
    		// it is 40 by 40 with its corner 20 units up and left.
    		float eraserWidth = 40 * drawingData.getBrushScale();
    		float eraserHeight = 40 * drawingData.getBrushScale();
    		eraserShape =
    				new Bounds(new Point(event.getPoint().x - eraserWidth / 2, event.getPoint().y - eraserHeight / 2), eraserWidth, eraserHeight);
    		eraserShape.setStroke(Palette.ORANGE);
    		eraserShape.setStrokeWidth(1);
    		// Stored under the key "eraser" so the canvas can draw the square; onRelease and reset
    		// remove the same key.
    		drawingData.shapeMap.put("eraser", eraserShape);
    		// If an earlier gesture's callback still holds removals, it is committed here before
    		// being replaced, so those removals still reach the history.
    		if(deleteCallback != null && deleteCallback.hasAction()){
    			actionManager.performActionAndSave(deleteCallback);
    			deleteCallback.postAction();
    			deleteCallback = null;
    		}
    		deleteCallback = new GraphicalUnitDeleteActionCallback(drawingData);
    	} else if (DrawingBoard.Tool.SELECTION == drawingData.getTool()){
    		// The selection preview stroke is orange. The branch below uses green for every other
    		// tool, and handleDrawRelease later recolors that stroke to the canvas stroke colour.
    		drawingData.selectAt(event.getPoint());
    		Polyline stroke = new Polyline();
    		stroke.setLineStyle(LineStyle.INK);
    		stroke.setStrokeWidth(drawingData.strokeWidth);
    		stroke.addPoint(event.getPoint());
    		stroke.setStroke(Palette.ORANGE);
    		drawingData.setCurrentStroke(stroke);
        } else {
    		drawingData.selectAt(event.getPoint());
    		Polyline stroke = new Polyline();
    		stroke.setLineStyle(LineStyle.INK);
    		stroke.setStrokeWidth(drawingData.strokeWidth);
    		stroke.addPoint(event.getPoint());
    		stroke.setStroke(Palette.GREEN);
    		drawingData.setCurrentStroke(stroke);

        }
		return false;
	}

	/**
	 * The eraser branch moves the square and queues hits. The other branches append points to the
	 * stroke started on press, and no branch consumes the event.
	 */
	@Override
	public boolean onMove(PointerTracker event) {
		if(DrawingBoard.Tool.ERASER == drawingData.getTool()){
        	// The offset moves the square's center onto the pointer, e.g. center (100,100) and
        	// pointer (110,95) give dx 10 and dy -5.
        	float dx = event.getPoint().x - eraserShape.getCenter().x;
        	float dy = event.getPoint().y - eraserShape.getCenter().y;
        	eraserShape.translate(dx, dy);
			// Nothing is erased until the gesture has travelled 10 units in total, although the
			// square still follows the pointer before then.
			if(event.getTotalDistance() < 10){
        		// we havent moved far enough to fire an erase event
        	} else {
        		for(GraphicalEntity entity : drawingData.getEntities()){
        			// Larger entities need a longer scrub. A 100 by 50 entity gives (150) * 0.2 =
        			// 30, so the gesture must travel more than 30 before that entity can be
        			// removed. The cheap bounds overlap is tested first, then the distance, then
        			// the exact intersection with the entity's first shape, then the duplicate
        			// key.
        			float minSize = (entity.getBounds().getWidth() + entity.getBounds().getHeight()) * .2F;
					if(IntersectionUtil.overlaps(eraserShape, entity.getBounds())
							&& event.getTotalDistance() > minSize
							&& IntersectionUtil.shapeIntersects(eraserShape, entity.getShapes().get(0))
							&& !erasedKeys.contains("e" + entity.getId())){
						// The key is recorded even when no callback exists, so the entity is not
						// tested again during this gesture.
						erasedKeys.add("e" + entity.getId());
						if(deleteCallback != null){
							deleteCallback.removeEntity(entity);
						}
					}
				}
				for(GraphicalRelationship relationship : drawingData.getConnectors()){
					// Connectors need only a bounds overlap of their path. They have no distance
					// threshold and no exact shape test.
					if(IntersectionUtil.overlaps(eraserShape, relationship.getPath().getBounds()) && !erasedKeys.contains("r" + relationship.getId())){
						erasedKeys.add("r" + relationship.getId());
						if(deleteCallback != null){
							deleteCallback.removeRelationship(relationship);
						}
					}
				}
        	}
        	return false;
        } else if (DrawingBoard.Tool.SELECTION == drawingData.getTool()){
        	Polyline item = drawingData.getCurrentStroke();
            if(item == null){
            	// no stroke in progress
            } else {
                // Points are appended only once the segment reaches the tracker's threshold.
                if(!event.isWithinSegmentThreshold()){
                	item.addPoint(event.getPoint());
                }
           }
    	} else {
    		Polyline item = drawingData.getCurrentStroke();
            if(item == null){
            	// no stroke in progress
            }else {
                if(!event.isWithinSegmentThreshold()){
                	item.addPoint(event.getPoint());
                }
           }
        }
		return false;
	}

	@Override
	public boolean onRelease(PointerTracker event) {
		// The eraser path leaves this false. The other paths report whether a tap selected
		// something or, when drawing, whether a text entity was started.
		boolean strokeConsumed = false;
        if (DrawingBoard.Tool.ERASER == drawingData.getTool()){
        	// Committing on release turns the whole gesture into one undoable deletion. The
        	// eraserShape field keeps its last value until reset clears it.
        	if(deleteCallback != null && deleteCallback.hasAction()){
    			actionManager.performActionAndSave(deleteCallback);
    			deleteCallback.postAction();
    			deleteCallback = null;
    		}
        	drawingData.shapeMap.remove("eraser");
        } else if (DrawingBoard.Tool.SELECTION == drawingData.getTool()){
        	strokeConsumed = handleSelectionRelease(event);
        } else {
        	strokeConsumed = handleDrawRelease(event);
        }
		return strokeConsumed;
	}
	
	/**
	 * Handles a touch up event for selections.
	 * @param event the release event
	 * @return true if a connector or entity was selected
	 */
	public boolean handleSelectionRelease(PointerTracker event){
		boolean strokeConsumed = false;
    	// A connector hit takes priority over an entity hit, although both lookups run on every
    	// release.
    	GraphicalRelationship relationship = drawingData.takeSelectedItem(event);
    	GraphicalEntity entity = drawingData.takeSelectedGroup(event);
		if(relationship != null){
			strokeConsumed = true;
    		handleController.showLineHandles(relationship, event);
    		drawingData.setCurrentStroke(null);
    	} else if(entity != null){
    		strokeConsumed = true;
    		// In selection mode a single tapped entity gets multi-select handles, while drawing
    		// mode shows shape handles for it instead.
    		handleController.showMultiSelectHandles(Arrays.asList(entity));
    		drawingData.setCurrentStroke(null);
    	} else {
    		// A short gesture on empty space, under 20 units in total, clears any visible handles
    		// before recognition runs.
    		if(event.getTotalDistance() < 20){
    			handleController.clearHandles();
    		}
    		Polyline item = drawingData.getCurrentStroke();
    		if (null != item) {
    		item.addPoint(event.getPoint());
    		// The stroke receives the release point first, so recognition sees the full path.
    		StrokeRecognizer recognizer = new StrokeRecognizer(item, 1);
			Template shape = recognizer.recognize();
			if(shape != null){
				// A recognized straight line is held as a pending stroke rather than acted on. A
				// single pending line does nothing until a second line arrives, and the current
				// stroke is left set until the next press replaces it.
				if(shape.kind == Kind.Line && shape.shape instanceof Polyline){
	    			drawingData.getPendingStrokes().add(item);
	        		int count = drawingData.getPendingStrokes().size();
	        		if(count >= 2){
	        			// Junction detection runs over all pending lines. A CROSS result deletes
	        			// the selection and a PLUS result pastes it, while any other result or
	        			// none only discards the pending lines.
	        			Junction junction = JunctionDetector.detect(drawingData.getPendingStrokes().toArray(new Polyline[count]), 1);
	        			if(null != junction && junction.kind == Junction.Kind.CROSS){
	        				// Handle delete
	    		    		GraphicalUnitDeleteActionCallback multiDeleteCallback = new GraphicalUnitDeleteActionCallback(drawingData);
	    		    		// Selected connectors, entities and labels all go into one callback,
	    		    		// so the deletion undoes as a single step.
	    		    		for(GraphicalRelationship ele: drawingData.getSelectedConnectors()){
	    		    			multiDeleteCallback.removeRelationship(ele);
	    		    		}
	    		    		for(GraphicalEntity ele : drawingData.getSelectedEntities()){
	    		    			multiDeleteCallback.removeEntity(ele);
	    		    		}
	    		    		for(Stroke ele : drawingData.getSelectedLabels()){
	    		    			multiDeleteCallback.removeTextStroke(ele);
	    		    		}
	    		    		if(multiDeleteCallback.hasAction()){
	    		    			actionManager.performActionAndSave(multiDeleteCallback);
	    		    			multiDeleteCallback.postAction();
	    		    		}
	    		    		handleController.clearHandles();
	        			}else if(null != junction && junction.kind == Junction.Kind.PLUS) {
	        				// Handle paste:
	        				// Copy the selection to the crossing point
	    		    		GraphicalUnitCreationActionCallback multiPasteCallback = new GraphicalUnitCreationActionCallback(drawingData);
	    		    		Bounds bounds = drawingData.computeSelectionBounds(0.0F);
	    		    		// The paste offset moves the selection's bounds center onto the
	    		    		// junction point, e.g. a center of (200,150) and a junction at
	    		    		// (260,130) give dx 60 and dy -20.
	    		    		float dx = junction.point.x - bounds.getCenter().x;
			    			float dy = junction.point.y - bounds.getCenter().y;
			    			// Maps each original entity id to its copy so copied connectors can be
			    			// reattached to the copies.
			    			HashMap<String, GraphicalEntity> nodeMap = new HashMap<String, GraphicalEntity>();
	    		    		for(GraphicalEntity originalEntity : drawingData.getSelectedEntities()){
	    		    			GraphicalEntity newEntity = drawingData.copyEntity(originalEntity);
	    		    			newEntity.translate(dx, dy);
	    		    			multiPasteCallback.addEntity(newEntity);
	    		    			nodeMap.put(originalEntity.getId(), newEntity);
	    		    		}
	    		    		for(GraphicalRelationship originalConnector: drawingData.getSelectedConnectors()){
	    		    			// A selected connector is copied only when both of its end
	    		    			// entities were copied too; otherwise it is left out of the paste.
	    		    			if(nodeMap.containsKey(originalConnector.getStart().getId()) && nodeMap.containsKey(originalConnector.getEnd().getId())){
	    		    				GraphicalRelationship newConnector = drawingData.copyConnector(originalConnector, nodeMap.get(originalConnector.getStart().getId()), nodeMap.get(originalConnector.getEnd().getId()));
	    		    				newConnector.translate(dx, dy);
			    					multiPasteCallback.addRelationship(newConnector);
	    		    			}
	    		    		}
	    		    		for(Stroke ele : drawingData.getSelectedLabels()){
	    		    			// Labels are copied through the storage, then shifted by the same
	    		    			// offset as the entities.
	    		    			Stroke newStroke = drawingData.getStorage().addCopy(ele);
			    					newStroke.translate(dx, dy);
			    					multiPasteCallback.addTextStroke(newStroke);
	    		    		}
	    		    		// The paste is recorded only when at least one item was copied.
	    		    		if(multiPasteCallback.hasAction()){
	    		    			actionManager.performActionAndSave(multiPasteCallback);
	    		    		}
	        			}
		    			// Clean up
		    			drawingData.getPendingStrokes().clear();
						// Reached once two or more lines are pending, whatever the junction
						// result, so the pending list and the current stroke are dropped together.
						drawingData.setCurrentStroke(null);
	        		}
				}else{
					// check if we have any items in the selected area
					ArrayList<GraphicalEntity> entities = new ArrayList<GraphicalEntity>();
	    			// Simplifies the stroke over its full index range before it is used as a lasso
	    			// polygon.
	    			ArrayList<Point> points = Curves.simplifyRange(item.getPoints(), 2, 0, item.getPoints().size() - 1, 1);
	    			float[] size = Geometry.getSize(points);
	    			// The lasso area is the product of the two sizes Geometry.getSize returns for
	    			// the simplified points.
	    			float lassoArea = size[0] * size[1];
	    			for(GraphicalEntity entityGroup : drawingData.getEntities()){
	    				Bounds bounds = entityGroup.getBounds();
	    				Point checkPoint = bounds.getCenter();
	    				// An entity is lassoed when its bounds area is smaller than the lasso area
	    				// and its bounds center lies inside the polygon. For example, a 300 by 200
	    				// lasso (60000) can take a 100 by 80 entity (8000) centered inside, but
	    				// never a 400 by 200 one.
	    				if(lassoArea > (bounds.getWidth() * bounds.getHeight()) && Geometry.containsPoint(checkPoint, points)){
	    					entities.add(entityGroup);
	    				}
	    			}
	    			// Handles are shown only for a non-empty result, so an empty lasso leaves
	    			// existing handles in place.
	    			if(entities.size() > 0){
	    				handleController.showMultiSelectHandles(entities);
	    			}
	    			ArrayList<GraphicalRelationship> connectors = new ArrayList<GraphicalRelationship>();
	    			for(GraphicalRelationship connector : drawingData.getConnectors()){
	    				Shape bounds = connector.getPath();
	    				Point checkPoint = bounds.getCenter();
	    				// Connectors use the same area-and-center test on their path shape, and
	    				// are highlighted rather than given handles.
	    				if(lassoArea > (bounds.getWidth() * bounds.getHeight()) && Geometry.containsPoint(checkPoint, points)){
	    					connectors.add(connector);
	    				}
	    			}
	    			if(connectors.size() > 0){
	    				handleController.showHighlights(connectors);
	    			}
    				// In the lasso branch the stroke is always cleared. An unrecognized stroke
    				// keeps the current stroke.
    				drawingData.setCurrentStroke(null);
				}
			}
    		}
    	}
		return strokeConsumed;
	}
	
	/**
	 * Handles a touch up event for drawing.
	 * @param event the release event
	 * @return true if a text entity was started or a connector or entity was selected
	 */
	public boolean handleDrawRelease(PointerTracker event){
		// Handles a tap on a connector or entity the same way as selection mode, except that
		// entities get shape handles. It also turns a double tap into a text entity and turns a
		// recognized stroke into an entity, a connector or an arrowhead.
		boolean strokeConsumed = false;
		// Distance thresholds below are divided by the canvas scale; at scale 2 the 20-unit
		// double-tap limit becomes 10.
		float tolerance = 1F / drawingData.scale;
		// handle double tap: create a text entity
		PointerTracker lastEvent = drawingData.gesture;
		// The current release is stored before the check, so the next release is compared against
		// this one.
		drawingData.gesture = event;
		// A double tap needs two short gestures, each under 20 * tolerance, whose moveTime values
		// differ by less than 1000, and whose points are within 30 * tolerance on each axis. At
		// scale 1, a second tap 25 units to the right and 600 later qualifies.
		if(lastEvent != null
				&& lastEvent.getTotalDistance() < 20 * tolerance
				&& event.getTotalDistance() < 20 * tolerance
				&& (event.moveTime - lastEvent.moveTime) < 1000
				&& Math.abs(lastEvent.getPoint().x - event.getPoint().x) < 30 * tolerance
				&& Math.abs(lastEvent.getPoint().y - event.getPoint().y) < 30 * tolerance){
			// the last event and current event are really close together in distance and time
			// create text
			final Point center = event.getPoint().copy();
			// The text box is a 200 by 100 rectangle at a copy of the tap point, so later edits to
			// the rectangle do not move the event's point.
			final Shape shape = new Rectangle(center, 200, 100);
			final Point tapPoint = event.getPoint();
			// The entity is created at once with transparent fill and stroke. The empty-text
			// branch below takes it out again through removeEntity.
			final GraphicalEntity entity = drawingData.createEntity(Arrays.asList(shape));
			drawingData.applyLabelStyle((Labeled) entity);
			entity.setFillColor(Color.TRANSPARENT);
			entity.setStrokeColor(Color.TRANSPARENT);
			// The editor is placed at the screen position of a point 100 left of and 25 above the
			// center.
			Point screen = drawingData.worldToScreen(center.x - 100, center.y - 25);
			
			// Open text editor.
			WhiteboardCanvasActivity.TextInputCallback callback = new WhiteboardCanvasActivity.TextInputCallback(){
				@Override
				public void onTextEntered(String value) {
					// Non-empty text is laid out first. The entity is then re-centered on the tap,
					// since the label state can change its bounds.
					if(value != null && value.length() != 0){
						entity.getLabel().setText(value);
						boolean flatFont = true;
						entity.setLabelState(flatFont, drawingData.fontManager);
						// center on the tapped point
						float dx = tapPoint.x -  entity.getBounds().getCenter().x;
						float dy = tapPoint.y -  entity.getBounds().getCenter().y;
						entity.translateWithConnectors(dx, dy);
						GraphicalUnitCreationActionCallback callback = new GraphicalUnitCreationActionCallback(drawingData);
						callback.addEntity(entity); 
						// Only non-empty text creates a history entry; null or empty text removes
						// the entity with no action recorded.
						actionManager.performActionAndSave(callback);			
					} else {
						// if the text is empty just delete everything.  basically don't create the shape
						drawingData.removeEntity(entity);
					}
				}
			};
			// The editor width comes from the rectangle, which is 200.
			handleController.openTextEditor(entity, screen, false, (int) shape.getWidth(), callback);
			// Clearing the stored gesture stops a third tap from pairing with the second as
			// another double tap.
			drawingData.gesture = null;	  
			drawingData.setCurrentStroke(null);
			strokeConsumed = true;
		} else {
			GraphicalRelationship relationship = drawingData.takeSelectedItem(event);
	    	GraphicalEntity entity = drawingData.takeSelectedGroup(event);
			if(relationship != null){
				strokeConsumed = true;
	    		handleController.showLineHandles(relationship, event);
	    		drawingData.setCurrentStroke(null);
	    	} else if(entity != null){
	    		strokeConsumed = true;
	    		handleController.showShapeHandles(entity, event);
	    		drawingData.setCurrentStroke(null);
	    	} else {
	    		// As in selection mode, a short gesture clears any handles before recognition
	    		// runs.
	    		if(event.getTotalDistance() < 20){
	    			handleController.clearHandles();
	    		}
	    		Polyline item = drawingData.getCurrentStroke();
	    		if(item != null){
					// The preview colour is replaced by the canvas stroke colour before
					// recognition, so any shape or connector built from this stroke uses it.
					item.setStroke(drawingData.strokeColor);
	    			item.addPoint(event.getPoint());
					StrokeRecognizer recognizer = new StrokeRecognizer(item, 1);
					Template shape = recognizer.recognize();
					if(shape != null){
						// A closed shape becomes a new entity, optionally nested under a parent.
						if(shape.kind == Kind.Shape){
							EntityCreationActionCallback callback = new EntityCreationActionCallback();
							callback.setDrawingData(drawingData);
							callback.setShapeList(Arrays.asList(new Shape[]{ shape.shape }));
							GraphicalEntity parent = null;
							// The loop keeps the last entity in iteration order that encloses the
							// shape, or null when none does.
							for (GraphicalEntity ent : drawingData.getEntities()) {
								// find closest parent
								parent = ent.encloses(Arrays.asList(new Shape[]{ shape.shape })) ? ent : parent;
							}
							callback.setParent(parent);
							// The action is pushed onto the stack and then performed, as two
							// separate calls.
							actionManager.addActionToStack(callback);
							actionManager.performAction(callback);
						}else if (shape.kind == Kind.Line
								|| shape.kind == Kind.Arrow
								|| shape.kind ==  Kind.SingleElbow
								|| shape.kind ==  Kind.DoubleElbow
								|| shape.kind ==  Kind.Stair){
							// check if successful binding
							boolean successfulBinding = false;
							// Start and end are the connector's own first and last point objects,
							// so the setPoint calls further down move the connector's ends in
							// place.
							Polyline connector = (Polyline) shape.shape;
							Point start = connector.getPoints().get(0);
							Point end = connector.getPoints().get(connector.getPoints().size() - 1);
							GraphicalEntity startEntity = null;
							GraphicalEntity endEntity = null;
							
							// Each entity's first shape is copied and scaled to grow by relaxDelta
							// in both width and height. At tolerance 1, a 100 by 50 shape is
							// scaled by 1.4 and 1.8 before the endpoint tests.
							float relaxDelta = 40 * tolerance;
							for(GraphicalEntity entity2: drawingData.iterateEntities()){
								// Bind start and end points
								Shape bounds = entity2.getShapes().get(0).copy();
								bounds.scale((bounds.getWidth() + relaxDelta)/ bounds.getWidth(),
										(bounds.getHeight() + relaxDelta) / bounds.getHeight());
								// For each endpoint, the last entity in iteration order whose
								// enlarged shape contains it wins.
								startEntity = bounds.contains(start) ? entity2 : startEntity;
								endEntity = bounds.contains(end) ? entity2 : endEntity;
							}
							// The binding succeeds only when both ends land on entities.
							if(startEntity != null && endEntity != null){
								successfulBinding = true;
								// A connector from an entity to itself is kept only when the
								// template's origin lies outside the entity and the stroke has at
								// least two corners.
								if(startEntity == endEntity){
									if(startEntity.containsPoint(shape.origin)){
										successfulBinding = false;
									} else if(shape.corners.size() < 2){
										successfulBinding = false;
									}
								}
							}
							if(successfulBinding){
								// A curvy stroke is rebuilt as a four-point Curve: the anchored
								// start, two smoothed control points, and the anchored end.
								if(shape.curvy){
									int size = connector.getPoints().size();
									Point minPoint = connector.getPoints().get(0);
									Point maxPoint = shape.minPoint;
									// Looks for where the start entity's first shape is hit
									// between the stroke's first point and the template's
									// minPoint. If there is no hit, the nearest entity point to
									// the stroke start is used instead.
									Point first1 = ShapeGeometry.firstHitPoint(startEntity.getShapes().get(0), minPoint, maxPoint);
									Point start0 = new Point();
									Point end0 = new Point();
									if(first1 != null){
										// we have an intersection
										start0.setPoint(first1);
									}else{
										start0 = ShapeGeometry.nearestPoint(startEntity.getPoints(), start);
									}
									minPoint = connector.getPoints().get(size - 1);
									maxPoint = shape.maxPoint;
									first1 = ShapeGeometry.firstHitPoint(endEntity.getShapes().get(0), minPoint, maxPoint);
									if(first1 != null){
										// we have an intersection
										end0.setPoint(first1);
									}else{
										Point end1 = ShapeGeometry.nearestPoint(endEntity.getPoints(), end);
										end0 = end1;
									}
									// Both ends are then snapped to the nearest of their entity's
									// points.
									Point startAnchor = ShapeGeometry.nearestPoint(startEntity.getPoints(), start0);
									Point endAnchor = ShapeGeometry.nearestPoint(endEntity.getPoints(), end0);
									float threshhold = .2F;
									// Finds the stroke indices closest to the two end points, so
									// the control points are taken from the part of the stroke
									// between the entities.
									int start1 = ShapeGeometry.nearestIndexFromStart(shape.points, start0, threshhold);
									int end1 = ShapeGeometry.nearestIndexFromEnd(shape.points, end0, threshhold);
									int extent = (int)((end1 - start1) / 2);
									start.setPoint(startAnchor);
									end.setPoint(endAnchor);
									int frac2 = (int)(shape.points.size() * .1);
									ArrayList<Point> curve1 = new ArrayList<Point>();
									curve1.add(start.copy());
									Point front = start.copy();
									Point end2 = end.copy();
									Point middle1 = shape.points.get(start1 + extent);
									// Control points are sampled at a quarter and three quarters
									// of the way from start1 to end1. For example, start1 2 and
									// end1 22 give indices 7 and 17.
									ArrayList<Point> points1 = Curve.smoothControlPoints(front, shape.points.get(start1 + (int)((end1 - start1) * .25)), shape.points.get(start1 + (int)((end1 - start1) * .75)), end2);
		
									curve1.add(points1.get(1));
									curve1.add(points1.get(2));
									curve1.add(end.copy());
									connector = new Curve(curve1);
								}else{
									// A straight connector is aimed along its first and last
									// segments. The ray from each end point toward its neighbour
									// is tested against the entity shape.
									int size = connector.getPoints().size();
									Point minPoint = connector.getPoints().get(0);
									Point maxPoint = connector.getPoints().get(1);
									Point first1 = ShapeGeometry.firstHitPoint(startEntity.getShapes().get(0), minPoint, maxPoint);
									// If the segment does not hit the shape, the nearest entity
									// point to the stroke end is used.
									Point start0 = first1 != null ? first1 : ShapeGeometry.nearestPoint(startEntity.getPoints(), start);
									minPoint = connector.getPoints().get(size - 1);
									maxPoint = connector.getPoints().get(size - 2);
									first1 = ShapeGeometry.firstHitPoint(endEntity.getShapes().get(0), minPoint, maxPoint);
									Point end0 = first1 != null ? first1 : ShapeGeometry.nearestPoint(endEntity.getPoints(), end);
									// The hit point is snapped to the nearest entity point, so
									// every end rests on an entity point.
									start0 = ShapeGeometry.nearestPoint(startEntity.getPoints(), start0);
									end0 = ShapeGeometry.nearestPoint(endEntity.getPoints(), end0);
									start.setPoint(start0);
									end.setPoint(end0);
									// Corners are straightened after both ends have moved.
									ShapeGeometry.straightenCorners(connector);
								}
								RelationshipCreationActionCallback callback = new RelationshipCreationActionCallback();
								callback.setDrawingData(drawingData);
								// Every connector built from a stroke has the PARENT_CHILD type.
								RelationType type = RelationType.PARENT_CHILD;
								callback.setRelationship(startEntity, endEntity, type, connector);
								actionManager.addActionToStack(callback);
								actionManager.performAction(callback);
							}
							// An arrow stroke that did not bind as a connector is offered to
							// existing connectors instead. Selected connectors are tried first,
							// and the first one that resolveArrowEnds accepts receives the
							// arrowhead as its own saved action.
							ArrowSpec spec = new ArrowSpec();
							if(!successfulBinding && shape.kind == Kind.Arrow){
								for(GraphicalRelationship relationship2: drawingData.getSelectedConnectors()){
									if(ShapeGeometry.resolveArrowEnds(relationship2.getPath(), shape, 1, spec)){
										successfulBinding = true;
										RelationshipLineArrowActionCallback arrowCallback = new RelationshipLineArrowActionCallback(drawingData);
										arrowCallback.setArrow(relationship2, spec.arrow, spec.arrowType);
										actionManager.performActionAndSave(arrowCallback);
										break;
									}
								}
								// Only when no selected connector accepted the arrow are all
								// connectors tried.
								if(!successfulBinding){
									for(GraphicalRelationship relationship2: drawingData.getConnectors()){
										if(ShapeGeometry.resolveArrowEnds(relationship2.getPath(), shape, 1, spec)){
											successfulBinding = true;
											RelationshipLineArrowActionCallback arrowCallback = new RelationshipLineArrowActionCallback(drawingData);
											arrowCallback.setArrow(relationship2, spec.arrow, spec.arrowType);
											actionManager.performActionAndSave(arrowCallback);
											break;
										}
									}
								}
							}
						}
						// After every recognized stroke, the stroke colour is cached in the
						// application data, provided the controller has an activity.
						if(null != handleController && null != handleController.canvasActivity){
							((ApplicationData) handleController.canvasActivity.getApplicationContext()).cacheItem(drawingData.strokeColor);
						}
						// The stroke is cleared only when recognition succeeded; an unrecognized
						// stroke stays as the current stroke.
						drawingData.setCurrentStroke(null);
					}
	    		}
	    	}
		}
		return strokeConsumed;
	}
	
	/**
	 * Removes the eraser square and drops pending lines and the current stroke. deleteCallback is
	 * left alone, so any uncommitted removals are committed by the next eraser press.
	 */
	@Override
	public void reset() {
		if(eraserShape != null){
			drawingData.shapeMap.remove("eraser");
			eraserShape = null;
		}
		drawingData.getPendingStrokes().clear();
		drawingData.setCurrentStroke(null);
	}
	
	/**
	 * Does everything reset does and also hides all handles.
	 */
	@Override
	public void resetAll() {
		reset();
		this.handleController.clearHandles();
	}

}
