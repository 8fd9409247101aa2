/*
 * Static helpers for curves over Point lists. They evaluate lerp and Bezier curves at a clamped
 * fraction, sample Bezier segments into polylines or dash break points, smooth points with a
 * Catmull-Rom spline, simplify polylines by Ramer-Douglas-Peucker, and rebuild paths as chained
 * cubic Beziers. smoothCurve feeds four-point windows to segmentCurvePoints, which calls
 * interpolateCoordinate per coordinate. The smoothPath variants regroup points and sample each
 * group through cubicAt or cubicAtWithWidth. Point.width is set or interpolated along the way, so
 * results carry per-point stroke widths.
 */
package com.torrolio.core.graphics.geometry;

import com.torrolio.core.graphics.Point;

import java.util.ArrayList;
import java.util.List;

public class Curves {
	
	/**
	 * Selects knot spacing in segmentCurvePoints: Uniform uses knots 0,1,2,3, Centripetal adds the
	 * square root of each chord length, and Chordal adds the chord length itself.
	 */
	public enum Parameterization {
		Uniform,
		Centripetal,
		Chordal
	}
	
	public static Point lerp(float fraction, Point b0, Point b1) {
		// Clamping makes fractions outside 0..1 return an end point, so 1.5 yields b1 and -0.2
		// yields b0.
		float f = Math.max(Math.min(fraction, 1f), 0f);
		float bx = b0.x + (b1.x - b0.x) * f;
		float by = b0.y + (b1.y - b0.y) * f;
		return new Point(bx, by);
	}
	
	// Bezier at
	public static Point quadraticAt(float fraction, Point b0, Point b1, Point b2) {
		float f = Math.max(Math.min(fraction, 1f), 0f);
		float fm1 = 1f - f;
		// Quadratic Bernstein weights (1-f)^2, 2(1-f)f and f^2; at f=0.5 they are 0.25, 0.5, 0.25.
		float bx = b0.x * (fm1 * fm1) + 2 * fm1 * f * b1.x + b2.x * (f * f);
		float by = b0.y * (fm1 * fm1) + 2 * fm1 * f * b1.y + b2.y * (f * f);
		return new Point(bx, by);
	}
	
	public static Point cubicAt(float fraction, Point b0, Point b1, Point b2, Point b3) {
		float f = Math.max(Math.min(fraction, 1f), 0f);
		float fm1 = 1f - f;
		// Cubic Bernstein weights; at f=0.5 they are 1/8, 3/8, 3/8, 1/8.
		float bx = b0.x * (fm1 * fm1 * fm1) + 3 * (fm1 * fm1) * f * b1.x + 3 * fm1 * (f * f) * b2.x + b3.x * (f * f * f);
		float by = b0.y * (fm1 * fm1 * fm1) + 3 * (fm1 * fm1) * f * b1.y + 3 * fm1 * (f * f) * b2.y + b3.y * (f * f * f);
		return new Point(bx, by);
	}
	
	public static Point cubicAtWithWidth(float fraction, Point b0, Point b1, Point b2, Point b3, float width, float widthDelta) {
		float f = Math.max(Math.min(fraction, 1f), 0f);
		float fm1 = 1f - f;
		float bx = b0.x * (fm1 * fm1 * fm1) + 3 * (fm1 * fm1) * f * b1.x + 3 * fm1 * (f * f) * b2.x + b3.x * (f * f * f);
		float by = b0.y * (fm1 * fm1 * fm1) + 3 * (fm1 * fm1) * f * b1.y + 3 * fm1 * (f * f) * b2.y + b3.y * (f * f * f);
		Point b = new Point(bx, by);
		// Width grows linearly with the clamped fraction: width 2, widthDelta 4, f 0.25 gives 3.
		b.width = width + f * widthDelta;
		return b;
	}
	
	public static ArrayList<Point> sampleQuadratic(Point b0, Point b1, Point b2, boolean dashed, float dashLength, float count) {
		return sampleQuadraticState(b0, b1, b2, dashed, dashLength, count, null);
	}
	
