/*
 * Turns lines, quadratic and cubic Bezier curves, ellipses, open polylines and closed polygon
 * outlines into point lists, either as plain samples or, when dashed, as the points where the
 * running distance crosses from one dashLength interval to the next. lerp, quadraticPoint and
 * cubicPoint evaluate single positions, and the sample methods step a parameter through them while
 * testing the parity of the accumulated distance. SampleState carries that distance and an
 * odd-count flag between calls, so outlinePath can thread one state through its edges and rounded
 * corners. trimCorner cuts each vertex back so that a quadratic with the vertex as control point
 * can replace it.
 */
package com.torrolio.stroke;

import com.torrolio.core.graphics.Point;

import java.util.ArrayList;

public class CurveSampler
{
    /*
     * returns a point at a given percentage along the line from start to end.
     */
    public static Point lerp(float percentage, Point start, Point end)
    {
        // clamp the percentage to the 0..1 range
        float percent = Math.max(Math.min(percentage, 1), 0);
        // Each axis is interpolated on its own; e.g. percent 0.25 from (0,0) to (8,4) gives (2,1),
        // and a percentage of 1.5 is clamped to 1 and returns end's coordinates.
        float x = start.x + (end.x - start.x) * percent;
        float y = start.y + (end.y - start.y) * percent;
        return new Point(x, y);
    }

    /*
     * returns a point at a given percentage along the quadratic Bezier curve
     * defined by points p0, p1, & p2.
     */

    public static Point quadraticPoint(float percentage, Point p0, Point p1, Point p2)
    {
        // clamp the percentage to the 0..1 range
        float percent = Math.max(Math.min(percentage, 1), 0);
        float oneMinusPercent = 1F - percent; 
        float percentSquared = percent * percent;
        float oneMinusPercentSquared = oneMinusPercent * oneMinusPercent;

        // The weights (1-t)^2, 2(1-t)t and t^2 always sum to 1, so the result is a blend of the
        // three points; at t = 0.5 they are 0.25, 0.5 and 0.25.
        float x = (p0.x * oneMinusPercentSquared) + ((2 * oneMinusPercent * percent) * p1.x) + (p2.x * percentSquared);
        float y = (p0.y * oneMinusPercentSquared) + ((2 * oneMinusPercent * percent) * p1.y) + (p2.y * percentSquared);
        return new Point(x, y);
    }

    /**
     * Evaluates the cubic Bezier curve through p0..p3 with the percentage clamped to 0..1,
     * weighting the points by (1-t)^3, 3(1-t)^2 t, 3(1-t)t^2 and t^3; at t = 0.5 these are 0.125,
     * 0.375, 0.375 and 0.125, and t = 0 returns p0's coordinates.
     */
    public static Point cubicPoint(float percentage, Point p0, Point p1, Point p2, Point p3)
    {
        // clamp the percentage to the 0..1 range
        float percent = Math.max(Math.min(percentage, 1), 0);
        float oneMinusPercent = 1F - percent; 
        float percentSquared = percent * percent;
        float oneMinusPercentSquared = oneMinusPercent * oneMinusPercent;
        float percentCubed = percentSquared * percent;
        float oneMinusPercentCubed = oneMinusPercentSquared * oneMinusPercent;

        float x = (p0.x * oneMinusPercentCubed) + ((3 * oneMinusPercentSquared * percent) * p1.x) + 
            ((3 * oneMinusPercent * percentSquared) * p2.x) + (p3.x * percentCubed);

        float y = (p0.y * oneMinusPercentCubed) + ((3 * oneMinusPercentSquared * percent) * p1.y) + 
            ((3 * oneMinusPercent * percentSquared) * p2.y) + (p3.y * percentCubed);
        return new Point(x, y);
    }

    /**
     * Dashed sampling through here starts a fresh pattern at distance zero and keeps nothing
     * afterwards, because a null SampleState is passed.
     */
    public static ArrayList<Point> sampleQuadratic(Point start, Point control, Point end, boolean isDashed, float dashLength, float sampleCount)
    {
        return sampleQuadraticState(start, control, end, isDashed, dashLength, sampleCount, null);
    }

