/*
 * Turns pointer press, drag and release events into edits on a drawing board. A press picks a mode
 * by hit-testing four things in order: selected entities, selected connectors, entity anchor
 * points, and entity interiors. The chosen state then steers each drag and the release. Ink
 * strokes go both to the recognizer and to a shared queue. On release, a free stroke becomes a
 * delete or a new entity, a stroke begun inside an entity edits its note or makes a container, and
 * a stroke between entities becomes a connector.
 */
package com.pellevex.smartpaper;

import com.torrolio.core.Log2;
import com.torrolio.core.gesture.MatchMode;
import com.torrolio.core.gesture.RecognitionResult;
import com.torrolio.core.gesture.Recognizer;
import com.torrolio.core.graphics.DrawingBoard;
import com.torrolio.core.graphics.GraphicalEntity;
import com.torrolio.core.graphics.GraphicalRelationship;
import com.torrolio.core.graphics.LineStyle;
import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.Rectangle;
import com.torrolio.core.graphics.RelationType;
import com.torrolio.core.graphics.Shape;
import com.torrolio.core.graphics.ShapeAnchor;
import com.torrolio.core.graphics.geometry.ShapeLists;
import com.torrolio.core.json.TemplateReader;
import com.torrolio.core.json.TemplateWriter;
import com.torrolio.core.layout.HorizontalAlign;
import com.torrolio.core.layout.VerticalAlign;
import com.torrolio.core.layout.flow.Page;
import com.torrolio.core.layout.flow.Stroke;
import com.torrolio.core.layout.text.TextFlow;
import com.torrolio.core.layout.text.TextMetrics;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

@Deprecated
public class StrokeHandler {
	/**
	 * Distance within which a press or release counts as hitting an entity's anchor point.
	 */
	private static int hitTolerance = 15;
	/**
	 * Padding added to each entity's bounds while a connector end is dragged, so an entity is
	 * marked slightly before the pointer enters it.
	 */
	private static int connectorDropPadding = 15;
	/**
	 * Two decimals with no forced integer digit, e.g. 3.14159 gives "3.14" and 0.5 gives ".50".
	 */
	private static DecimalFormat numberFormat = new DecimalFormat("#.00");
	
	/**
	 * Starting in GESTURE_PROCESSED makes the first press clear any queued strokes.
	 */
	private StrokeState state = StrokeState.GESTURE_PROCESSED;

	private DrawingBoard drawing = null;
	private Recognizer recognizer = null;
	
	/**
	 * Stroke of the current press, also registered with the recognizer and the strokes queue.
	 */
	private Rectangle currentStroke = null;
	/**
	 * Last recognition result acted on; removeRecognizedTemplate removes its template.
	 */
	private RecognitionResult recognizedGesture = null;
	private String resultMessage = null;
	
	/**
	 * Start entity for a connector or in-shape stroke; sourcePoint is the anchor hit, or null when
	 * the press was only inside the entity.
	 */
	private GraphicalEntity sourceShape = null;
	private Point sourcePoint = null;
	
	private GraphicalEntity draggedShape = null;
	private Point lastPoint = null;
	
	/**
	 * Current end of the dragged connector, kept so each drag step replaces exactly this point.
	 */
	private Point connectorPoint = null;
	private GraphicalRelationship draggedConnector = null;
	
	private boolean highlightMode = false;

	/**
	 * A concurrent queue lets getStrokes callers iterate while pointer events add or clear without
	 * ConcurrentModificationException.
	 */
	private ConcurrentLinkedQueue<Shape> strokes = new ConcurrentLinkedQueue<Shape>();
	
	public StrokeHandler(String imgName, File dir) {
		this.drawing = new DrawingBoard(imgName, null);
		this.recognizer = new Recognizer(imgName, dir);
		this.recognizer.setThreshold(0);
	}
	
	public DrawingBoard getDrawing() {
		return drawing;
	}
	
