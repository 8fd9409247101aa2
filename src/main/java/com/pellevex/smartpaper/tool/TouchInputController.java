/*
 * Routes Android touch events to drawing behaviour. Two-or-more-pointer events go to a
 * PinchGestureHandler. Single-pointer down, move and up events are turned into a PointerTracker in
 * world coordinates. Each tracker is offered first to the HandleController, and the current
 * HandleListener mode gets it only when no handle takes it. One NetworkActionManager is shared
 * with the handle controller and the modes, and it also receives pointer tracking: the point on
 * down, on moves beyond the tracking threshold, and a null point on up or cancel. Modes are built
 * in initModes, keyed by InputMode, and switching mode or tool resets the gesture in progress
 * first.
 */
package com.pellevex.smartpaper.tool;

import android.view.MotionEvent;

import com.pellevex.smartpaper.action.ShapeCreationActionCallback;
import com.pellevex.smartpaper.activity.DrawingCanvas;
import com.pellevex.smartpaper.activity.WhiteboardCanvasActivity;
import com.torrolio.core.action.ActionHistory;
import com.torrolio.core.gesture.Recognizer;
import com.torrolio.core.graphics.LineStyle;
import com.torrolio.core.graphics.Palette;
import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.DrawingBoard.InputMode;
import com.torrolio.core.graphics.DrawingBoard.PageLimit;
import com.torrolio.core.graphics.DrawingBoard.Tool;
import com.torrolio.core.graphics.shape.Polyline;
import com.torrolio.core.network.NetworkActionManager;

import java.io.File;
import java.util.HashMap;

public class TouchInputController {

    private DrawingCanvas drawing;
    private WhiteboardCanvasActivity activity;
    /**
     * One listener per InputMode, filled by initModes; setMode ignores any mode with no entry
     * here.
     */
    private HashMap<InputMode, HandleListener> modes = new HashMap<InputMode, HandleListener>();
    /**
     * Set to the writing mode by initModes; the down, move, up and cancel paths call it without a
     * null check, so it must be set before events arrive.
     */
    private HandleListener currentMode;
    private PinchGestureHandler multiTouchHandler;
    private NetworkActionManager networkActions;
    /**
     * Tracker for the single-pointer gesture in progress; up and cancel set it to null, and a move
     * with no tracker creates one.
     */
    private PointerTracker currentPointer;
    private HandleController handleController;


    /**
     * initModes runs last because it uses handleController (page handles) and networkActions, both
     * created just above.
     */
    public TouchInputController(DrawingCanvas drawing, WhiteboardCanvasActivity activity){
        this.drawing = drawing;
        this.activity = activity;
        networkActions = new NetworkActionManager();
        handleController = new HandleController(drawing, networkActions, activity);
        // After an undo or redo the shown handles are cleared, so none stay attached to items the
        // history step changed; performing a new action leaves them alone.
        networkActions.setPostActionListener(new ActionHistory.ActionListener() {
            @Override
            public void onUndone() {
                handleController.clearHandles();
            }

            @Override
            public void onRedone() {
                handleController.clearHandles();
            }

            @Override
            public void onPerformed() {

            }
        });
        initModes();
    }

    public void setNetworkClient(NetworkActionManager.NetworkClient client)
    {
        networkActions.setClient(client);
    }