    /**
     * When dashed, returns the points where the running distance moves into a new dashLength
     * interval and ignores sampleCount; otherwise returns start, the parameter samples and end. A
     * non-null state supplies the distance already walked and the odd-count flag from an earlier
     * call and receives the updated values at the end, so consecutive calls continue one dash
     * pattern.
     */
    public static ArrayList<Point> sampleQuadraticState(Point start, Point control, Point end, boolean isDashed, float dashLength, float sampleCount, SampleState state)
    {
        ArrayList<Point> newPoints = new ArrayList<Point>();

        if (isDashed)
        {
            float lastDistance = 0;

            float totalDistance = 0;
            if (state != null)
            {
                lastDistance = state.offset;
            }
            boolean duty = false;
            if (state != null)
            {
                duty = state.toggled;
            }

            // whether the last emitted point fell in an odd dash interval;
            // starts set so that a point in the first even interval is emitted
            boolean oddDash = true;

            // track the previous point to measure the length of each step
            Point p0;
            Point p1 = start;

            // The parameter step is the reciprocal of the control polygon length, giving roughly
            // one sample per unit of it; e.g. start (0,0), control (3,4), end (6,0) has legs 5 and
            // 5, so the step is 0.1. If all three points coincide the step is infinite and the
            // loop below does not run.
            float segmentDistance = 1.0F / (Geometry.distance(start, control) + Geometry.distance(control, end));

            // length still left of the dash carried over from the previous segment
            float remainder = 0.0F;
            if (lastDistance > 0)
            {
                // Distance from the carried offset to the next multiple of dashLength; e.g.
                // dashLength 10 and offset 23 give 10 - 3 = 7, while an offset of exactly 20 gives
                // a full 10.
                remainder = dashLength - (lastDistance % dashLength);
            }
            // When the previous call ended with an odd number of points and more than one unit
            // remains of the current interval, start is emitted so it pairs with the next
            // crossing.
            if (duty && remainder > 1.0F)
            {
                newPoints.add(start);
            }

            // p1 begins at start, so the first step measures from start to the first sample one
            // step in.
            for (float percent = segmentDistance; percent <= 1; percent += segmentDistance)
            {
                p0 = p1;
                p1 = CurveSampler.quadraticPoint(percent, start, control, end);
                // Chord lengths between consecutive samples approximate the arc length; each is
                // added both to this call's total and to the offset carried across calls.
                float distance = Geometry.distance(p1, p0);
                totalDistance += distance;
                lastDistance += distance;

                // The parity of toggle picks the interval; e.g. dashLength 10 and lastDistance 27
                // give toggle 2, an even interval.
                int toggle = (int) Math.floor((lastDistance) / dashLength);

                // are we still inside the dash carried over from the previous segment?
                if ((remainder > 1.0F) && (totalDistance < remainder))
                {
                    // Inside the carried-over remainder nothing is emitted; oddDash is only kept
                    // in step with the current parity, so the first sample past the remainder
                    // emits only on a real change of interval.
                    if (toggle % 2 == 0)
                    {
                        oddDash = false;
                    }
                    else
                    {
                        oddDash = true;
                    }
                }
                else if (toggle % 2 == 0)
                {
                    // A point is emitted only when the parity changes, and duty flips each time so
                    // it records whether an odd number of points has been added.
                    if (oddDash)
                    {
                        newPoints.add(p1);
                        duty = !duty;
                        oddDash = false;
                    }
                }
                else
                {
                    if (!oddDash)
                    {
                        newPoints.add(p1);
                        duty = !duty;
                        oddDash = true;
                    }
                }
            }

            // An odd count leaves the last point unpaired, so end is added to pair it; the same
            // flag is what state.toggled carries into the next call.
            if (duty)
            {
                newPoints.add(end);
            }

            if (state != null)
            {
                // The offset keeps growing across calls instead of being reduced modulo
                // dashLength; the next call uses only its remainder and the parity of its
                // quotient.
                state.offset = lastDistance;
                state.toggled = duty;
            }

        }
        else
        {
            // sampleCount need not be whole; e.g. 4 gives a step of 0.25, the samples reach
            // exactly 1, and the list is start, points at 0.25, 0.5, 0.75 and 1, then end: six
            // points.
            float segmentDistance = 1.0F / sampleCount;
            newPoints.add(start);

            for (float percent = segmentDistance; percent <= 1; percent += segmentDistance)
            {
                Point p0 = CurveSampler.quadraticPoint(percent, start, control, end);
                newPoints.add(p0);
            }

            newPoints.add(end);
        }
        return newPoints;
    }