	public void onPointerDown(final Point point) {
		long start = System.currentTimeMillis();
		// Strokes are dropped only after a processed gesture; after STROKE_COMPLETE the recognizer
		// keeps its input, so an unrecognized stroke is matched again together with the next one.
		if (state == StrokeState.GESTURE_PROCESSED) {
			clearStrokes();
		}
		
		if (state == StrokeState.GESTURE_PROCESSED || state == StrokeState.STROKE_COMPLETE) {
			for (GraphicalEntity ge : drawing.getSelectedEntities()) {
				// Dragging needs a press inside a selected entity but not within hitTolerance of
				// one of its points, leaving points free to start connectors.
				if (ge.containsPoint(point) && ge.findPointWithin(point, hitTolerance) == null) {
					draggedShape = ge;
					lastPoint = point;
					state = StrokeState.ENTITY_DRAGGED_IN_PROGRESS;
					break;
				}
			}
		
			if (state == StrokeState.GESTURE_PROCESSED || state == StrokeState.STROKE_COMPLETE) {
				for (GraphicalRelationship cn : drawing.getSelectedConnectors()) {
					if (cn.containsPoint(point)) {
						// Moves the path point nearest the press onto the pointer, only when
						// getShapeContaining finds a shape for it; with no break, the last
						// matching connector wins.
						Point cp = point.getClosestPointFrom(cn.getPath().getPoints());
						if (cn.getShapeContaining(cp) != null) {
							connectorPoint = cp;
							draggedConnector = cn;
							draggedConnector.replacePoint(connectorPoint, point);
							connectorPoint = point;
							state = StrokeState.CONNECTOR_DRAGGED_IN_PROGRESS;
						}
					}
				}				
			}
			
			if (state == StrokeState.GESTURE_PROCESSED || state == StrokeState.STROKE_COMPLETE) {
				// An anchor hit starts a connector from that exact point; otherwise the last
				// listed entity containing the press becomes the source with no fixed point.
				ShapeAnchor shapePoint = drawing.findEntityAt(point, hitTolerance);
				if (shapePoint != null) {
					sourceShape = shapePoint.getShape();
					sourcePoint = shapePoint.getPoint();
					state = StrokeState.NEW_CONNECTOR_STROKE_IN_PROGRESS;
				} else {
					for (GraphicalEntity ent : drawing.getEntities()) {
						if (ent.containsPoint(point)) {
							sourceShape = ent;
							sourcePoint = null;
							state = StrokeState.FROM_WITHIN_SHAPE_STROKE_IN_PROGRESS;
						}
					}
				}
			}
	
			// Every non-drag press starts an ink stroke; one that hit nothing becomes
			// NEW_SHAPE_IN_PROGRESS.
			if(!(state == StrokeState.ENTITY_DRAGGED_IN_PROGRESS || state == StrokeState.CONNECTOR_DRAGGED_IN_PROGRESS)) {
				currentStroke = new Rectangle();
				currentStroke.setLineStyle(LineStyle.INK);
				recognizer.addStroke(currentStroke);
				strokes.add(currentStroke);
				
				if (state != StrokeState.NEW_CONNECTOR_STROKE_IN_PROGRESS && state != StrokeState.FROM_WITHIN_SHAPE_STROKE_IN_PROGRESS) {
					state = StrokeState.NEW_SHAPE_IN_PROGRESS;
				}
			}
		}
		
		Log2.log("MatchedStroke start time: " + (System.currentTimeMillis() - start));
	}

