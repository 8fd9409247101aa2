/*
 * Keeps a point-based shape's bounding box and coordinate sums current as points are added or the
 * shape is moved, so getCentroid needs only a division instead of a pass over the points.
 * updateBounds2 rebuilds the box and the sums from the point list whenever they may be stale.
 */
package com.torrolio.core.graphics;

import java.util.List;

public abstract class PointShape extends Shape
{
	protected float sumX = 0;
	protected float sumY = 0;

	public PointShape()
	{
		super();
	}

	public PointShape(PointShape shape)
	{
		super(shape);
		this.sumX = shape.sumX;
		this.sumY = shape.sumY;
	}

	public PointShape(List<Point> points)
	{
		addPoints(points);
	}
	
	@Override
    public void addPoint(Point p)
    {
    	super.addPoint(p);
    	addCoordinates(p.getX(), p.getY());
		invalidateCache();
    }
    
    @Override
    public void addPoints(List<Point> points) 
    {
        // Uses the superclass addPoint rather than this class's version, so that addPoints2 folds
        // each coordinate in exactly once.
        for (Point p : points) 
        {
            super.addPoint(p);
        }
        
        this.addPoints2(points);
		invalidateCache();
    }

    public Point getCentroid()
    {
        // With no points both divisions are 0/0, which yields NaN coordinates.
        int pointCount = this.points.size();
        return new Point(sumX / pointCount, sumY / pointCount);
    }
    
    @Override
    public void updateBounds2()
    {
    	super.updateBounds2();
    	
        minX = Float.MAX_VALUE;
        minY = Float.MAX_VALUE;
        maxX = -Float.MAX_VALUE;
        maxY = -Float.MAX_VALUE;
        sumX = 0;
        sumY = 0;
        
        for (Point p : this.points)
        {
        	minX = Math.min(minX, p.getX());
        	minY = Math.min(minY, p.getY());
        	maxX = Math.max(maxX, p.getX());
        	maxY = Math.max(maxY, p.getY());
            sumX += p.getX();
            sumY += p.getY();
        }
    }
    
	@Override
	public void translate(float tx, float ty)
    {
		super.translate(tx, ty);

		// Every point shifts by tx, so the sum shifts by the point count times tx. Four points
		// moved by 2 add 8 to the sum, which moves the centroid by 2.
		sumX += this.points.size() * tx;
        sumY += this.points.size() * ty;
    }

    protected void addCoordinates(float ptX, float ptY)
    {
    	minX = Math.min(minX, ptX);
    	minY = Math.min(minY, ptY);
    	maxX = Math.max(maxX, ptX);
    	maxY = Math.max(maxY, ptY);
    	sumX += ptX;
    	sumY += ptY;
    }
    
    protected void addPoints2(List<Point> points) 
    {
        for (Point p : points) 
        {
            addCoordinates(p.getX(), p.getY());
        }
    }
}
