package com.torrolio.core.graphics;

/**
 * Pairs a shape with a point.
 */
public class ShapeAnchor {
    // The owner shape.
    private GraphicalEntity shape = null;

    public GraphicalEntity getShape() {
        return this.shape;
    }

    // The anchored point.
    private Point point = null;

    public Point getPoint() {
        return this.point;
    }

    /*
     * Simple constructor.
     */
    ShapeAnchor(GraphicalEntity shape, Point point) {
        // The pair is set only here, and there are no setters.
        this.shape = shape;
        this.point = point;
    }
}