	public void onPointerDrag(final Point point) {
		if (state == StrokeState.ENTITY_DRAGGED_IN_PROGRESS) {
			// Deltas are measured from the previous event, so lastPoint must advance each step;
			// e.g. (10,10) to (13,8) moves the entity by (3,-2).
			float deltaX = point.getX() - lastPoint.getX();
			float deltaY = point.getY() - lastPoint.getY();
			draggedShape.translateWithConnectors(deltaX, deltaY);
			lastPoint = point;
		} else if (state == StrokeState.CONNECTOR_DRAGGED_IN_PROGRESS) {
			draggedConnector.replacePoint(connectorPoint, point);
			connectorPoint = point;	
			// Selection is rebuilt every step to mark the entities whose padded bounds hold the
			// connector end.
			drawing.clearSelectedEntities();
			for (GraphicalEntity ent : drawing.getEntities()) {
				if (ent.computeBoundsCache(connectorDropPadding).contains(point)) {
					drawing.selectEntity(ent);
				}
			}
		} else if (state == StrokeState.NEW_SHAPE_IN_PROGRESS || 
				state == StrokeState.NEW_CONNECTOR_STROKE_IN_PROGRESS ||
				state == StrokeState.FROM_WITHIN_SHAPE_STROKE_IN_PROGRESS) {
			currentStroke.addPoint(point);
		}
	}
	
