/*
 * Handles writing-mode input, with press, move and release each branching on drawing.getTool().
 * The eraser moves a square box and gathers the strokes it crosses into one delete action per
 * gesture. Selection draws an orange polyline that is read on release as a lasso or as a line
 * gesture. Any other tool records a freehand Stroke, committed on release either into an entity's
 * note or freely on the canvas. Every commit goes through the shared NetworkActionManager with
 * performActionAndSave. Fields such as hitEntity, strokeStartTime, eraseAction and the width
 * tracker carry one gesture's state from onPress to onRelease.
 */
package com.pellevex.smartpaper.tool;

import com.pellevex.smartpaper.action.FreeStrokeCreateActionCallback;
import com.pellevex.smartpaper.action.GraphicalUnitCreationActionCallback;
import com.pellevex.smartpaper.action.GraphicalUnitDeleteActionCallback;
import com.pellevex.smartpaper.activity.ApplicationData;
import com.pellevex.smartpaper.activity.DrawingCanvas;
import com.torrolio.core.gesture.Junction;
import com.torrolio.core.gesture.JunctionDetector;
import com.torrolio.core.recognizer.StrokeRecognizer;
import com.torrolio.core.recognizer.Template;
import com.torrolio.core.graphics.Bounds;
import com.torrolio.core.graphics.GraphicalEntity;
import com.torrolio.core.graphics.GraphicalRelationship;
import com.torrolio.core.graphics.LineStyle;
import com.torrolio.core.graphics.Palette;
import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.DrawingBoard.Tool;
import com.torrolio.core.graphics.geometry.Curves;
import com.torrolio.core.graphics.geometry.Geometry;
import com.torrolio.core.graphics.geometry.IntersectionUtil;
import com.torrolio.core.graphics.geometry.StrokeWidth;
import com.torrolio.core.graphics.shape.Polyline;
import com.torrolio.core.layout.flow.Page;
import com.torrolio.core.layout.flow.Stroke;
import com.torrolio.core.network.NetworkActionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentLinkedQueue;

public class WritingMode implements HandleListener {
    private DrawingCanvas drawing;
    private HandleController handleController;
    private NetworkActionManager networkActions;
    /**
     * Entity under the press point. When several contain it, the last one in iteration order wins.
     */
    private GraphicalEntity hitEntity = null;
    /**
     * Press time, used on release to detect a long press of more than 1000 ms on an entity.
     */
    private long strokeStartTime = 0;

    /**
     * Collects the removals for the current eraser gesture. A new one is created on each eraser
     * press.
     */
    GraphicalUnitDeleteActionCallback eraseAction;
    /**
     * Holds "s" plus the stroke id, so each stroke is queued for removal at most once per eraser
     * gesture.
     */
    HashSet<String> erasedKeys = new HashSet<String>();
    /**
     * Strokes that intersect the visible viewport, gathered on eraser press so that moves test
     * only these.
     */
    private ConcurrentLinkedQueue<Stroke> candidates = new ConcurrentLinkedQueue<Stroke>();
    StrokeWidth widthTracker = new StrokeWidth();
    float pendingDx = 0, lastWidth = -1f, pendingDy = 0;
    float startDistance = 0, accumulatedDistance = 0;
    /**
     * The eraser box; the same object is also stored under the "eraser" key in drawing.shapeMap so
     * it is drawn.
     */
    Bounds eraserShape;



    public WritingMode(DrawingCanvas drawing, NetworkActionManager networkActions, HandleController handleController){
        this.drawing = drawing;
        this.networkActions = networkActions;
        this. handleController = handleController;
    }


    /**
     * Tests every stored stroke against the viewport given by offset, scale and view size. It
     * appends without clearing, and onRelease empties the queue.
     */
    private void collectCandidates() {
        for (Stroke s : drawing.getStorage().getStrokes()) {
            if (IntersectionUtil.rectIntersectsShape(drawing.offsetX, drawing.offsetY, drawing.scale,
                    drawing.viewWidth, drawing.viewHeight, s)) {
                candidates.add(s);
            }
        }
    }

    private void clearCandidates() {
        candidates.clear();
    }