    /**
     * Dashed output here uses no SampleState: it starts a new pattern at distance zero, steps by
     * 1/sampleCount, and adds no closing end point.
     */
    public static ArrayList<Point> sampleCubic(Point start, Point control1, Point control2, Point end, boolean isDashed, float dashLength, float sampleCount)
    {
        ArrayList<Point> newPoints = new ArrayList<Point>();

        if (isDashed)
        {
            float segmentDistance = 1.0F / sampleCount;
            float lastDistance = 0;
            // whether the last emitted point fell in an odd dash interval
            boolean oddDash = true;

            // track the previous point to measure the length of each step
            Point p0;
            Point p1 = start.copy();
            // The loop starts at percent 0, so the first step has zero length; distance 0 lies in
            // the even interval and oddDash starts true, so a point equal to start is always
            // emitted first.
            for (float percent = 0; percent <= 1; percent += segmentDistance)
            {
                p0 = p1;
                p1 = CurveSampler.cubicPoint(percent, start, control1, control2, end);
                lastDistance += Geometry.distance(p1, p0);

                if ((int) (lastDistance / dashLength) % 2 == 0)
                {
                    if (oddDash)
                    {
                        newPoints.add(p1);
                        oddDash = false;
                    }
                }
                else
                {
                    if (!oddDash)
                    {
                        newPoints.add(p1);
                        oddDash = true;
                    }
                }
            }
        }
        else
        {
            float segmentDistance = 1.0F / sampleCount;
            newPoints.add(start.copy());

            for (float percent = segmentDistance; percent <= 1; percent += segmentDistance)
            {
                newPoints.add(CurveSampler.cubicPoint(percent, start, control1, control2, end));
            }

            newPoints.add(end.copy());
        }
        return newPoints;
    }

    /**
     * Dashed, each edge gets a new SampleState, so the pattern restarts at every vertex and an
     * empty or one-point list gives an empty result. Undashed, the vertices are returned in a new
     * list holding the same Point objects.
     */
    public static ArrayList<Point> samplePolyline(ArrayList<Point> vertices, boolean isDashed, float dashLength)
    {
        ArrayList<Point> newPoints = new ArrayList<Point>();
        if (isDashed)
        {
            int pointCount = vertices.size();
            for (int i=0; i<pointCount-1; i++)
            {
                newPoints.addAll(sampleLine(vertices.get(i), vertices.get(i+1), isDashed, dashLength, new SampleState()));
            }
        }
        else
        {
            for (Point p : vertices)
            {
                newPoints.add(p);
            }
        }
        return newPoints;
    }

    /**
     * Dashed, emits a point every dashLength along the line starting where the carried interval
     * ends, flipping toggled after each; start is prepended when toggled is set on entry, and end
     * appended when it is set at the finish. Undashed, returns just start and end.
     */
    public static ArrayList<Point> sampleLine(Point start, Point end, boolean isDashed, float dashLength, SampleState state)
    {
        ArrayList<Point> newPoints = new ArrayList<Point>();
        if (isDashed)
        {
            float lastDistance = 0;
            boolean toggled = false;
            if (state != null)
            {
                lastDistance = state.offset;
            }
            if (state != null)
            {
                toggled = state.toggled;
            }

            float distance = Geometry.distance(start, end);
            // The step is dashLength as a fraction of the line, e.g. 0.2 for a 50-unit line with
            // dashLength 10; with offset 23 the first point is 7 units in, at percent 0.14, and
            // with no offset it is start itself. A zero-length line makes the step infinite, so no
            // interior points appear.
            float segmentDistance = 1.0F/(distance/dashLength); 
            // start after the part of the dash carried over from the previous segment
            float percent = (lastDistance > 0 ? dashLength - (lastDistance % dashLength) : 0.0F)/dashLength * segmentDistance;
            // An odd count carried from the previous call is paired by emitting start first.
            if (toggled)
            {
                newPoints.add(start);
            }

            for (; percent <= 1; percent += segmentDistance)
            {
                newPoints.add(CurveSampler.lerp(percent, start, end));
                if (!toggled) {
                    toggled = true;
                } else {
                    toggled = false;
                }
            }
            if (toggled)
            {
                newPoints.add(end);
            }
            if (state != null)
            {
                // The offset advances by the whole line length, independent of where the last
                // point fell, so the next call resumes at the matching phase.
                state.offset = lastDistance + distance;
                state.toggled = toggled;
            }
        }
        else
        {
            newPoints.add(start);
            newPoints.add(end);

        }
        return newPoints;
    }