	public void onPointerUp(final Point point) {
		long start = System.currentTimeMillis();
		if (state == StrokeState.NEW_SHAPE_IN_PROGRESS) {
			state = StrokeState.STROKE_COMPLETE;
			// A null result leaves STROKE_COMPLETE, so the ink stays queued for the next press.
			RecognitionResult result = recognizeStroke();
			if (result != null) {
				recognizedGesture = result;
				
				// "X" deletes the current selection; any other name builds an entity from copies
				// of the matched strokes, snapped to the result's points.
				if (result.getName().equals("X")) {
					drawing.removeEntities(drawing.getSelectedEntities());
					drawing.removeConnectors(drawing.getSelectedConnectors());
				} else {
					drawing.createEntity(ShapeLists.copyList(result.getStrokes())).setPoints(result.getSnapPoints());
				}
				state = StrokeState.GESTURE_PROCESSED;
			}
		} else if (state == StrokeState.FROM_WITHIN_SHAPE_STROKE_IN_PROGRESS && sourceShape.containsPoint(point)) {
			state = StrokeState.STROKE_COMPLETE;
			
			RecognitionResult result = recognizeStroke();

			Page note = sourceShape.getNote();
			// In highlight mode the raw stroke's first and last points bound the selection,
			// whatever was recognized.
			if (highlightMode && currentStroke != null) {
				if (note != null) {
					ArrayList<Point> points = currentStroke.getPoints();
					System.out.println("Trying to highlight! Num Strokes: " + (result != null ? result.getStrokes().size() : 0));
					note.selectRange(points.get(0), points.get(points.size()-1));
				}
			} else if(result != null && result.getName().equals("line") && note != null) {
				ArrayList<Point> points = result.getStrokes().get(0).getPoints();
				System.out.println("Trying to delete! Num Strokes: " + result.getStrokes().size());
				note.eraseRange(points.get(0), points.get(points.size()-1));
			} else if (result != null && result.getName().equals("hat") && note != null) {
				ArrayList<Point> points = result.getStrokes().get(0).getPoints();
				System.out.println("Trying to insert! Num Strokes: " + result.getStrokes().size());
				// The insertion point is the stroke point with the smallest y; on ties the first
				// is kept.
				float minY = Float.MAX_VALUE;
				Point mPoint = null;
				for(Point p : points) {
					if(p.getY() < minY) {
						minY = p.getY();
						mPoint = p;
					}
				}
				List<Stroke> word = TemplateReader.loadShapes(new File("/home/devuser/dev/SketchProject/Mainline/Core/gestures/devuser/while_word1.json"));
				note.insertStrokes(mPoint, word);
			} else if (result != null && sourceShape.encloses(ShapeLists.copyList(result.getStrokes()))) {
				clearStrokes();
				recognizedGesture = result;
				drawing.createContainer(ShapeLists.copyList(result.getStrokes()), sourceShape).
						setPoints(result.getSnapPoints());
			} 
		} else if (state == StrokeState.NEW_CONNECTOR_STROKE_IN_PROGRESS || 
				state == StrokeState.CONNECTOR_DRAGGED_IN_PROGRESS ||
				state == StrokeState.FROM_WITHIN_SHAPE_STROKE_IN_PROGRESS) {
			Point targetPoint = null;
			GraphicalEntity destinationShape = null;
			// Target is found like the press: an anchor within hitTolerance, else the last entity
			// containing the point, with no fixed point.
			ShapeAnchor shapePoint = drawing.findEntityAt(point, hitTolerance);
			if (shapePoint != null) {
				destinationShape = shapePoint.getShape();
				targetPoint = shapePoint.getPoint();
			} else {
				for (GraphicalEntity ent : drawing.getEntities()) {
					if (ent.containsPoint(point)) {
						destinationShape = ent;
					}
				}
			}
			
			if (state == StrokeState.CONNECTOR_DRAGGED_IN_PROGRESS) {
				// Releasing a dragged end away from any anchor leaves it at the last drag
				// position.
				if(targetPoint != null) {
					draggedConnector.replacePoint(connectorPoint, targetPoint);
				}
			} else if (state == StrokeState.NEW_CONNECTOR_STROKE_IN_PROGRESS || state == StrokeState.FROM_WITHIN_SHAPE_STROKE_IN_PROGRESS) {
				// No connector is made for a release on empty space or back on the source entity.
				if (sourceShape != null && destinationShape != null && sourceShape != destinationShape) {
					Rectangle connector = new Rectangle();
					
					// A fixed point is used as hit, and a missing end is the point on its entity
					// nearest the other end. With neither, closestPoints picks both. E.g. anchor
					// on source and release inside target gives that anchor plus the target point
					// nearest it.
					if (sourcePoint != null && targetPoint != null) {
						connector.addPoint(sourcePoint);
						connector.addPoint(targetPoint);
					} else if (sourcePoint == null && targetPoint == null) {
						Map<GraphicalEntity, Point> np = GraphicalEntity.closestPoints(sourceShape, destinationShape);
						connector.addPoint(np.get(sourceShape));
						connector.addPoint(np.get(destinationShape));
					} else if (sourcePoint == null) {
						Point nps = sourceShape.findNearestPoint(targetPoint);
						connector.addPoint(nps);
						connector.addPoint(targetPoint);
					} else {
						Point npt = destinationShape.findNearestPoint(sourcePoint);
						connector.addPoint(sourcePoint);
						connector.addPoint(npt);
					}
	
					drawing.createConnector(sourceShape, destinationShape, RelationType.NEIGHBOR, connector);
				}
			}
			
			// Clears connector state and ink so the next press starts fresh.
			sourceShape = null;
			sourcePoint = null;
			connectorPoint = null;
			draggedConnector = null;
			clearStrokes();
			state = StrokeState.STROKE_COMPLETE;
			
		} else if (state == StrokeState.ENTITY_DRAGGED_IN_PROGRESS) {
			state = StrokeState.STROKE_COMPLETE;
		}
		Log2.log("MatchedStroke done time: " + (System.currentTimeMillis()-start));
	}
	
	public void toggleSelectionAt(Point point) {
		recognizer.clearInput();
		
		// Walks entities from the end, so only the last-listed one containing the point is
		// toggled.
		for (int i = drawing.getEntities().size()-1; i >= 0; i--) {
			GraphicalEntity ge = drawing.getEntities().get(i);
			if (ge.containsPoint(point)) {
				if (drawing.getSelectedEntities().contains(ge)) {
					drawing.deselectEntity(ge);
				} else {
					drawing.clearSelectedEntities();
					drawing.clearSelectedConnectors();
					drawing.selectEntity(ge);
				}
				break;
			}
		}
		
		// Every connector holding the point toggles; selecting one clears all other selection, so
		// a point on an entity and an unselected connector ends with only the connector selected.
		for (GraphicalRelationship cn : drawing.getConnectors()) {
			if (cn.containsPoint(point)) {
				if (drawing.getSelectedConnectors().contains(cn)) {
					drawing.deselectConnector(cn);
				} else {
					drawing.clearSelectedEntities();
					drawing.clearSelectedConnectors();
					drawing.selectConnector(cn);
				}
			} 
		}			
	}
	