    @Override
    public boolean onPress(PointerTracker tracker) {
        boolean shouldShowHandles = false;
        // A press outside the canvas does nothing and returns false.
        if (drawing.isInsideCanvas(tracker.getPoint())) {
            if (Tool.ERASER == drawing.getTool()) {
                collectCandidates();
                erasedKeys = new HashSet<String>();

                // The eraser box is 40 by 40 times the brush scale, centred on the press. For
                // example, at brush scale 1.5 it is 60 by 60 with its corner 30 left of and 30
                // above the press.
                float eraseWidth = 40f*drawing.getBrushScale();
                float eraseHeight = 40f*drawing.getBrushScale();
                eraserShape = new Bounds(new Point(tracker.getPoint().x - eraseWidth/2, tracker.getPoint().y - eraseHeight/2),
                        eraseWidth, eraseHeight);
                eraserShape.setStroke(Palette.ORANGE);
                eraserShape.setStrokeWidth(1f);
                drawing.shapeMap.put("eraser", eraserShape);
                // A previous eraser action that still holds removals is committed before the new
                // one replaces it.
                if (eraseAction != null && eraseAction.hasAction()) {
                    networkActions.performActionAndSave(eraseAction);
                    eraseAction.postAction();
                    eraseAction = null;
                }
                eraseAction = new GraphicalUnitDeleteActionCallback(drawing);
            } else if (Tool.SELECTION == drawing.getTool()) {
                drawing.selectAt(tracker.getPoint());
                Polyline current = new Polyline();
                current.setLineStyle(LineStyle.SM);
                current.addPoint(tracker.getPoint());
                current.setStroke(Palette.ORANGE);
                drawing.setCurrentStroke(current);
            } else {
                strokeStartTime = System.currentTimeMillis();
                hitEntity = null;
                for (GraphicalEntity e : drawing.getEntities()) {
                    if (e.containsPoint(tracker.getPoint())) {
                        hitEntity = e;
                    }
                }
                Stroke stroke = new Stroke();
                stroke.setLineStyle(drawing.penType);
                stroke.setStroke(drawing.strokeColor);
                stroke.setStrokeWidth(drawing.strokeWidth);
                // The first point takes the base stroke width before any width tracking runs.
                tracker.getPoint().width = drawing.strokeWidth;
                // The BS, BP and FP styles get variable width: the tracker threshold becomes 2
                // instead of 4, and the width tracker starts from the base width at the press
                // point.
                if (LineStyle.BS.equals(stroke.getLineStyle()) || LineStyle.BP.equals(stroke.getLineStyle()) ||
                        LineStyle.FP.equals(stroke.getLineStyle())) {
                    tracker.threshold = 2f;
                    widthTracker.reset();
                    widthTracker.configure(drawing.strokeWidth, stroke.getLineStyle());
                    widthTracker.setLastPoint(tracker.getPoint());
                } else {
                    tracker.threshold = 4f;
                }
                stroke.addPoint(tracker.getPoint());
                drawing.setCurrentStroke(stroke);
            }
            shouldShowHandles = true;
        }
        return shouldShowHandles;
    }

    @Override
    public boolean onMove(PointerTracker tracker) {
        boolean shouldShowHandles = false;
        if (Tool.ERASER == drawing.getTool()) {
            // An eraser move with no eraser box from a press is ignored.
            if (eraserShape == null) {
                return shouldShowHandles;
            }
            // The box is moved by the gap between its centre and the pointer, so it stays centred
            // under the finger.
            float changeX = tracker.getPoint().x - eraserShape.getCenter().x;
            float changeY = tracker.getPoint().y - eraserShape.getCenter().y;

            eraserShape.translate(changeX, changeY);
            // Nothing is erased until the pointer has covered a total distance of 10, so a tap
            // only shows the box.
            if (tracker.getTotalDistance() < 10) {
                return shouldShowHandles;
            }
            for (Stroke s : candidates) {
                Point min = new Point(s.getCenter().x - (s.getWidth()/2),
                        s.getCenter().y - (s.getHeight()/2));
                Bounds bounds = new Bounds(min, s.getWidth(), s.getHeight());
                // A cheap bounding-box overlap is tested first; only then does the test check
                // whether any point of the stroke lies inside the box.
                if (IntersectionUtil.overlaps(eraserShape, bounds)) {
                    if (!erasedKeys.contains("s" + s.getId()) && IntersectionUtil.anyPointInside(eraserShape,
                            s.getPoints())) {
                        erasedKeys.add("s" + s.getId());
                        if (eraseAction != null) {
                            eraseAction.removeTextStroke(s);
                        }
                    }
                }
            }
        } else if (Tool.SELECTION == drawing.getTool()) {
            drawing.selectAt(tracker.getPoint());
            Polyline current = drawing.getCurrentStroke();
            if (current != null) {
                if (!tracker.isWithinSegmentThreshold()) {
                    current.addPoint(tracker.getPoint());
                }
            }
        } else {
            if (!tracker.isWithinSegmentThreshold()) {
                // Add point to current stroke
                Polyline current = drawing.getCurrentStroke();
                // The current stroke may be a plain Polyline, for example from selection, so only
                // a Stroke is extended here.
                if(current instanceof Stroke) {
                    Stroke lastStroke = (Stroke) current;
                    if (lastStroke != null) {
                        Point point = tracker.getPoint();
                        lastStroke.addPoint(point);
                        if (LineStyle.BS.equals(lastStroke.getLineStyle()) || LineStyle.BP.equals(lastStroke.getLineStyle()) ||
                                LineStyle.FP.equals(lastStroke.getLineStyle())) {
                            updateStrokeWidth(point, tracker);
                        }
                    }
                }
            }
        }

        // Every branch returns true except the eraser's two early exits.
        return true;

    }

