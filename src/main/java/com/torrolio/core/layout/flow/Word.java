/*
 * Groups strokes that are treated as one word, holding a cached bounding box, a baseline y and the
 * newest stroke timestamp. The box is computed once at construction, and translate then moves the
 * strokes and shifts the cached box and baseline by the same amounts instead of rescanning. Line
 * creates words, lays them out through translate and the min/max getters, and reads the timestamp
 * to decide when a word may be erased. The stroke list is kept by reference.
 */
package com.torrolio.core.layout.flow;

import com.torrolio.core.graphics.Bounds;
import com.torrolio.core.graphics.Color;
import com.torrolio.core.graphics.Point;

import java.util.List;

public class Word {

    private float minX = Float.MAX_VALUE;
    private float minY = Float.MAX_VALUE;
    /**
     * The constructor's recomputeBounds replaces these starting values with the full float range.
     */
    private float maxX = Float.MIN_VALUE;
    private float maxY = Float.MIN_VALUE;
    /**
     * When set, getBounds rescans the strokes before building its result.
     */
    private boolean dirty = false;
    private List<Stroke> strokes;
    private float baseline = 0.0f;
    /**
     * Newest timestamp among the strokes, taken at construction.
     */
    private long timestamp = 0;
    private Color style = null;

    Word(List<Stroke> strokes, float baseline) {
        this.strokes = strokes;
        this.baseline = baseline;
        recomputeBounds();
        for (Stroke stroke : strokes) {
            timestamp = Math.max(timestamp, stroke.getTimestamp());
        }
    }

    Bounds getBounds() {
        if (dirty) {
            recomputeBounds();
        }
        // Builds the Bounds from the top-left corner and the width and height of the cached box.
        return new Bounds(new Point(minX, minY), maxX - minX, maxY - minY);
    }

    float getMinX() {
        return minX;
    }

    float getMinY() {
        return minY;
    }

    float getMaxX() {
        return maxX;
    }

    float getMaxY() {
        return maxY;
    }

    float getWidth() {
        return maxX - minX;
    }

    float getMidY() {
        return (minY + maxY)/2.0f;
    }

    /**
     * Mean stroke width; layoutWords uses twice this as the gap for overlapping words. An empty
     * stroke list gives 0/0, which is NaN.
     */
    float averageWeight() {
        float totalWeight = 0.0f;
        for (Stroke stroke : strokes) {
            totalWeight += stroke.getWidth();
        }
        return totalWeight / strokes.size();
    }

    float getBaseline() {
        return baseline;
    }

    public List<Stroke> getStrokes() {
        return this.strokes;
    }

    /**
     * Shifts the cached box and baseline along with the strokes so the getters stay correct
     * without a rescan.
     */
    void translate(float dx, float dy) {
        for(Stroke stroke : strokes) {
            stroke.translate(dx, dy);
        }
        baseline += dy;
        minX += dx;
        minY += dy;
        maxX += dx;
        maxY += dy;
    }

    long getTimestamp() {
        return timestamp;
    }

    private void extendBounds(Stroke stroke) {
        minX = Math.min(minX, stroke.getMinX());
        minY = Math.min(minY, stroke.getMinY());
        maxX = Math.max(maxX, stroke.getMaxX());
        maxY = Math.max(maxY, stroke.getMaxY());
    }

    /**
     * With no strokes the box stays inverted, with min at Float.MAX_VALUE and max at
     * -Float.MAX_VALUE, so getWidth is hugely negative.
     */
    private void recomputeBounds() {
        minX = Float.MAX_VALUE;
        minY = Float.MAX_VALUE;
        maxX = -Float.MAX_VALUE;
        maxY = -Float.MAX_VALUE;
        for (Stroke stroke : strokes) {
            extendBounds(stroke);
        }
        dirty = false;
    }

}
