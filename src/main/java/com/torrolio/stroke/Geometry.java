/*
 * Stateless 2D point helpers. Each method computes a new value from its Point arguments and does
 * not modify them.
 */
package com.torrolio.stroke;

import com.torrolio.core.graphics.Point;

import java.util.ArrayList;

public class Geometry {
    public static Point midpoint(Point p1, Point p2) {
        // Moves p1 half the way toward p2, so (0,0) and (4,2) give (2,1).
        return new Point(p1.getX() - (p1.getX()-p2.getX())/2.0f, p1.getY() - (p1.getY()-p2.getY())/2.0f);
    }

    public static double angleBetween(Point p1, Point p2) {
        // Returns the direction from p1 to p2 in radians, between -π and π; (0,0) to (0,1) gives
        // π/2.
        return (Math.atan2(p2.getY() - p1.getY(), p2.getX() - p1.getX()));
    }

    public static float distance(Point p1, Point p2) {
        float dx = p1.x - p2.x;
        float dy = p1.y - p2.y;
        return (float) Math.sqrt(dx*dx + dy*dy);
    }

    
	public static Point[] bounds(ArrayList<Point> points) {
        // An empty list leaves the infinities in place and returns (+∞,+∞) and (−∞,−∞).
        float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY, maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;

        for (int i=0, sz=points.size(); i<sz; i++)    {
            Point p = points.get(i);
            if (p.getX() < minX) minX = p.getX();
            if (p.getY() < minY) minY = p.getY();
            if (p.getX() > maxX) maxX = p.getX();
            if (p.getY() > maxY) maxY = p.getY();
        }
        
        return new Point[] {new Point(minX, minY), new Point(maxX, maxY)};
    }
    
	public static float pathLength(ArrayList<Point> points) {
        float len = 0;
        // Sums the n−1 gaps between consecutive points, so a list with fewer than two points gives
        // 0.
        for (int i= 0, sz=points.size(); i<sz-1; i++)    {
            len += distance(points.get(i), points.get(i+1));
        }
        return len;
    }
}