    @Override
    public boolean onRelease(PointerTracker tracker) {
        // Inverse zoom passed to enforceMinLength, for example 0.25 at scale 4.
        float antiScale = 1f/drawing.scale;
        if (Tool.ERASER == drawing.getTool()) {
            // The delete action is committed only if this gesture removed something. The box
            // overlay and candidates are then cleared.
            if (eraseAction != null && eraseAction.hasAction()) {
                networkActions.performActionAndSave(eraseAction);
                eraseAction.postAction();
                eraseAction = null;
            }

            drawing.shapeMap.remove("eraser");
            clearCandidates();
        } else if (Tool.SELECTION == drawing.getTool()) {
            handleSelectionUp(tracker);
        } else {
            Polyline current = drawing.getCurrentStroke();
            Stroke currentStroke = null;
            if(current instanceof Stroke){
                currentStroke = (Stroke) current;
            }
            // The current stroke colour is cached in the application data when an activity is
            // available.
            if (handleController != null && handleController.canvasActivity != null) {
                ApplicationData data = (ApplicationData) handleController.canvasActivity.getApplicationContext();
                data.cacheItem(drawing.strokeColor);
            }

            FreeStrokeCreateActionCallback addStrokeCallback = new FreeStrokeCreateActionCallback(drawing);
            if (hitEntity != null) {
                long now = System.currentTimeMillis();
                // A long press on an entity, released within touch slop more than 1000 ms after
                // the press, selects inside the entity's note instead of adding ink; for example,
                // a still 1.2 s hold.
                if (drawing.isWithinTouchSlop(tracker) && now-strokeStartTime > 1000) {
                    if (hitEntity.getNote() != null) {
                        hitEntity.getNote().selectAt(tracker.getPoint());
                    }
                }
                else if (currentStroke != null) {
                    Point point = tracker.getPoint();
                    currentStroke.addPoint(point);
                    currentStroke.enforceMinLength(antiScale);
                    // One last width update at the release point, then the tracker is reset for
                    // the next stroke.
                    if (LineStyle.BS.equals(currentStroke.getLineStyle()) || LineStyle.BP.equals(currentStroke.getLineStyle()) ||
                            LineStyle.FP.equals(currentStroke.getLineStyle())) {
                        updateStrokeWidth(point, tracker);
                        resetWidthTracker();
                    }
                    // The entity's note is created on demand before the stroke is tested or added.
                    Page page = hitEntity.getNote();
                    if (page == null) {
                        page = hitEntity.createNote();
                    }
                    // A roughly horizontal line over note text erases that range; only when
                    // nothing is erased is the stroke attached to the entity.
                    if (!tryEraseNoteText(page, currentStroke)) {
                        addStrokeCallback.setEntity(hitEntity);
                        addStrokeCallback.setTextStroke(currentStroke);
                        networkActions.performActionAndSave(addStrokeCallback);
                    }
                }
            } else if (hitEntity == null) {
                drawing.getStorage();
                System.currentTimeMillis();
                if (currentStroke != null) {
                    Point point = tracker.getPoint();
                    currentStroke.addPoint(point);
                    currentStroke.enforceMinLength(antiScale);

                    if (LineStyle.BS.equals(currentStroke.getLineStyle()) || LineStyle.BP.equals(currentStroke.getLineStyle()) ||
                            LineStyle.FP.equals(currentStroke.getLineStyle())) {
                        updateStrokeWidth(point, tracker);
                        resetWidthTracker();
                    }
                    addStrokeCallback.setTextStroke(currentStroke);
                    networkActions.performActionAndSave(addStrokeCallback);
                }
            }
            // The preview stroke, hit entity and start time are cleared after both the entity and
            // free-canvas branches.
            drawing.setCurrentStroke(null);
            hitEntity = null;
            strokeStartTime = 0;
        }
        return false;
    }

