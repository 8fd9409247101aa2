/*
 * Converts MotionEvents into zoom and pan on a DrawingCanvas. A gesture starts in onTwoFingerDown,
 * or in the first two-pointer onPointerMove if no start was recorded. The start stores the
 * midpoint, the span, the canvas scale and the world point under the midpoint. Each later
 * two-pointer move derives a clamped scale from the span ratio, computes an offset that keeps that
 * world point under the current midpoint, and clamps the offset to the setBounds box. With three
 * or more pointers, onPointerMove instead watches the pointers contract and fires
 * MultiPinchListener, and onPointerUp ends either mode so the next gesture starts fresh.
 */
package com.pellevex.smartpaper.tool;

import android.util.Log;
import android.view.MotionEvent;

import com.pellevex.smartpaper.activity.DrawingCanvas;
import com.torrolio.core.graphics.Point;
import com.torrolio.stroke.Geometry;

import java.util.ArrayList;

/**
 * Turns two-finger input into canvas zoom and pan, and three or more fingers into a multi-pinch
 * signal. The zoom and pan results are written straight into the canvas's offsetX, offsetY and
 * scale.
 */
public class PinchGestureHandler {
    /**
     * Absolute limits on canvas.scale, applied after the span ratio is multiplied by baseScale, so
     * a pinch that starts at scale 5.0 can grow by at most a factor of 1.2.
     */
    private static final float MIN_SCALE = 0.25f;
    private static final float MAX_SCALE = 6.0f;

    // -----------------------------------------------------------------------
    // State variables
    // -----------------------------------------------------------------------
    private float offsetX = 0.0f;
    private float offsetY = 0.0f;
    private int pointerId = MotionEvent.INVALID_POINTER_ID;
    private float pinchThreshold = 10.0f;
    private boolean pinching = false;
    private boolean scrollLocked = false;
    /**
     * Canvas scale captured at gesture start; each move multiplies it by the span ratio, so the
     * scale is measured from the start and not accumulated per event.
     */
    private float baseScale = 1.0f;
    private float startOffsetX = 0.0f;
    private float startOffsetY = 0.0f;
    /**
     * Pointer distance at gesture start, used as the divisor of the span ratio.
     */
    private float startSpan = 0.0f;
    private Point startMidPoint;
    /**
     * World point under the starting midpoint, taken with the canvas transform in force before any
     * zoom; the offset formula holds it fixed while the fingers move and the scale changes.
     */
    private Point anchorPoint;
    /**
     * Until setBounds runs, left and top are large positive and right and bottom large negative,
     * which puts the pan clamps far outside ordinary offsets: minOffsetX becomes viewWidth/scale
     * minus more than 1,065,525, and maxOffsetX becomes more than 1,065,525.
     */
    private float boundLeft = 1065525.0f;
    private float boundTop = 1065525.0f;
    private float boundRight = -1065525.0f;
    private float boundBottom = -1065525.0f;
    private Point midPoint;
    private Point currentFirstTouch;
    private Point currentSecondTouch;
    /**
     * Set once three or more pointers move; while it is set, two-pointer moves are consumed
     * without zooming, and only onPointerUp clears it.
     */
    private boolean multiTouch = false;
    /**
     * Baseline pointer positions for the multi-pinch test; null means the next three-pointer move
     * records a new baseline.
     */
    private ArrayList<Point> touchPoints;

    /**
     * Start positions of pointers 0 and 1; both non-null means a pinch start has been recorded.
     */
    private Point firstTouch;
    private Point secondTouch;

    private int firstPointerIndex = -1;
    private int secondPointerIndex = -1;


    private MultiPinchListener multiPinchListener;

    private DrawingCanvas canvas;


    public PinchGestureHandler(DrawingCanvas canvas) {
        this.canvas = canvas;
    }


    public void setMultiPinchListener(MultiPinchListener listener) {
        multiPinchListener = listener;
    }