	public String getResultMessage() {
		return resultMessage;
	}
	
	public void removeRecognizedTemplate(boolean deleteFile) {
		if (recognizedGesture != null) {
			recognizer.removeTemplate(recognizedGesture, deleteFile);
		}
	}
	
	public Set<String> getTemplateNames() {
		return recognizer.getTemplateNames();
	}
	
	public Collection<Shape> getStrokes() {
		return strokes;
	}
	
	public void clearStrokes() {
		recognizer.clearInput();
		strokes.clear();
	}

	public void loadTemplates(String fileName,
			boolean vertical, boolean horizontal, boolean reverseV, boolean reverseH) {
		recognizer.addTemplate(fileName, vertical, horizontal, reverseV, reverseH);		
	}

	/**
	 * Runs DOLLAR_P matching on all queued strokes and takes the first result; an empty list
	 * yields null and a message.
	 */
	private RecognitionResult recognizeStroke() {
		ArrayList<RecognitionResult> result = recognizer.recognize(MatchMode.DOLLAR_P);
		RecognitionResult classification = null;
		if (result.isEmpty()) {
			resultMessage = "Nothing recognized - no input or no templates";
		} else {
			// display all recognition results
			classification = result.get(0);
			logRecognition(result);
		}
		return classification;
	}
	
	private void logRecognition(ArrayList<RecognitionResult> result) {
		// Logs the board as JSON, then lists each result as name, template number and getScale to
		// two decimals, e.g. "[line<2>,1.25] ".
		Log2.log(TemplateWriter.toJson(drawing));
		
		resultMessage = "Result: ";
		for (RecognitionResult r : result) {
			String name = r.getName();
			int templNum = r.getTemplateNum();
			float score = r.getScale();
			resultMessage = resultMessage + "[" + name + "<" + templNum + ">," + numberFormat.format(score) + "] ";
		}		
	}

	public void reset() {
		drawing.reset();
	}

	/**
	 * Works only with exactly one selected entity; a missing label is created centered first.
	 * Returns whether text was set.
	 */
	public boolean setShapeText(String text, TextMetrics style) {
		boolean done = false;
		List<GraphicalEntity> selectedEntities = drawing.getSelectedEntities();
		if (selectedEntities.size() == 1) {
			GraphicalEntity sen = selectedEntities.get(0);
			TextFlow label = sen.getEntityLabel();
			if (label == null) {
				label = sen.createLabel();
				label.setHorizontalAlign(HorizontalAlign.CENTER);
				label.setVerticalAlign(VerticalAlign.CENTER);
			} 
			label.layoutText(text, style);
			done = true;
		}
		return done;
	}

	/**
	 * Same single-selection rule; strokes are appended to the entity's note, created centered if
	 * absent.
	 */
	public boolean setShapeEntries(ArrayList<Stroke> entries) {
		boolean done = false;
		List<GraphicalEntity> selectedEntities = drawing.getSelectedEntities();
		if (selectedEntities.size() == 1) {
			GraphicalEntity sen = selectedEntities.get(0);
			Page note = sen.getNote();
			if (note == null) {
				note = sen.createNote();
				note.setHorizontalAlign(HorizontalAlign.CENTER);
				note.setVerticalAlign(VerticalAlign.CENTER);
			}
			note.addStrokes(entries);
			done = true;
		}
		return done;
	}

	/**
	 * Switches in-shape strokes from gesture-based note edits to range selection.
	 */
	public void setHighlightMode(boolean mode) {
		this.highlightMode = mode;
		
	}
}