    /**
     * Calling this again rebuilds the pinch handler, replaces every map entry and sets currentMode
     * back to a new writing mode.
     */
    public void initModes(){
        // Create multi-touch handler
        multiTouchHandler = new PinchGestureHandler(drawing);
        // Notebook pages get bounds between -512 and 2048 and show page handles. Other limits get
        // the same figures times 1000, for example -1,024,000 to 2,048,000.
        if (drawing.pageLimit == PageLimit.NOTEBOOK) {
            multiTouchHandler.setBounds(-512f, -512f, 2048f, 2048f,
                    drawing.viewWidth, drawing.viewHeight);
            handleController.showPageHandles();
        }
        else {
            multiTouchHandler.setBounds(-1024f*1000, -1024f*1000, 2048f*1000, 2048f*1000,
                    drawing.viewWidth, drawing.viewHeight);
        }
        // A multi-pinch gesture leaves the canvas through the activity.
        multiTouchHandler.setMultiPinchListener(new PinchGestureHandler.MultiPinchListener() {
            @Override
            public void onMultiPinch() {
                activity.exitCanvas();
            }
        });
        multiTouchHandler.gestureEndListener = new PinchGestureHandler.GestureEndListener() {
            @Override
            public void onGestureEnd() {
            }
        };

        WritingMode writingMode = new WritingMode(drawing, networkActions, handleController);
        modes.put(InputMode.WRITING, writingMode);

        // EDIT Mode
        HandleListener editMode = new HandleListener() {
            @Override
            public boolean onPress(PointerTracker tracker) {
                Polyline current = new Polyline();
                current.setLineStyle(LineStyle.INK);
                current.setStrokeWidth(drawing.strokeWidth);
                current.setStroke(Palette.BLUE);
                current.addPoint(tracker.getPoint());
                drawing.setCurrentStroke(current);
                return false;
            }

            @Override
            public boolean onMove(PointerTracker tracker) {
                Polyline current = drawing.getCurrentStroke();
                if (current != null) {
                    // Points inside the segment threshold of the previous one are dropped, which
                    // keeps the preview sparse.
                    if (!tracker.isWithinSegmentThreshold()) {
                        current.addPoint(tracker.getPoint());
                    }
                }
                return false;
            }

            @Override
            public boolean onRelease(PointerTracker tracker) {
                Polyline current = drawing.getCurrentStroke();
                if (current != null) {
                    // The release point is always appended, so the shape ends where the finger
                    // lifted even after a short final move.
                    current.addPoint(tracker.getPoint());
                    current.setStroke(drawing.strokeColor);
                    ShapeCreationActionCallback shapeCreationActionCallback = new ShapeCreationActionCallback();
                    shapeCreationActionCallback.setDrawingData(drawing);
                    shapeCreationActionCallback.setShape(current);
                    // The callback is pushed onto the action stack and then performed, so it can
                    // be undone like other actions.
                    networkActions.addActionToStack(shapeCreationActionCallback);
                    networkActions.performAction(shapeCreationActionCallback);
                    drawing.setCurrentStroke(null);
                }
                return false;
            }

            @Override
            public void reset() {
                drawing.setCurrentStroke(null);
            }

            @Override
            public void resetAll() {
                reset();
                handleController.clearHandles();
            }
        };
        modes.put(InputMode.EDIT, editMode);

        File folder = activity.getFilesDir();
        File rootLocation = new File(folder, ".gestures");
        new Recognizer("robin", rootLocation);

        HandleListener smartMode = new DrawingToolHandler(drawing, networkActions, handleController);
        modes.put(InputMode.SMART, smartMode);
        // Writing is the starting mode after construction.
        currentMode = writingMode;

        // View mode
        HandleListener viewMode = new HandleListener() {
            float lastX = 0;
            float lastY = 0;
            int pointerIndex = 0;
            boolean active = false;
            @Override
            public boolean onPress(PointerTracker tracker) {
                Point screen = drawing.worldToScreen(tracker.getPoint().x, tracker.getPoint().y);
                lastX = tracker.getPoint().x;
                lastY = tracker.getPoint().y;
                // The press position is kept in screen coordinates because onMove compares screen
                // positions.
                lastX = screen.x;
                lastY = screen.y;
                pointerIndex = tracker.index;
                active = true;
                return false;
            }

            @Override
            public boolean onMove(PointerTracker tracker) {
                // A move from a different pointer id stops panning until the next press.
                if (tracker.index != pointerIndex){
                    active = false;
                }
                else if (active) {
                    Point screen = drawing.worldToScreen(tracker.getPoint().x, tracker.getPoint().y);
                    // The screen-pixel delta is divided by scale times scaleFactor to give an
                    // offset change. For example, at scale 2 and scaleFactor 1, a 10 px drag moves
                    // offsetX by 5.
                    float dx = (screen.x - lastX)/(drawing.scale * DrawingCanvas.scaleFactor);
                    float dy = (screen.y - lastY)/(drawing.scale * DrawingCanvas.scaleFactor);
                    drawing.offsetX += dx;
                    drawing.offsetY += dy;

                    lastX = screen.x;
                    lastY = screen.y;
                }
                return false;
            }

            @Override
            public boolean onRelease(PointerTracker tracker) {
                active = false;
                return false;
            }

            @Override
            public void reset() {
            }

            @Override
            public void resetAll() {

            }
        };
        modes.put(InputMode.VIEW, viewMode);
    }