    /**
     * Samples an axis-aligned ellipse from angle 0 up to but not including 2π, so the first point
     * is not repeated. The perimeter uses the root-mean-square radius 2π·sqrt((a²+b²)/2), exact
     * for a circle; e.g. width and height 20 give about 62.8.
     */
    public static ArrayList<Point> sampleEllipse(Point center, float width, float height, boolean isDashed, float dashLength)
    {
        float radiusWidth = width/2.0F;
        float radiusHeight = height/2.0F;
        float perimeter = (float) (2.0F * (float) Math.PI * Math.sqrt((radiusWidth * radiusWidth + radiusHeight * radiusHeight)/2.0F));
        ArrayList<Point> newPoints = new ArrayList<Point>();
        if (isDashed)
        {
			float distance = 0;
			// An angular step of 2π/perimeter moves about one unit along the curve, e.g. 0.1
			// radians for that circle.
			float segmentDistance = 2.0F * (float) Math.PI / perimeter;
            float radians = 0;
			Point p0 = new Point((float)(center.x + Math.cos(radians) * radiusWidth), (float) (center.y + Math.sin(radians) * radiusHeight));
            // The first point is always emitted, and with oddDash false the next one emitted is
            // the first whose distance reaches an odd interval.
            newPoints.add(p0);
			// whether the last emitted point fell in an odd dash interval
			boolean oddDash = false;

			for (radians += segmentDistance; radians < 2.0F * (float) Math.PI; radians += segmentDistance)
			{
				Point p1 = new Point((float)(center.x + Math.cos(radians) * radiusWidth), (float) (center.y + Math.sin(radians) * radiusHeight));
				distance += Geometry.distance(p1, p0);
				// Float modulo then truncation gives the interval parity; e.g. distance 27 with
				// dashLength 10 gives 2.7 % 2 = 0.7, truncated to 0.
				int toggle = (int) (distance / dashLength % 2.0F);
				if (toggle == 0)
				{
					if (oddDash)
					{
						newPoints.add(p1);
						oddDash = false;
					}
				}
				else
				{
					if (!oddDash)
					{
						newPoints.add(p1);
						oddDash = true;
					}
				}
				// p0 advances on every step, emitted or not, so distance sums consecutive chord
				// lengths.
				p0 = p1;
			}
        }
        else
        {
            // cap the number of steps around the ellipse
            int MAX_SEGMENTS = 256;
            // About one step per two units of perimeter, capped at 256; e.g. perimeter 62.8 gives
            // 31.4 steps of roughly 0.2 radians, while any perimeter above 512 uses 256.
            float segmentDistance = 2.0F * (float) Math.PI / Math.min(MAX_SEGMENTS, perimeter/2F);
            float radians = 0;
			Point p0 = new Point((float) (center.x + Math.cos(radians) * radiusWidth), (float) (center.y + Math.sin(radians) * radiusHeight));
            newPoints.add(p0);

			for (radians += segmentDistance; radians < 2.0F * (float) Math.PI; radians += segmentDistance)
			{
				p0 = new Point((float) (center.x + Math.cos(radians) * radiusWidth), (float) (center.y + Math.sin(radians) * radiusHeight));
				newPoints.add(p0);
			}
        }
        return newPoints;
    }

