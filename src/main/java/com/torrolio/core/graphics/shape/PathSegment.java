/*
 * Pairs one path command with its points. Both constructors add the given Point objects themselves
 * to this segment's list. copy makes a new segment with copies of every point and the same
 * command.
 */
package com.torrolio.core.graphics.shape;

import com.torrolio.core.graphics.Point;

import java.util.ArrayList;

public class PathSegment
{
	public PathShape.PathCommand	command;
	/**
	 * A public, mutable list that PathShape reads and moves in place.
	 */
	public ArrayList<Point>	points	= new ArrayList<Point>();

	public PathSegment(PathShape.PathCommand command, ArrayList<Point> points)
	{
		super();
		this.command = command;
		this.points.addAll(points);
	}

	public PathSegment(PathShape.PathCommand command, Point... points)
	{
		super();
		this.command = command;
		for (Point pt : points)
			this.points.add(pt);
	}

	public PathSegment copy()
	{
		ArrayList<Point> points2 = new ArrayList<Point>();
		for (Point pt : this.points)
		{
			points2.add(pt.copy());
		}
		PathSegment newSeg = new PathSegment(this.command, points2);
		return newSeg;

	}
}
