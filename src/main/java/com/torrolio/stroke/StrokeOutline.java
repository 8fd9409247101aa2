/*
 * Builds the geometry of one stroke segment: a quad of four corners at each end, offset along a
 * normal by the stroke width minus and plus half of DrawDefaults.featherWidth, and half-circle
 * caps around the endpoints. A build*Segment method must run first, since it sets startPoint,
 * endPoint, normal, direction and the quad corners that the cap methods read. Each call overwrites
 * them, so the object describes only the latest segment. Caps are new lists read through
 * getStartCap and getEndCap, null until built.
 */
package com.torrolio.stroke;

import com.torrolio.core.graphics.Point;
import com.torrolio.path.DrawDefaults;

import java.util.ArrayList;
import java.util.List;

public class StrokeOutline
{
    /**
     * Created once in the constructor; each build call replaces their corner points, not the Quad
     * objects.
     */
    Quad startQuad;
    Quad endQuad;
    Point startPoint;
    Point endPoint;
    /**
     * normal is direction turned a quarter turn as (y, -x); the caps use both to orient arcs and
     * shift inner corners.
     */
    Point normal;
    Point direction;
    /**
     * Inner corners pushed past the segment ends by buildStartCap and buildEndCap; the feather cap
     * methods leave them unchanged.
     */
    Point startUpper;
    Point startLower;
    Point endUpper;
    Point endLower;
    /**
     * Offset distances from the centre line used as cap radii; both default to 1, and buildSegment
     * leaves them unchanged.
     */
    float widthStart = 1F;
    float widthEnd = 1F;
    List<Point> startCap;
    /**
     * Null until a start cap method has run.
     */
    public List<Point> getStartCap() {
        return startCap;
    }
    List<Point> endCap;
    public List<Point> getEndCap() {
        return endCap;
    }

    public StrokeOutline() {
        startQuad = new Quad();
        endQuad = new Quad();
    }

    /**
     * Uses one width for both ends. Returns false without touching the quads or the stored
     * endpoints when normalize rejects the direction, although direction itself has already been
     * replaced.
     */
    public boolean buildSegment(Point start, Point end, float width)
    {
        // Direction is scaled to unit length, so offsets are the widths themselves; e.g.
        // (0,0)→(3,4) gives direction (0.6,0.8) and normal (0.8,-0.6).
        direction = new Point(end.x - start.x, end.y - start.y);
        if (!StrokeBuilder3.normalize(direction)) { return false; }

        // Inner and outer edges straddle width by DrawDefaults.featherWidth; e.g. width 5 with 2
        // gives 4 and 6.
        float widthA = width - DrawDefaults.featherWidth/2f;
        float widthB = width + DrawDefaults.featherWidth/2f;

        normal = new Point(direction.y, - direction.x);

        // offsets along the normal for the inner (A) and outer (B) edges
        float offsetAx = normal.x * widthA;
        float offsetBx = normal.x * widthB;
        float offsetAy = widthA * normal.y;
        float offsetBy = widthB * normal.y;

        // start quad
        startQuad.cornerB = new Point(start.x + offsetAx, start.y + offsetAy);
        startQuad.cornerA = new Point(start.x + offsetBx, start.y + offsetBy);
        startQuad.cornerC = new Point(start.x - offsetAx, start.y - offsetAy);
        startQuad.cornerD = new Point(start.x - offsetBx, start.y - offsetBy);

        // end quad
        endQuad.cornerB = new Point(end.x + offsetAx, end.y + offsetAy);
        endQuad.cornerA = new Point(end.x + offsetBx, end.y + offsetBy);
        endQuad.cornerC = new Point(end.x - offsetAx, end.y - offsetAy);
        endQuad.cornerD = new Point(end.x - offsetBx, end.y - offsetBy);

        startPoint = start;
        endPoint = end;
        return true;
    }

