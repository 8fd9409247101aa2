/*
 * Builds the geometry that joins two consecutive stroke outlines. It decides which side of the
 * turn is outer, finds the inner and outer corner points, and generates a fan of inner and outer
 * ring points around the shared end point. Results stay in public fields: points receives the ring
 * points in inner/outer pairs, and the leftEdge and rightEdge quads tie the corner points to the
 * first and last ring pairs. degenerate, leftSide and clipped record which case was taken.
 * snapshot, and the short-joint case, instead copy the left outline's end quad into current.
 */
package com.torrolio.stroke;

import com.torrolio.core.graphics.Point;
import com.torrolio.path.DrawDefaults;

import java.util.ArrayList;
import java.util.List;

class StrokeBuilder {
	public Quad current = new Quad();
	public Quad leftEdge = new Quad();
	public Quad rightEdge = new Quad();
	public List<Point> points = new ArrayList<>();
	public  Point innerPoint = new Point();
	public Point outerPoint = new Point();
	public Point center = new Point();
	/**
	 * Starts true; each buildJoin call sets it false when it builds an arc and true when the joint
	 * is too short.
	 */
	public boolean degenerate = true;
	public boolean leftSide = false;
	public boolean clipped = false;

	/**
	 * Copies left.endQuad's four corners into current; only left is read.
	 */
	public void snapshot(StrokeOutline left, StrokeOutline right, float toolWidth, float strokeWidth) {
		current.cornerB = left.endQuad.cornerB.copy();
		current.cornerA = left.endQuad.cornerA.copy();
		current.cornerC = left.endQuad.cornerC.copy();
		current.cornerD = left.endQuad.cornerD.copy();
	}

