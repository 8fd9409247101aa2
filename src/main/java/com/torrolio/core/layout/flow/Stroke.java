/*
 * A freehand point shape with a string id (default "0"), an optional tag that holds the id of its
 * drawing entity, and a creation timestamp. The copy constructor carries over the points through
 * the superclass, the line style, color, width and the attributes reference. It also resets the
 * timestamp and leaves id and tag at their defaults. Line and Word read the timestamp to judge a
 * word's age and use getLength for line totals.
 */
package com.torrolio.core.layout.flow;

import com.torrolio.core.graphics.LineStyle;
import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.PointShape;
import com.torrolio.core.graphics.geometry.Geometry;

import java.util.List;

/**
 * A freehand stroke with an id and an optional tag.
 */
public class Stroke extends PointShape {

    /**
     * Creation time in milliseconds; Word keeps the newest across its strokes and
     * Line.removeWordsBetween compares that age against a timeout.
     */
    long timestamp = 0;
    private String id = "0";
    private String tag = null;
    private Object attributes = null;

    public Stroke(List<Point> points) {
        super(points);
        timestamp = System.currentTimeMillis();
    }

    /**
     * Id and tag are not copied; Layer.addCopy gives each copy a new id.
     */
    public Stroke(Stroke template) {
        super(template);
        attributes = template.attributes;
        setLineStyle(template.getLineStyle());
        setStroke(template.getStroke());
        setStrokeWidth(template.getStrokeWidth());
        timestamp = System.currentTimeMillis();
        updateBounds();
    }

    public Stroke() {
        timestamp = System.currentTimeMillis();
    }

    public void enforceMinLength(float r) {
        float r2 = 0.5f * r;
        List<Point> points = getPoints();
        int size = points.size();
        // With more than two points only the bounds are refreshed; zero or one point changes
        // nothing.
        if (size > 2) {
            updateBounds();
        } else if (size == 2) {
            Point p0 = points.get(0);
            Point p1 = points.get(1);
            float dist = Geometry.distance(p0, p1);
            // CP-style strokes shorter than a quarter of their width are spread diagonally about
            // p0: width 8 gives 2, so p0 at (10,10) becomes (8,8) and p1 (12,12). p1 is set first
            // because it reads p0's original coordinates.
            if (LineStyle.CP.equals(getLineStyle())) {
                float dx = strokeWidth / 4.0f;
                if (dist < dx) {
                    p1.setX(p0.x + dx);
                    p1.setY(p0.y + dx);
                    p0.setX(p0.x - dx);
                    p0.setY(p0.y - dx);
                }
            } else {
                // Other styles whose two points are closer than 0.1 get p1 moved 0.1 diagonally
                // from p0, with p0's width.
                if (dist < 0.1f) {
                    p1.setX(p0.x + 0.1f);
                    p1.setY(p0.y + 0.1f);
                    p1.width = p0.width;
                }
            }
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    long getTimestamp() {
        return timestamp;
    }

    public float getLength() {
        return Geometry.getPathLength(getPoints());
    }

}