    /**
     * Offsets here do not depend on start and end: the normal is fixed at (0.707,-0.707), so the
     * method always returns true, even when start equals end. The outer corners A and D at both
     * ends are flagged as feather.
     */
    public boolean buildFeatherSegment(Point start, Point end, float widthStart, float widthEnd)
    {
        this.widthStart = widthStart;
        this.widthEnd = widthEnd;
        startPoint = start;
        endPoint = end;

        // fixed diagonal direction
        direction = new Point(.707f, .707f);

        // E.g. widthStart 3 with featherWidth 2 gives inner 2 and outer 4, so cornerB sits at
        // start plus about (1.41,-1.41).
        float widthA = widthStart - DrawDefaults.featherWidth/2f;
        float widthB = widthStart + DrawDefaults.featherWidth/2f;

        normal = new Point(direction.y, - direction.x);

        // start quad
        float offsetAx = normal.x * widthA;
        float offsetBx = normal.x * widthB;
        float offsetAy = widthA * normal.y;
        float offsetBy = widthB * normal.y;
        startQuad.cornerB = new Point(start.x + offsetAx, start.y + offsetAy);
        startQuad.cornerA = new Point(start.x + offsetBx, start.y + offsetBy);
        startQuad.cornerC = new Point(start.x - offsetAx, start.y - offsetAy);
        startQuad.cornerD = new Point(start.x - offsetBx, start.y - offsetBy);
        startQuad.cornerD.isFeather = true;
        startQuad.cornerA.isFeather = true;

        // end quad
        widthA = widthEnd - DrawDefaults.featherWidth/2f;
        widthB = widthEnd + DrawDefaults.featherWidth/2f;
        offsetAx = normal.x * widthA;
        offsetBx = normal.x * widthB;
        offsetAy = widthA * normal.y;
        offsetBy = widthB * normal.y;
        endQuad.cornerB = new Point(end.x + offsetAx, end.y + offsetAy);
        endQuad.cornerA = new Point(end.x + offsetBx, end.y + offsetBy);
        endQuad.cornerC = new Point(end.x - offsetAx, end.y - offsetAy);
        endQuad.cornerD = new Point(end.x - offsetBx, end.y - offsetBy);
        endQuad.cornerD.isFeather = true;
        endQuad.cornerA.isFeather = true;

        return true;
    }

    /**
     * The parameters are saved as widthStart and widthEnd and then reused as the inner and outer
     * offsets, so the quads taper from the start width to the end width. Endpoints and widths are
     * stored before normalize, so they change even when false is returned.
     */
    public boolean buildWidthSegment(Point start, Point end, float widthA, float widthB)
    {
        this.widthStart = widthA;
        this.widthEnd = widthB;
        startPoint = start;
        endPoint = end;

        direction = new Point(end.x - start.x, end.y - start.y);
        if (!StrokeBuilder3.normalize(direction)) { return false; }

        widthA = widthStart - DrawDefaults.featherWidth/2f;
        widthB = widthStart + DrawDefaults.featherWidth/2f;

        normal = new Point(direction.y, - direction.x);

        // start quad
        float offsetAx = normal.x * widthA;
        float offsetBx = normal.x * widthB;
        float offsetAy = widthA * normal.y;
        float offsetBy = widthB * normal.y;
        startQuad.cornerB = new Point(start.x + offsetAx, start.y + offsetAy);
        // Each corner's width field holds twice the offset, the full stroke width; e.g. widthStart
        // 3 gives 6.
        startQuad.cornerB.width = widthStart * 2.0f;
        startQuad.cornerA = new Point(start.x + offsetBx, start.y + offsetBy);
        startQuad.cornerA.width = widthStart * 2.0f;
        startQuad.cornerC = new Point(start.x - offsetAx, start.y - offsetAy);
        startQuad.cornerC.width = widthStart * 2.0f;
        startQuad.cornerD = new Point(start.x - offsetBx, start.y - offsetBy);
        startQuad.cornerD.width = widthStart * 2.0f;
        startQuad.cornerD.isFeather = true;
        startQuad.cornerA.isFeather = true;

        widthA = widthEnd - DrawDefaults.featherWidth/2f;
        widthB = widthEnd + DrawDefaults.featherWidth/2f;
        // end quad
        offsetAx = normal.x * widthA;
        offsetBx = normal.x * widthB;
        offsetAy = widthA * normal.y;
        offsetBy = widthB * normal.y;
        endQuad.cornerB = new Point(end.x + offsetAx, end.y + offsetAy);
        endQuad.cornerB.width = widthEnd * 2.0f;
        endQuad.cornerA = new Point(end.x + offsetBx, end.y + offsetBy);
        endQuad.cornerA.width = widthEnd * 2.0f;
        endQuad.cornerC = new Point(end.x - offsetAx, end.y - offsetAy);
        endQuad.cornerC.width = widthEnd * 2.0f;
        endQuad.cornerD = new Point(end.x - offsetBx, end.y - offsetBy);
        endQuad.cornerD.width = widthEnd * 2.0f;
        endQuad.cornerD.isFeather = true;
        endQuad.cornerA.isFeather = true;

        return true;
    }