	/**
	 * Dashed mode returns dash break points that alternate between dash start and dash end. The
	 * state's phase and drawn flag continue a pattern from the previous segment and are written
	 * back afterwards. Undashed mode returns count-spaced samples, and dashLength and state are
	 * ignored.
	 */
	public static ArrayList<Point> sampleQuadraticState(Point b0, Point b1, Point b2, boolean dashed, float dashLength, float count, SampleState state) {
		ArrayList<Point> points = new ArrayList<Point>();
		if(dashed) {
			float dist = 0f;
			boolean dash = false;
			if (state != null) {
				dist = state.phase;
				dash = state.drawn;
			}
			// The control polygon length bounds the curve length, so this step gives about one
			// sample per unit of length.
			float step = 1f / (Geometry.distance(b0, b1) + Geometry.distance(b1, b2));
			// offset is the distance left to the next dash boundary: dashLength 10 and phase 25
			// give offset 5.
			float offset = dist > 0 ? dashLength - dist % dashLength : 0f;
			// A dash left open by the previous segment resumes at b0.
			if(dash && offset > 1)
				points.add(b0);
			Point p0 = b0;
			boolean skipped = true;
			float segLen = 0f;
			for(float bz = step; bz <= 1f; bz += step) {
				Point p1 = quadraticAt(bz, b0, b1, b2);
				float d = Geometry.distance(p1, p0);
				dist += d;
				segLen += d;
				// Parity of the dash index: distances 0..10 and 20..30 are even and drawn, while
				// 10..20 is an odd gap.
				int div = (int) Math.floor(dist / dashLength) % 2;
				// Until the carried offset is covered, only the parity is tracked and no points
				// are emitted.
				if (offset > 1 && segLen < offset) {
					skipped = div != 0;
				} else if (div == 0) {
					// even
					if (skipped) {
						points.add(p1);
						dash = !dash;
						skipped = false;
					}
				} else {
					// odd
					if (!skipped) {
						points.add(p1);
						dash = !dash;
						skipped = true;
					}
				}
				p0 = p1;
			}
			// Closes a dash still open at the segment end, so the points pair up.
			if(dash)
				points.add(b2);
			if (state != null) {
				state.phase = dist;
				state.drawn = dash;
			}
		} else {
			float step = 1f / count;
			points.add(b0);
			// b2 is appended explicitly because accumulated float steps may stop short of 1.
			for(float bz = step; bz <= 1f; bz += step) {
				points.add(quadraticAt(bz, b0, b1, b2));
			}
			points.add(b2);
		}
		return points;
	}
	
	/**
	 * Dashed mode uses count-spaced samples from bz 0, with no carried phase. A point is emitted
	 * at each change of dash parity, and the first sample, at distance 0, opens a dash.
	 */
	public static ArrayList<Point> sampleCubic(Point b0, Point b1, Point b2, Point b3, boolean dashed, float dashLength, float count) {
		ArrayList<Point> points = new ArrayList<Point>();
		if(dashed) {
			float step = 1f / count;
			float dist = 0f;
			Point p0 = b0;
			boolean skipped = true;
			for(float bz = 0f; bz <= 1; bz += step) {
				Point p1 = cubicAt(bz, b0, b1, b2, b3);
				dist += Geometry.distance(p1, p0);
				int div = (int) (dist / dashLength);
				if (div % 2 == 0) {
					// even
					if (skipped) {
						points.add(p1);
						skipped = false;
					}
				} else {
					// odd
					if (!skipped) {
						points.add(p1);
						skipped = true;
					}
				}
				p0 = p1;
			}
		} else {
			float step = 1f / count;
			points.add(b0);
			for(float bz = step; bz <= 1f; bz += step) {
				points.add(cubicAt(bz, b0, b1, b2, b3));
			}
			points.add(b3);
		}
		return points;
	}
	
	/**
	 * Returns Catmull-Rom points passing through every input point, with each output width set to
	 * radius/2. The early return hands back width-set copies unchanged.
	 */
	public static List<Point> smoothCurve(List<Point> pointList, int divisions, Parameterization parameterizationType, float radius) {
		// working variables
		List<Point> points = new ArrayList<Point>();
		// set every point's width and work on copies
		for(Point p : pointList) {
			// The width is assigned on the caller's points before copying.
			p.width = radius / 2;
			points.add(p.copy());
		}
		
		// at least 2 divisions and more than 2 points are needed for the algorithm to work
		if(divisions < 2 || points.size() < 3)
			return points;
		

		// add extrapolated start and end points so the curve hits the ends
		float x = points.get(1).x - points.get(0).x;
		float y = points.get(1).y - points.get(0).y;
		// The phantom start reflects the second point through the first: (0,0),(2,1) gives
		// (-2,-1). The end point is built the same way.
		Point p0 = new Point(points.get(0).x - x, points.get(0).y - y);
		
		x = points.get(points.size() - 1).x - points.get(points.size() - 2).x;
		y = points.get(points.size() - 1).y - points.get(points.size() - 2).y;
		Point pn = new Point(points.get(points.size() - 1).x + x, points.get(points.size() - 1).y + y);
		
		points.add(0, p0);
		points.add(pn);
		
		float width = radius / 2;
        
        List<Point> curvePoints = new ArrayList<Point>();

        // Window i..i+3 yields the span between points i+1 and i+2, so n inputs plus two phantoms
        // give n-1 spans.
        for (int i = 0; i < points.size() - 3; i++)
        {
            List<Point> segment = segmentCurvePoints(points, i, divisions, parameterizationType, width, width);
            if (curvePoints.size() > 0)
                segment.remove(0);
            curvePoints.addAll(segment);
        }
        return curvePoints;
	}
	