    /**
     * Treats vertices as a closed polygon. Dashed output runs every edge and rounded corner,
     * including the closing edge, through one SampleState so the pattern continues around the
     * outline. The rounded branches read indices 1 and size-2 and need at least two vertices;
     * plain undashed output returns the vertices without repeating the first.
     */
    public static ArrayList<Point> outlinePath(ArrayList<Point> vertices, boolean cornerRound, boolean isDashed, float dashLength)
    {
        ArrayList<Point> newPoints = new ArrayList<Point>();
        if (isDashed)
        {
            if (cornerRound)
            {
                SampleState state = new SampleState();
                int pointCount = vertices.size();
                Point c0 = vertices.get(pointCount - 1);
                Point c1 = vertices.get(0);
                Point c2 = vertices.get(1);
                Point startPoint = new Point(0,0);
                Point endPoint = new Point(0,0);
                trimCorner(c0, c1, c2, startPoint, endPoint);
                // Corner 0 is rounded first with the last vertex as its predecessor; 100 is passed
                // as sampleCount, but the dashed sampler steps by control polygon length instead.
                ArrayList<Point> list = CurveSampler.sampleQuadraticState(startPoint.copy(), c1, endPoint.copy(), isDashed, dashLength, 100, state);
                // trimCorner writes into the same startPoint and endPoint objects for every
                // corner, so this corner's end and its start are taken through copy() before the
                // next call overwrites them.
                Point lastEnd = endPoint.copy();
                Point nextStart = startPoint.copy();
                newPoints.addAll(list);
                for (int i=1; i<pointCount-1; i++)
                {
                    c0 = vertices.get(i-1);
                    c1 = vertices.get(i);
                    c2 = vertices.get(i+1);
                    trimCorner(c0, c1, c2, startPoint, endPoint);
                    // Each middle vertex adds the dashed straight edge from the previous corner's
                    // end to this corner's start, then the corner curve.
                    newPoints.addAll(CurveSampler.sampleLine(lastEnd, startPoint.copy(), isDashed, dashLength, state));
                    lastEnd = endPoint.copy();
                    newPoints.addAll(CurveSampler.sampleQuadraticState(startPoint.copy(), c1, endPoint.copy(), isDashed, dashLength, 100, state));
                }
                // connect the last line to the close point
                c0 = vertices.get(pointCount-2);
                // The last vertex is handled outside the loop because its successor wraps to
                // vertex 0.
                c1 = vertices.get(pointCount-1);
                c2 = vertices.get(0);
                trimCorner(c0, c1, c2, startPoint, endPoint);
                newPoints.addAll(CurveSampler.sampleLine(lastEnd, startPoint.copy(), isDashed, dashLength, state));
                lastEnd = endPoint.copy();
                newPoints.addAll(CurveSampler.sampleQuadraticState(startPoint.copy(), c1, endPoint.copy(), isDashed, dashLength, 100, state));
                // last line from the end of the final corner back to the start of the first corner
                newPoints.addAll(CurveSampler.sampleLine(lastEnd, nextStart, isDashed, dashLength, state));
            }
            else
            {
                SampleState state = new SampleState();
                int pointCount = vertices.size();
                // Every edge, plus the closing edge from the last vertex back to the first, shares
                // one state.
                for (int i=0; i<pointCount-1; i++)
                {
                    newPoints.addAll(CurveSampler.sampleLine(vertices.get(i), vertices.get(i+1), isDashed, dashLength, state));
                }
                newPoints.addAll(CurveSampler.sampleLine(vertices.get(pointCount-1), vertices.get(0), isDashed, dashLength, state));
            }
        }
        else
        {
            if (cornerRound)
            {
                int pointCount = vertices.size();
                // Undashed rounded corners are concatenated in vertex order with no line samples
                // between them, so each straight edge appears only as the step from one corner's
                // last point to the next corner's first.
                newPoints.addAll(sampleCorner(vertices.get(pointCount -1), vertices.get(0), vertices.get(1), isDashed, dashLength));
                for (int i=1; i<pointCount-1; i++)
                {
                    newPoints.addAll(sampleCorner(vertices.get(i-1), vertices.get(i), vertices.get(i+1), isDashed, dashLength));
                }
                newPoints.addAll(sampleCorner(vertices.get(pointCount -2), vertices.get(pointCount -1), vertices.get(0), isDashed, dashLength));
            }
            else
            {
                for (Point p : vertices)
                {
                    newPoints.add(p);
                }
            }
        }
        return newPoints;
    }

    /**
     * Rounds the corner at c1 by trimming both adjacent edges and sampling the quadratic from the
     * trimmed start through c1 to the trimmed end; when dashed the pattern starts fresh because no
     * state is passed.
     */
    public static ArrayList<Point> sampleCorner(Point c0, Point c1, Point c2, boolean isDashed, float dashLength)
    {
        Point startPoint = new Point(0,0);
        Point endPoint = new Point(0,0);
        trimCorner(c0, c1, c2, startPoint, endPoint);
        return CurveSampler.sampleQuadraticState(startPoint, c1, endPoint, isDashed, dashLength, 100, null);
    }

    // method to clip the corners ready for rounding; returns the trimmed length
    public static float trimCorner(Point c0, Point c1, Point c2, Point startPoint, Point endPoint)
    {
        float applyLength = 0.0F;
        if (startPoint != null || endPoint != null)
        {
            ArrayList<Point> results = new ArrayList<Point>();
            float startLength = Geometry.distance(c0, c1);
            float endLength = Geometry.distance(c1, c2);
            // pick the smallest line length
            float lineLength = (startLength > endLength)? endLength : startLength; 
            // trim a fifth of the shorter side if that is longer than 4, otherwise half of it
            applyLength = lineLength/5;
            // E.g. edges 30 and 50 trim 30/5 = 6; edges 10 and 50 give 2, which is not above 4, so
            // 10/2 = 5 is trimmed.
            if (!(applyLength > 4))
            {
                applyLength = lineLength/2;
            }
            // pick percentages for the interpolation
            float startPercent = 1-((applyLength)/startLength);
            // Both percentages place a point applyLength away from c1: with edges 30 and 50 and
            // trim 6, startPercent is 0.8 along c0 to c1 and endPercent is 0.12 along c1 to c2.
            float endPercent = (applyLength)/endLength;
            // start point of lerp from c1 to c0
            startPoint.setPoint(lerp(startPercent, c0, c1));
            // now get the end point of the lerp from c1 to c2
            endPoint.setPoint(lerp(endPercent, c1, c2));
        }
        // outlinePath and sampleCorner ignore this return value.
        return applyLength;
    }
}