    /**
     * Parameters arrive as right, bottom, left, top. In onPointerMove, left and top set the lowest
     * allowed offsets, and right and bottom set the highest.
     */
    public void setBounds(float right, float bottom, float left, float top, float offsetX, float offsetY) {
        boundRight = right;
        boundBottom = bottom;
        boundLeft = left;
        boundTop = top;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /**
     * Pointer indices 0 and 1 are used whichever pointer triggered the call. Returns false and
     * records nothing when fewer than two pointers are down; a later two-pointer move can still
     * start the pinch through onPointerMove.
     */
    public boolean onTwoFingerDown(final MotionEvent activeEvent) {
        if (activeEvent.getPointerCount() > 1) {
            // ── Establish both touch points from pointer indices 0 and 1 ──
            firstTouch = new Point(activeEvent.getX(0), activeEvent.getY(0));
            secondTouch = new Point(activeEvent.getX(1), activeEvent.getY(1));

            startMidPoint = Geometry.midpoint(firstTouch, secondTouch);
            // Converted before the scale changes, so the anchor reflects the view the user started
            // pinching.
            anchorPoint = this.canvas.screenToWorld(startMidPoint.x, startMidPoint.y);
            startSpan = Geometry.distance(firstTouch, secondTouch);
            startOffsetX = this.canvas.offsetX;
            startOffsetY = this.canvas.offsetY;
            baseScale = this.canvas.scale;
            pinching = true;
            // Marks the canvas as changing for the gesture's duration; every path through
            // onPointerUp clears it.
            this.canvas.modified = true;
            return true;
        }
        firstPointerIndex = -1;
        secondPointerIndex = -1;
        return false;
    }

    /**
     * A pinch takes precedence over multi-touch, and only a pinch notifies gestureEndListener.
     * Every path clears the canvas's modified flag.
     */
    public boolean onPointerUp(final MotionEvent event) {
        if (pinching) {
            // Nulling firstTouch and secondTouch makes the next two-pointer move record a new
            // start instead of scaling against this gesture's span.
            touchPoints = null;
            firstTouch = null;
            secondTouch = null;
            firstPointerIndex = -1;
            secondPointerIndex = -1;
            this.pointerId = MotionEvent.INVALID_POINTER_ID;
            pinching = false;
            if (gestureEndListener != null) {
                gestureEndListener.onGestureEnd();
            }
            this.canvas.modified = false;
            return true;
        } else if (multiTouch) {
            // This is the only place multiTouch is cleared, so two-finger zooming resumes only
            // after a pointer lifts.
            multiTouch = false;
            touchPoints = null;
            this.canvas.modified = false;
            return true;
        }
        this.canvas.modified = false;
        return false;
    }


    /**
     * Returns false only for a single pointer, so single-finger moves can go on to other handling;
     * every multi-pointer move is consumed.
     */
    public boolean onPointerMove(final MotionEvent event) {
        int pointerCount = event.getPointerCount();
        if (pointerCount > 1) {
            if (pointerCount > 2) {
                multiTouch = true;
                // The baseline is taken on the first three-pointer move, so that move compares the
                // positions with themselves and cannot trigger.
                if (touchPoints == null) {
                    touchPoints = new ArrayList();
                    for (int iL = 0; iL < pointerCount; iL ++) {
                        touchPoints.add(new Point(event.getX(iL), event.getY(iL)));
                    }
                }
                float prevPathLength = Geometry.pathLength(touchPoints);
                ArrayList currentPoints = new ArrayList();
                for (int iM = 0; iM < pointerCount; iM ++) {
                    currentPoints.add(new Point(event.getX(iM), event.getY(iM)));
                }
                float currPathLength = Geometry.pathLength(currentPoints);
                // Fires when the path through the pointers shrinks below 60% of the baseline: a
                // baseline of 500 px fires at 299 px but not at 300. Clearing touchPoints makes
                // the next move take a fresh baseline, so firing again needs another 40%
                // contraction.
                if (currPathLength < prevPathLength * .6f) {
                    Log.e("pinch", "multi-pinch now ");
                    touchPoints = null;
                    if (multiPinchListener != null) {
                        multiPinchListener.onMultiPinch();
                    }
                }
                return true;
            } else if (!multiTouch) {

                // Without a recorded start, this move records one instead of zooming, so the first
                // visible change comes on the next event.
                if (firstTouch != null && secondTouch != null) {

                    // ── Get current positions for both pointers ────────
                    currentFirstTouch = new Point(
                            event.getX(0),
                            event.getY(0));

                    currentSecondTouch = new Point(
                            event.getX(1),
                            event.getY(1));

                    // ── Calculate scale ────────────────────────────────
                    float currentSpan = Geometry.distance(
                            currentFirstTouch,
                            currentSecondTouch);

                    // For example, a start span of 200 px, a current span of 300 px and a
                    // baseScale of 1.5 give 2.25, which is inside the clamp range.
                    float scale = (currentSpan / startSpan) * baseScale;

                    if (scale > MAX_SCALE) {
                        scale = MAX_SCALE;
                    }
                    if (scale < MIN_SCALE) {
                        scale = MIN_SCALE;
                    }

                    // ── Calculate current midpoint ─────────────────────
                    midPoint = Geometry.midpoint(
                            currentFirstTouch,
                            currentSecondTouch);

                    // The startMidPoint terms cancel, so this equals midPoint.x / (scaleFactor *
                    // scale) - anchorPoint.x. With scaleFactor * scale = 2, a midpoint at 400 and
                    // an anchor at 150 give an offset of 50; moving the fingers 20 px right raises
                    // it to 60.
                    float newOffsetX = startMidPoint.x
                            / (DrawingCanvas.scaleFactor
                            * scale)
                            - anchorPoint.x
                            + (midPoint.x - startMidPoint.x)
                            / (DrawingCanvas.scaleFactor
                            * scale);

                    float newOffsetY = startMidPoint.y
                            / (DrawingCanvas.scaleFactor
                            * scale)
                            - anchorPoint.y
                            + (midPoint.y - startMidPoint.y)
                            / (DrawingCanvas.scaleFactor
                            * scale);

                    // A 20 px screen margin converted to world units: 10 at scale 2, and 80 at the
                    // 0.25 minimum.
                    float screenPadding = 20.0f / scale;
                    // For example, viewWidth 1000, scale 2 and boundLeft 300 give 500 - 310 = 190,
                    // so smaller offsets are raised to 190.
                    float minOffsetX = canvas.viewWidth / scale
                            - (boundLeft + screenPadding);

                    if (newOffsetX < minOffsetX) {
                        newOffsetX = minOffsetX;
                    }

                    float minOffsetY = canvas.viewHeight / scale
                            - (boundTop + screenPadding);

                    if (newOffsetY < minOffsetY) {
                        newOffsetY = minOffsetY;
                    }

                    // With boundRight 50 and scale 2, the highest offset is -(50 - 10) = -40. When
                    // the low limit exceeds the high one, the high clamp runs last and wins.
                    float maxOffsetX = -(boundRight - screenPadding);

                    if (newOffsetX > maxOffsetX) {
                        newOffsetX = maxOffsetX;
                    }

                    float maxOffsetY = -(boundBottom - screenPadding);

                    if (newOffsetY > maxOffsetY) {
                        newOffsetY = maxOffsetY;
                    }

                    // Results are written only after all clamps. The start values are left
                    // untouched, so each move recomputes from the gesture start.
                    this.canvas.offsetX = newOffsetX;
                    this.canvas.offsetY = newOffsetY;
                    this.canvas.scale = scale;
                }
                else {
                    // Same start recording as onTwoFingerDown.
                    firstTouch = new Point(
                            event.getX(0),
                            event.getY(0));
                    secondTouch = new Point(
                            event.getX(1),
                            event.getY(1));

                    startMidPoint = Geometry.midpoint(firstTouch, secondTouch);
                    startSpan = Geometry.distance(firstTouch, secondTouch);
                    anchorPoint = this.canvas.screenToWorld(startMidPoint.x, startMidPoint.y);
                    baseScale = this.canvas.scale;
                    startOffsetX = this.canvas.offsetX;
                    startOffsetY = this.canvas.offsetY;
                    pinching = true;
                    this.canvas.modified = true;
                }
                return true;
            }
            // Reached with two pointers while multiTouch is set: the move is consumed but changes
            // nothing.
            return true;
        }
        return false;
    }


    /**
     * Notified only when a pinch ends in onPointerUp, not when a multi-touch sequence ends.
     */
    public GestureEndListener gestureEndListener;


    /**
     * Notified each time the contraction test in onPointerMove passes, which can happen several
     * times in one gesture.
     */
    public interface MultiPinchListener {
        void onMultiPinch();
    }

    public interface GestureEndListener {
        void onGestureEnd();
    }

}
