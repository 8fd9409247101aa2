/*
 * Hit tests between axis-aligned Bounds and shapes, polylines, other bounds or a scaled viewport.
 * pathIntersects breaks a polyline into segments, subdividing a Curve first. It passes each
 * segment to clipLine, a Cohen-Sutherland clipper built on outcode, and stops at the first segment
 * that reaches the box. shapeIntersects combines ShapeGeometry edge tests with center-containment
 * checks for when one side holds the other entirely.
 */
package com.torrolio.core.graphics.geometry;

import com.torrolio.core.graphics.Bounds;
import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.shape.Curve;
import com.torrolio.core.graphics.shape.Polyline;
import com.torrolio.core.graphics.shape.Shape;

import java.util.List;

public class IntersectionUtil {

    public static boolean anyPointInside(Bounds b, List<Point> points){
        for (Point pt : points) {
            // Strict comparisons: a point lying exactly on an edge does not count as inside.
            if ((pt.x > b.getMinX() && pt.x < b.getMaxX()) && (pt.y >
                    b.getMinY() && pt.y < b.getMaxY())) {
                return true;
            }
        }
        return false;
    }

    public static boolean shapeIntersects(Bounds a, Shape s){
        // Each box edge is tested against the shape; a.contains(s.getCenter()) covers a shape
        // lying wholly inside the box, where no edge crosses it.
        return  ShapeGeometry.intersectsSegment(s, a.getTopLeft(), a.getTopRight()) ||
                ShapeGeometry.intersectsSegment(s, a.getTopRight(), a.getBottomRight()) ||
                ShapeGeometry.intersectsSegment(s, a.getBottomLeft(), a.getBottomRight()) ||
                ShapeGeometry.intersectsSegment(s, a.getTopLeft(), a.getBottomLeft()) ||
                a.contains(s.getCenter()) ||
                s.contains(a.getCenter()); // a is completely inside s
    }

    public static boolean overlaps(Bounds a, Bounds b){
        // Non-strict rejection means boxes that only touch along an edge still count as
        // overlapping.
        if (a.getMinX() > b.getMaxX()) return false;
        if (a.getMaxX()  < b.getMinX()) return false;
        if (a.getMinY()  > b.getMaxY()) return false;
        if (a.getMaxY() < b.getMinY()) return false;
        return true;
    }

    public static boolean rectIntersectsShape(float px, float py, float scale, float screenWidth, float screenHeight, Shape s){
        float sx = s.getCenter().x - s.getWidth() / 2;
        float sy = s.getCenter().y - s.getHeight() / 2;
        float sx2 = s.getCenter().x + s.getWidth() / 2;
        float sy2 = s.getCenter().y + s.getHeight() / 2;
        // The visible world span runs from -px to -px + screenWidth/scale, and likewise for y;
        // e.g. px -100, scale 2 and width 800 give x 100 to 500, which the shape's box must reach.
        return !(-px > sx2 || - px + screenWidth/scale < sx || -py > sy2
                || -py + screenHeight/scale < sy);
    }

    public static boolean pathIntersects(Bounds a, Polyline path){
        List<Point> vertices = null;
        if(path instanceof Curve){
            vertices = Curve.subdivide(path.getPoints());
        }  else {
            vertices = path.getPoints();
        }
        boolean intersects = false;
        int size = vertices.size();
        // With fewer than two vertices there is no segment, so the result is false.
        for (int i = 0; i < size - 1; i++) {
            intersects = clipLine(vertices.get(i).x,
                                  vertices.get(i).y,
                                  vertices.get(i + 1).x,
                                  vertices.get(i + 1).y, a);
            if(intersects) {
                return true;
            }
        }
        return false;
    }

    // Cohen-Sutherland Clipping codes
    static int outcode(double x, double y, Bounds r) {
        // Bits: 1 left of minX, 2 right of maxX, 4 below minY, 8 above maxY; 0 means inside or on
        // an edge.
        int output = 0;

        if (x < r.getMinX()) {
            output |= 1;
        } else if (x > r.getMaxX()) {
            output |= 2;
        }
        if (y < r.getMinY()) {
            output |= 4;
        } else if (y > r.getMaxY()) {
            output |= 8;
        }
        return output;
    }

    private static boolean clipLine(float x0, float y0, float x1, float y1, Bounds r) {
        int a, b, c, temp;
        float x, y;

        float xmin = r.getMinX();
        float ymin = r.getMinY();
        float xmax = r.getMaxX();
        float ymax = r.getMaxY();

        a = outcode(x0, y0, r);
        b = outcode(x1, y1, r);
        c = a | b;

        // Loops until both ends are inside (accept); a shared outside bit puts the whole segment
        // on one side of the box (reject).
        while ((a | b) != 0) {
            if ((a & b) > 0) {
                return false;
            }
            // The outside endpoint moves onto the boundary line its bit names; the other endpoint
            // lacks that bit and so lies across the line, which keeps the divisor nonzero.
            temp = a > 0 ? a : b;
            if ((temp & 8) > 0) {
                x = x0 + (x1 - x0) * (ymax - y0) / (y1 - y0);
                y = ymax;
            } else if ((temp & 4) > 0) {
                x = x0 + (x1 - x0) * (ymin - y0) / (y1 - y0);
                y = ymin;
            } else if ((temp & 2) > 0) {
                y = y0 + (y1 - y0) * (xmax - x0) / (x1 - x0);
                x = xmax;
            } else if ((temp & 1) > 0) {
                y = y0 + (y1 - y0) * (xmin - x0) / (x1 - x0);
                x = xmin;
            } else {
                x = x0;
                y = y0;
            }
            if (temp == a) {
                x0 = x;
                y0 = y;
                a = outcode(x0, y0, r);
            } else {
                x1 = x;
                y1 = y;
                b = outcode(x1, y1, r);
            }
        }
        return true;
    }

}