    /**
     * Removes the eraser overlay, the preview stroke and any pending selection lines. eraseAction
     * and candidates are left as they are.
     */
    @Override
    public void reset() {
        if (eraserShape != null){
            drawing.shapeMap.remove("eraser");
            eraserShape = null;
        }
        drawing.setCurrentStroke(null);
        drawing.getPendingStrokes().clear();
    }

    @Override
    public void resetAll() {
        reset();
        handleController.clearHandles();
    }


    /**
     * Checks in order: a connector at the release point, then a selected group, and only then
     * reads the drawn path.
     */
    public boolean handleSelectionUp(PointerTracker tracker) {
        boolean shouldShowHandles = false;
        GraphicalRelationship connector = drawing.takeSelectedItem(tracker);
        GraphicalEntity selected = drawing.takeSelectedGroup(tracker);
        if (connector != null) {
            // Handles for connector
            handleController.showLineHandles(connector, tracker);
            drawing.setCurrentStroke(null);
            shouldShowHandles = true;
        }
        else if (selected != null) {
            handleController.showMultiSelectHandles(Arrays.asList(selected));
            drawing.setCurrentStroke(null);
            shouldShowHandles = true;
        }
        else {
            // A short tap under 20 units with nothing taken clears the handles.
            if (tracker.getTotalDistance() < 20f) {
                handleController.clearHandles();
            }

            Polyline current = drawing.getCurrentStroke();
            if (current != null) {
                // The release point is appended before recognition, so the whole path is judged.
                current.addPoint(tracker.getPoint());

                StrokeRecognizer strokeRecognizer = new StrokeRecognizer(current, 1.0f);
                Template result = strokeRecognizer.recognize();
                if (result != null) {
                    // Any result other than a Line with a Polyline shape is treated as a lasso
                    // outline.
                    if (Template.Kind.Line != result.kind || !(result.shape instanceof Polyline)) {
                        // Lasso: select strokes enclosed by the drawn outline
                        ArrayList<Stroke> selectedStrokes = new ArrayList<Stroke>();
                        ArrayList<Point> points = Curves.simplifyRange(current.getPoints(), 2.0f, 0, current.getPoints().size() - 1, 1.0f);
                        float[] bounds = Geometry.getSize(points);
                        // A stroke is selected only if its box area is below the product of the
                        // two values Geometry.getSize returns and its box centre is inside the
                        // simplified outline. For example, a 100 by 80 lasso (8000) passes a 50 by
                        // 50 stroke (2500).
                        float lassoArea = bounds[0] * bounds[1];
                        for (Stroke s : drawing.getStorage().getStrokes()) {
                            Point min = new Point(s.getCenter().x - (s.getWidth() / 2),
                                    s.getCenter().y - (s.getHeight() / 2));
                            Bounds strokeBounds = new Bounds(min, s.getWidth(), s.getHeight());
                            if (lassoArea > (strokeBounds.getWidth() * strokeBounds.getHeight())) {
                                Point center = strokeBounds.getCenter();
                                boolean sContains = Geometry.containsPoint(center, points);
                                if (sContains) {
                                    selectedStrokes.add(s);
                                }
                            }
                        }
                        if (selectedStrokes.size() > 0) {
                            handleController.showSelectionHandles(selectedStrokes);
                        }
                        drawing.setCurrentStroke(null);
                    } else {
                        // Two crossing lines delete the selection, a plus copies it to the junction point
                        drawing.getPendingStrokes().add(current);
                        final int strokeCount = drawing.getPendingStrokes().size();
                        if (strokeCount >= 2) {
                            final Junction junction = JunctionDetector.detect(drawing.getPendingStrokes().toArray(new Polyline[strokeCount]), 1.0f);
                            if (junction != null && Junction.Kind.CROSS == junction.kind) {
                                // A cross deletes all selected connectors, entities and labels as
                                // one saved action.
                                GraphicalUnitDeleteActionCallback deleteCallback = new GraphicalUnitDeleteActionCallback(drawing);
                                for (GraphicalRelationship connector3 : drawing.getSelectedConnectors()) {
                                    deleteCallback.removeRelationship(connector3);
                                }
                                for (GraphicalEntity entity : drawing.getSelectedEntities()) {
                                    deleteCallback.removeEntity(entity);
                                }
                                for (Stroke s : drawing.getSelectedLabels()) {
                                    deleteCallback.removeTextStroke(s);
                                }
                                if (deleteCallback.hasAction()) {
                                    networkActions.performActionAndSave(deleteCallback);
                                    deleteCallback.postAction();
                                }
                                handleController.clearHandles();
                            } else if (junction != null && Junction.Kind.PLUS == junction.kind) {
                                GraphicalUnitCreationActionCallback copyCallback = new GraphicalUnitCreationActionCallback(drawing);
                                // A plus copies the selection so its centre lands on the junction.
                                // For example, with the centre at (100,100) and the junction at
                                // (250,40), dx is 150 and dy is -60.
                                Bounds bounds = drawing.computeSelectionBounds(0f);
                                float dx = junction.point.x - bounds.getCenter().x;
                                float dy = junction.point.y - bounds.getCenter().y;
                                // Maps original entity ids to their copies. A connector is copied
                                // only when both of its ends were copied, and the copy is attached
                                // to those copies.
                                HashMap<Object, GraphicalEntity> entityMap = new HashMap<Object, GraphicalEntity>();
                                for (GraphicalEntity entity2 : drawing.getSelectedEntities()) {
                                    GraphicalEntity entityCopy = drawing.copyEntity(entity2);
                                    entityCopy.translate(dx, dy);
                                    copyCallback.addEntity(entityCopy);
                                    entityMap.put(entity2.getId(), entityCopy);
                                }
                                for (GraphicalRelationship connector1 : drawing.getSelectedConnectors()) {
                                    if (entityMap.containsKey(connector1.getStart().getId()) &&
                                            entityMap.containsKey(connector1.getEnd().getId())) {
                                        GraphicalRelationship copy = drawing.copyConnector(connector1,
                                                entityMap.get(connector1.getStart().getId()), entityMap.get(connector1.getEnd().getId()));
                                        copy.translate(dx, dy);
                                        copyCallback.addRelationship(copy);
                                    }
                                }
                                for (Stroke s : drawing.getSelectedLabels()) {
                                    Stroke strokeCopy = drawing.getStorage().addCopy(s);
                                    strokeCopy.translate(dx, dy);
                                    copyCallback.addTextStroke(strokeCopy);
                                }
                                if (copyCallback.hasAction()) {
                                    networkActions.performActionAndSave(copyCallback);
                                }
                            }
                            drawing.getPendingStrokes().clear();
                            drawing.setCurrentStroke(null);
                        }
                    }
                }
            }
        }
        return shouldShowHandles;
    }