    /**
     * Produces the same corners, width fields and feather flags as buildWidthSegment for the same
     * arguments, keeping the parameters intact by computing offsets in separate holder variables.
     */
    public boolean buildFeatheredWidthSegment(Point start, Point end, float widthA, float widthB) {

        this.widthStart = widthA;
        this.widthEnd = widthB;
        startPoint = start;
        endPoint = end;

        direction = new Point(end.x - start.x, end.y - start.y);
        if (!StrokeBuilder3.normalize(direction)) { return false; }

        float widthHolderA = widthA - DrawDefaults.featherWidth/2f;
        float widthHolderB = widthA + DrawDefaults.featherWidth/2f;

        normal = new Point(direction.y, - direction.x);

        // start quad
        float offsetAx = normal.x * widthHolderA;
        float offsetBx = normal.x * widthHolderB;
        float offsetAy = widthHolderA * normal.y;
        float offsetBy = widthHolderB * normal.y;
        startQuad.cornerB = new Point(start.x + offsetAx, start.y + offsetAy);
        startQuad.cornerB.width = widthA * 2.0f;
        startQuad.cornerA = new Point(start.x + offsetBx, start.y + offsetBy);
        startQuad.cornerA.width = widthA * 2.0f;
        startQuad.cornerC = new Point(start.x - offsetAx, start.y - offsetAy);
        startQuad.cornerC.width = widthA * 2.0f;
        startQuad.cornerD = new Point(start.x - offsetBx, start.y - offsetBy);
        startQuad.cornerD.width = widthA * 2.0f;
        startQuad.cornerD.isFeather = true;
        startQuad.cornerA.isFeather = true;

        widthHolderA = widthB - DrawDefaults.featherWidth/2f;
        widthHolderB = widthB + DrawDefaults.featherWidth/2f;
        // end quad
        offsetAx = normal.x * widthHolderA;
        offsetBx = normal.x * widthHolderB;
        offsetAy = widthHolderA * normal.y;
        offsetBy = widthHolderB * normal.y;
        endQuad.cornerB = new Point(end.x + offsetAx, end.y + offsetAy);
        endQuad.cornerB.width = widthB * 2.0f;
        endQuad.cornerA = new Point(end.x + offsetBx, end.y + offsetBy);
        endQuad.cornerA.width = widthB * 2.0f;
        endQuad.cornerC = new Point(end.x - offsetAx, end.y - offsetAy);
        endQuad.cornerC.width = widthB * 2.0f;
        endQuad.cornerD = new Point(end.x - offsetBx, end.y - offsetBy);
        endQuad.cornerD.width = widthB * 2.0f;
        endQuad.cornerD.isFeather = true;
        endQuad.cornerA.isFeather = true;

        return true;
    }