	/**
	 * Samples the spline span between inputPoints i+1 and i+2 using the four points i..i+3, which
	 * must exist. It returns divisions points that include both span ends.
	 */
	public static List<Point> segmentCurvePoints(List<Point> inputPoints, int i, int divisions, Parameterization parameterization, float startWidth, float endWidth) {
        List<Point> segment = new ArrayList<Point>();
        float[] x = new float[4];
        float[] y = new float[4];
        float[] t = new float[4];
        float t1, t2;
        
        for (int tCnt = 0; tCnt < 4; tCnt++)
        {
            x[tCnt] = inputPoints.get(i + tCnt).x;
            y[tCnt] = inputPoints.get(i + tCnt).y;
            t[tCnt] = tCnt;
        }
        if (!parameterization.equals(Parameterization.Uniform))
        {
            float t0 = 0.0f;
            for (int tParam = 1; tParam < 4; tParam++)
            {
                float vx = x[tParam] - x[tParam - 1];
                float vy = y[tParam] - y[tParam - 1];
                // Each knot adds |v|^0.5 for Centripetal or |v| for Chordal.
                if (parameterization.equals(Parameterization.Centripetal))
                    t0 = (float) (t0 + Math.pow(vx * vx + vy * vy, 0.25f));
                else
                    t0 = (float) (t0 + Math.pow(vx * vx + vy * vy, 0.5f));
                t[tParam] = t0;
            }
            t1 = t[1];
            t2 = t[2];
        }
        else
        {
            t1 = 1;
            t2 = 2;
        }
        
        // num_segments counts intervals: divisions 4 samples t1, t1+(t2-t1)/3, t1+2(t2-t1)/3 and
        // t2.
        int num_segments = divisions - 1;
        
        int cnt = 1;
        // The ends are taken from the inputs rather than interpolated, so they match exactly.
        Point p0 = new Point(inputPoints.get(i + cnt));
        p0.width = startWidth;
        segment.add(p0);
        // With start width 1, end width 3 and divisions 3, the increment is 1 and the widths are
        // 1, 2, 3.
        float widthIncrement = (endWidth-startWidth)/((float)num_segments);
        for (cnt = 1; cnt < num_segments; cnt++)
        {
            float t_new = cnt * (t2 - t1) / num_segments + t1;
            float xNew = interpolateCoordinate(x, t, t_new);
            float yNew = interpolateCoordinate(y, t, t_new);
            Point pNew = new Point(xNew, yNew);
            pNew.width = startWidth + ((float)cnt)*widthIncrement;
            segment.add(pNew);
        }
        p0 = new Point(inputPoints.get(i + 2));
        p0.width = endWidth;
        segment.add(p0);
        return segment;
    }
	
	/**
	 * Barry-Goldman pyramid: three linear blends, then two, then one, give the Catmull-Rom
	 * coordinate at t_new. The knots must strictly increase; equal neighbours divide by zero. With
	 * uniform knots and t_new 1, every level collapses to x[1].
	 */
	public static float interpolateCoordinate(float[] x, float[] t, float t_new) {
        float a1 = x[0] * (t[1] - t_new) / (t[1] - t[0]) + x[1] * (t_new - t[0]) / (t[1] - t[0]);
        float a2 = x[1] * (t[2] - t_new) / (t[2] - t[1]) + x[2] * (t_new - t[1]) / (t[2] - t[1]);
        float a3 = x[2] * (t[3] - t_new) / (t[3] - t[2]) + x[3] * (t_new - t[2]) / (t[3] - t[2]);

        float b1 = a1 * (t[2] - t_new) / (t[2] - t[0]) + (t_new - t[0]) * a2 / (t[2] - t[0]);
        float b2 = a2 * (t[3] - t_new) / (t[3] - t[1]) + a3 * (t_new - t[1]) / (t[3] - t[1]);

        float interpolatedCoord = b1 * (t[2] - t_new) / (t[2] - t[1]) + b2 * (t_new - t[1]) / (t[2] - t[1]);
        return interpolatedCoord;
    }
	