    private void updateStrokeWidth(Point point, PointerTracker tracker) {
        widthTracker.updateWidth(point, tracker.lastDistance);
    }

    private void resetWidthTracker() {
        widthTracker.reset();
    }

    /**
     * Recognition runs on a copy of the stroke, while the angle is measured between the end points
     * of the live current stroke. Under 30 degrees counts as horizontal: from (0,0) to (100,30),
     * atan(0.3) is about 0.29 rad, below π/6 (about 0.52), so erasing is tried. A vertical line
     * gives ±π/2, and two equal end points give NaN, which fails the test. The result is whatever
     * page.eraseRange returns, and false means the caller adds the stroke as ink.
     */
    private boolean tryEraseNoteText(Page page, Stroke stroke) {
        boolean result = false;
        stroke = new Stroke(stroke);
        StrokeRecognizer strokeRecognizer = new StrokeRecognizer(stroke, 1.0f);
        Template recognized = strokeRecognizer.recognize();
        if (null != recognized && Template.Kind.Line == recognized.kind) {
            // Check the line is horizontal-ish
            Polyline line = drawing.getCurrentStroke();
            Point s = line.getPoints().get(0);
            Point e = line.getPoints().get(line.getPoints().size() - 1);
            double angle = Math.atan((e.y - s.y) / (e.x - s.x));
            if (Math.abs(angle) < Math.PI / 6) {
                result = page.eraseRange(s, e);
                System.err.println("++Trying to delete: (" + s.getX() + ", " + s.getY() + ") to (" + e.getX() + ", " + e.getY() + ")");
            }
        }
        return result;
    }


}