	public void buildJoin(StrokeOutline left, StrokeOutline right, float toolWidth, float strokeWidth) {
		// This gap between the D corners at the joint selects the case. Below strokeWidth the end
		// quad is copied; below toolWidth + strokeWidth the edges are intersected; otherwise the
		// joint is marked clipped.
		float distance = Geometry.distance(left.endQuad.cornerD, right.startQuad.cornerD);
		float minDistance = toolWidth + strokeWidth;
		// The ring radii are toolWidth ± featherWidth / 2 around center.
		float strokeInner = toolWidth - DrawDefaults.featherWidth / 2.0F;
		float strokeOuter = toolWidth + DrawDefaults.featherWidth / 2.0F;

		if (distance < strokeWidth) {
			// too short to for their own joint, just use the previous/current joint
			current.cornerB = left.endQuad.cornerB.copy();
			current.cornerA = left.endQuad.cornerA.copy();
			current.cornerC = left.endQuad.cornerC.copy();
			current.cornerD = left.endQuad.cornerD.copy();
			degenerate = true;
			return;
		}

		degenerate = false;
		
		// The 2D cross product of the two directions gives the turn. For left (1,0) and right
		// (0,1) it is 1*1 - 0*0 = 1 > 0, so leftSide is false.
		if (right.direction.y * left.direction.x - left.direction.y * right.direction.x > 0) {
			leftSide = false;
		} else leftSide = true;

		if (leftSide) {
			innerPoint = left.endQuad.cornerB.copy();
			outerPoint = left.endQuad.cornerA.copy();
			
			// center is left.endPoint itself, and its width is given to every ring point.
			center = left.endPoint;
					
			// For a mid-length gap, the B and A edge lines of both outlines are intersected into
			// innerPoint and outerPoint. Otherwise the copied end corners stay and clipped is set.
			if (distance < minDistance) {
				StrokeBuilder3.intersectSegments(left.startQuad.cornerB, left.endQuad.cornerB, right.startQuad.cornerB, right.endQuad.cornerB, innerPoint); 
				StrokeBuilder3.intersectSegments(left.startQuad.cornerA, left.endQuad.cornerA, right.startQuad.cornerA, right.endQuad.cornerA, outerPoint);
			} else {
				clipped = true;
			}
			
			double startAngle = Geometry.angleBetween(center, left.endQuad.cornerD);
			double endAngle = Geometry.angleBetween(center, right.startQuad.cornerD);
	
			// Adding 2π keeps startAngle at or above endAngle, so deltaAngle lies in 0..2π and the
			// arc sweeps from endAngle up to startAngle.
			if (startAngle < endAngle)
				startAngle += Math.PI * 2;
	
			double deltaAngle = startAngle - endAngle;
			// Uses about 18 points per π of sweep, held between 2 and 18. A quarter turn (π/2)
			// gives ceil(9) = 9 points spaced π/16 apart; any sweep of π or more gives 18, and a
			// zero sweep gives 2.
			int numPoints = clamp((int)Math.ceil(deltaAngle / Math.PI * 18), 2, 18);
			// Dividing by numPoints - 1 makes the last pair land exactly on startAngle.
			float angle = (float) (deltaAngle * (1.0F / (numPoints - 1)));
			float currentAngle = (float)endAngle;
			
			outerPoint.isFeather = true;
			leftEdge.cornerA = outerPoint;
			leftEdge.cornerB = innerPoint;
			rightEdge.cornerA = outerPoint;
			rightEdge.cornerB = innerPoint;

			// Each step appends one inner point and then one outer point, so this call adds 2 *
			// numPoints entries.
			for (int i = 0; i < numPoints; i++) {
				float innerX = center.x + (float) Math.cos(currentAngle) * strokeInner;
				float innerY = center.y + (float) Math.sin(currentAngle) * strokeInner;
				Point inner = new Point(innerX, innerY);
				inner.width = center.width;
				points.add(inner);
	
				float outerX = center.x + (float) Math.cos(currentAngle) * strokeOuter;
				float outerY = center.y + (float) Math.sin(currentAngle) * strokeOuter;

				Point outer = new Point(outerX, outerY);
				outer.width = center.width;
				outer.isFeather = true;
				points.add(outer);

				currentAngle += angle;
			}
			
			// points is only appended to, so get(0) and get(1) are this call's first pair only
			// when points is empty on entry. The last two entries are always this call's final
			// pair.
			int len = points.size();
			rightEdge.cornerC = points.get(0);
			rightEdge.cornerD = points.get(1);
			leftEdge.cornerC = points.get(len - 2);
			leftEdge.cornerD = points.get(len - 1);
		} else {
			// Mirror case: the C and D corners give the inner and outer points, and the arc runs
			// between the A corners of right's start and left's end.
			innerPoint = left.endQuad.cornerC.copy();
			outerPoint = left.endQuad.cornerD.copy();
			
			center = left.endPoint;
	
			if (distance < minDistance) {
				StrokeBuilder3.intersectSegments(left.startQuad.cornerC, left.endQuad.cornerC, right.startQuad.cornerC, right.endQuad.cornerC, innerPoint); 
				StrokeBuilder3.intersectSegments(left.startQuad.cornerD, left.endQuad.cornerD, right.startQuad.cornerD, right.endQuad.cornerD, outerPoint);
			} else {
				clipped = true;
			}
	
			double startAngle = Geometry.angleBetween(center, right.startQuad.cornerA);
			double endAngle = Geometry.angleBetween(center, left.endQuad.cornerA);
	
			if (startAngle < endAngle)
				startAngle += Math.PI * 2;
	
			double deltaAngle = startAngle - endAngle;
	
			int numPoints = clamp((int)Math.ceil(deltaAngle / Math.PI * 18), 2, 18);
	
			float angle = (float) (deltaAngle * (1.0F / (numPoints - 1)));
			float currentAngle = (float)endAngle;
			
			outerPoint.isFeather = true;
			rightEdge.cornerD = outerPoint;
			rightEdge.cornerC = innerPoint;
			leftEdge.cornerD = outerPoint;
			leftEdge.cornerC = innerPoint;
	
			for (int i = 0; i < numPoints; i++) {
				float innerX = center.x + (float) Math.cos(currentAngle) * strokeInner;
				float innerY = center.y + (float) Math.sin(currentAngle) * strokeInner;
				Point inner = new Point(innerX, innerY);
				inner.width = center.width;
				points.add(inner);
	
				float outerX = center.x + (float) Math.cos(currentAngle) * strokeOuter;
				float outerY = center.y + (float) Math.sin(currentAngle) * strokeOuter;
				Point outer = new Point(outerX, outerY);
				outer.width = center.width;
				outer.isFeather = true;
				points.add(outer);
	
				currentAngle += angle;
			}
			
			// Here the first ring pair closes leftEdge and the last pair closes rightEdge, the
			// reverse of the other branch.
			int len = points.size();
			leftEdge.cornerB = points.get(0);
			leftEdge.cornerA = points.get(1);
			rightEdge.cornerB = points.get(len - 2);
			rightEdge.cornerA = points.get(len - 1);
			
		}
	}
	
    /**
     * Returns min for values below it, max for values above it, and a otherwise; min is checked
     * first.
     */
    public static int clamp(int a, int min, int max) {
        if (a < min) return min;
        if (a > max) return max;
        return a;
    }
}