	// recursive Ramer-Douglas-Peucker polyline simplification
	public static ArrayList<Point> simplifyRange(ArrayList<Point> pointList, float epsilon, int first, int last, float minimumDistance) {
		ArrayList<Point> list = new ArrayList<Point>();
		float dmax = 0f;
		int index = first;
		// Finds the interior point farthest from the first-last chord; with >=, a tie picks the
		// later index.
		for(int i = first + 1; i < last; i++) {
			float d = distanceToLine(pointList.get(first), pointList.get(last), pointList.get(i));
			if (d >= dmax) {
				index = i;
				dmax = d;
			}
		}
		// Splits at the farthest point when it is outside epsilon; otherwise only the two
		// endpoints remain.
		if(dmax > epsilon) {
			ArrayList<Point> r1 = simplifyRange(pointList, epsilon, first, index, minimumDistance);
			ArrayList<Point> r2 = simplifyRange(pointList, epsilon, index, last, minimumDistance);
			if(r1.size() > 0) {
				// The split point ends r1 and starts r2, so one copy is removed.
				r1.remove(r1.size() - 1);
				list.addAll(r1);
			}
			list.addAll(r2);
		} else {
			list.add(pointList.get(first));
			list.add(pointList.get(last));
		}
		return list;
	}
	
	/**
	 * Perpendicular distance from p2 to the infinite line through p0 and p1, as cross product over
	 * line length: p0 (0,0), p1 (4,0), p2 (1,3) give 12 / 4 = 3. When p0 and p1 coincide, as at
	 * the ends of a closed loop, it is the distance from p2 to that point.
	 */
	public static float distanceToLine(Point p0, Point p1, Point p2) {
		float crossProduct = Math.abs((p1.x - p0.x) * (p0.y - p2.y) - (p0.x - p2.x) * (p1.y - p0.y));
		float lineLength = (float) Math.sqrt((p1.y - p0.y) * (p1.y - p0.y) + (p1.x - p0.x) * (p1.x - p0.x));
		if (lineLength == 0) {
			return Geometry.distance(p0, p2);
		}
		return crossProduct / lineLength;
	}
	
	/**
	 * Rebuilds the path as chained cubic Beziers with every output width set to radius. Fewer than
	 * three points return the input list itself.
	 */
	public static List<Point> smoothPath(List<Point> input, float radius) {
		// quadratic bezier:
		// p(t) = b0(1-t)^2 + 2b1t(1-t) + b2t^2
		// cubic bezier:
		// p(t) = b0(1-t)^3 + 3b1t(1-t)^2 + 3b2t^2(1-t) + b3t^3
		
		// calculate midpoint between averaging adjacent points
		
		if(input.size() < 3)
			return input;
		
		List<Point> output = new ArrayList<Point>();
		int last = input.size();
		
		List<Point> reduced = new ArrayList<Point>();
		int reductionCnt = 0;
		// From index 3 on, every third point is replaced by the midpoint of its neighbours. That
		// point becomes a joint that is collinear with the control points on either side, so
		// segments meet without a corner. Inputs 0..4 give p0,p1,p2,mid(p2,p4),p4.
		for(int i = 0; i < last-1; i++) { // skip the last point
			if(reductionCnt == 3) {
				Point midpoint = Geometry.midpoint(input.get(i-1), input.get(i+1));
				midpoint.width = radius;
				reduced.add(midpoint); // from 3 points to 1
				reductionCnt = 1;
			} else {
				reduced.add(input.get(i));
				reductionCnt++;
			}
		}
		
		// handle the last 2 points
		if(reductionCnt == 3) {
			reduced.add(input.get(last - 1));
		} else if(reductionCnt == 2) {
			Point midpoint = Geometry.midpoint(input.get(last-1), input.get(last-2));
			midpoint.width = radius;
			reduced.add(midpoint);
			reduced.add(input.get(last - 1).copy());
		} else if(reductionCnt == 1) {
			Point p1 = input.get(last-1);
			Point midpoint = Geometry.midpoint(p1, input.get(last-2));
			reduced.add(midpoint);
			midpoint.width = radius;
			Point bar = Geometry.midpoint(midpoint, p1);
			bar.width = radius;
			reduced.add(bar);
			reduced.add(input.get(last - 1).copy());
		}
		
		int count = reduced.size();
		int numSteps = 8;
		
		Point[] point = new Point[4];
		// Each group of four shares its first point with the previous group's fourth.
		for(int i = 0; i < count - 2; i += 3) {
			point[0] = reduced.get(i);
			point[1] = reduced.get(i + 1);
			point[2] = reduced.get(i + 2);
			point[3] = reduced.get(i + 3);
			
			float step = 1f / numSteps;
			float f = 0f;
			// Eight samples per segment at f = 0, 1/8 .. 7/8, so each segment end is produced by
			// the next segment.
			for(int j = 0; j < numSteps; j++) {
				Point bezier = cubicAt(f, point[0], point[1], point[2], point[3]);
				bezier.width = radius;
				output.add(bezier);
				f += step;
			}
		}
		// Adds the final segment's end point, which no sample reaches.
		if(point[3] != null)
			output.add(point[3]);
		return output;
	}
	
