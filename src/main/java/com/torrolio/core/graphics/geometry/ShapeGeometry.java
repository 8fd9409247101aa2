/*
 * Static geometry helpers for a sketch recognizer: finding the list point nearest a given point,
 * testing and locating where a segment meets an ellipse or polygon outline, resampling outlines
 * into point paths, snapping polyline corners to the axes, and deciding which end of a connector a
 * drawn arrow stroke points at. Shapes that are neither ellipses nor polygons are treated as
 * axis-aligned rectangles built from their center, width and height. The ellipse cases go through
 * circleLineIntersections. resolveArrowEnds calls findArrowTipOnConnector for curves, or
 * findArrowTipOnSegment once per polyline segment, and writes the chosen end and arrow type into
 * an ArrowSpec. Every method is static and keeps no state between calls.
 */
package com.torrolio.core.graphics.geometry;

import static com.torrolio.core.graphics.geometry.Geometry.distance;

import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.shape.Curve;
import com.torrolio.core.graphics.shape.Ellipse;
import com.torrolio.core.graphics.shape.Polygon;
import com.torrolio.core.graphics.shape.Polyline;
import com.torrolio.core.graphics.shape.Rectangle;
import com.torrolio.core.graphics.shape.Shape;
import com.torrolio.core.graphics.shape.extra.Arrow;
import com.torrolio.core.graphics.shape.extra.ArrowLine;
import com.torrolio.core.graphics.shape.extra.ArrowSpec;
import com.torrolio.core.graphics.shape.extra.ArrowType;
import com.torrolio.core.recognizer.Template;

import java.util.ArrayList;
import java.util.List;

/**
 * A class that helps with some shape geometry calculations.
 */
public class ShapeGeometry
{
	/**
	 * Returns the index of the point closest to freePoint, checking only the first (int)(size ×
	 * maxPart) points; with 10 points and maxPart 0.3, indices 0 to 2 are checked. Index 0 is the
	 * fallback even when that count is 0 or 1, so an empty list fails at get(0). On ties the
	 * earlier index wins because the comparison is strict.
	 */
	public static int nearestIndexFromStart(List<Point> points, Point freePoint, float maxPart)
	{
		int n = (int)(points.size() * maxPart);
		int minIndex = 0;
		float minDist = distance(points.get(0), freePoint);
		
		for (int i=1; i<n; ++i)
		{
			float d = distance(points.get(i), freePoint);
			if (d < minDist)
			{
				minDist = d;
				minIndex = i;
			}
		}
		
		return minIndex;
	}
	
	/**
	 * Mirror of nearestIndexFromStart that scans backward from the last point. Index n-1 is the
	 * fallback, and with maxPart 0 it is returned without looping. Ties keep the later index,
	 * since the scan runs from the end with a strict comparison.
	 */
	public static int nearestIndexFromEnd(List<Point> points, Point freePoint, float maxPart)
	{
		int n = points.size();
		// With 10 points and maxPart 0.3, first is 7 and indices 9 to 7 are checked, because the
		// loop includes first.
		int first = n - (int)(n * maxPart);
		int minIndex = n - 1;
		float minDist = distance(points.get(n - 1), freePoint);
		
		for (int i = n - 2; i >= first; --i)
		{
			float d = distance(points.get(i), freePoint);
			if (d < minDist)
			{
				minDist = d;
				minIndex = i;
			}
		}
		
		return minIndex;
	}
	
	/**
	 * Scans every point and returns null for an empty list; starting from positive infinity lets
	 * the first point win without a special case.
	 */
	public static Point nearestPoint(List<Point> points, Point freePoint)
	{
		float minDist = Float.POSITIVE_INFINITY;
		Point result = null;
		
		for (Point point : points)
		{
			float d = distance(point, freePoint);
			if (d < minDist)
			{
				minDist = d;
				result = point;
			}
		}

		return result;
	}
	