    /**
     * The reset runs while the old mode is still current, so the mode being left clears its own
     * stroke, overlay and handles.
     */
    public void setMode(InputMode mode) {
        if (modes.containsKey(mode)) {
            resetInteraction();
            currentMode = modes.get(mode);
        }
    }

    /**
     * The tool changes first, then the interaction is reset, so a stroke begun with the previous
     * tool is dropped instead of finished.
     */
    public void setTool(Tool tool) {
        drawing.setTool(tool);
        resetInteraction();
    }

    public HandleController getHandleController() {
        return handleController;
    }

    public NetworkActionManager getNetworkActions(){
        return networkActions;
    }

    public boolean onPointerDown(MotionEvent event) {
        // Down events with two or more pointers go to the pinch handler. With one pointer, a
        // single-pointer stroke starts from pointer 0.
        if (event.getPointerCount() > 1) {
            multiTouchHandler.onTwoFingerDown(event);
        }
        else {
            Point point = drawing.screenToWorld(event.getX(), event.getY());
            // The tracker is given the inverse zoom scale, for example 0.5 at scale 2.
            currentPointer = new PointerTracker(point, 1f/drawing.scale);
            currentPointer.index = event.getPointerId(0);
            currentPointer.downTime = System.currentTimeMillis();
            // A press that hits a handle never reaches the mode, but the tracking update below is
            // sent either way.
            if (!handleController.handleTouch(currentPointer)) {
                currentMode.onPress(currentPointer);
            }
            networkActions.performTracking(drawing.getName(), currentPointer.getPoint(), drawing.getSelectedInfo());
        }
        return true;
    }

    public boolean onPointerMove(MotionEvent event) {
        if (event.getPointerCount() > 1) {
            multiTouchHandler.onPointerMove(event);
        } else {
            Point point = drawing.screenToWorld(event.getX(), event.getY());
            // A move with no tracker from an earlier down (for example after cancelStroke) creates
            // one here. The mode then gets onMove without a preceding onPress.
            if (currentPointer != null) {
                currentPointer.update(point);
                currentPointer.index = event.getPointerId(0);
            }
            else {
                currentPointer = new PointerTracker(point, 1f/drawing.scale);
                currentPointer.index = event.getPointerId(0);
            }
            if (!handleController.handleDrag(currentPointer)) {
                currentMode.onMove(currentPointer);
            }
            // Tracking goes out only after the pointer leaves the tracking threshold, so small
            // jitters are not broadcast.
            if (!currentPointer.isWithinTrackingThreshold()) {
                networkActions.performTracking(drawing.getName(), currentPointer.getPoint(), drawing.getSelectedInfo());
            }
        }
        return false;
    }

    public boolean onPointerUp(MotionEvent event) {
        // When the pinch handler takes the up event, the handles still see a release but the mode
        // is only reset, so no stroke from this gesture is committed.
        if (multiTouchHandler.onPointerUp(event)) {
            if (currentPointer != null) {
                Point point = drawing.screenToWorld(event.getX(), event.getY());
                currentPointer.update(point);
                currentPointer.index = event.getPointerId(0);
                handleController.handleRelease(currentPointer);
            }
            currentMode.reset();
        }
        else {
            Point point = drawing.screenToWorld(event.getX(), event.getY());
            if (currentPointer != null) {
                currentPointer.update(point);
                currentPointer.index = event.getPointerId(0);
            }
            else {
                // An up event with no earlier down or move builds a tracker with the one-argument
                // constructor before the release is handled.
                currentPointer = new PointerTracker(point);
                currentPointer.index = event.getPointerId(0);
            }
            // The release time is stamped on the tracker before handles or the mode read it.
            currentPointer.moveTime = System.currentTimeMillis();
            if (!handleController.handleRelease(currentPointer)) {
                currentMode.onRelease(currentPointer);
            }
        }
        // Every up ends remote tracking with a null point and drops the tracker, so the next down
        // starts a fresh gesture.
        networkActions.performTracking(drawing.getName(), null, drawing.getSelectedInfo());
        currentPointer = null;
        return false;
    }

    /**
     * Only the current mode's in-progress state is dropped here; handles stay, unlike in
     * resetInteraction.
     */
    public void cancelStroke() {
        currentMode.reset();
        networkActions.performTracking(drawing.getName(), null, drawing.getSelectedInfo());
        currentPointer = null;
    }

    public void resetInteraction() {
        cancelStroke();
        currentMode.resetAll();
    }
}
