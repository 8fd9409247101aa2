/*
 * Holds a named, indexed gesture as a list of strokes, together with a 32-point normalized
 * resampling that the matchers use and that is built on demand. The closed, ordered, directional
 * and reversible flags travel with the template, and ordered also decides how resampling runs.
 * addStroke and clearStrokes discard the cache by assigning a new empty list, while resampleFresh
 * empties the current list in place before rebuilding.
 */
package com.torrolio.core.gesture;

import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.Shape;

import java.util.ArrayList;

public class Template {

    private String name = null;
    /**
     * Stays -1 unless set by the full constructor; Recognizer treats index 0 as the override and
     * TemplateStore uses the index in the file name.
     */
    private int index = -1;

    private ArrayList<Shape> strokes = new ArrayList<Shape>();
    private ArrayList<Point> points = new ArrayList<Point>();

    private int cornerCount = -1;
    private boolean closed = false;
    private boolean ordered = false;
    private boolean directional = false;
    private boolean reversible = false;
    /**
     * An empty list means the cache has not been built.
     */
    private ArrayList<Point> resampled = new ArrayList<Point>();

    /**
     * Strokes and points pass through Shape.copyAll and Point.clonePoints, but resampled is
     * assigned by reference, so both templates share one list object until either replaces it.
     */
    public Template(Template source) {
        this.strokes = Shape.copyAll(source.strokes);
        this.points = Point.clonePoints(source.points, 0);
        this.name = source.name;
        this.index = source.index;
        this.cornerCount = source.cornerCount;
        this.closed = source.closed;
        this.ordered = source.ordered;
        this.directional = source.directional;
        this.reversible = source.reversible;
        this.resampled = source.resampled;
    }

    public Template(String name) {
        this.name = name;
    }

    /**
     * A null strokes argument keeps the empty default list. The cache is built here with the
     * ordered argument.
     */
    public Template(String name, int index, ArrayList<Shape> strokes,
                    int cornerCount, boolean closed, boolean ordered,
                    boolean directional, boolean reversible) {
        this.name = name;
        this.index = index;
        if (strokes != null) {
            this.strokes = strokes;
        }
        this.cornerCount = cornerCount;
        this.closed = closed;
        this.ordered = ordered;
        this.directional = directional;
        this.reversible = reversible;
        // Builds the cache at once, using whichever strokes list was kept.
        this.resampled = Shape.resampleNormalized(this.strokes, 32, ordered);
    }

    public boolean isClosed() {
        return this.closed;
    }

    /**
     * Does not rebuild the cache, so resampled points keep the old ordering until
     * resampleFresh(true) or a stroke change.
     */
    public void setOrdered(boolean ordered) {
        this.ordered = ordered;
    }

    public boolean isOrdered() {
        return this.ordered;
    }

    /**
     * Passing false simply returns the cache, building it if empty; passing true clears the list
     * in place, which any template sharing it also sees.
     */
    public ArrayList<Point> resampleFresh(boolean resample) {
        if (resample) {
            resampled.clear();
        }
        return getResampled();
    }

    public boolean isDirectional() {
        return this.directional;
    }

    public boolean isReversible() {
        return this.reversible;
    }

    public void addStroke(Shape stroke) {
        strokes.add(stroke);
        // A new list rather than clear() leaves a list shared with a copy untouched.
        resampled = new ArrayList<Point>();
    }

    public void clearStrokes() {
        strokes.clear();
        resampled = new ArrayList<Point>();
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Returns the live list, so callers such as Recognizer.removeShortStrokes edit the template
     * directly.
     */
    public ArrayList<Shape> getStrokes() {
        return strokes;
    }

    public int getStrokeCount() {
        return strokes.size();
    }

    /**
     * If resampling yields no points, the cache stays empty and is recomputed on every call.
     */
    public ArrayList<Point> getResampled() {
        if (resampled.isEmpty()) {
            resampled = Shape.resampleNormalized(strokes, 32, ordered);
        }
        return resampled;
    }

    /**
     * A null argument empties the current list instead of replacing it.
     */
    public void setPoints(ArrayList<Point> val) {
        if (val != null) {
            points = val;
        } else {
            points.clear();
        }
    }

    public ArrayList<Point> getPoints() {
        return points;
    }

    public int getCornerCount() {
        return cornerCount;
    }

}