	public static boolean intersectsSegment(Shape shape, Point a, Point b)
	{
		if (shape instanceof Ellipse)
		{
			Ellipse ellipse = (Ellipse)shape;
			// The intersections lie on the whole line through a and b, so the bounding-box check
			// keeps only those falling on the segment itself.
			List<Point> ipoints = circleLineIntersections(a.x, a.y, b.x, b.y, 
					ellipse.getCenter().x, ellipse.getCenter().y, ellipse.getWidth()/2.f, ellipse. getHeight()/2.f);
			
			for (Point p : ipoints)
			{
				if (isInBoundingBox(a, b, p))
					return true;
			}
			
			return false;
		}
		
		// Any shape other than an ellipse or polygon is tested as an axis-aligned rectangle from
		// its center and size.
		Polygon poly = shape instanceof Polygon ? (Polygon)shape :
			new Rectangle(shape.getCenter(), shape.getWidth(), shape.getHeight());
		
		{
			int n = poly.getPoints().size();
			// Starting prev at the last vertex makes the first pass test the closing edge from the
			// last vertex back to the first, so the outline is treated as closed.
			Point prev = poly.getPoints().get(n - 1);
			
			Point intPoint = new Point();
			List<Point> edgePoints = new ArrayList<Point>(); 
			
			for (int j = 0; j < n; ++j)
			{
				Point point = poly.getPoints().get(j);
				
				// result code 1 is a proper intersection
				int result = Geometry.intersectWithCode(prev, point, a, b, intPoint);
				// Any other result code, including the improper code 4 that firstHitPoint
				// collects, counts as no hit here.
				if (result == 1)
					return true;
				else
					prev = point;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns where the line a-b meets the shape outline, or null. For an ellipse it returns the
	 * line intersection nearest b. For a polygon it returns the first proper crossing found, and
	 * failing that the improper crossing nearest b.
	 */
	public static Point firstHitPoint(Shape shape, Point a, Point b)
	{
		if (shape instanceof Ellipse)
		{
			Ellipse ellipse = (Ellipse)shape;
			List<Point> ipoints = circleLineIntersections(a.x, a.y, b.x, b.y, 
					ellipse.getCenter().x, ellipse.getCenter().y, ellipse.getWidth()/2.f, ellipse. getHeight()/2.f);
			
			// Two intersections, as when a line passes through a circle's center, are resolved by
			// keeping the one closer to b; a single tangent point is returned as is.
			if (ipoints.size() > 1)
			{
				float minDist = distance(ipoints.get(0), b);
				Point minPoint = ipoints.get(0);
				for (int i = 1; i < ipoints.size(); ++i)
				{
					Point p = ipoints.get(i);
					float d = distance(p, b);
					if (minDist > d)
					{
						minDist = d;
						minPoint = p;
					}
				}
				
				return minPoint;
			}
			else if (ipoints.size() == 1)
			{
				return ipoints.get(0);
			}
			else
			{
				return null;
			}
		}
		
		Polygon poly = shape instanceof Polygon ? (Polygon)shape :
			new Rectangle(shape.getCenter(), shape.getWidth(), shape.getHeight());
		
		{
			int n = poly.getPoints().size();
			Point prev = poly.getPoints().get(n - 1);
			
			Point intPoint = new Point();
			List<Point> edgePoints = new ArrayList<Point>(); 
			
			for (int j = 0; j < n; ++j)
			{
				Point point = poly.getPoints().get(j);
				
				// result code 1 is a proper intersection, 4 an improper one
				int result = Geometry.intersectWithCode(prev, point, a, b, intPoint);
				// The first proper crossing in edge order is returned at once, even if a later
				// edge would give a crossing nearer b.
				if (result == 1)
					return intPoint;
				else if (result == 4)
				{
					// intPoint is passed again to every later intersectWithCode call, so each
					// improper hit is stored as a copy.
					edgePoints.add(intPoint.copy());
				}
				
				prev = point;
			}
			
			if (edgePoints.size() > 0)
			{
				float minDist = distance(edgePoints.get(0), b);
				Point minPoint = edgePoints.get(0);
				for (int i = 1; i < edgePoints.size(); ++i)
				{
					Point p = edgePoints.get(i);
					float d = distance(p, b);
					if (minDist > d)
					{
						minDist = d;
						minPoint = p;
					}
				}
				return minPoint;
			}
			else
			{
				return null;
			}
		}
	}
	
	
	
	/**
	 * Intersects the infinite line through (A1_x, A1_y) and (A2_x, A2_y) with an axis-aligned
	 * ellipse centered at (OB_x, OB_y) with semi-axes r1 along x and r2 along y. The result holds
	 * two points, one for a tangent, or none.
	 */
	public static ArrayList<Point> circleLineIntersections(
		float A1_x, float A1_y, float A2_x, float A2_y, 
		float OB_x, float OB_y, float r1, float r2) 
	{
		ArrayList<Point> points = new ArrayList<Point>();

		// Moving the line so the ellipse center is the origin keeps the equations simple; each
		// result point adds the center back.
		A1_x -= OB_x;
		A1_y -= OB_y;
		A2_x -= OB_x;
		A2_y -= OB_y;
		
		// A vertical line has no slope form y = kx + b, so y = ±(r2/r1)·sqrt(r1² − x²) is used
		// directly. When |x| equals r1 this adds two equal points, and beyond r1 the list stays
		// empty.
		if (A1_x == A2_x) //the special case - a vertical line
		{
			if (r1 * r1 >= A1_x * A1_x)
			{
				float within = (float) (Math.sqrt((r1 * r1) - (A1_x * A1_x)) * (r2/r1));
				points.add(new Point(A1_x + OB_x, within + OB_y));
				points.add(new Point(A1_x + OB_x, -within + OB_y));
			}
		}
		else
		{
			//an ellipse intersected with an inclined straight line
			float k = (A2_y - A1_y) / (A2_x - A1_x); //line slope coefficient
			float b = A1_y - (k * A1_x); //interception factor
			// Substituting y = kx + b into x²/r1² + y²/r2² = 1 gives (k²r1² + r2²)x² + 2kbr1²x +
			// r1²b² − r1²r2² = 0. For a unit circle and the line from (-2,0) to (2,0): a = 1, bb =
			// 0, c = -1, d = 4, giving x = ±1 and points (1,0) and (-1,0).
			float a = (k*k) * r1 * r1 + r2 * r2; //quadratic equation coef
			float bb = 2 * k * b * r1 * r1;//quadratic equation coef
			float c = r1 * r1 * b * b - r1 * r1 * r2 * r2;//quadratic equation coef

			// A negative discriminant leaves the list empty; the tangent branch needs d to be
			// exactly zero in float arithmetic.
			float d = bb * bb - 4 * a *c; // the discriminant controls the intersections number
			if (d > 0)// there are two intersections
			{
				// two x values
				float x1 = (float) ((0 - bb + Math.sqrt(d)) / (2 * a)); 
				float x2 = (float) ((0 - bb - Math.sqrt(d)) / (2 * a)); 

				// two y values
				float y1 = k * x1 + b;
				float y2 = k * x2 + b;

				// two couples of points
				points.add(new Point(x1 + OB_x, y1 + OB_y));
				points.add(new Point(x2 + OB_x, y2 + OB_y));

			}

			else if (d == 0)// the line tangents the ellipse
			{
				// one x value
				float x = (0 - bb) / (2 * a);
				// one y value
				float y = k * x + b;

				points.add(new Point(x + OB_x, y + OB_y));
			}
		}

		return points;
	}
	
	/**
	 * Inclusive axis-aligned box test. For a point already known to lie on the line through start
	 * and end, it tells whether the point is on the segment; a horizontal or vertical segment
	 * still works because its min and max coincide on one axis.
	 */
	public static boolean isInBoundingBox (Point start, Point end, Point pt)
	{
		double minX = Math.min(start.x, end.x);
		double maxX = Math.max(start.x, end.x);
		
		double minY = Math.min(start.y, end.y);
		double maxY = Math.max(start.y, end.y);
		
		return (minX <= pt.x && pt.x <= maxX) && (minY <= pt.y && pt.y <= maxY); 
	}			
	
	/**
	 * Turns a shape outline into a closed point path. An ellipse gives 16 points starting at angle
	 * 0, the point width/2 to the right of the center. Polygons, and other shapes as rectangles,
	 * get their vertices plus edge points from roundPolylineCorners with a spacing of 20.
	 */
	public static ArrayList<Point> sampleOutline(Shape curShape, float connectorLimitLength)
	{
		ArrayList<Point> path = new ArrayList<Point>(); 
		if (curShape instanceof Ellipse)
		{
			// sample a shape to a polyline
			
			Ellipse ellipse = (Ellipse)curShape;
			
			float angle = 0; 
			
			int num = 16;
			boolean adding = path.size() == 0;
			
			for (int i = 0; i < num; i++ ) 
			{
				float x = (float) (ellipse.getCenter().getX() + Math.cos(angle) * ellipse.getWidth() / 2);
				float y = (float) (ellipse.getCenter().getY() + Math.sin(angle) * ellipse.getHeight() / 2);
				
				// Each step is 2π/16, or 22.5 degrees, so the 16 samples cover one full turn
				// without repeating the first point.
				angle += 2. * Math.PI / num;
				
				if (adding)
					path.add(new Point(x, y));
				else
				{
					path.get(i).setX(x);
					path.get(i).setY(y);
				}
			}
		}
		else if (curShape instanceof Polygon)
		{
			Polygon poly = (Polygon)curShape;
			path = roundPolylineCorners(poly.getPoints(), 20.0F);
		}
		else
		{
			Polygon poly = new Rectangle(curShape.getCenter(), curShape.getWidth(), curShape.getHeight());
			path = roundPolylineCorners(poly.getPoints(), 20.0F);
		}
		
		return path;
	}
	
	/**
	 * Builds a denser closed path from the vertices. For each edge it adds the midpoint, then for
	 * horizontal or vertical edges extra points interpolated between the midpoint and each end,
	 * then the edge's end vertex. Fewer than two vertices give an empty list.
	 */
	public static ArrayList<Point> roundPolylineCorners(ArrayList<Point> pts, float round)
	{
		ArrayList<Point> n = new ArrayList<Point>();
		
		if (pts.size() < 2)
			return n;
		
		// Starting from the last vertex makes the first edge the closing one from the last vertex
		// to the first; the output begins with a copy of the last vertex, which appears again at
		// the end.
		Point prev = pts.get(pts.size() - 1);
		n.add(prev.copy());
		
		for (int i = 0; i < pts.size(); i++)
		{
			Point cur = pts.get(i);
			
			float len = Geometry.distance(prev, cur);
			Geometry.Orientation segOrientation = Geometry.getOrientation(prev, cur);
			
			if (segOrientation == Geometry.Orientation.Horizontal || segOrientation == Geometry.Orientation.Vertical)
			{
				Point a = Geometry.midpoint(prev, cur);
				
				if (a != null)
				{
					n.add(a);
					
					// The step is 2·round/len: for a 100-long edge with round 20, t takes 0.4 and
					// 0.8, adding two points on each side of the midpoint. Edges shorter than
					// 2·round, or of zero length, give a step of at least 1 and add no extra
					// points.
					float interval = 1f / (len / (2 * round));
					for (float t = interval; t < 1f; t+=interval)
					{
						Point p = Curves.lerp(t, a, prev);
						n.add(p);
					}
					for (float t = interval; t < 1f; t+=interval)
					{
						Point p = Curves.lerp(t, a, cur);
						n.add(p);
					}
				}
			}
			else
			{
				// Edges that are neither horizontal nor vertical get only their midpoint.
				n.add(Geometry.midpoint(prev, cur));
			}
			n.add(cur.copy());
			
			prev = cur;
		}
		
		return n;
	}
	
	/**
	 * Moves, in place, each interior point of the polyline to an axis-aligned corner between its
	 * two neighbours.
	 */
	public static void straightenCorners(Polyline poly)
	{
		if (poly.getPoints().size() > 2)
		{
			for (int i = 0; i < poly.getPoints().size() - 2; i += 1)
			{
				// Triples are processed in order and points are changed in place, so a point
				// snapped at step i is already moved when it serves as an outer point at step i +
				// 1.
				ShapeGeometry.snapToAxis(poly.getPoints().get(i), poly.getPoints().get(i + 2), poly.getPoints().get(i + 1));
			}
		}
	}
	
	/**
	 * Moves midPoint to whichever of (b.x, a.y) or (a.x, b.y) is closer. For a = (0,0), b =
	 * (10,10) and midPoint (9,1), (10,0) is about 1.4 away and (0,10) about 12.7, so midPoint
	 * becomes (10,0); ties go to (a.x, b.y).
	 */
	private static boolean snapToAxis(Point a, Point b, Point midPoint)
	{
		float dx = a.getX() - b.getX();
		float dy = a.getY() - b.getY();
		
		Point horizontal = new Point(a.getX() - dx, a.getY());
		Point vertical = new Point(a.getX(), a.getY() - dy);
		
		if (Geometry.distance(horizontal, midPoint) < Geometry.distance(vertical, midPoint))
		{
			midPoint.setX(horizontal.getX());
			midPoint.setY(horizontal.getY());
		}
		else
		{
			midPoint.setX(vertical.getX());
			midPoint.setY(vertical.getY());
		}
		
		return false;
	}
	
	/**
	 * Deduces arrow info from the path and user strokes
	 * 
	 * @param connector
	 * @param freeStroke
	 * @param pathError is the maximum connector-freeStroke distance
	 * @param arrowSpec receives the resolved arrow info
	 * @return if the arrow has resolved, outputs the info to arrowSpec
	 */
	public static boolean resolveArrowEnds(ArrowLine connector, Template freeStroke, float pathError, ArrowSpec arrowSpec)
	{
		Polyline path = connector.getPath();
		// A curve is checked as a whole; any other polyline is checked segment by segment.
		if (path instanceof Curve)
		{
			final ArrayList<Point> pathPoints = path.getPoints();
			Point startPoint = pathPoints.get(0); 
			Point endPoint = pathPoints.get(pathPoints.size() - 1); 
			
			Point tip = findArrowTipOnConnector(freeStroke, (Curve)path, pathError);
			
			// The tip is compared by identity, so only the very point object at the start of the
			// path's list counts as the start.
			if (tip != null && (tip == startPoint))
			{	
				// An end that already has an arrow type is set to NONE, clearing it; an end
				// without one gets LINE.
				if (connector.getStartType() != null && connector.getStartType() != ArrowType.NONE)
				{
					arrowSpec.arrow = Arrow.A;
					arrowSpec.arrowType = ArrowType.NONE;
				}
				else
				{
					arrowSpec.arrow = Arrow.A;
					arrowSpec.arrowType = ArrowType.LINE;
				}
				return true;
			}
			
			if (tip != null && (tip == endPoint)) 
			{
				arrowSpec.arrow = Arrow. B;
				arrowSpec.arrowType = ArrowType.LINE;
				if (connector.getEndType() != null && connector.getEndType() != ArrowType.NONE)
				{
					arrowSpec.arrow = Arrow.B;
					arrowSpec.arrowType = ArrowType.NONE;
				}
				else
				{
					arrowSpec.arrow = Arrow.B;
					arrowSpec.arrowType = ArrowType.LINE;
				}
				return true;
			}
		}
		else
		{
			final ArrayList<Point> pathPoints = path.getPoints();
			// The whole path length, not the segment length, sets the allowed arrow size for every
			// segment.
			float pathLen = Geometry.getPathLength(pathPoints);
			
			final int size = pathPoints.size();
			//going for segments on a path
			
			for (int i = 0; i < size - 1; ++i)
			{
				Point a = pathPoints.get(i);
				Point b = pathPoints.get(i + 1);
				
				Point tip = findArrowTipOnSegment(a, b, freeStroke, pathError, pathLen);
				// The first segment in path order for which a tip is found decides the result; a
				// tip equal to that segment's first point gives Arrow.A, its second point Arrow.B.
				if (tip != null && tip == a)
				{
					if (connector.getStartType() != null && connector.getStartType() != ArrowType.NONE)
					{
						arrowSpec.arrow = Arrow.A;
						arrowSpec.arrowType = ArrowType.NONE;
					}
					else
					{
						arrowSpec.arrow = Arrow.A;
						arrowSpec.arrowType = ArrowType.LINE;
					}
					return true;
				}
				else if (tip != null && tip == b)
				{
					arrowSpec.arrow = Arrow. B;
					arrowSpec.arrowType = ArrowType.LINE;
					if (connector.getEndType() != null && connector.getEndType() != ArrowType.NONE)
					{
						arrowSpec.arrow = Arrow.B;
						arrowSpec.arrowType = ArrowType.NONE;
					}
					else
					{
						arrowSpec.arrow = Arrow.B;
						arrowSpec.arrowType = ArrowType.LINE;
					}
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**Finds the end of the curve that the arrow stroke points at, or null if there is none*/
	public static Point findArrowTipOnConnector(Template freeStroke, Curve curve, float pathError)
	{
		// The subdivided points form a polyline approximating the curve, and every intersection
		// test runs on its short pieces.
		ArrayList<Point> bezierPoints = Curve.subdivide(curve.getPoints());
		Point startArmCrossing = new Point(0, 0);
		
		Point chordCrossing = new Point(0, 0);
		Point endArmCrossing = new Point(0, 0);
		
		Point curveStart = curve.getPoints().get(0); 
		Point arrowPoint = curve.getPoints().get(1);
		if (curve.getPoints().size() > 3)
		{
			Point b = curve.getPoints().get(2);
		}
		Point curveEnd = curve.getPoints().get(curve.getPoints().size() - 1);
		
		// Only a stroke recognized as an Arrow whose shape is a three-point polyline (one end, the
		// apex, the other end) is considered.
		if (bezierPoints == null || bezierPoints.size() <= 1 || !freeStroke.kind.equals(Template.Kind.Arrow))
			return null;
		
		Polyline arrowStroke = (Polyline)freeStroke.shape;
		if (arrowStroke.getPoints().size() != 3)
			return null;
		
		Point pointStart = arrowStroke.getPoints().get(0);
		Point pointEnd = arrowStroke.getPoints().get(2);
		Point pointMid = arrowStroke.getPoints().get(1);
		
		double dist1 = distance(pointStart, pointMid);
		double dist2 = distance(pointMid, pointEnd);
		
		// The shorter arm must be at least 0.3 of the longer; arms of 10 and 40 give 0.25 and are
		// rejected.
		if (dist1 > dist2)
		{
			if (dist2/dist1 < 0.3)
				return null;
		}
		else
		{
			if (dist1/dist2 < 0.3)
				return null;
		}
		
		float pathLength = Geometry.getPathLength(curve.getPoints());
		// The arms together may be at most pathError times the path length, with the length raised
		// to at least 150; with pathError 0.2 and a path 100 long, the limit is 30.
		if (dist1 + dist2 > pathError * ((150.0F > pathLength) ? 150.0F : pathLength))
			return null;
		
		// The chord joins the two arm ends; its crossing is kept in chordCrossing, the arm from
		// the apex to pointStart in startArmCrossing, and the arm to pointEnd in endArmCrossing.
		Polyline startTipLine = new Polyline();
		startTipLine.getPoints().add(pointStart);
		startTipLine.getPoints().add(pointEnd);
		
		Polyline midTipLine = new Polyline();
		midTipLine.getPoints().add(pointMid);
		midTipLine.getPoints().add(pointStart);
		
		Polyline endTipLine = new Polyline();
		endTipLine.getPoints().add(pointMid);
		endTipLine.getPoints().add(pointEnd);
		
		boolean isTip0Intersect = false;
		boolean isTip1Intersect = false;
		boolean isTip2Intersect = false;
		
		// tipEdgePoint is the start of the first curve piece crossed by any of the three lines,
		// and serves as the reference for comparing crossing distances.
		Point tipEdgePoint = null;
		for (int i = 0; i < bezierPoints.size() - 1; ++i)
		{
			Polyline interPath = new Polyline();
			interPath.addPoint(bezierPoints.get(i));
			interPath.addPoint(bezierPoints.get(i + 1));
			
			if (!isTip0Intersect)
			{
				boolean res1 = Geometry.intersectSegments(startTipLine, interPath, chordCrossing);
				if (res1)
				{
					isTip0Intersect = true; 
					if (tipEdgePoint == null)
					{
						tipEdgePoint = bezierPoints.get(i);
					}
				}
			}

			if (!isTip2Intersect)
			{
				boolean res2 = Geometry.intersectSegments(endTipLine, interPath, endArmCrossing);
				if (res2)
				{
					isTip2Intersect = true;
					if (tipEdgePoint == null)
					{
						tipEdgePoint = bezierPoints.get(i);
					}
				}
			}

			if (!isTip1Intersect)
			{
				boolean res0 = Geometry.intersectSegments(midTipLine, interPath, startArmCrossing);
				if (res0)
				{
					isTip1Intersect = true;
					if (tipEdgePoint == null)
					{
						tipEdgePoint = bezierPoints.get(i);
					}
				}
			}

			// Once the chord and at least one arm have crossed the curve, later pieces cannot
			// change the result, so the scan stops.
			if ((isTip0Intersect && isTip2Intersect && isTip1Intersect) ||
				(isTip0Intersect && isTip2Intersect) || (isTip0Intersect && isTip1Intersect))
				break;
		}
		
		if (isTip0Intersect)  //if the start-end line intersects the path
		{
			if (isTip2Intersect) //if the mid-end arm intersects the path too
			{
				double d = distance(pointMid, endArmCrossing);
				
				// The arm must meet the curve within half its length from the apex; otherwise the
				// stroke is not read as an arrow.
				if (d / dist2 > 0.5)
					return null;
				
				double distToChordCrossing = distance(tipEdgePoint, chordCrossing);
				double distToArmCrossing = distance(tipEdgePoint, endArmCrossing);
				
				// If the chord crossing is nearer tipEdgePoint than the arm crossing, the curve's
				// last point is returned, otherwise its first point.
				return (distToChordCrossing < distToArmCrossing) ? curve.getPoints().get(curve.getPoints().size() - 1) : curve.getPoints().get(0);
			}
			else if (isTip1Intersect)
			{
				double d = distance(pointMid, startArmCrossing);
				
				if (d / dist1 > 0.5)
					return null;
				
				double distToChordCrossing = distance(tipEdgePoint, chordCrossing);
				double distToArmCrossing = distance(tipEdgePoint, startArmCrossing);

				return (distToChordCrossing < distToArmCrossing) ? curve.getPoints().get(curve.getPoints().size() - 1) : curve.getPoints().get(0);
			}
			else
			{
				// With only the chord crossing, an angle under π/8 at the crossing between the
				// curve start and the apex means the apex lies toward the start.
				if (Geometry.angleAt(curveStart, chordCrossing, pointMid) < Math.PI / 8)
				{
					// The start must be at least half as far from the crossing as the apex is; a
					// start 5 away with the apex 20 away gives 0.25 and no tip.
					double a = Geometry.distance(curveStart, chordCrossing) / Geometry.distance(pointMid, chordCrossing);
					if (a < 0.5)
						return null;
					else
						return curve.getPoints().get(0);
				}
				else if (Geometry.angleAt(curveEnd, chordCrossing, pointMid) < Math.PI / 8)
				{
					double a = Geometry.distance(curveEnd, chordCrossing) / Geometry.distance(pointMid, chordCrossing);
					if (a < 0.5)
						return null;
					else
						return curve.getPoints().get(curve.getPoints().size() - 1);
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns a or b when the arrow stroke's chord crosses segment a-b and its apex points toward
	 * that end, else null; the checks on arm ratio and total size match findArrowTipOnConnector.
	 */
	public static Point findArrowTipOnSegment(Point a, Point b, Template freeStroke, float pathError, float pathLength)
	{
		if (!freeStroke.kind.equals(Template.Kind.Arrow))
			return null;
		
		Polyline arrowStroke = (Polyline)freeStroke.shape;
		
		if (arrowStroke.getPoints().size() != 3)
			return null;
		
		Point pointStart = arrowStroke.getPoints().get(0);
		Point pointEnd = arrowStroke.getPoints().get(2);
		Point pointMid = arrowStroke.getPoints().get(1);
		
		//the shorter arm has to be not very short 
		double dist1 = distance(pointStart, pointMid);
		double dist2 = distance(pointMid, pointEnd);
		
		if (dist1 > dist2)
		{
			if (dist2/dist1 < 0.3)
				return null;
		}
		else
		{
			if (dist1/dist2 < 0.3)
				return null;
		}
		
		//the arms sum is too long, so it's probably not an arrow at all
		if (dist1 + dist2 > pathError * ((150.0F > pathLength) ? 150.0F : pathLength))
			return null;
		
		Polyline fst = new Polyline();
		fst.getPoints().add(pointStart);
		fst.getPoints().add(pointEnd);
		
		Polyline snd = new Polyline();
		snd.getPoints().add(a);
		snd.getPoints().add(b);
		
		Point intPoint = new Point(0,0); 
		boolean result = Geometry.intersectSegments(fst, snd, intPoint);
		
		if (result)
		{
			//the angle at the crossing between the segment end and the arrow middle point
			double angle = Geometry.angleAt(b, intPoint, pointMid);
			
			// An angle under π/8 puts the apex on b's side of the crossing. b is accepted when the
			// apex is less than twice as far from the crossing as b is; with b 10 away and the
			// apex 15 away, 15 < 20 returns b.
			if (angle < Math.PI / 8)
			{
				if (Geometry.distance(intPoint, pointMid) < 2 * Geometry.distance(intPoint, b))
					return b;
			}
			else if (angle > 7 * Math.PI / 8)
			{
				if (Geometry.distance(intPoint, pointMid) < 2 * Geometry.distance(intPoint, a))
					return a;
			}
				
			return null;
		}
		else
		{
			return null;
		}
	}
}
