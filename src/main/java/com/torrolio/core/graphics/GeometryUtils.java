/*
 * Provides hit-testing helpers. isInsidePolygon is an even-odd crossing test. isInsideOutline
 * builds a six-point polygon around each polyline segment with makeArrow and runs the crossing
 * test on it, so points near a line count as hits even though the line has no area.
 */
package com.torrolio.core.graphics;

import java.util.ArrayList;
import java.util.List;

public class GeometryUtils {
	/**
	 * Square (0,0),(10,0),(10,10),(0,10) with test (5,5): only the left edge straddles y=5 left of
	 * x=5, giving one crossing, so the result is true.
	 */
	public static boolean isInsidePolygon( Point testPt, ArrayList<Point> polygon ) {
		int j = polygon.size() - 1;
		boolean inside = false;
		for (int i = 0; i < polygon.size(); j = i++) {
			// One end strictly below and the other at or above the test y means a vertex on that y
			// is counted once, and the y difference in the divisor is never zero.
			if( ((polygon.get(i).getY() < testPt.getY() && polygon.get(j).getY() >= testPt.getY()) ||
					(polygon.get(j).getY() < testPt.getY() && polygon.get(i).getY() >= testPt.getY())) &&
					(polygon.get(i).getX() + (testPt.getY() - polygon.get(i).getY()) / (polygon.get(j).getY() - polygon.get(i).getY()) * (polygon.get(j).getX() - polygon.get(i).getX()) < testPt.getX()) ) {
				inside = !inside;
			}
		}
		return inside;
	}

	public static boolean isInsideOutline( Point testPt, List<Point> polyline, boolean isClosed ) {
		int count = polyline.size();
		for( int i=0; i<count-1; i++ ) {
			ArrayList<Point> arrowPoints = makeArrow( polyline.get(i), polyline.get(i+1) );
			if( isInsidePolygon( testPt, arrowPoints ) ) {
				return true;
			}
		}
		
		if( isClosed ) {
			// Closing segment from the last point back to the first.
			ArrayList<Point> arrowPoints = makeArrow( polyline.get(0), polyline.get(count-1) );
			if( isInsidePolygon( testPt, arrowPoints ) ) {
				return true;
			}
		}
		
		return false;
	}
	
	public static ArrayList<Point> makeArrow( Point p1, Point p2 ) {
		// Uses a fixed spread of 20 units around each end.
		return makeArrowScaled( p1,p2,20f );
	}
	
	public static ArrayList<Point> makeArrowScaled( Point p1, Point p2, double d ) {
		ArrayList<Point> points = new ArrayList<Point>();

		// Two short diagonal segments around each end point
		float angle = angleBetween( p1,p2 );		
		// Each end gets two points d away at -2 and +2 radians from the segment direction, with
		// the end point between them. The p2 side uses the reversed direction, so the six points
		// outline the segment.
		Point p_n = new Point( (float) (p1.getX() + Math.cos(angle-2)*d), (float) (p1.getY() + Math.sin(angle-2)*d) );
		points.add( p_n );
		points.add( p1 );
		p_n = new Point( (float) (p1.getX() + Math.cos(angle+2)*d), (float) (p1.getY() + Math.sin(angle+2)*d) );
		points.add( p_n );
		
		angle = angleBetween( p2,p1 );		
		p_n = new Point( (float) (p2.getX() + Math.cos(angle-2)*d), (float) (p2.getY() + Math.sin(angle-2)*d) );
		points.add( p_n );
		points.add( p2 );
		p_n = new Point( (float) (p2.getX() + Math.cos(angle+2)*d), (float) (p2.getY() + Math.sin(2+angle)*d) );
		points.add( p_n );

		return points;
	}
	
	private static float angleBetween(Point from, Point to) {
		// atan2 gives radians in -π..π; (0,0) to (0,1) gives π/2.
		return (float) Math.atan2(to.getY() - from.getY(), to.getX() - from.getX());
	}
}
