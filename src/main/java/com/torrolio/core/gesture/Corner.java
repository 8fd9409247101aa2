/*
 * Mutable record of one detected corner: an index into CornerDetector's resampled points, that
 * point, and an angle the detector fills in; weight, confidence and curvature start at zero.
 */
package com.torrolio.core.gesture;

import com.torrolio.core.graphics.Point;

public class Corner {
    public int position;
    public Point point;
    public double angle;
    public float weight = 0f;
    public float confidence = 0f;
    public float curvature = 0f;

    public Corner(int position, Point point) {
        this.position = position;
        this.point = point;
    }

    public String toString() {
        return "Corner [position=" + position + ", point=" + point.toString()
                + ", angle=" + angle + "]";
    }
}