	/**
	 * Same regrouping as smoothPath, but widths come from the input: a joint takes the dropped
	 * point's width, and tail points take the half and three-quarter widths.
	 */
	public static List<Point> smoothPathVariableWidth(List<Point> input, float radius) {
		
		if(input.size() < 3)
			return input;
		
		List<Point> output = new ArrayList<Point>();
		int last = input.size();
		
		List<Point> reduced = new ArrayList<Point>();
		int reductionCnt = 0;
		for(int i = 0; i < last-1; i++) { // skip the last point
			if(reductionCnt == 3) {
				Point midpoint = Geometry.midpoint(input.get(i-1), input.get(i+1));
				midpoint.width = input.get(i).width;
				reduced.add(midpoint); // from 3 points to 1
				reductionCnt = 1;
			} else {
				reduced.add(input.get(i));
				reductionCnt++;
			}
		}
		
		// handle the last 2 points
		Point p1 = null;
		Point p2 = null;
		if(reductionCnt == 3) {
			Point midpoint = input.get(last - 1);
			reduced.add(input.get(last - 1));
		} else if(reductionCnt == 2) {
			p2 = input.get(last - 1);
			p1 = input.get(last - 2);
			float delta = p2.width - p1.width;
			Point midpoint = Geometry.midpoint(p2, p1);
			midpoint.width = p1.width + delta / 2f;
			reduced.add(midpoint);
			reduced.add(input.get(last - 1).copy());
		} else if(reductionCnt == 1) {
			p1 = input.get(last - 1);
			Point p0 = input.get(last - 2);
			float delta =  p1.width - p0.width;
			Point a = Geometry.midpoint(p1, p0);
			reduced.add(a);
			a.width = p0.width + delta / 2f;
			Point b = Geometry.midpoint(a, p1);
			b.width = p0.width + delta * 0.75f;
			reduced.add(b);
			reduced.add(input.get(last - 1).copy());
		}
		
		int count = reduced.size();
		int numSteps = 8;
		
		Point[] point = new Point[4];
		for(int i = 0; i < count - 2; i += 3) {
			point[0] = reduced.get(i);
			point[1] = reduced.get(i + 1);
			point[2] = reduced.get(i + 2);
			point[3] = reduced.get(i + 3);
			
			// The end width becomes the average of the other three points. Anchor 2 with widths
			// 3,4,5 gives end width 4, so f=1/8 has width 2.25. point[3] may be a caller's point,
			// and it anchors the next segment.
			float widthAnchor = point[0].width;
			float averageWidth = (point[3].width + point[1].width + point[2].width) / 3f;
			float widthDelta = averageWidth - widthAnchor;
			point[3].width = widthAnchor + widthDelta;
			
			float step = 1f / numSteps;
			// The anchor is added as is, keeping its own width, and the samples run from 1/8 to
			// 7/8.
			output.add(point[0]);
			float f = step;
			for(int j = 0; j < numSteps - 1; j++) {
				Point bezier = cubicAtWithWidth(f, point[0], point[1], point[2], point[3], widthAnchor, widthDelta);
				output.add(bezier);
				f += step;
			}
		}
		if(point[3] != null)
			output.add(point[3]);
		return output;
	}
}