    /**
     * Needs a prior build call, since it reads startPoint, normal, direction and startQuad. The
     * arc radius is widthStart, and its start angle comes from Geometry.angleBetween on the start
     * point and the start point minus the normal; buildEndCap passes such a pair in the opposite
     * order.
     */
    public void buildStartCap()
    {
        float theta = (float) Geometry.angleBetween(startPoint,
                new Point(startPoint.x - normal.x, startPoint.y - normal.y));
        startCap = buildArc(startPoint, widthStart, theta, 16, false);

        // Inner corners move back along the unit direction by DrawDefaults.featherWidth; the
        // end cap moves them forward instead.
        float shiftX = direction.x * DrawDefaults.featherWidth;
        float shiftY = direction.y * DrawDefaults.featherWidth;
        // E.g. direction (0.6,0.8) and featherWidth 2 shift B and C by (-1.2,-1.6).
        startUpper = new Point(startQuad.cornerB.x - shiftX, startQuad.cornerB.y - shiftY);
        startLower = new Point(startQuad.cornerC.x - shiftX, startQuad.cornerC.y - shiftY);
    }

    /**
     * Mirrors buildStartCap at the end point with radius widthEnd; the inner corners are pushed
     * forward along direction, past the end.
     */
    public void buildEndCap()
    {
        float theta = (float) Geometry.angleBetween(
                new Point(endPoint.x - normal.x, endPoint.y - normal.y), endPoint);
        endCap = buildArc(endPoint, widthEnd, theta, 16, false);

        float shiftX = direction.x * DrawDefaults.featherWidth;
        float shiftY = direction.y * DrawDefaults.featherWidth;
        endUpper = new Point(endQuad.cornerB.x + shiftX, endQuad.cornerB.y + shiftY);
        endLower = new Point(shiftX + endQuad.cornerC.x, shiftY + endQuad.cornerC.y);
    }

    /**
     * Concatenates two 16-point arcs, first at the inner radius with feather off and then at the
     * outer radius with feather on, 32 points in all; e.g. widthStart 3 and featherWidth 2 give
     * radii 2 and 4.
     */
    public void buildStartFeatherCap() {

        Point startNormal = new Point(startPoint.x-normal.x, startPoint.y-normal.y);
        float startTheta = (float) Geometry.angleBetween(startPoint, startNormal);

        startCap = buildArc(startPoint, widthStart - DrawDefaults.featherWidth/2f,
                startTheta, 16, false);
        startCap.addAll(buildArc(startPoint, widthStart + (DrawDefaults.featherWidth/2f),
                startTheta, 16, true));

    }

    /**
     * Same two-arc construction at the end point with widthEnd, taking the angle from the end
     * point minus the normal to the end point.
     */
    public void buildEndFeatherCap() {
        Point endNormal = new Point(endPoint.x-normal.x, endPoint.y-normal.y);
        float endTheta = (float) Geometry.angleBetween(endNormal, endPoint);

        endCap = buildArc(endPoint, widthEnd - (DrawDefaults.featherWidth/2), endTheta, 16, false);
        endCap.addAll(buildArc(endPoint, widthEnd + (DrawDefaults.featherWidth/2), endTheta, 16, true));
    }

    /**
     * Builds a half circle of points around the center, starting at startAngle.
     *
     * @param center the arc center; its width is copied to every point
     * @param radius the arc radius
     * @param startAngle the start angle in radians
     * @param numSegs sets the angular step; the point count is always 16
     * @param isFeather the feather flag for every point
     * @return the arc points
     */
    public static ArrayList<Point> buildArc(Point center, float radius, float startAngle, int numSegs, boolean isFeather)
    {
        ArrayList<Point> newPoints = new ArrayList<Point>();
        // The step splits a half turn into numSegs - 1 gaps; with 16, the points run from
        // startAngle to startAngle + π, ending opposite the first. Any other numSegs changes the
        // span, since the count stays 16.
        float radInc = ((float)Math.PI) / (numSegs - 1);

        // angle offset of the current point from the start angle
        float rad = 0;

        for (int i = 0; i < 16; i++)
        {
            Point p = new Point((float) (center.x + Math.cos(startAngle + rad) * radius), (float) (center.y + Math.sin(startAngle + rad) * radius));
            p.width = center.width;
            p.isFeather = isFeather;
            newPoints.add(p);
            rad += radInc;    // inc to next loc
        }
        return newPoints;
    }
}
